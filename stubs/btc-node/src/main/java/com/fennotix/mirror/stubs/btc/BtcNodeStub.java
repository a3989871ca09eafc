/*
 * Imitates bitcoind's JSON-RPC for wallet tests, with further gaps beyond those noted below: there
 * is no proof of work, no peers, no persistence and no reorganisation, so listsinceblock's removed
 * list is always empty. Its block 0 and block hashes match no real network.
 */
package com.fennotix.mirror.stubs.btc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.core.SegwitAddress;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.core.TransactionWitness;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.TransactionSignature;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.script.ScriptException;
import org.bitcoinj.script.ScriptPattern;

/**
 * Stand-in for bitcoind's JSON-RPC interface, for tests. It is not bitcoind: one in-memory node
 * holding wallets (owned keys and watched addresses), a chain of blocks, its transactions and the
 * unspent outputs, answering the calls BtcWallet makes from that state.
 * <ul>
 * <li>POST with Basic auth, on "/" (node) and "/wallet/&lt;name&gt;" (that wallet); replies are
 * {"result", "error": null, "id"}, failures HTTP 500 (404 for an unknown method) with
 * "error": {"code", "message"}.</li>
 * <li>No mempool: each accepted sendrawtransaction is mined at once into a new block.
 * generatetoaddress(n, address) mines n blocks whose coinbase pays 50 BTC to the address, which is
 * how tests fund addresses; coinbase maturity is not enforced.</li>
 * <li>Transactions are decoded, built, signed and their input scripts checked with bitcoinj.</li>
 * </ul>
 * Run: main(port [user [password [main|test|regtest]]]); from a test: start(0, user, password).
 */
public final class BtcNodeStub implements AutoCloseable {

    /**
     * Every coinbase pays this fixed 50 BTC, whereas bitcoind halves the subsidy every 210,000
     * blocks on mainnet and testnet and every 150 blocks on regtest.
     */
    private static final Coin SUBSIDY = Coin.valueOf(50, 0);

    // amounts keep bitcoind's 8 decimals
    private static final ObjectMapper OM = new ObjectMapper()
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    /** An output ever created; spent ones stay so inputs can still be resolved. */
    private record Out(String txid, int vout, String address, Coin value, Script script, boolean coinbase) { }

    private record Blk(String hash, int height, long time, List<String> txids) { }

    private static final class Wallet {
        final String name;
        final boolean privateKeys;
        final Map<String, ECKey> keys = new HashMap<>();
        // address -> label, for owned and watched addresses alike
        final Map<String, String> labels = new LinkedHashMap<>();

        Wallet(String name, boolean privateKeys) {
            this.name = name;
            this.privateKeys = privateKeys;
        }

        boolean has(String address) {
            return address != null && labels.containsKey(address);
        }
    }

    private static final class RpcException extends RuntimeException {
        final int code;

        RpcException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final NetworkParameters params;
    private final String auth;
    private final HttpServer server;
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final List<Blk> blocks = new ArrayList<>();
    private final Map<String, Transaction> txs = new HashMap<>();
    private final Map<String, Integer> txHeights = new HashMap<>();
    // "txid:vout" -> output; unspent holds the keys not spent yet
    private final Map<String, Out> outs = new HashMap<>();
    private final Set<String> unspent = new LinkedHashSet<>();

