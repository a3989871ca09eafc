/*
 * Holds the listunspent reply as a list with one entry per unspent output. Each entry names its
 * output by txid and vout, with its address and amount. The test maps each entry to a
 * BtcTxInputDTO so that those outputs can be spent.
 */
package com.fennotix.mirror.blockchain.btc.dto;

import java.util.List;

/**
 * Reply of listunspent: one entry per unspent output.
 */
public class BtcListunspentRespDTO extends BtcRespDTO<List<BtcListunspentRespDTO.BtcListunspentDTO>> {

    /**
     * btc listunspent
     */
    public static class BtcListunspentDTO {

        /**
         * txid
         */
        private String txid;

        /**
         * vout
         */
        private int vout;

        /**
         * 地址
         */
        private String address;

        /**
         * amount, in BTC
         */
        private double amount;

        /**
         * txid and vout together identify the output; BtcTxInputDTO takes exactly this pair to
         * name an input.
         */
        public String getTxid() {
            return txid;
        }

        public int getVout() {
            return vout;
        }

        public String getAddress() {
            return address;
        }

        public double getAmount() {
            return amount;
        }

        public void setTxid(final String txid) {
            this.txid = txid;
        }

        public void setVout(final int vout) {
            this.vout = vout;
        }

        public void setAddress(final String address) {
            this.address = address;
        }

        public void setAmount(final double amount) {
            this.amount = amount;
        }
    }
}
