package com.fennotix.mirror.blockchain.btc.dto;

import java.util.List;

/**
 * Reply of getblock with the default verbosity, where tx lists the block's transaction ids.
 */
public class BtcGetBlockRespDTO extends BtcRespDTO<BtcGetBlockRespDTO.BtcGetBlockDTO> {

    /**
     * btc getblock
     */
    public static class BtcGetBlockDTO {

        /**
         * txid 列表
         */
        private List<String> tx;

        public List<String> getTx() {
            return tx;
        }

        public void setTx(final List<String> tx) {
            this.tx = tx;
        }
    }
}
