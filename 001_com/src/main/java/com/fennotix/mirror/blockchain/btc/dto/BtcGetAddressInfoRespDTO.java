package com.fennotix.mirror.blockchain.btc.dto;

import java.util.Map;

/**
 * Reply of getaddressinfo. Nothing reads the result, so it is kept as the node sent it (address, ismine, iswatchonly, ...).
 */
public class BtcGetAddressInfoRespDTO extends BtcRespDTO<Map<String, Object>> {
}
