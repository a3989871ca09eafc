/*
 * Derives Tron wallets from BIP-39 mnemonics and declares the chain operations an implementation
 * must supply: balances, TRX and TRC20 transfers, account creation, resource freezing, and block
 * and transaction lookup. The three default methods share one derivation pipeline: mnemonic words
 * become a seed, the seed a bitcoinj master key, and the hierarchy yields the key at a fixed path,
 * which ECKey turns into a Base58Check address and hex keys. The mnemonic and private key are
 * stored in Encrypt64-encoded form and decoded back once before return, so a wallet is handed out
 * only if both round-trip; getPrivateKeyByMnemonic takes that encoded mnemonic and reverses the
 * process.
 */
package com.fennotix.mirror.blockchain.tron;

import com.google.common.collect.ImmutableList;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.blockchain.dto.TransactionDTO;
import com.fennotix.mirror.blockchain.dto.WalletDTO;
import com.fennotix.mirror.blockchain.tron.crypto.ECKey;
import com.fennotix.mirror.blockchain.tron.util.Base58;
import com.fennotix.mirror.blockchain.util.Encrypt64;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.MnemonicCode;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Response;

public interface ITronWallet {
    /**
     * Parent path m/44'/195'/0'/0; the default methods pass it to deriveChild with child number 0,
     * so every derived key sits at m/44'/195'/0'/0/0. Changing it changes every address derived
     * from an existing mnemonic.
     */
    ImmutableList<ChildNumber> BIP44_TRON_ACCOUNT_ZERO_PATH = ImmutableList.of(new ChildNumber(44, true), new ChildNumber(195, true), ChildNumber.ZERO_HARDENED, ChildNumber.ZERO);

