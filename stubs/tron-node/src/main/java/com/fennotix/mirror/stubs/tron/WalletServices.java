/*
 * Each served call hands its request to the shared TronChain and answers through reply, which
 * sends exactly one message and then completes the call; the full-node and solidity services both
 * read that same chain.
 */
package com.fennotix.mirror.stubs.tron;

import com.google.protobuf.ByteString;

import io.grpc.stub.StreamObserver;

import org.tron.trident.api.GrpcAPI;
import org.tron.trident.api.WalletGrpc;
import org.tron.trident.api.WalletSolidityGrpc;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Common;
import org.tron.trident.proto.Contract;
import org.tron.trident.proto.Response;

/**
 * Part of the TRON node stand-in (stubs/tron-node, see TronNodeStub), not a real node's code.
 * The gRPC services protocol.Wallet and protocol.WalletSolidity, answering from a TronChain. Only the
 * calls trident's ApiWrapper makes for TronWallet are served; the rest answer UNIMPLEMENTED. An unknown
 * account, contract, block or transaction gives the empty message, as a node does.
 */
final class WalletServices {

    private WalletServices() {
    }

    static final class Wallet extends WalletGrpc.WalletImplBase {
        private final TronChain chain;

        Wallet(TronChain chain) {
            this.chain = chain;
        }

        @Override
        public void getAccount(GrpcAPI.AccountAddressMessage request, StreamObserver<Response.Account> out) {
            reply(out, chain.getAccount(request.getAddress()));
        }

        @Override
        public void getAccountResource(GrpcAPI.AccountAddressMessage request, StreamObserver<Response.AccountResourceMessage> out) {
            reply(out, chain.getAccountResource(request.getAddress()));
        }

        @Override
        public void getContract(GrpcAPI.BytesMessage request, StreamObserver<Common.SmartContract> out) {
            reply(out, chain.getContract(request.getValue()));
        }

        @Override
        public void triggerConstantContract(Contract.TriggerSmartContract request, StreamObserver<Response.TransactionExtention> out) {
            reply(out, chain.constantCall(request));
        }

        @Override
        public void broadcastTransaction(Chain.Transaction request, StreamObserver<Response.TransactionReturn> out) {
            reply(out, chain.broadcast(request));
        }

        @Override
        public void getCanDelegatedMaxSize(GrpcAPI.CanDelegatedMaxSizeRequestMessage request,
                                           StreamObserver<GrpcAPI.CanDelegatedMaxSizeResponseMessage> out) {
            reply(out, GrpcAPI.CanDelegatedMaxSizeResponseMessage.newBuilder()
                    .setMaxSize(chain.canDelegatedMaxSize(request.getOwnerAddress(), request.getType())).build());
        }

        @Override
        public void getBlock(GrpcAPI.BlockReq request, StreamObserver<Response.BlockExtention> out) {
            reply(out, block(chain, request));
        }

        @Override
        public void getNowBlock(GrpcAPI.EmptyMessage request, StreamObserver<Chain.Block> out) {
            reply(out, chain.head());
        }

        @Override
        public void getBlockByNum(GrpcAPI.NumberMessage request, StreamObserver<Chain.Block> out) {
            Chain.Block block = chain.blockByNum(request.getNum());
            reply(out, block == null ? Chain.Block.getDefaultInstance() : block);
        }

        @Override
        public void getBlockByNum2(GrpcAPI.NumberMessage request, StreamObserver<Response.BlockExtention> out) {
            reply(out, extention(chain.blockByNum(request.getNum()), true));
        }

        @Override
        public void getTransactionById(GrpcAPI.BytesMessage request, StreamObserver<Chain.Transaction> out) {
            Chain.Transaction tx = chain.transaction(request.getValue());
            reply(out, tx == null ? Chain.Transaction.getDefaultInstance() : tx);
        }

        @Override
        public void getTransactionInfoById(GrpcAPI.BytesMessage request, StreamObserver<Response.TransactionInfo> out) {
            Response.TransactionInfo info = chain.transactionInfo(request.getValue());
            reply(out, info == null ? Response.TransactionInfo.getDefaultInstance() : info);
        }

        @Override
        public void getTransactionInfoByBlockNum(GrpcAPI.NumberMessage request, StreamObserver<Response.TransactionInfoList> out) {
            reply(out, Response.TransactionInfoList.newBuilder()
                    .addAllTransactionInfo(chain.transactionInfos(request.getNum())).build());
        }
    }

    /** The solidity node: blocks are final as soon as they are sealed, so it reads the same chain. */
    static final class Solidity extends WalletSolidityGrpc.WalletSolidityImplBase {
        private final TronChain chain;

        Solidity(TronChain chain) {
            this.chain = chain;
        }

        @Override
        public void getBlock(GrpcAPI.BlockReq request, StreamObserver<Response.BlockExtention> out) {
            reply(out, block(chain, request));
        }

        @Override
        public void getNowBlock(GrpcAPI.EmptyMessage request, StreamObserver<Chain.Block> out) {
            // This returns the full node's head block, whereas a java-tron solidity node's
            // getNowBlock gives its latest solidified block, which trails the head. Here a
            // transaction's block therefore counts as confirmed as soon as it is sealed.
            reply(out, chain.head());
        }
    }

    /** BlockReq: id_or_num empty for the head, a number, or a block id in hex; detail adds the transactions. */
    private static Response.BlockExtention block(TronChain chain, GrpcAPI.BlockReq request) {
        String idOrNum = request.getIdOrNum().trim();
        Chain.Block block;
        if (idOrNum.isEmpty()) {
            block = chain.head();
        } else if (idOrNum.matches("\\d{1,18}")) {
            block = chain.blockByNum(Long.parseLong(idOrNum));
        } else if (idOrNum.matches("(0x)?[0-9a-fA-F]{64}")) {
            block = chain.blockById(ByteString.fromHex(idOrNum.replaceFirst("^0x", "").toLowerCase()));
        } else {
            block = null;
        }
        return extention(block, request.getDetail());
    }

    private static Response.BlockExtention extention(Chain.Block block, boolean detail) {
        if (block == null) {
            return Response.BlockExtention.getDefaultInstance();
        }
        Response.BlockExtention.Builder ext = Response.BlockExtention.newBuilder()
                .setBlockHeader(block.getBlockHeader())
                .setBlockid(TronChain.blockId(block));
        if (detail) {
            for (Chain.Transaction tx : block.getTransactionsList()) {
                ext.addTransactions(Response.TransactionExtention.newBuilder()
                        .setTransaction(tx)
                        .setTxid(TronChain.txId(tx))
                        .setResult(Response.TransactionReturn.newBuilder()
                                .setResult(tx.getRet(0).getContractRet() == Chain.Transaction.Result.contractResult.SUCCESS)));
            }
        }
        return ext.build();
    }

    private static <T> void reply(StreamObserver<T> out, T value) {
        out.onNext(value);
        out.onCompleted();
    }
}
