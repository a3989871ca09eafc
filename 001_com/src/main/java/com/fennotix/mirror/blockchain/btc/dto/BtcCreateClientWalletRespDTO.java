package com.fennotix.mirror.blockchain.btc.dto;

import java.util.Map;

/**
 * Reply of createwallet. Nothing reads the result, so it is kept as the node sent it (name, warning).
 */
public class BtcCreateClientWalletRespDTO extends BtcRespDTO<Map<String, Object>> {
}
