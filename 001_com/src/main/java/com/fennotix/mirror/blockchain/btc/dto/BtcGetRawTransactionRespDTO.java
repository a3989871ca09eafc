package com.fennotix.mirror.blockchain.btc.dto;

import java.util.Map;

/**
 * Reply of getrawtransaction (verbose). Nothing reads the result, so it is kept as the node sent it (txid, hash, vin, vout, confirmations, ...).
 */
public class BtcGetRawTransactionRespDTO extends BtcRespDTO<Map<String, Object>> {
}
