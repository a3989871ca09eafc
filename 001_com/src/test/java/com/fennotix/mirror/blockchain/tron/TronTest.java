/*
 * Checks the address and transfer helpers without a node. ECKey must derive from a private key the
 * same 21-byte address that trident's KeyPair does, and Base58Check must round-trip that address
 * while rejecting a broken checksum or foreign characters. TronUtil must read owner, recipient and
 * raw amount from both a TRX transfer and a TRC20 transfer, and must treat an approve call as no
 * transfer.
 */
package com.fennotix.mirror.blockchain.tron;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.tron.crypto.ECKey;
import com.fennotix.mirror.blockchain.tron.util.Base58;
import com.fennotix.mirror.blockchain.tron.util.TronUtil;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.math.BigInteger;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Contract;

class TronTest {

    private static final String OWNER_KEY = "b5a4cea271ff424d7c31dc12a3e43e401df7a40d7412a15750f3f0b6b5449a28";

    private static final String TO_KEY = "8e812436a0e3323166e1f0e8ba79e19e217b2c4a53c970d4cca0cfb1078979df";

    /**
     * Packs a parameter message into the contract form a transaction carries, with its type tag
     * set, which is the shape TronUtil reads back.
     */
    private static Chain.Transaction.Contract contract(Chain.Transaction.Contract.ContractType type, Message parameter) {
        return Chain.Transaction.Contract.newBuilder().setType(type).setParameter(Any.pack(parameter)).build();
    }

    @Test
    void ecKeyAddressesMatchTridentAndRoundTripThroughBase58() throws Exception {
        ECKey key = new ECKey(Hex.decodeHex(OWNER_KEY), true);
        byte[] address = key.getAddress();
        // A TRON address is the 0x41 prefix byte followed by 20 bytes, so 21 in all.
        assertThat(address).hasSize(21).startsWith(0x41);
        assertThat(Hex.encodeHexString(key.getPrivateKey())).isEqualTo(OWNER_KEY);
        // 65 bytes is the uncompressed secp256k1 form: one prefix byte and two 32-byte
        // coordinates.
        assertThat(key.getPubKey()).hasSize(65);

        String base58 = Base58.encode58Check(address);
        assertThat(base58).isEqualTo(new KeyPair(OWNER_KEY).toBase58CheckAddress());
        assertThat(Base58.decodeFromBase58Check(base58)).isEqualTo(address);
        // The RPC form is plain hex of all 21 bytes with the 41 prefix kept, not Base58.
        assertThat(TronWallet.formatAddressAsRpc(base58)).isEqualTo(Hex.encodeHexString(address)).startsWith("41");

        // One character changed: the checksum no longer matches
        String tampered = base58.substring(0, 10) + (base58.charAt(10) == 'a' ? 'b' : 'a') + base58.substring(11);
        // A bad checksum yields null rather than an exception, so callers must test for it.
        assertThat(Base58.decodeFromBase58Check(tampered)).isNull();
        assertThat(Base58.decodeFromBase58Check("T0OIl")).isNull();
        // formatAddressAsRpc, unlike decodeFromBase58Check, turns the same bad input into a
        // BusinessException.
        assertThatThrownBy(() -> TronWallet.formatAddressAsRpc(tampered)).isInstanceOf(BusinessException.class);
    }

    @Test
    void tronUtilReadsTrxAndTrc20Transfers() throws Exception {
        KeyPair owner = new KeyPair(OWNER_KEY);
        KeyPair to = new KeyPair(TO_KEY);
        // toHexAddress keeps the 41 prefix, so the protobuf fields get the full 21 bytes.
        ByteString ownerBytes = ByteString.copyFrom(Hex.decodeHex(owner.toHexAddress()));

        Chain.Transaction.Contract trx = contract(Chain.Transaction.Contract.ContractType.TransferContract,
                Contract.TransferContract.newBuilder().setOwnerAddress(ownerBytes)
                        .setToAddress(ByteString.copyFrom(Hex.decodeHex(to.toHexAddress()))).setAmount(1_500_000L).build());
        assertThat(TronUtil.getOwnerAddress(trx)).isEqualTo(owner.toBase58CheckAddress());
        assertThat(TronUtil.getToAddress(trx)).isEqualTo(to.toBase58CheckAddress());
        // Amounts come back raw in sun with no decimals applied: 1_500_000 sun is 1.5 TRX.
        assertThat(TronUtil.getAmount(trx)).isEqualTo(BigInteger.valueOf(1_500_000L));

        // transfer(address,uint256): the recipient word holds the 20-byte address without 0x41
        String word = "000000000000000000000000" + to.toHexAddress().substring(2);
        // Pads the amount to one 32-byte ABI word of 64 hex digits; the 24 zeros plus 40 address
        // digits give the recipient word the same width.
        String amount = String.format("%064x", 25_000_000L);
        Chain.Transaction.Contract trc20 = contract(Chain.Transaction.Contract.ContractType.TriggerSmartContract,
                Contract.TriggerSmartContract.newBuilder().setOwnerAddress(ownerBytes)
                        .setContractAddress(ByteString.copyFrom(Base58.decodeFromBase58Check(TronWallet.TRC20_USDT)))
                        .setData(ByteString.copyFrom(Hex.decodeHex("a9059cbb" + word + amount))).build());
        assertThat(TronUtil.getOwnerAddress(trc20)).isEqualTo(owner.toBase58CheckAddress());
        assertThat(TronUtil.getToAddress(trc20)).isEqualTo(to.toBase58CheckAddress());
        // The token amount is the raw uint256 from the call data, not scaled by the token's
        // decimals.
        assertThat(TronUtil.getAmount(trc20)).isEqualTo(BigInteger.valueOf(25_000_000L));

        // approve(address,uint256) is a contract call but not a transfer
        Chain.Transaction.Contract approve = contract(Chain.Transaction.Contract.ContractType.TriggerSmartContract,
                Contract.TriggerSmartContract.newBuilder().setOwnerAddress(ownerBytes)
                        .setData(ByteString.copyFrom(Hex.decodeHex("095ea7b3" + word + amount))).build());
        // Only the transfer selector is decoded; with 095ea7b3 there is no recipient and the
        // amount comes back as zero.
        assertThat(TronUtil.getToAddress(approve)).isNull();
        assertThat(TronUtil.getAmount(approve)).isZero();
    }
}
