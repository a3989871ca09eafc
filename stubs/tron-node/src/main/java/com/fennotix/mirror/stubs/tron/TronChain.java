/*
 * Holds the whole state of the node and changes it only through broadcast. There, apply checks the
 * transaction, charges bandwidth, energy and fees, runs the contract's effect and seals the result
 * into a new block, while the reads and constantCall leave state unchanged. Token contracts are
 * not executed. Instead, call answers them from a fixed table of selectors with fixed energy
 * costs, where a real node would run the deployed bytecode in its virtual machine.
 */
package com.fennotix.mirror.stubs.tron;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tron.trident.core.ApiWrapper;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.crypto.Hash;
import org.tron.trident.crypto.SECP256K1;
import org.tron.trident.crypto.tuwenitypes.Bytes;
import org.tron.trident.crypto.tuwenitypes.Bytes32;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Chain.Transaction.Contract.ContractType;
import org.tron.trident.proto.Chain.Transaction.Result.contractResult;
import org.tron.trident.proto.Common;
import org.tron.trident.proto.Contract;
import org.tron.trident.proto.Response;
import org.tron.trident.proto.Response.TransactionReturn.response_code;

/**
 * In-memory chain of the stand-in node: accounts with TRX balances and staked resources, TRC20 tokens
 * with balances per holder, blocks, transactions and their infos. Every accepted broadcast is sealed at
 * once into a new block (3 s after the previous one). All access is synchronized on this object.
 * Resource usage is never restored over time, unlike a real node's 24 h window.
 */
public final class TronChain {

    /** Free bandwidth per account, bytes. */
    static final long FREE_NET_LIMIT = 600;
    static final long TOTAL_NET_LIMIT = 43_200_000_000L;
    static final long TOTAL_ENERGY_LIMIT = 180_000_000_000L;
    /** TRX staked by the rest of the network, so that one stake does not take the whole limit. */
    static final long OTHER_NET_WEIGHT = 20_000_000_000L;
    static final long OTHER_ENERGY_WEIGHT = 18_000_000_000L;
    static final long SUN = 1_000_000L;
    static final long SUN_PER_BYTE = 1_000L;
    static final long ENERGY_PRICE = 210L;
    static final long CREATE_ACCOUNT_FEE = SUN;
    static final long CREATE_ACCOUNT_NET_FEE = 100_000L;
    /** TRC20 transfer energy: to a holder, and to an address holding none (new storage slot). */
    static final long ENERGY_TRANSFER = 14_650L;
    static final long ENERGY_TRANSFER_NEW_HOLDER = 29_650L;
    static final long BLOCK_INTERVAL_MS = 3_000L;

    private static final byte[] TRANSFER_TOPIC = Hash.sha3("Transfer(address,address,uint256)".getBytes(StandardCharsets.US_ASCII));
    private static final ByteString WITNESS = tronAddress(Arrays.copyOfRange(Hash.sha3("tron-node-stub witness".getBytes(StandardCharsets.US_ASCII)), 12, 32));

    static final class Account {
        final ByteString address;
        final long createTime;
        long balance;
        /** index = Common.ResourceCode number: 0 bandwidth, 1 energy */
        final long[] frozen = new long[2];
        final long[] delegatedOut = new long[2];
        final long[] acquired = new long[2];
        long netUsed;
        long freeNetUsed;
        long energyUsed;

        Account(ByteString address, long createTime) {
            this.address = address;
            this.createTime = createTime;
        }
    }

    static final class Token {
        final ByteString address;
        final String name;
        final String symbol;
        final int decimals;
        final Map<ByteString, BigInteger> balances = new HashMap<>();

        Token(ByteString address, String name, String symbol, int decimals) {
            this.address = address;
            this.name = name;
            this.symbol = symbol;
            this.decimals = decimals;
        }

        BigInteger balanceOf(ByteString holder) {
            return balances.getOrDefault(holder, BigInteger.ZERO);
        }

