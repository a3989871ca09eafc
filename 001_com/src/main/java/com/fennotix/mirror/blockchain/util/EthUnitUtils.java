package com.fennotix.mirror.blockchain.util;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.web3j.utils.Convert;

/**
 * Unit conversion for ETH-like chains (ETH, ETC, BNB, HT, OKT all use 18 decimals).
 */
public final class EthUnitUtils {

    private EthUnitUtils() {
    }

    /**
     * Exact division by 10^18, e.g. 21000000000000 wei gives 0.000021.
     */
    public static BigDecimal weiToEth(BigInteger wei) {
        return Convert.fromWei(new BigDecimal(wei), Convert.Unit.ETHER);
    }
}