    /**
     * Generates a fresh random wallet; declares Exception so checked failures from the mnemonic
     * library reach the caller.
     */
    default WalletDTO createWallet() throws Exception{
        SecureRandom secureRandom = new SecureRandom();
        // 16 bytes is 128 bits of entropy; BIP-39 adds a 4-bit checksum, giving 132 bits split
        // into 11-bit words, so the mnemonic has 12 words.
        byte[] entropy = new byte[16];
        secureRandom.nextBytes(entropy);
        List<String> mnemonicList = MnemonicCode.INSTANCE.toMnemonic(entropy);
        byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        // Absolute path (relative=false), creating missing parents (createParent=true), then child
        // 0 below it.
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_TRON_ACCOUNT_ZERO_PATH,
                false, true, new ChildNumber(0));
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKey keyPair = new ECKey(bytes, true);
        String address = Base58.encode58Check(keyPair.getAddress());
        String privateKey = Hex.encodeHexString(keyPair.getPrivateKey());
        String publicKey = Hex.encodeHexString(keyPair.getPubKey());
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        // Both sensitive values are stored encoded; the address and public key stay in plain form.
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        // Decoding the just-stored values checks that they round-trip; on a null result the method
        // calls itself with new entropy rather than return an unusable wallet.
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        if(decodeMnemonic == null){
            return createWallet();
        }
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if(decodePrivateKey == null){
            return createWallet();
        }
        return wallet;
    }

    /**
     * Builds a wallet from a mnemonic and a hierarchy the caller already made; nothing checks that
     * the hierarchy came from this mnemonic, so the caller must keep them matching or the stored
     * mnemonic will not restore this address.
     */
    default WalletDTO createWallet(List<String> mnemonicList, DeterministicHierarchy deterministicHierarchy){
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_TRON_ACCOUNT_ZERO_PATH,
                false, true, new ChildNumber(0));
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKey keyPair = new ECKey(bytes, true);
        String address = Base58.encode58Check(keyPair.getAddress());
        String privateKey = Hex.encodeHexString(keyPair.getPrivateKey());
        String publicKey = Hex.encodeHexString(keyPair.getPubKey());
        WalletDTO wallet = new WalletDTO();
        wallet.setAddress(address);
        wallet.setMnemonic(Encrypt64.encodeMnemonic(mnemonicList));
        wallet.setPrivateKey(Encrypt64.encodePrivateKey(privateKey));
        wallet.setPublicKey(publicKey);
        List<String> decodeMnemonic = Encrypt64.decodeMnemonic(wallet.getMnemonic());
        if(decodeMnemonic == null){
            // Unlike the random variant there is no fresh entropy to retry with, so a failed
            // round-trip raises BusinessException naming the failing field.
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("mnemonic"));
        }
        String decodePrivateKey = Encrypt64.decodePrivateKey(wallet.getPrivateKey());
        if(decodePrivateKey == null){
            throw new BusinessException(CommonStatusCode.BLOCKCHAIN_CALL_FAILED.args("private_key")) ;
        }
        return wallet;
    }

    /**
     * Expects the encoded mnemonic form that createWallet stores, not plain words; it repeats the
     * same derivation and returns the private key as plain hex, not encoded.
     */
    default String getPrivateKeyByMnemonic(String mnemonic){
        List<String> mnemonicList = Encrypt64.decodeMnemonic(mnemonic);
        byte[] seed = MnemonicCode.toSeed(mnemonicList, "");
        DeterministicKey masterPrivateKey = HDKeyDerivation.createMasterPrivateKey(seed);
        DeterministicHierarchy deterministicHierarchy = new DeterministicHierarchy(masterPrivateKey);
        DeterministicKey deterministicKey = deterministicHierarchy.deriveChild(BIP44_TRON_ACCOUNT_ZERO_PATH,
                false, true, new ChildNumber(0));
        byte[] bytes = deterministicKey.getPrivKeyBytes();
        ECKey keyPair = new ECKey(bytes, true);
        return Hex.encodeHexString(keyPair.getPrivateKey());
    }

    BigDecimal getBalance(String address, String contractAddress);

    BigDecimal getBalance(String address);

    BigDecimal getTrc20TokenBalance(String address,String contractAddress);

    TransactionDTO transferTrx(String fromAddress,String toAddress,String privateKey,BigDecimal amount);

    TransactionDTO transferTrx(String fromAddress,String toAddress,String privateKey,BigDecimal amount,boolean decode);
    
    TransactionDTO transferTrxWithFee(String fromAddress,String toAddress,String privateKey,BigDecimal amount);

    TransactionDTO transferTrxWithDelegate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String delegateAddress, String delegatePrivateKey);

    TransactionDTO transferTrxWithResource(String fromAddress,String toAddress,String privateKey,BigDecimal amount);

    TransactionDTO transferTrc20(String fromAddress,String toAddress,String privateKey,BigDecimal amount,String contractAddress);

    TransactionDTO transferTrc20WithResource(String fromAddress,String toAddress,String privateKey,BigDecimal amount,String contractAddress);
    
    TransactionDTO transferTrc20WithResource(String fromAddress,String toAddress,String privateKey,BigDecimal amount,String contractAddress, boolean decode);

    TransactionDTO transferTrc20WithDelegate(String fromAddress, String toAddress, String privateKey, BigDecimal amount, String contractAddress, String delegateAddress, String delegatePrivateKey);

    TransactionDTO transfer(String fromAddress, String toAddress, String privateKey, String contractAddress , BigDecimal amount,boolean decode);

    String createAccount(String fromAddress,String privateKey,String newAddress);

    Response.AccountResourceMessage getAddressResource(String address);

    BigInteger getBlockNumber();

    Response.BlockExtention getBlockExtentionByNumber(BigInteger blockNumber);

    Chain.Block getBlockByNumber(BigInteger blockNumber);

    String getBlockHashByNumber(BigInteger blockNumber);

    Response.TransactionInfoList getTransactionInfoByBlockNumber(BigInteger blockNumber);

    Chain.Transaction getTransactionById(String transactionId);

    Response.TransactionInfo getTransactionInfoById(String transactionId);

    BigDecimal getDecimalAmount(BigInteger balance, int decimals);

    BigInteger getTrc20TokenDecimal(String address, String contractAddress);

    Response.TransactionReturn freezeBalanceV2(String ownerAddress, String privateKey, BigDecimal amount, int resourceCode);

    List<TransactionDTO> getTransactionByBlockNumber(BigInteger blockNumber, String contractAddress, List<String> listenerFromAddress, List<String> listenerToAddress);

    List<TransactionDTO> getTransactionDTO(BigInteger blockNumber, String contractAddress);

    TransactionDTO getTransactionDTO(String transactionId, String contractAddress);

    BigDecimal getTransactionFee(String fromAddress, String toAddress, String privateKey, String contractAddress, BigDecimal amount);
}
