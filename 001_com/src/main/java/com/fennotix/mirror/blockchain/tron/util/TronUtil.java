package com.fennotix.mirror.blockchain.tron.util;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.math.BigInteger;

import org.apache.commons.codec.binary.Hex;
import org.tron.trident.abi.TypeDecoderUtil;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Contract;

/**
 * Reads a transaction contract as a transfer: a TRX TransferContract, or a TriggerSmartContract
 * calling TRC20 transfer(address,uint256). Addresses come back in Base58Check; anything else
 * gives null addresses and a zero amount.
 */
public final class TronUtil {

    /**
     * Selector of transfer(address,uint256), as hex.
     */
    private static final String TRC20_TRANSFER_SELECTOR = "a9059cbb";

    /**
     * Selector plus two 32-byte words, as hex characters.
     */
    private static final int TRC20_TRANSFER_DATA_LENGTH = 8 + 64 + 64;

    private TronUtil() {
    }

    public static String getOwnerAddress(Chain.Transaction.Contract contract) {
        switch (contract.getType()) {
            case TransferContract:
                return toBase58(unpack(contract, Contract.TransferContract.class).getOwnerAddress());
            case TriggerSmartContract:
                return toBase58(unpack(contract, Contract.TriggerSmartContract.class).getOwnerAddress());
            default:
                return null;
        }
    }

    /**
     * The TRX recipient, or for a TRC20 transfer the recipient in the call data (not the token
     * contract).
     */
    public static String getToAddress(Chain.Transaction.Contract contract) {
        switch (contract.getType()) {
            case TransferContract:
                return toBase58(unpack(contract, Contract.TransferContract.class).getToAddress());
            case TriggerSmartContract:
                String data = trc20TransferData(contract);
                return data == null ? null : TypeDecoderUtil.decodeAddress(data);
            default:
                return null;
        }
    }

    /**
     * The raw amount: sun for TRX, the token's smallest unit for TRC20.
     */
    public static BigInteger getAmount(Chain.Transaction.Contract contract) {
        switch (contract.getType()) {
            case TransferContract:
                return BigInteger.valueOf(unpack(contract, Contract.TransferContract.class).getAmount());
            case TriggerSmartContract:
                String data = trc20TransferData(contract);
                return data == null ? BigInteger.ZERO : TypeDecoderUtil.decodeNumeric(data);
            default:
                return BigInteger.ZERO;
        }
    }

    // The call data as hex when it is a TRC20 transfer call, otherwise null
    private static String trc20TransferData(Chain.Transaction.Contract contract) {
        ByteString data = unpack(contract, Contract.TriggerSmartContract.class).getData();
        String hex = Hex.encodeHexString(data.toByteArray());
        if (hex.length() < TRC20_TRANSFER_DATA_LENGTH || !hex.startsWith(TRC20_TRANSFER_SELECTOR)) {
            return null;
        }
        return hex;
    }

    private static String toBase58(ByteString address) {
        return address.isEmpty() ? null : Base58.encode58Check(address.toByteArray());
    }

    private static <T extends Message> T unpack(Chain.Transaction.Contract contract, Class<T> type) {
        try {
            return contract.getParameter().unpack(type);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("contract parameter is not a " + type.getSimpleName(), e);
        }
    }
}