    private BtcNodeStub(int port, String user, String password, NetworkParameters params) throws IOException {
        this.params = params;
        this.auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Height 0 here is an empty block whose hash is not the network's genesis hash, unlike
        // bitcoind, whose block 0 is the real genesis block with its coinbase.
        mine(List.of());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BtcNodeStub start(int port, String user, String password) throws IOException {
        return start(port, user, password, MainNetParams.get());
    }

    public static BtcNodeStub start(int port, String user, String password, NetworkParameters params) throws IOException {
        return new BtcNodeStub(port, user, password, params);
    }

    public static void main(String[] args) throws IOException {
        NetworkParameters params = NetworkParameters.fromPmtProtocolID(args.length > 3 ? args[3] : "main");
        // Port 8332 is the default on every network here, while bitcoind defaults to 18332 on
        // testnet and 18443 on regtest.
        BtcNodeStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8332,
                args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "password", Objects.requireNonNull(params, "network"));
        System.out.println("btc-node stub (" + params.getId() + ") on " + stub.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String walletName = path.startsWith("/wallet/") ? URLDecoder.decode(path.substring(8), StandardCharsets.UTF_8) : null;
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || walletName == null && !"/".equals(path)) {
                ex.sendResponseHeaders("POST".equals(ex.getRequestMethod()) ? 404 : 405, -1);
                return;
            }
            ObjectNode reply = OM.createObjectNode();
            int status = 200;
            JsonNode req = NullNode.getInstance();
            try {
                req = OM.readTree(ex.getRequestBody());
                JsonNode result;
                synchronized (this) {
                    // A batch, which is a JSON array of calls, has no method field, so it fails as
                    // method not found, where bitcoind answers a batch with an array of replies.
                    result = call(walletName, req.path("method").asText(), req.path("params"));
                }
                reply.set("result", result);
                reply.putNull("error");
            } catch (RuntimeException | IOException e) {
                RpcException re = e instanceof RpcException ? (RpcException) e
                        : new RpcException(e instanceof IOException ? -32700 : -1, String.valueOf(e.getMessage()));
                status = re.code == -32601 ? 404 : 500;
                reply.putNull("result");
                reply.putObject("error").put("code", re.code).put("message", re.getMessage());
            }
            reply.set("id", req.path("id").isMissingNode() ? NullNode.getInstance() : req.get("id"));
            byte[] body = OM.writeValueAsBytes(reply);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private JsonNode call(String walletName, String method, JsonNode p) {
        return switch (method) {
            case "createwallet" -> createWallet(p);
            case "getwalletinfo" -> walletInfo(wallet(walletName));
            case "importaddress" -> importAddress(wallet(walletName), p);
            case "getnewaddress" -> newAddress(wallet(walletName), p);
            case "getaddressinfo" -> addressInfo(wallet(walletName), p);
            case "listaddressgroupings" -> addressGroupings(wallet(walletName));
            case "getreceivedbyaddress" -> receivedByAddress(wallet(walletName), p);
            case "getbalance" -> balance(wallet(walletName), p);
            case "listunspent" -> listUnspent(wallet(walletName), p);
            case "listsinceblock" -> listSinceBlock(wallet(walletName), p);
            case "gettransaction" -> getTransaction(wallet(walletName), p.path(0).asText());
            case "createrawtransaction" -> createRawTransaction(p);
            case "signrawtransactionwithkey" -> signRawTransaction(p);
            case "sendrawtransaction" -> sendRawTransaction(p.path(0).asText());
            case "getrawtransaction" -> getRawTransaction(p);
            case "getbestblockhash" -> TextNode.valueOf(tip().hash());
            case "getblockcount" -> IntNode.valueOf(tip().height());
            case "getblockhash" -> TextNode.valueOf(blockAt(p.path(0).asInt(-1)).hash());
            case "getblock" -> getBlock(p.path(0).asText());
            case "generatetoaddress" -> generate(p.path(0).asInt(), p.path(1).asText());
            default -> throw new RpcException(-32601, "Method not found");
        };
    }

    // ---- wallets

    private Wallet wallet(String name) {
        if (name == null) {
            if (wallets.size() == 1) {
                return wallets.values().iterator().next();
            }
            throw wallets.isEmpty()
                    ? new RpcException(-18, "No wallet is loaded. Load a wallet using loadwallet or create a new one with createwallet.")
                    : new RpcException(-19, "Wallet file not specified (must request wallet RPC through /wallet/<filename> uri-path).");
        }
        Wallet w = wallets.get(name);
        if (w == null) {
            throw new RpcException(-18, "Requested wallet does not exist or is not loaded");
        }
        return w;
    }

    private JsonNode createWallet(JsonNode p) {
        String name = p.path(0).asText();
        if (wallets.containsKey(name)) {
            throw new RpcException(-4, "Wallet \"" + name + "\" already exists.");
        }
        wallets.put(name, new Wallet(name, !p.path(1).asBoolean(false)));
        return OM.createObjectNode().put("name", name).put("warning", "");
    }

    private JsonNode walletInfo(Wallet w) {
        ObjectNode r = OM.createObjectNode().put("walletname", w.name).put("walletversion", 169900);
        r.put("balance", btc(sum(o -> w.keys.containsKey(o.address()))));
        // immature_balance stays zero and new coinbase outputs count in balance at once, where
        // bitcoind counts them as immature until they have 100 confirmations.
        r.put("unconfirmed_balance", btc(Coin.ZERO)).put("immature_balance", btc(Coin.ZERO));
        r.put("txcount", chainTxids().stream().filter(t -> relevant(w, t)).count());
        return r.put("private_keys_enabled", w.privateKeys);
    }

    private JsonNode importAddress(Wallet w, JsonNode p) {
        // Only an address is accepted, where bitcoind also takes a hex script. The rescan and p2sh
        // arguments are not read, and no rescan is needed because wallet queries scan the whole
        // chain on each call.
        w.labels.put(parse(p.path(0).asText(), "Invalid Bitcoin address or script").toString(), p.path(1).asText(""));
        return NullNode.getInstance();
    }

    private JsonNode newAddress(Wallet w, JsonNode p) {
        if (!w.privateKeys) {
            throw new RpcException(-4, "Error: This wallet has no available keys");
        }
        String type = p.path(1).asText("bech32");
        // bitcoind also accepts p2sh-segwit and bech32m, which this stub rejects as unknown types.
        if (!"bech32".equals(type) && !"legacy".equals(type)) {
            throw new RpcException(-5, "Unknown address type '" + type + "'");
        }
        ECKey key = new ECKey();
        String address = Address.fromKey(params, key, "legacy".equals(type) ? Script.ScriptType.P2PKH : Script.ScriptType.P2WPKH).toString();
        w.keys.put(address, key);
        w.labels.put(address, p.path(0).asText(""));
        return TextNode.valueOf(address);
    }

    private JsonNode addressInfo(Wallet w, JsonNode p) {
        Address address = parse(p.path(0).asText(), "Invalid address");
        String a = address.toString();
        ECKey key = w.keys.get(a);
        ObjectNode r = OM.createObjectNode().put("address", a)
                .put("scriptPubKey", Utils.HEX.encode(ScriptBuilder.createOutputScript(address).getProgram()))
                .put("ismine", key != null).put("solvable", key != null).put("iswatchonly", key == null && w.has(a))
                .put("isscript", address.getOutputScriptType() == Script.ScriptType.P2SH
                        || address.getOutputScriptType() == Script.ScriptType.P2WSH)
                .put("iswitness", address instanceof SegwitAddress);
        if (address instanceof SegwitAddress sw) {
            r.put("witness_version", sw.getWitnessVersion()).put("witness_program", Utils.HEX.encode(sw.getWitnessProgram()));
        }
        if (key != null) {
            r.put("pubkey", key.getPublicKeyAsHex());
        }
        r.put("ischange", false);
        ArrayNode labels = r.putArray("labels");
        if (w.has(a)) {
            labels.add(w.labels.get(a));
        }
        return r;
    }

    /** Addresses spent together in one transaction form a group; every wallet address seen in a transaction is listed. */
    private JsonNode addressGroupings(Wallet w) {
        Map<String, String> parent = new LinkedHashMap<>();
        for (String txid : chainTxids()) {
            outputs(txid).stream().map(Out::address).filter(w::has).forEach(a -> root(parent, a));
            List<String> spent = inputs(txs.get(txid)).stream().map(Out::address).filter(w::has).toList();
            // Only addresses spent together as inputs are joined; bitcoind also puts a
            // transaction's change outputs into its inputs' group.
            spent.forEach(a -> parent.put(root(parent, a), root(parent, spent.get(0))));
        }
        Map<String, ArrayNode> groups = new LinkedHashMap<>();
        for (String a : parent.keySet()) {
            groups.computeIfAbsent(root(parent, a), k -> OM.createArrayNode()).addArray()
                    .add(a).add(btc(sum(o -> a.equals(o.address())))).add(w.labels.get(a));
        }
        return OM.createArrayNode().addAll(groups.values());
    }

    private static String root(Map<String, String> parent, String a) {
        parent.putIfAbsent(a, a);
        while (!parent.get(a).equals(a)) {
            a = parent.get(a);
        }
        return a;
    }

    /** Everything ever paid to the address outside coinbases, at the given minimum confirmations (default 1). */
    private JsonNode receivedByAddress(Wallet w, JsonNode p) {
        String a = parse(p.path(0).asText(), "Invalid Bitcoin address").toString();
        if (!w.has(a)) {
            throw new RpcException(-4, "Address not found in wallet");
        }
        int minConf = p.path(1).asInt(1);
        Coin total = outs.values().stream().filter(o -> a.equals(o.address()) && !o.coinbase() && conf(o.txid()) >= minConf)
                .map(Out::value).reduce(Coin.ZERO, Coin::add);
        return DecimalNode.valueOf(btc(total));
    }

    /** getbalance("*", minconf = 0, include_watchonly = true only for a wallet without private keys). */
    private JsonNode balance(Wallet w, JsonNode p) {
        int minConf = p.path(1).asInt(0);
        boolean watchOnly = p.path(2).asBoolean(!w.privateKeys);
        return DecimalNode.valueOf(btc(sum(o -> (watchOnly ? w.has(o.address()) : w.keys.containsKey(o.address()))
                && conf(o.txid()) >= minConf)));
    }

    private JsonNode listUnspent(Wallet w, JsonNode p) {
        int minConf = p.path(0).asInt(1);
        // include_unsafe and query_options are not read, and coinbase outputs are listed from
        // their first confirmation, while bitcoind leaves them out until they have 100.
        int maxConf = p.path(1).asInt(9999999);
        Set<String> only = new LinkedHashSet<>();
        p.path(2).forEach(a -> only.add(parse(a.asText(), "Invalid Bitcoin address: " + a.asText()).toString()));
        ArrayNode r = OM.createArrayNode();
        for (String k : unspent) {
            Out o = outs.get(k);
            int c = conf(o.txid());
            if (w.has(o.address()) && c >= minConf && c <= maxConf && (only.isEmpty() || only.contains(o.address()))) {
                r.addObject().put("txid", o.txid()).put("vout", o.vout()).put("address", o.address())
                        .put("label", w.labels.get(o.address())).put("scriptPubKey", Utils.HEX.encode(o.script().getProgram()))
                        .put("amount", btc(o.value())).put("confirmations", c).put("spendable", w.keys.containsKey(o.address()))
                        .put("solvable", w.keys.containsKey(o.address())).put("safe", true);
            }
        }
        return r;
    }

    /** Wallet entries of the transactions in blocks after the given one (all blocks when none is given). */
    private JsonNode listSinceBlock(Wallet w, JsonNode p) {
        String hash = p.path(0).asText("");
        // target_confirmations and include_watchonly are not read. lastblock is always the tip,
        // where bitcoind gives the block target_confirmations - 1 below it. Watched addresses
        // always count, where bitcoind includes them by default only in wallets without private
        // keys.
        int from = hash.isEmpty() ? 0 : block(hash).height() + 1;
        ArrayNode list = OM.createArrayNode();
        for (Blk b : blocks.subList(from, blocks.size())) {
            for (String txid : b.txids()) {
                details(w, txid).forEach(d -> list.add(((ObjectNode) d).setAll(walletTx(txid))));
            }
        }
        ObjectNode r = OM.createObjectNode();
        r.set("transactions", list);
        r.putArray("removed");
        return r.put("lastblock", tip().hash());
    }

    /** Watched addresses count as the wallet's own here (include_watchonly is taken as true). */
    private JsonNode getTransaction(Wallet w, String txid) {
        if (!txs.containsKey(txid) || !relevant(w, txid)) {
            throw new RpcException(-5, "Invalid or non-wallet transaction id");
        }
        Transaction tx = txs.get(txid);
        Coin debit = inputs(tx).stream().filter(o -> w.has(o.address())).map(Out::value).reduce(Coin.ZERO, Coin::add);
        Coin credit = outputs(txid).stream().filter(o -> w.has(o.address())).map(Out::value).reduce(Coin.ZERO, Coin::add);
        // the fee is reported, negative, only when the wallet pays
        Coin fee = debit.isPositive() ? tx.getOutputSum().subtract(debit) : Coin.ZERO;
        ObjectNode r = OM.createObjectNode().put("amount", btc(credit.subtract(debit).subtract(fee)));
        if (debit.isPositive()) {
            r.put("fee", btc(fee));
        }
        r.setAll(walletTx(txid));
        r.set("details", details(w, txid));
        return r.put("hex", Utils.HEX.encode(tx.bitcoinSerialize()));
    }

    private ObjectNode walletTx(String txid) {
        Blk b = blocks.get(txHeights.get(txid));
        ObjectNode r = OM.createObjectNode().put("confirmations", conf(txid));
        if (txs.get(txid).isCoinBase()) {
            r.put("generated", true);
        }
        return r.put("blockhash", b.hash()).put("blockheight", b.height()).put("blockindex", b.txids().indexOf(txid))
                .put("blocktime", b.time()).put("txid", txid).put("time", b.time()).put("timereceived", b.time());
    }

    /** "send" entries for every output when the wallet pays, then a "receive"/"generate" entry per output to the wallet. */
    private ArrayNode details(Wallet w, String txid) {
        Transaction tx = txs.get(txid);
        Coin debit = inputs(tx).stream().filter(o -> w.has(o.address())).map(Out::value).reduce(Coin.ZERO, Coin::add);
        ArrayNode r = OM.createArrayNode();
        for (Out o : outputs(txid)) {
            if (debit.isPositive()) {
                detail(r, w, o, "send", o.value().negate()).put("fee", btc(tx.getOutputSum().subtract(debit))).put("abandoned", false);
            }
        }
        for (Out o : outputs(txid)) {
            if (w.has(o.address())) {
                detail(r, w, o, o.coinbase() ? "generate" : "receive", o.value());
            }
        }
        return r;
    }

    private ObjectNode detail(ArrayNode list, Wallet w, Out o, String category, Coin amount) {
        ObjectNode d = list.addObject();
        if (o.address() != null) {
            d.put("address", o.address());
        }
        d.put("category", category).put("amount", btc(amount));
        if (w.has(o.address())) {
            d.put("label", w.labels.get(o.address()));
        }
        return d.put("vout", o.vout());
    }

    private boolean relevant(Wallet w, String txid) {
        return outputs(txid).stream().anyMatch(o -> w.has(o.address()))
                || inputs(txs.get(txid)).stream().anyMatch(o -> w.has(o.address()));
    }

    // ---- raw transactions

    private JsonNode createRawTransaction(JsonNode p) {
        Transaction tx = new Transaction(params);
        // An input's sequence field and the locktime argument are not read, so each input keeps
        // bitcoinj's default sequence and the locktime stays 0, where bitcoind honours both.
        for (JsonNode in : p.path(0)) {
            if (!in.path("vout").canConvertToInt() || in.path("vout").asInt() < 0) {
                throw new RpcException(-8, "Invalid parameter, missing vout key");
            }
            Sha256Hash txid;
            try {
                txid = Sha256Hash.wrap(in.path("txid").asText());
            } catch (RuntimeException e) {
                throw new RpcException(-8, "txid must be hexadecimal string (not '" + in.path("txid").asText() + "')");
            }
            tx.addInput(new TransactionInput(params, tx, new byte[0], new TransactionOutPoint(params, in.path("vout").asLong(), txid)));
        }
        // outputs: {"address": amount, ...} or [{"address": amount}, ...]
        List<JsonNode> outputs = new ArrayList<>();
        if (p.path(1).isArray()) {
            p.path(1).forEach(outputs::add);
        } else {
            outputs.add(p.path(1));
        }
        for (JsonNode o : outputs) {
            // Every key must parse as an address. bitcoind also takes a data key for an OP_RETURN
            // output and rejects an address given twice, while this stub adds one output per
            // entry.
            o.fields().forEachRemaining(e -> tx.addOutput(coin(e.getValue()), parse(e.getKey(), "Invalid Bitcoin address: " + e.getKey())));
        }
        return TextNode.valueOf(Utils.HEX.encode(tx.bitcoinSerialize()));
    }

    /** Signs each P2WPKH / P2PKH input whose unspent output one of the given WIF keys owns. */
    private JsonNode signRawTransaction(JsonNode p) {
        Transaction tx = decode(p.path(0).asText());
        List<ECKey> keys = new ArrayList<>();
        // prevtxs and sighashtype are not read: only outputs in this node's unspent set can be
        // signed, and always with SIGHASH_ALL.
        for (JsonNode k : p.path(1)) {
            try {
                keys.add(DumpedPrivateKey.fromBase58(params, k.asText()).getKey());
            } catch (AddressFormatException e) {
                throw new RpcException(-5, "Invalid private key");
            }
        }
        ArrayNode errors = OM.createArrayNode();
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput in = tx.getInput(i);
            String k = key(in.getOutpoint());
            Out prev = unspent.contains(k) ? outs.get(k) : null;
            ECKey key = prev == null ? null : keys.stream().filter(c -> owns(c, prev.script())).findFirst().orElse(null);
            if (key == null) {
                errors.addObject().put("txid", in.getOutpoint().getHash().toString()).put("vout", in.getOutpoint().getIndex())
                        .put("error", prev == null ? "Input not found or already spent" : "Unable to sign input, invalid stack size (possibly missing key)");
            } else if (ScriptPattern.isP2WPKH(prev.script())) {
                TransactionSignature sig = tx.calculateWitnessSignature(i, key, ScriptBuilder.createP2PKHOutputScript(key),
                        prev.value(), Transaction.SigHash.ALL, false);
                in.setScriptSig(ScriptBuilder.createEmpty());
                in.setWitness(TransactionWitness.redeemP2WPKH(sig, key));
            } else {
                TransactionSignature sig = tx.calculateSignature(i, key, prev.script(), Transaction.SigHash.ALL, false);
                in.setScriptSig(ScriptBuilder.createInputScript(sig, key));
            }
        }
        ObjectNode r = OM.createObjectNode().put("hex", Utils.HEX.encode(tx.bitcoinSerialize())).put("complete", errors.isEmpty());
        if (!errors.isEmpty()) {
            r.set("errors", errors);
        }
        return r;
    }

