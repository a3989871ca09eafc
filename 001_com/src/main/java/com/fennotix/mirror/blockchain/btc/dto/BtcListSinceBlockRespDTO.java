package com.fennotix.mirror.blockchain.btc.dto;

import java.util.Map;

/**
 * Reply of listsinceblock. Nothing reads the result, so it is kept as the node sent it (transactions, removed, lastblock).
 */
public class BtcListSinceBlockRespDTO extends BtcRespDTO<Map<String, Object>> {
}
