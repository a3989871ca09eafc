package com.fennotix.mirror.stubs.tron;

import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.tron.trident.crypto.Hash;
import org.tron.trident.utils.Base58Check;

/**
 * Stand-in for a TRON full node (java-tron) on 127.0.0.1, for 001_com's TronWallet in tests and local runs.
 * It serves the gRPC services protocol.Wallet and protocol.WalletSolidity (trident's generated bases) on one
 * port, for both of TronWallet's grpcEndpoint and grpcEndpointSolidity, and the JSON-RPC calls TronWallet
 * sends to its rpcUrl (http://127.0.0.1:port/jsonrpc). Accounts, TRX and TRC20 balances, staked resources,
 * blocks and transaction infos live in memory ({@link TronChain}); each accepted broadcast lands in a new
 * block; a transaction not signed by its owner's key is refused. Accounts get TRX and tokens get deployed
 * through {@link #fund} and {@link #deployTrc20}, the stand-in's only ways in besides the RPCs.
 */
public final class TronNodeStub implements AutoCloseable {

    /** Where the command line's TRC20 token stands, the same at every start. */
    static final String TRC20_CONTRACT = Base58Check.bytesToBase58(TronChain.tronAddress(
            Arrays.copyOf(Hash.sha3("tron-node-stub trc20".getBytes(StandardCharsets.US_ASCII)), 20)).toByteArray());

    private final TronChain chain = new TronChain();
    private final Server grpc;
    private final HttpServer http;

    private TronNodeStub(int grpcPort, int jsonRpcPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        grpc = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, grpcPort))
                .addService(new WalletServices.Wallet(chain))
                .addService(new WalletServices.Solidity(chain))
                .build()
                .start();
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, jsonRpcPort), 0);
        } catch (IOException e) {
            grpc.shutdownNow();
            throw e;
        }
        http.createContext("/jsonrpc", new JsonRpcHandler(chain));
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tron-node-stub-jsonrpc");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the node; a port of 0 takes a free one (read it back from {@link #grpcTarget()} / {@link #jsonRpcUrl()}). */
    public static TronNodeStub start(int grpcPort, int jsonRpcPort) throws IOException {
        return new TronNodeStub(grpcPort, jsonRpcPort);
    }

    /** host:port for trident's ApiWrapper (full node and solidity node alike). */
    public String grpcTarget() {
        return "127.0.0.1:" + grpc.getPort();
    }

    public String jsonRpcUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/jsonrpc";
    }

    /** Credits an address with TRX (in sun), creating its account, without a transaction. */
    public TronNodeStub fund(String address, long sun) {
        chain.fund(address, sun);
        return this;
    }

    /** Puts a TRC20 token at contractAddress whose whole supply (raw units) belongs to holder; again for the same contract, adds a holder. */
    public TronNodeStub deployTrc20(String contractAddress, String name, String symbol, int decimals, String holder, BigInteger supply) {
        chain.deployTrc20(contractAddress, name, symbol, decimals, holder, supply);
        return this;
    }

    /** Seals empty blocks, as the chain would go on producing while a client waits for confirmations. */
    public TronNodeStub produceBlocks(int count) {
        chain.produceBlocks(count);
        return this;
    }

    @Override
    public void close() {
        http.stop(0);
        grpc.shutdownNow();
        try {
            grpc.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * args: [grpcPort (50051)] [jsonRpcPort (8545)] [address=trx ...] [trc20:address=tokens ...] — each
     * address=trx pair funds an account at start; each trc20:address=tokens pair gives that holder tokens of
     * one TRC20 token (TST, 6 decimals), whose contract address is printed. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int grpcPort = args.length > 0 ? Integer.parseInt(args[0]) : 50051;
        int jsonRpcPort = args.length > 1 ? Integer.parseInt(args[1]) : 8545;
        TronNodeStub node = start(grpcPort, jsonRpcPort);
        String token = null;
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            java.math.BigDecimal amount = new java.math.BigDecimal(pair[1]).movePointRight(6);
            if (pair[0].startsWith("trc20:")) {
                token = TRC20_CONTRACT;
                node.deployTrc20(token, "Test Token", "TST", 6, pair[0].substring("trc20:".length()), amount.toBigIntegerExact());
            } else {
                node.fund(pair[0], amount.longValueExact());
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        System.out.println("TRON node stand-in: gRPC " + node.grpcTarget() + ", JSON-RPC " + node.jsonRpcUrl());
        if (token != null) {
            System.out.println("TRC20 token TST (6 decimals): " + token);
        }
        node.grpc.awaitTermination();
    }
}
