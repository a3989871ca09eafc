package com.fennotix.mirror.blockchain.btc.dto;

import java.util.Map;

/**
 * Reply of getwalletinfo. Nothing reads the result, so it is kept as the node sent it (walletname, balance, txcount, ...).
 */
public class BtcGetClientWalletRespDTO extends BtcRespDTO<Map<String, Object>> {
}