    private static boolean owns(ECKey key, Script script) {
        return ScriptPattern.isP2WPKH(script) && Arrays.equals(ScriptPattern.extractHashFromP2WH(script), key.getPubKeyHash())
                || ScriptPattern.isP2PKH(script) && Arrays.equals(ScriptPattern.extractHashFromP2PKH(script), key.getPubKeyHash());
    }

    /** Checks inputs are unspent and correctly signed and cover the outputs, then mines the transaction into a new block. */
    private JsonNode sendRawTransaction(String hex) {
        // maxfeerate is not read and no fee floor, fee ceiling or dust rule applies, so
        // transactions bitcoind would refuse by policy are mined here.
        Transaction tx = decode(hex);
        String txid = tx.getTxId().toString();
        if (txs.containsKey(txid)) {
            throw new RpcException(-27, "Transaction already in block chain");
        }
        if (tx.getInputs().isEmpty() || tx.getOutputs().isEmpty() || tx.isCoinBase()) {
            throw new RpcException(-26, tx.isCoinBase() ? "coinbase" : "bad-txns-vin-empty or bad-txns-vout-empty");
        }
        Coin in = Coin.ZERO;
        for (int i = 0; i < tx.getInputs().size(); i++) {
            TransactionInput input = tx.getInput(i);
            String k = key(input.getOutpoint());
            if (!unspent.contains(k)) {
                throw new RpcException(-25, "bad-txns-inputs-missingorspent");
            }
            Out prev = outs.get(k);
            try {
                input.getScriptSig().correctlySpends(tx, i, input.getWitness(), prev.value(), prev.script(), Script.ALL_VERIFY_FLAGS);
            } catch (ScriptException e) {
                throw new RpcException(-26, "mandatory-script-verify-flag-failed (" + e.getError().getMnemonic() + ")");
            }
            in = in.add(prev.value());
        }
        if (in.isLessThan(tx.getOutputSum())) {
            throw new RpcException(-26, "bad-txns-in-belowout");
        }
        mine(List.of(tx));
        return TextNode.valueOf(txid);
    }

