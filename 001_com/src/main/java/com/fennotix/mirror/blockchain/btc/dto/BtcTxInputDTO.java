/*
 * Names one unspent output to spend as a transaction input: txid of the transaction that created
 * it, and vout, its output index in that transaction.
 */
package com.fennotix.mirror.blockchain.btc.dto;

public class BtcTxInputDTO {

    /**
     * txid
     */
    private String txid;

    /**
     * vout
     */
    private int vout;

    public String getTxid() {
        return txid;
    }

    public int getVout() {
        return vout;
    }

    public void setTxid(final String txid) {
        this.txid = txid;
    }

    public void setVout(final int vout) {
        this.vout = vout;
    }

    public BtcTxInputDTO() {
    }

    public BtcTxInputDTO(final String txid, final int vout) {
        this.txid = txid;
        this.vout = vout;
    }
}