        BigInteger totalSupply() {
            return balances.values().stream().reduce(BigInteger.ZERO, BigInteger::add);
        }
    }

    /** Outcome of a token call: output, energy, logs; apply moves balances (null when nothing changes). */
    static final class CallResult {
        byte[] output = new byte[0];
        long energy;
        boolean revert;
        final List<Response.TransactionInfo.Log> logs = new ArrayList<>();
        Runnable apply;
    }

    /** A broadcast the node refuses, with the code the client sees. */
    static final class Refusal extends Exception {
        final response_code code;

        Refusal(response_code code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<ByteString, Account> accounts = new HashMap<>();
    private final Map<ByteString, Token> tokens = new HashMap<>();
    private final List<Chain.Block> blocks = new ArrayList<>();
    private final List<List<Response.TransactionInfo>> infosByBlock = new ArrayList<>();
    private final Map<ByteString, Chain.Transaction> txById = new HashMap<>();
    private final Map<ByteString, Response.TransactionInfo> infoById = new HashMap<>();

    TronChain() {
        seal(new ArrayList<>(), new ArrayList<>(), (System.currentTimeMillis() / BLOCK_INTERVAL_MS) * BLOCK_INTERVAL_MS);
    }

    // ---- set-up for tests and the command line (no transaction, like a genesis allocation) ----

    synchronized void fund(String address, long sun) {
        account(ApiWrapper.parseAddress(address), true).balance += sun;
    }

    synchronized void deployTrc20(String contractAddress, String name, String symbol, int decimals, String holder, BigInteger supply) {
        ByteString cntr = ApiWrapper.parseAddress(contractAddress);
        Token token = tokens.computeIfAbsent(cntr, c -> new Token(c, name, symbol, decimals));
        token.balances.merge(ApiWrapper.parseAddress(holder), supply, BigInteger::add);
    }

    synchronized void produceBlocks(int count) {
        for (int i = 0; i < count; i++) {
            seal(new ArrayList<>(), new ArrayList<>(), headTimestamp() + BLOCK_INTERVAL_MS);
        }
    }

    // ---- reads ----

    synchronized Response.Account getAccount(ByteString address) {
        Account a = accounts.get(address);
        if (a == null) {
            return Response.Account.getDefaultInstance();
        }
        return Response.Account.newBuilder()
                .setAddress(a.address)
                .setBalance(a.balance)
                .setCreateTime(a.createTime)
                .setNetUsage(a.netUsed)
                .setFreeNetUsage(a.freeNetUsed)
                .addFrozenV2(Response.Account.FreezeV2.newBuilder().setType(Common.ResourceCode.BANDWIDTH).setAmount(a.frozen[0]))
                .addFrozenV2(Response.Account.FreezeV2.newBuilder().setType(Common.ResourceCode.ENERGY).setAmount(a.frozen[1]))
                .setDelegatedFrozenV2BalanceForBandwidth(a.delegatedOut[0])
                .setAcquiredDelegatedFrozenV2BalanceForBandwidth(a.acquired[0])
                .setAccountResource(Response.Account.AccountResource.newBuilder()
                        .setEnergyUsage(a.energyUsed)
                        .setDelegatedFrozenV2BalanceForEnergy(a.delegatedOut[1])
                        .setAcquiredDelegatedFrozenV2BalanceForEnergy(a.acquired[1]))
                .build();
    }

    synchronized Response.AccountResourceMessage getAccountResource(ByteString address) {
        Account a = accounts.get(address);
        if (a == null) {
            return Response.AccountResourceMessage.getDefaultInstance();
        }
        return Response.AccountResourceMessage.newBuilder()
                .setFreeNetLimit(FREE_NET_LIMIT)
                .setFreeNetUsed(a.freeNetUsed)
                .setNetLimit(limit(a, 0))
                .setNetUsed(a.netUsed)
                .setEnergyLimit(limit(a, 1))
                .setEnergyUsed(a.energyUsed)
                .setTotalNetLimit(TOTAL_NET_LIMIT)
                .setTotalNetWeight(totalWeight(0))
                .setTotalEnergyLimit(TOTAL_ENERGY_LIMIT)
                .setTotalEnergyWeight(totalWeight(1))
                .build();
    }

    /** Staked TRX (sun) the owner can still delegate for the resource. */
    synchronized long canDelegatedMaxSize(ByteString owner, int resource) {
        // The whole frozen amount is returned whatever resources have been used, while a real node
        // lowers the delegatable amount by the part of the stake backing resources already
        // consumed.
        Account a = accounts.get(owner);
        return a == null || resource < 0 || resource > 1 ? 0 : a.frozen[resource];
    }

    /**
     * The reply carries a six-function ABI built here and no bytecode, while a real node returns
     * the contract's deployed bytecode together with the ABI that was uploaded for it.
     */
    synchronized Common.SmartContract getContract(ByteString address) {
        Token t = tokens.get(address);
        if (t == null) {
            return Common.SmartContract.getDefaultInstance();
        }
        Common.SmartContract.ABI.Builder abi = Common.SmartContract.ABI.newBuilder();
        abiEntry(abi, "balanceOf", true, "address", "uint256");
        abiEntry(abi, "decimals", true, null, "uint8");
        abiEntry(abi, "name", true, null, "string");
        abiEntry(abi, "symbol", true, null, "string");
        abiEntry(abi, "totalSupply", true, null, "uint256");
        abiEntry(abi, "transfer", false, "address,uint256", "bool");
        return Common.SmartContract.newBuilder()
                .setContractAddress(t.address)
                .setOriginAddress(t.address)
                .setName(t.name)
                .setAbi(abi)
                .setConsumeUserResourcePercent(100)
                .build();
    }

    private static void abiEntry(Common.SmartContract.ABI.Builder abi, String name, boolean view, String inputs, String output) {
        Common.SmartContract.ABI.Entry.Builder e = abi.addEntrysBuilder()
                .setType(Common.SmartContract.ABI.Entry.EntryType.Function)
                .setName(name)
                .setConstant(view)
                .setStateMutability(view ? Common.SmartContract.ABI.Entry.StateMutabilityType.View
                        : Common.SmartContract.ABI.Entry.StateMutabilityType.Nonpayable);
        if (inputs != null) {
            for (String type : inputs.split(",")) {
                e.addInputsBuilder().setType(type);
            }
        }
        e.addOutputsBuilder().setType(output);
    }

    synchronized Chain.Block head() {
        return blocks.get(blocks.size() - 1);
    }

    synchronized Chain.Block blockByNum(long num) {
        return num >= 0 && num < blocks.size() ? blocks.get((int) num) : null;
    }

    synchronized Chain.Block blockById(ByteString id) {
        for (Chain.Block b : blocks) {
            if (blockId(b).equals(id)) {
                return b;
            }
        }
        return null;
    }

    synchronized Chain.Transaction transaction(ByteString id) {
        return txById.get(id);
    }

    synchronized Response.TransactionInfo transactionInfo(ByteString id) {
        return infoById.get(id);
    }

    synchronized List<Response.TransactionInfo> transactionInfos(long num) {
        return num >= 0 && num < infosByBlock.size() ? infosByBlock.get((int) num) : new ArrayList<>();
    }

    synchronized long headTimestamp() {
        return head().getBlockHeader().getRawData().getTimestamp();
    }

    // ---- contract calls ----

    /** TriggerConstantContract: runs the call without changing state, and returns the transaction a client signs. */
    synchronized Response.TransactionExtention constantCall(Contract.TriggerSmartContract call) {
        Chain.Transaction tx = newTransaction(ContractType.TriggerSmartContract, call);
        Response.TransactionExtention.Builder ext = Response.TransactionExtention.newBuilder().setTxid(txId(tx));
        Token token = tokens.get(call.getContractAddress());
        if (token == null) {
            return ext.setTransaction(tx).setResult(Response.TransactionReturn.newBuilder().setResult(false)
                    .setCode(response_code.CONTRACT_VALIDATE_ERROR)
                    .setMessage(ByteString.copyFromUtf8("No contract or not a smart contract"))).build();
        }
        CallResult r = call(token, call.getOwnerAddress(), call.getData().toByteArray());
        ext.setEnergyUsed(r.energy).addAllLogs(r.logs);
        if (r.revert) {
            Chain.Transaction reverted = tx.toBuilder()
                    .addRet(Chain.Transaction.Result.newBuilder().setContractRet(contractResult.REVERT)).build();
            return ext.setTransaction(reverted).setResult(Response.TransactionReturn.newBuilder().setResult(false)
                    .setCode(response_code.CONTRACT_EXE_ERROR)
                    .setMessage(ByteString.copyFromUtf8("REVERT opcode executed"))).build();
        }
        return ext.setTransaction(tx).addConstantResult(ByteString.copyFrom(r.output))
                .setResult(Response.TransactionReturn.newBuilder().setResult(true).setCode(response_code.SUCCESS)).build();
    }

    /** Energy a call would use (eth_estimateGas); null when the contract is unknown, -1 when it reverts. */
    synchronized Long estimateEnergy(ByteString from, ByteString contract, byte[] data) {
        Token token = tokens.get(contract);
        if (token == null) {
            return null;
        }
        CallResult r = call(token, from, data);
        return r.revert ? -1L : r.energy;
    }

    /**
     * Only balanceOf, decimals, name, symbol, totalSupply and transfer are recognised, by their
     * 4-byte selectors. Any other data, including data shorter than 4 bytes, reverts. The view
     * calls report zero energy, whereas a real node meters every call by the code it runs.
     */
    private CallResult call(Token token, ByteString caller, byte[] data) {
        CallResult r = new CallResult();
        String selector = data.length >= 4 ? hex(Arrays.copyOf(data, 4)) : "";
        switch (selector) {
            case "70a08231": // balanceOf(address)
                r.output = word(token.balanceOf(argAddress(data, 0)));
                break;
            case "313ce567": // decimals()
                r.output = word(BigInteger.valueOf(token.decimals));
                break;
            case "06fdde03": // name()
                r.output = abiString(token.name);
                break;
            case "95d89b41": // symbol()
                r.output = abiString(token.symbol);
                break;
            case "18160ddd": // totalSupply()
                r.output = word(token.totalSupply());
                break;
            case "a9059cbb": // transfer(address,uint256)
                ByteString to = argAddress(data, 0);
                BigInteger value = argUint(data, 1);
                BigInteger fromBalance = token.balanceOf(caller);
                r.energy = token.balanceOf(to).signum() == 0 ? ENERGY_TRANSFER_NEW_HOLDER : ENERGY_TRANSFER;
                if (value.signum() < 0 || fromBalance.compareTo(value) < 0) {
                    r.revert = true;
                    break;
                }
                r.output = word(BigInteger.ONE);
                r.logs.add(Response.TransactionInfo.Log.newBuilder()
                        .setAddress(token.address.substring(1))
                        .addTopics(ByteString.copyFrom(TRANSFER_TOPIC))
                        .addTopics(ByteString.copyFrom(addressWord(caller)))
                        .addTopics(ByteString.copyFrom(addressWord(to)))
                        .setData(ByteString.copyFrom(word(value)))
                        .build());
                r.apply = () -> {
                    token.balances.put(caller, token.balanceOf(caller).subtract(value));
                    token.balances.put(to, token.balanceOf(to).add(value));
                };
                break;
            default:
                r.revert = true;
        }
        return r;
    }

    // ---- broadcast ----

    synchronized Response.TransactionReturn broadcast(Chain.Transaction tx) {
        try {
            apply(tx);
            return Response.TransactionReturn.newBuilder().setResult(true).setCode(response_code.SUCCESS).build();
        } catch (Refusal r) {
            return Response.TransactionReturn.newBuilder().setResult(false).setCode(r.code)
                    .setMessage(ByteString.copyFromUtf8(r.getMessage())).build();
        }
    }

    private void apply(Chain.Transaction signed) throws Refusal {
        Chain.Transaction.raw raw = signed.getRawData();
        if (raw.getContractCount() != 1) {
            throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "a transaction must carry one contract");
        }
        ByteString id = txId(signed);
        if (txById.containsKey(id)) {
            throw new Refusal(response_code.DUP_TRANSACTION_ERROR, "Dup transaction.");
        }
        // Only expiry against the head block is checked here. A real node also rejects a
        // transaction whose reference block bytes and hash match no recent block, and one whose
        // expiration lies too far ahead.
        if (raw.getExpiration() <= headTimestamp()) {
            throw new Refusal(response_code.TRANSACTION_EXPIRATION_ERROR, "Transaction expired");
        }
        Chain.Transaction.Contract contract = raw.getContract(0);
        ContractType type = contract.getType();
        Message param = unpack(contract);
        ByteString ownerAddress = (ByteString) param.getField(param.getDescriptorForType().findFieldByName("owner_address"));
        Account owner = accounts.get(ownerAddress);
        if (owner == null) {
            throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "Account[" + hex(ownerAddress.toByteArray()) + "] does not exist");
        }
        // the owner permission is the owner's own key alone: every signature must recover to the owner address
        if (signed.getSignatureCount() == 0) {
            throw new Refusal(response_code.SIGERROR, "Validate signature error: miss sig or contract");
        }
        // A real node instead looks up the permission named by the contract's permission id and
        // sums the signing keys' weights against its threshold. Here, multi-signature accounts and
        // active-permission keys are refused.
        for (ByteString signature : signed.getSignatureList()) {
            ByteString signer = signer(id, signature);
            if (!ownerAddress.equals(signer)) {
                throw new Refusal(response_code.SIGERROR, "Validate signature error: signed by "
                        + (signer == null ? "no key" : hex(signer.toByteArray())) + ", not by the owner " + hex(ownerAddress.toByteArray()));
            }
        }