    private JsonNode getRawTransaction(JsonNode p) {
        String txid = p.path(0).asText();
        // Every chain transaction is found here, which bitcoind does only with -txindex or a block
        // hash argument. Verbosity 2 gives the same form as 1, without bitcoind's fee and prevout
        // fields.
        Transaction tx = txs.get(txid);
        if (tx == null) {
            throw new RpcException(-5, "No such mempool or blockchain transaction. Use gettransaction for wallet transactions.");
        }
        String hex = Utils.HEX.encode(tx.bitcoinSerialize());
        if (!p.path(1).asBoolean(false)) {
            return TextNode.valueOf(hex);
        }
        ObjectNode r = OM.createObjectNode().put("txid", txid).put("hash", tx.getWTxId().toString())
                .put("version", tx.getVersion()).put("size", tx.bitcoinSerialize().length).put("vsize", tx.getVsize())
                .put("weight", tx.getWeight()).put("locktime", tx.getLockTime());
        ArrayNode vin = r.putArray("vin");
        for (TransactionInput in : tx.getInputs()) {
            ObjectNode v = vin.addObject();
            if (in.isCoinBase()) {
                v.put("coinbase", Utils.HEX.encode(in.getScriptBytes()));
            } else {
                v.put("txid", in.getOutpoint().getHash().toString()).put("vout", in.getOutpoint().getIndex());
                v.putObject("scriptSig").put("hex", Utils.HEX.encode(in.getScriptBytes()));
                ArrayNode witness = v.putArray("txinwitness");
                for (int i = 0; i < in.getWitness().getPushCount(); i++) {
                    witness.add(Utils.HEX.encode(in.getWitness().getPush(i)));
                }
            }
            v.put("sequence", in.getSequenceNumber());
        }
        ArrayNode vout = r.putArray("vout");
        for (Out o : outputs(txid)) {
            ObjectNode s = vout.addObject().put("value", btc(o.value())).put("n", o.vout()).putObject("scriptPubKey")
                    .put("hex", Utils.HEX.encode(o.script().getProgram()));
            if (o.address() != null) {
                s.put("address", o.address());
            }
            s.put("type", type(o.script().getScriptType()));
        }
        Blk b = blocks.get(txHeights.get(txid));
        return r.put("hex", hex).put("blockhash", b.hash()).put("confirmations", conf(txid))
                .put("time", b.time()).put("blocktime", b.time());
    }

