/*
 * Typed reply for the signrawtransactionwithkey call. The inherited result field is deserialized
 * into the nested class, which carries the signed transaction hex and whether signing finished.
 */
package com.fennotix.mirror.blockchain.btc.dto;

public class BtcSignRawTransactionWithKeyRespDTO extends BtcRespDTO<BtcSignRawTransactionWithKeyRespDTO.BtcSignRawTransactionWithKeyDTO> {

    /**
     * btc signrawtransactionwithkey
     */
    public static class BtcSignRawTransactionWithKeyDTO {

        /**
         * hex
         */
        private String hex;

        /**
         * complete
         */
        private boolean complete;

        public String getHex() {
            return hex;
        }

        /**
         * False when the returned hex still lacks some of the signatures its inputs need.
         */
        public boolean isComplete() {
            return complete;
        }

        public void setHex(final String hex) {
            this.hex = hex;
        }

        public void setComplete(final boolean complete) {
            this.complete = complete;
        }
    }
}
