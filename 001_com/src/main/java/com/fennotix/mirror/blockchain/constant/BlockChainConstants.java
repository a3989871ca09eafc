/*
 * String flags for currency settings such as CryptoCurrencyDTO. For withdraw, deposit and gather
 * alike, "0" means yes and "1" means no.
 */
package com.fennotix.mirror.blockchain.constant;

public class BlockChainConstants {

    /**
     * 是否可提现
     */
    public static final String Withdraw_YES = "0";

    public static final String Withdraw_NO = "1";

    /**
     * 是否监听充值
     */
    public static final String DEPOSIT_YES = "0";

    public static final String DEPOSIT_NO = "1";

    /**
     * 是否归集
     */
    public static final String GATHER_YES = "0";

    public static final String GATHER_NO = "1";
}