    // ---- blocks

    /** Verbosity is not read: the reply is always getblock's verbosity-1 form. */
    private JsonNode getBlock(String hash) {
        Blk b = block(hash);
        ObjectNode r = OM.createObjectNode().put("hash", b.hash()).put("confirmations", tip().height() - b.height() + 1)
                .put("height", b.height()).put("time", b.time()).put("nTx", b.txids().size());
        if (b.height() > 0) {
            r.put("previousblockhash", blocks.get(b.height() - 1).hash());
        }
        if (b.height() < tip().height()) {
            r.put("nextblockhash", blocks.get(b.height() + 1).hash());
        }
        ArrayNode tx = r.putArray("tx");
        b.txids().forEach(tx::add);
        return r;
    }

    private JsonNode generate(int n, String address) {
        Address to = parse(address, "Error: Invalid address");
        ArrayNode hashes = OM.createArrayNode();
        for (int i = 0; i < n; i++) {
            Transaction coinbase = new Transaction(params);
            // the height in the coinbase script keeps each coinbase's txid distinct
            coinbase.addInput(new TransactionInput(params, coinbase, new ScriptBuilder().number(blocks.size()).build().getProgram()));
            coinbase.addOutput(SUBSIDY, to);
            hashes.add(mine(List.of(coinbase)).hash());
        }
        return hashes;
    }

