package com.fennotix.mirror.blockchain.btc.dto;

import java.math.BigInteger;
import java.util.List;

/**
 * Reply of gettransaction. Fee and amounts are kept as the decimal text the node sent, so that
 * new BigDecimal reads them without binary rounding; a send reports them negative.
 */
public class BtcGetTransactionRespDTO extends BtcRespDTO<BtcGetTransactionRespDTO.BtcGetTransactionDTO> {

    /**
     * btc gettransaction
     */
    public static class BtcGetTransactionDTO {

        /**
         * 确认数
         */
        private BigInteger confirmations;

        /**
         * block time, epoch seconds
         */
        private long blocktime;

        /**
         * fee, in BTC; bitcoind leaves it out where the wallet paid none (a deposit), which reads as 0
         */
        private String fee = "0";

        /**
         * 明细
         */
        private List<BtcGetTransactionDetailDTO> details;

        public BigInteger getConfirmations() {
            return confirmations;
        }

        public long getBlocktime() {
            return blocktime;
        }

        public String getFee() {
            return fee;
        }

        public List<BtcGetTransactionDetailDTO> getDetails() {
            return details;
        }

        public void setConfirmations(final BigInteger confirmations) {
            this.confirmations = confirmations;
        }

        public void setBlocktime(final long blocktime) {
            this.blocktime = blocktime;
        }

        public void setFee(final String fee) {
            this.fee = fee;
        }

        public void setDetails(final List<BtcGetTransactionDetailDTO> details) {
            this.details = details;
        }
    }

    /**
     * One wallet-relevant output of the transaction.
     */
    public static class BtcGetTransactionDetailDTO {

        /**
         * 地址
         */
        private String address;

        /**
         * amount, in BTC
         */
        private String amount;

        /**
         * 输出序号
         */
        private BigInteger vout;

        public String getAddress() {
            return address;
        }

        public String getAmount() {
            return amount;
        }

        public BigInteger getVout() {
            return vout;
        }

        public void setAddress(final String address) {
            this.address = address;
        }

        public void setAmount(final String amount) {
            this.amount = amount;
        }

        public void setVout(final BigInteger vout) {
            this.vout = vout;
        }
    }
}
