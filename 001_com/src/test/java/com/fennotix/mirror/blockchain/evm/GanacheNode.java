/*
 * A JUnit extension that launches one ganache process per test run and gives tests static helpers
 * to create accounts, fund them, deploy the token and send signed transactions. beforeAll puts the
 * started instance in the root context's global store, so the first test class that uses it starts
 * the node, and the store calls close when the run ends. start publishes the instance in the
 * static node field only after the node answers. Every static helper reads node, so they may be
 * called only after a beforeAll has run. send signs locally and reads the receipt at once, which
 * works because the node mines each transaction as it arrives.
 */
package com.fennotix.mirror.blockchain.evm;

import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.Request;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.core.methods.response.VoidResponse;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

/**
 * The local Ethereum node of the EVM wallet tests: the ganache npm package installed in
 * stubs/ganache (npm ci --prefix stubs/ganache), found by walking up from the working directory.
 * Started once, on a free loopback port, for all test classes extended with it, and stopped when
 * the test run ends. Chain id 1337, berlin rules (legacy gas price, no base fee), a transaction is
 * mined in its own block as soon as it arrives, and one faucet key holds 1000000 coins.
 */
public final class GanacheNode implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

    /**
     * Given to ganache at start and to every signing transaction manager, so signatures carry the
     * chain id the node was started with.
     */
    static final long CHAIN_ID = 1337;

    /**
     * 2 gwei, used both as the node's default and as the price of every transaction send signs;
     * the wallet tests' fee arithmetic relies on it.
     */
    static final BigInteger GAS_PRICE = BigInteger.valueOf(2_000_000_000L);

    /**
     * A fixed key from a hash of a constant text, so the faucet address is the same on every run;
     * start gives it the whole initial balance.
     */
    private static final Credentials FAUCET = Credentials.create(Hash.sha3String("ganache faucet"));

    /**
     * Numbers the keys newAccount derives, so each call in the JVM gets a fresh account, even
     * across test classes.
     */
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    /**
     * Null until start sees the node answer; volatile so helpers on any thread see the published
     * instance.
     */
    private static volatile GanacheNode node;

    private Process process;

    private String rpcUrl;

    private HttpService service;

    private Web3j web3j;

    @Override
    public void beforeAll(ExtensionContext context) {
        // getOrComputeIfAbsent runs start only for the first class, and later classes get the
        // stored instance. As a CloseableResource in the root store, it is closed when the root
        // context closes at the end of the run.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(GanacheNode.class, k -> start(), GanacheNode.class);
    }

    private static GanacheNode start() {
        GanacheNode started = new GanacheNode();
        // Binding port 0 on loopback asks the system for a free port; the socket is closed before
        // ganache starts so that ganache can bind the same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = socket.getLocalPort();
            socket.close();
            File log = new File("target/ganache.log");
            // mkdirs creates the target folder when the working directory has none, so redirecting
            // the log does not fail on a missing folder.
            log.getParentFile().mkdirs();
            // --wallet.accounts takes key,balance with the balance in wei: 1000000 coins is 10^24
            // wei. Output and errors both go to the log file that the failure message names.
            started.process = new ProcessBuilder(ganacheBin().toString(), "--server.host", "127.0.0.1",
                    "--server.port", String.valueOf(port), "--server.ws", "false",
                    "--chain.chainId", String.valueOf(CHAIN_ID), "--chain.hardfork", "berlin",
                    "--miner.defaultGasPrice", GAS_PRICE.toString(),
                    "--wallet.accounts", Numeric.toHexStringWithPrefixZeroPadded(FAUCET.getEcKeyPair().getPrivateKey(), 64) + ","
                    + Convert.toWei("1000000", Convert.Unit.ETHER).toBigInteger())
                    .redirectErrorStream(true).redirectOutput(log).start();
            started.rpcUrl = "http://127.0.0.1:" + port;
            started.service = new HttpService(started.rpcUrl);
            started.web3j = Web3j.build(started.service);
            // eth_chainId is polled every 200 ms, and an IOException means nothing is listening
            // yet. Polling fails after 90 s, or as soon as the process has exited, and close then
            // tears down what was started.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90);
            while (true) {
                try {
                    started.web3j.ethChainId().send();
                    break;
                } catch (IOException notYet) {
                    if (!started.process.isAlive() || System.nanoTime() > deadline) {
                        started.close();
                        throw new IllegalStateException("ganache did not answer, see " + log.getAbsolutePath());
                    }
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ganache could not start", e);
        }
        node = started;
        return started;
    }

    private static Path ganacheBin() {
        // Walks from the working directory up to the filesystem root and takes the first
        // executable launcher, so the tests find it whether they run from the module or from a
        // parent directory.
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path bin = dir.resolve("stubs/ganache/node_modules/.bin/ganache");
            if (Files.isExecutable(bin)) {
                return bin;
            }
        }
        throw new IllegalStateException("ganache is not installed: run npm ci --prefix stubs/ganache");
    }

    @Override
    public void close() {
        if (web3j != null) {
            web3j.shutdown();
        }
        // Children first: destroying the launcher alone may leave processes it spawned still
        // running and holding the port.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            // Waits at most 10 s; an interrupt is flagged again rather than lost, so the caller
            // can still see it.
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String rpcUrl() {
        return node.rpcUrl;
    }

    /**
     * A new account with a key of its own, funded from the faucet when coins is above zero.
     */
    static Credentials newAccount(String coins) {
        // The counter makes each seed text, and so each key, distinct within a run and the same
        // from run to run.
        Credentials account = Credentials.create(Hash.sha3String("ganache account " + ACCOUNTS.incrementAndGet()));
        // coins is parsed as a decimal: "0" or a negative value skips funding, and a non-number
        // throws NumberFormatException.
        if (new BigDecimal(coins).signum() > 0) {
            fund(account.getAddress(), coins);
        }
        return account;
    }

    static void fund(String address, String coins) {
        // Converts ether to wei, e.g. "10" is 10^19 wei; toBigInteger drops any fraction of a wei.
        send(FAUCET, address, "", Convert.toWei(coins, Convert.Unit.ETHER).toBigInteger());
    }

    static String plainKey(Credentials account) {
        // Pads to 64 hex digits after 0x, so a key with leading zero bytes keeps its full 32-byte
        // form.
        return Numeric.toHexStringWithPrefixZeroPadded(account.getEcKeyPair().getPrivateKey(), 64);
    }

    /**
     * The key as wallets store it.
     */
    static String storedKey(Credentials account) {
        return Encrypt64.encodePrivateKey(plainKey(account));
    }

    /**
     * Deploys TestToken (6 decimals, 1000000 tokens to the deployer) and returns its address.
     */
    static String deployToken(Credentials owner) {
        try (InputStream in = GanacheNode.class.getResourceAsStream("/evm/TestToken.bin")) {
            // The resource holds the creation bytecode as hex text; trim drops a trailing newline
            // that would otherwise end up in the transaction data.
            String code = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
            // A null recipient makes this a contract creation, whose receipt carries the new
            // contract's address.
            return send(owner, null, code, BigInteger.ZERO).getContractAddress();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls transfer or approve of the token as owner, with an amount in the token's smallest unit.
     */
    static TransactionReceipt callToken(Credentials owner, String token, String method, String to, long units) {
        // ABI-encodes method(address,uint256) with units taken as raw amounts, e.g. 1_000_000 at 6
        // decimals is 1 token.
        String data = FunctionEncoder.encode(new Function(method,
                Arrays.asList(new Address(to), new Uint256(units)), Collections.emptyList()));
        return send(owner, token, data, BigInteger.ZERO);
    }

    static TransactionReceipt send(Credentials from, String to, String data, BigInteger value) {
        try {
            // Signs locally with the chain id, the fixed gas price and a gas limit of 3000000; the
            // transaction manager asks the node for the sender's nonce on each send.
            EthSendTransaction sent = new RawTransactionManager(node.web3j, from, CHAIN_ID)
                    .sendTransaction(GAS_PRICE, BigInteger.valueOf(3_000_000), to, data, value);
            // An error the node returns for the submission becomes an exception. A transaction
            // that is mined but reverts is no error here: its receipt comes back with a failed
            // status, which the scan test uses.
            if (sent.hasError()) {
                throw new IllegalStateException(sent.getError().getMessage());
            }
            return receipt(sent.getTransactionHash());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static TransactionReceipt receipt(String txHash) {
        try {
            // The receipt is there at once because the node mines on arrival; orElseThrow fails
            // when none exists.
            return node.web3j.ethGetTransactionReceipt(txHash).send().getTransactionReceipt().orElseThrow();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Mines empty blocks.
     */
    static void mine(int blocks) throws IOException {
        for (int i = 0; i < blocks; i++) {
            // Each evm_mine request mines one block; the response body is ignored.
            new Request<>("evm_mine", Collections.emptyList(), node.service, VoidResponse.class).send();
        }
    }
}