    private Blk mine(List<Transaction> list) {
        int height = blocks.size();
        String prev = height == 0 ? "" : tip().hash();
        long time = Math.max(System.currentTimeMillis() / 1000, height == 0 ? 0 : tip().time());
        List<String> ids = new ArrayList<>();
        for (Transaction tx : list) {
            String txid = tx.getTxId().toString();
            ids.add(txid);
            txs.put(txid, tx);
            txHeights.put(txid, height);
            if (!tx.isCoinBase()) {
                tx.getInputs().forEach(in -> unspent.remove(key(in.getOutpoint())));
            }
            for (int i = 0; i < tx.getOutputs().size(); i++) {
                Script script = tx.getOutput(i).getScriptPubKey();
                String address;
                try {
                    address = script.getToAddress(params, false).toString();
                } catch (ScriptException e) {
                    address = null;
                }
                outs.put(txid + ":" + i, new Out(txid, i, address, tx.getOutput(i).getValue(), script, tx.isCoinBase()));
                unspent.add(txid + ":" + i);
            }
        }
        // This is a double SHA-256 of this text, not of a block header, so a client cannot
        // recompute it from block data.
        String hash = Sha256Hash.twiceOf((prev + height + time + ids).getBytes(StandardCharsets.UTF_8)).toString();
        Blk b = new Blk(hash, height, time, ids);
        blocks.add(b);
        return b;
    }