        // what the contract takes from the owner, and what it will do
        long amountOut = 0;
        boolean creates = false;
        CallResult call = null;
        Runnable effect;
        switch (type) {
            case TransferContract: {
                Contract.TransferContract t = (Contract.TransferContract) param;
                if (t.getAmount() <= 0) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "Amount must be greater than 0.");
                }
                if (t.getToAddress().equals(ownerAddress)) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "Cannot transfer TRX to yourself.");
                }
                creates = !accounts.containsKey(t.getToAddress());
                amountOut = t.getAmount();
                effect = () -> account(t.getToAddress(), true).balance += t.getAmount();
                break;
            }
            case AccountCreateContract: {
                Contract.AccountCreateContract c = (Contract.AccountCreateContract) param;
                if (accounts.containsKey(c.getAccountAddress())) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "Account has existed");
                }
                creates = true;
                effect = () -> account(c.getAccountAddress(), true);
                break;
            }
            case FreezeBalanceV2Contract: {
                Contract.FreezeBalanceV2Contract f = (Contract.FreezeBalanceV2Contract) param;
                int res = resource(f.getResourceValue());
                if (f.getFrozenBalance() < SUN) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "frozenBalance must be greater than or equal to 1 TRX");
                }
                amountOut = f.getFrozenBalance();
                effect = () -> owner.frozen[res] += f.getFrozenBalance();
                break;
            }
            case DelegateResourceContract: {
                Contract.DelegateResourceContract d = (Contract.DelegateResourceContract) param;
                int res = resource(d.getResourceValue());
                Account receiver = accounts.get(d.getReceiverAddress());
                if (d.getBalance() < SUN) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "delegateBalance must be greater than or equal to 1 TRX");
                }
                if (d.getBalance() > owner.frozen[res]) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "delegateBalance must be less than or equal to available FreezeV2 balance");
                }
                if (receiver == null || receiver == owner) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "receiverAddress must be another existing account");
                }
                // The lock and lock period fields of the contract are ignored, so stake delegated
                // here never carries a lock as it can on a real node, and there is no way to
                // undelegate it.
                effect = () -> {
                    owner.frozen[res] -= d.getBalance();
                    owner.delegatedOut[res] += d.getBalance();
                    receiver.acquired[res] += d.getBalance();
                };
                break;
            }
            case TriggerSmartContract: {
                Contract.TriggerSmartContract t = (Contract.TriggerSmartContract) param;
                Token token = tokens.get(t.getContractAddress());
                if (token == null) {
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "No contract or not a smart contract");
                }
                call = call(token, ownerAddress, t.getData().toByteArray());
                effect = call.apply;
                break;
            }
            default:
                throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "contract type " + type + " is not served by this stand-in");
        }

        // bandwidth: staked first, then free (not for creating an account), then burnt
        long bytes = signed.toBuilder().clearRet().build().getSerializedSize() + 64L;
        boolean staked = limit(owner, 0) - owner.netUsed >= bytes;
        boolean free = !staked && !creates && FREE_NET_LIMIT - owner.freeNetUsed >= bytes;
        long netFee = staked || free ? 0 : (creates ? CREATE_ACCOUNT_NET_FEE : bytes * SUN_PER_BYTE);

        // energy: staked first, the rest burnt at the energy price, capped by the fee limit
        long energyTotal = call == null ? 0 : call.energy;
        long energyStaked = Math.min(Math.max(0, limit(owner, 1) - owner.energyUsed), energyTotal);
        long energyFee = (energyTotal - energyStaked) * ENERGY_PRICE;
        contractResult result = call == null ? contractResult.SUCCESS : call.revert ? contractResult.REVERT : contractResult.SUCCESS;
        if (energyFee > raw.getFeeLimit() && call != null) {
            energyFee = raw.getFeeLimit();
            result = contractResult.OUT_OF_ENERGY;
        }
        long fee = netFee + energyFee + (creates ? CREATE_ACCOUNT_FEE : 0);
        if (owner.balance < netFee) {
            throw new Refusal(response_code.BANDWITH_ERROR, "account has insufficient bandwidth and balance to create transaction");
        }
        if (owner.balance < amountOut + fee) {
            throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "balance is not sufficient");
        }

        // apply
        owner.balance -= amountOut + fee;
        if (staked) {
            owner.netUsed += bytes;
        } else if (free) {
            owner.freeNetUsed += bytes;
        }
        owner.energyUsed += energyStaked;
        if (result == contractResult.SUCCESS && effect != null) {
            effect.run();
        }

        long number = blocks.size();
        long timestamp = headTimestamp() + BLOCK_INTERVAL_MS;
        Chain.Transaction stored = signed.toBuilder().clearRet()
                .addRet(Chain.Transaction.Result.newBuilder().setContractRet(result)).build();
        Response.TransactionInfo.Builder info = Response.TransactionInfo.newBuilder()
                .setId(id)
                .setFee(fee)
                .setBlockNumber(number)
                .setBlockTimeStamp(timestamp)
                .setReceipt(Response.ResourceReceipt.newBuilder()
                        .setNetUsage(staked || free ? bytes : 0)
                        .setNetFee(netFee)
                        .setEnergyUsage(energyStaked)
                        .setEnergyFee(energyFee)
                        .setEnergyUsageTotal(energyTotal)
                        .setResult(result));
        if (call != null) {
            info.setContractAddress(((Contract.TriggerSmartContract) param).getContractAddress())
                    .addContractResult(ByteString.copyFrom(call.output));
            if (result == contractResult.SUCCESS) {
                info.addAllLog(call.logs);
            } else {
                info.setResult(Response.TransactionInfo.code.FAILED)
                        .setResMessage(ByteString.copyFromUtf8(result == contractResult.REVERT ? "REVERT opcode executed" : "Not enough energy"));
            }
        }
        List<Chain.Transaction> txs = new ArrayList<>();
        txs.add(stored);
        List<Response.TransactionInfo> infos = new ArrayList<>();
        infos.add(info.build());
        seal(txs, infos, timestamp);
    }

    // ---- helpers ----

    private Account account(ByteString address, boolean create) {
        Account a = accounts.get(address);
        if (a == null && create) {
            a = new Account(address, blocks.isEmpty() ? System.currentTimeMillis() : headTimestamp());
            accounts.put(address, a);
        }
        return a;
    }

    /** The address whose key made signature (r, s, v with v 0/1 or 27/28) over the transaction id; null when none recovers. */
    private static ByteString signer(ByteString txId, ByteString signature) {
        byte[] rsv = signature.toByteArray();
        if (rsv.length == SECP256K1.Signature.BYTES_REQUIRED && rsv[64] >= 27) {
            rsv[64] -= 27;
        }
        try {
            return SECP256K1.PublicKey.recoverFromSignature(Bytes32.wrap(txId.toByteArray()), SECP256K1.Signature.decode(Bytes.wrap(rsv)))
                    .map(key -> ByteString.copyFrom(KeyPair.publicKeyToAddress(key))).orElse(null);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int resource(int code) throws Refusal {
        if (code != Common.ResourceCode.BANDWIDTH_VALUE && code != Common.ResourceCode.ENERGY_VALUE) {
            throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR, "ResourceCode error, valid ResourceCode[BANDWIDTH、ENERGY]");
        }
        return code;
    }

    /** Bandwidth (0) or energy (1) the account's own and acquired stake gives. */
    private long limit(Account a, int res) {
        long weight = (a.frozen[res] + a.acquired[res]) / SUN;
        long total = res == 0 ? TOTAL_NET_LIMIT : TOTAL_ENERGY_LIMIT;
        return BigInteger.valueOf(weight).multiply(BigInteger.valueOf(total))
                .divide(BigInteger.valueOf(totalWeight(res))).longValue();
    }

    private long totalWeight(int res) {
        long staked = 0;
        for (Account a : accounts.values()) {
            staked += a.frozen[res] + a.delegatedOut[res];
        }
        return (res == 0 ? OTHER_NET_WEIGHT : OTHER_ENERGY_WEIGHT) + staked / SUN;
    }

    private static Message unpack(Chain.Transaction.Contract contract) throws Refusal {
        Any any = contract.getParameter();
        try {
            switch (contract.getType()) {
                case TransferContract:
                    return any.unpack(Contract.TransferContract.class);
                case AccountCreateContract:
                    return any.unpack(Contract.AccountCreateContract.class);
                case FreezeBalanceV2Contract:
                    return any.unpack(Contract.FreezeBalanceV2Contract.class);
                case DelegateResourceContract:
                    return any.unpack(Contract.DelegateResourceContract.class);
                case TriggerSmartContract:
                    return any.unpack(Contract.TriggerSmartContract.class);
                default:
                    throw new Refusal(response_code.CONTRACT_VALIDATE_ERROR,
                            "contract type " + contract.getType() + " is not served by this stand-in");
            }
        } catch (InvalidProtocolBufferException e) {
            throw new Refusal(response_code.OTHER_ERROR, "bad contract parameter: " + e.getMessage());
        }
    }

    /** A transaction referring to the head block, as a node builds it for a client to sign. */
    private Chain.Transaction newTransaction(ContractType type, Message param) {
        Chain.Block head = head();
        byte[] headId = blockId(head).toByteArray();
        long headNum = head.getBlockHeader().getRawData().getNumber();
        Chain.Transaction.raw raw = Chain.Transaction.raw.newBuilder()
                .setRefBlockBytes(ByteString.copyFrom(ByteBuffer.allocate(8).putLong(headNum).array(), 6, 2))
                .setRefBlockHash(ByteString.copyFrom(headId, 8, 8))
                .setExpiration(headTimestamp() + 60_000L)
                .setTimestamp(System.currentTimeMillis())
                .addContract(Chain.Transaction.Contract.newBuilder().setType(type).setParameter(Any.pack(param)))
                .build();
        return Chain.Transaction.newBuilder().setRawData(raw).build();
    }

    private void seal(List<Chain.Transaction> txs, List<Response.TransactionInfo> infos, long timestamp) {
        long number = blocks.size();
        ByteString parent = blocks.isEmpty() ? ByteString.copyFrom(new byte[32]) : blockId(head());
        ByteString ids = ByteString.EMPTY;
        for (Chain.Transaction tx : txs) {
            ids = ids.concat(txId(tx));
        }
        // The transaction root is sha256 over the concatenated transaction ids, not the Merkle
        // root over the transactions that a real node puts in this field.
        Chain.BlockHeader.raw raw = Chain.BlockHeader.raw.newBuilder()
                .setNumber(number)
                .setTimestamp(timestamp)
                .setParentHash(parent)
                .setTxTrieRoot(ByteString.copyFrom(Hash.sha256(ids.toByteArray())))
                .setWitnessAddress(WITNESS)
                .setVersion(30)
                .build();
        // No witness signature is set on the header, while a real block is signed by the witness
        // that produced it.
        Chain.Block block = Chain.Block.newBuilder()
                .setBlockHeader(Chain.BlockHeader.newBuilder().setRawData(raw))
                .addAllTransactions(txs)
                .build();
        blocks.add(block);
        infosByBlock.add(infos);
        for (int i = 0; i < txs.size(); i++) {
            txById.put(txId(txs.get(i)), txs.get(i));
            infoById.put(infos.get(i).getId(), infos.get(i));
        }
    }

    /** sha256 of the raw data, as every TRON client names a transaction. */
    static ByteString txId(Chain.Transaction tx) {
        return ByteString.copyFrom(Hash.sha256(tx.getRawData().toByteArray()));
    }

    /** sha256 of the header's raw data with its first 8 bytes replaced by the block number. */
    static ByteString blockId(Chain.Block block) {
        Chain.BlockHeader.raw raw = block.getBlockHeader().getRawData();
        byte[] hash = Hash.sha256(raw.toByteArray());
        System.arraycopy(ByteBuffer.allocate(8).putLong(raw.getNumber()).array(), 0, hash, 0, 8);
        return ByteString.copyFrom(hash);
    }

    static ByteString tronAddress(byte[] twentyBytes) {
        byte[] a = new byte[21];
        a[0] = 0x41;
        System.arraycopy(twentyBytes, 0, a, 1, 20);
        return ByteString.copyFrom(a);
    }

    private static ByteString argAddress(byte[] data, int index) {
        int from = 4 + index * 32 + 12;
        return tronAddress(from + 20 <= data.length ? Arrays.copyOfRange(data, from, from + 20) : new byte[20]);
    }

    private static BigInteger argUint(byte[] data, int index) {
        int from = 4 + index * 32;
        return from + 32 <= data.length ? new BigInteger(1, Arrays.copyOfRange(data, from, from + 32)) : BigInteger.ZERO;
    }

    private static byte[] word(BigInteger value) {
        byte[] v = value.toByteArray();
        byte[] w = new byte[32];
        int len = Math.min(v.length, 32);
        System.arraycopy(v, v.length - len, w, 32 - len, len);
        return w;
    }

    private static byte[] addressWord(ByteString tronAddress) {
        byte[] w = new byte[32];
        tronAddress.substring(1).copyTo(w, 12);
        return w;
    }

    private static byte[] abiString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[64 + ((b.length + 31) / 32) * 32];
        System.arraycopy(word(BigInteger.valueOf(32)), 0, out, 0, 32);
        System.arraycopy(word(BigInteger.valueOf(b.length)), 0, out, 32, 32);
        System.arraycopy(b, 0, out, 64, b.length);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
