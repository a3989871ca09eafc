/*
 * Answers three Ethereum-style JSON-RPC methods from the in-memory TronChain: gas price, a token
 * call's energy estimate and blocks by number. A real TRON node's JSON-RPC also serves other
 * methods, such as eth_blockNumber, eth_call and eth_getBalance, which here get the -32601 error.
 */
package com.fennotix.mirror.stubs.tron;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Contract;

/**
 * Part of the TRON node stand-in (stubs/tron-node, see TronNodeStub), not a real node's code.
 * The node's Ethereum-style JSON-RPC (POST /jsonrpc): eth_gasPrice (the energy price in sun),
 * eth_estimateGas (energy a TRC20 call would use) and eth_getBlockByNumber. Addresses come as hex,
 * with or without the 0x41 prefix; hashes go out as 0x + hex of the block id / transaction id.
 */
final class JsonRpcHandler implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final TronChain chain;

    JsonRpcHandler(TronChain chain) {
        this.chain = chain;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = MAPPER.createObjectNode().put("jsonrpc", "2.0");
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            error(reply, -32600, "POST a JSON-RPC request");
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                JsonNode request = MAPPER.readTree(in);
                reply.set("id", request.path("id"));
                answer(request.path("method").asText(), request.path("params"), reply);
            } catch (IOException e) {
                error(reply, -32700, "parse error: " + e.getMessage());
            } catch (RuntimeException e) {
                error(reply, -32602, "invalid params: " + e.getMessage());
            }
        }
        byte[] body = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answer(String method, JsonNode params, ObjectNode reply) {
        switch (method) {
            case "eth_gasPrice":
                // This is a fixed 210 sun here, while a real node reports the chain's current
                // energy price, which network governance can change.
                reply.put("result", quantity(TronChain.ENERGY_PRICE));
                return;
            case "eth_estimateGas": {
                JsonNode call = params.path(0);
                // The energy comes from TronChain's fixed table for known TRC20 tokens, not from
                // running contract code in a virtual machine as a real node does, so any other
                // contract address gets the -32000 error.
                Long energy = chain.estimateEnergy(address(call.path("from").asText()), address(call.path("to").asText()),
                        bytes(call.path("data").asText(call.path("input").asText(""))));
                if (energy == null) {
                    error(reply, -32000, "contract validate error : No contract or not a smart contract");
                } else if (energy < 0) {
                    error(reply, -32000, "REVERT opcode executed");
                } else {
                    reply.put("result", quantity(energy));
                }
                return;
            }
            case "eth_getBlockByNumber": {
                String tag = params.path(0).asText("latest");
                Chain.Block block = "latest".equals(tag) || "pending".equals(tag) ? chain.head()
                        : "earliest".equals(tag) ? chain.blockByNum(0) : chain.blockByNum(Long.parseLong(strip(tag), 16));
                if (block == null) {
                    reply.putNull("result");
                } else {
                    reply.set("result", ethBlock(block, params.path(1).asBoolean(false)));
                }
                return;
            }
            default:
                error(reply, -32601, "the method " + method + " does not exist/is not available");
        }
    }

    private ObjectNode ethBlock(Chain.Block block, boolean fullTransactions) {
        Chain.BlockHeader.raw header = block.getBlockHeader().getRawData();
        String hash = "0x" + TronChain.hex(TronChain.blockId(block).toByteArray());
        ObjectNode b = MAPPER.createObjectNode()
                .put("number", quantity(header.getNumber()))
                .put("hash", hash)
                .put("parentHash", "0x" + TronChain.hex(header.getParentHash().toByteArray()))
                .put("timestamp", quantity(header.getTimestamp() / 1000))
                .put("miner", "0x" + TronChain.hex(header.getWitnessAddress().substring(1).toByteArray()))
                .put("transactionsRoot", "0x" + TronChain.hex(header.getTxTrieRoot().toByteArray()))
                .put("gasLimit", "0x0")
                .put("gasUsed", "0x0");
        ArrayNode txs = b.putArray("transactions");
        List<Chain.Transaction> list = block.getTransactionsList();
        for (int i = 0; i < list.size(); i++) {
            Chain.Transaction tx = list.get(i);
            String txHash = "0x" + TronChain.hex(TronChain.txId(tx).toByteArray());
            if (!fullTransactions) {
                txs.add(txHash);
                continue;
            }
            ObjectNode t = txs.addObject()
                    .put("hash", txHash)
                    .put("blockHash", hash)
                    .put("blockNumber", quantity(header.getNumber()))
                    .put("transactionIndex", quantity(i))
                    .put("gas", "0x0")
                    .put("gasPrice", quantity(TronChain.ENERGY_PRICE));
            describe(tx.getRawData().getContract(0), t);
        }
        return b;
    }

    /** from, to, value and input of a TRX transfer or a contract call; other contracts give only from. */
    private static void describe(Chain.Transaction.Contract contract, ObjectNode t) {
        try {
            switch (contract.getType()) {
                case TransferContract: {
                    Contract.TransferContract c = contract.getParameter().unpack(Contract.TransferContract.class);
                    t.put("from", evm(c.getOwnerAddress())).put("to", evm(c.getToAddress()))
                            .put("value", quantity(c.getAmount())).put("input", "0x");
                    return;
                }
                case TriggerSmartContract: {
                    Contract.TriggerSmartContract c = contract.getParameter().unpack(Contract.TriggerSmartContract.class);
                    t.put("from", evm(c.getOwnerAddress())).put("to", evm(c.getContractAddress()))
                            .put("value", quantity(c.getCallValue())).put("input", "0x" + TronChain.hex(c.getData().toByteArray()));
                    return;
                }
                default:
                    t.put("value", "0x0").put("input", "0x").putNull("to");
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            t.put("value", "0x0").put("input", "0x").putNull("to");
        }
    }

    private static String evm(ByteString tronAddress) {
        return "0x" + TronChain.hex(tronAddress.substring(1).toByteArray());
    }

    private static ByteString address(String hex) {
        String h = strip(hex);
        if (h.length() == 40) {
            h = "41" + h;
        }
        return ByteString.fromHex(h.toLowerCase());
    }

    private static byte[] bytes(String hex) {
        return ByteString.fromHex(strip(hex).toLowerCase()).toByteArray();
    }

    private static String strip(String hex) {
        return hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
    }

    private static String quantity(long value) {
        return "0x" + Long.toHexString(value);
    }

    private static void error(ObjectNode reply, int code, String message) {
        reply.putObject("error").put("code", code).put("message", message);
    }
}