    private Blk tip() {
        return blocks.get(blocks.size() - 1);
    }

    private Blk blockAt(int height) {
        if (height < 0 || height >= blocks.size()) {
            throw new RpcException(-8, "Block height out of range");
        }
        return blocks.get(height);
    }

    private Blk block(String hash) {
        return blocks.stream().filter(b -> b.hash().equals(hash)).findFirst().orElseThrow(() -> new RpcException(-5, "Block not found"));
    }

    // ---- helpers

    private List<String> chainTxids() {
        return blocks.stream().flatMap(b -> b.txids().stream()).toList();
    }

    private int conf(String txid) {
        return tip().height() - txHeights.get(txid) + 1;
    }

    private List<Out> outputs(String txid) {
        List<Out> r = new ArrayList<>();
        for (int i = 0; outs.containsKey(txid + ":" + i); i++) {
            r.add(outs.get(txid + ":" + i));
        }
        return r;
    }

    private List<Out> inputs(Transaction tx) {
        return tx.isCoinBase() ? List.of() : tx.getInputs().stream().map(in -> outs.get(key(in.getOutpoint()))).filter(Objects::nonNull).toList();
    }

    private Coin sum(Predicate<Out> filter) {
        return unspent.stream().map(outs::get).filter(filter).map(Out::value).reduce(Coin.ZERO, Coin::add);
    }

