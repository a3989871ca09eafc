package com.fennotix.mirror.blockchain.tron;

import com.fennotix.mirror.blockchain.util.Encrypt64;
import com.fennotix.mirror.stubs.tron.TronNodeStub;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

import okhttp3.OkHttpClient;

import org.tron.trident.core.key.KeyPair;

/**
 * The stand-in TRON node (stubs/tron-node) on free loopback ports, a TronWallet pointed at it, and new
 * keys with TRX or tokens on it.
 */
final class TronFixture implements AutoCloseable {

    final TronNodeStub node;

    final TronWallet wallet;

    TronFixture() throws IOException {
        node = TronNodeStub.start(0, 0);
        // built as its users build it: both gRPC endpoints, the JSON-RPC url, ApiWrapper's own key
        wallet = TronWallet.builder()
                .grpcEndpoint(node.grpcTarget())
                .grpcEndpointSolidity(node.grpcTarget())
                .rpcUrl(node.jsonRpcUrl())
                .okHttpClient(new OkHttpClient())
                .apiKey("test")
                .hexPrivateKey(KeyPair.generate().toPrivateKey())
                .build();
    }

    /**
     * A new key whose account holds trx TRX; with "0" the account does not exist yet.
     */
    Key account(String trx) {
        Key key = new Key(KeyPair.generate());
        long sun = new BigDecimal(trx).movePointRight(TronWallet.TRX_DECIMALS).longValueExact();
        if (sun > 0) {
            node.fund(key.address, sun);
        }
        return key;
    }

    /**
     * A new TRC20 token whose whole supply belongs to holder.
     */
    String token(Key holder, int decimals, long supply) {
        String contract = KeyPair.generate().toBase58CheckAddress();
        deploy(contract, holder, decimals, supply);
        return contract;
    }

    void deploy(String contract, Key holder, int decimals, long supply) {
        node.deployTrc20(contract, "Token", "TKN", decimals, holder.address, BigInteger.TEN.pow(decimals).multiply(BigInteger.valueOf(supply)));
    }

    @Override
    public void close() {
        node.close();
    }

    static final class Key {
        final String address;
        final String plain;
        /** as wallets store keys (Encrypt64) */
        final String stored;

        Key(KeyPair pair) {
            address = pair.toBase58CheckAddress();
            plain = pair.toPrivateKey();
            stored = Encrypt64.encodePrivateKey(plain);
        }
    }
}