    private static String type(Script.ScriptType type) {
        return type == null ? "nonstandard" : switch (type) {
            case P2PKH -> "pubkeyhash";
            case P2PK -> "pubkey";
            case P2SH -> "scripthash";
            case P2WPKH -> "witness_v0_keyhash";
            case P2WSH -> "witness_v0_scripthash";
            case P2TR -> "witness_v1_taproot";
        };
    }

    private static String key(TransactionOutPoint op) {
        return op.getHash() + ":" + op.getIndex();
    }

    private Address parse(String address, String error) {
        try {
            return Address.fromString(params, address);
        } catch (AddressFormatException e) {
            throw new RpcException(-5, error);
        }
    }

    private Transaction decode(String hex) {
        try {
            return new Transaction(params, Utils.HEX.decode(hex));
        } catch (RuntimeException e) {
            throw new RpcException(-22, "TX decode failed");
        }
    }

    private static Coin coin(JsonNode value) {
        try {
            Coin c = Coin.valueOf(new BigDecimal(value.asText()).movePointRight(8).longValueExact());
            // Only the lower bound is checked; bitcoind also rejects amounts above 21 million BTC
            // as out of range.
            if (c.isNegative()) {
                throw new RpcException(-3, "Amount out of range");
            }
            return c;
        } catch (ArithmeticException | NumberFormatException e) {
            throw new RpcException(-3, "Invalid amount");
        }
    }

    private static BigDecimal btc(Coin c) {
        return BigDecimal.valueOf(c.value, 8);
    }
}
