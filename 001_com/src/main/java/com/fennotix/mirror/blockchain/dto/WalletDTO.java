package com.fennotix.mirror.blockchain.dto;

/**
 * 钱包
 * A created wallet. mnemonic and privateKey hold the Encrypt64-encoded forms; address and
 * publicKey are plain.
 **/
public class WalletDTO {

    /**
     * 地址
     */
    private String address;

    /**
     * 助记词 (Encrypt64)
     */
    private String mnemonic;

    /**
     * 私钥 (Encrypt64)
     */
    private String privateKey;

    /**
     * 公钥
     */
    private String publicKey;

    public String getAddress() {
        return address;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setMnemonic(final String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }
}
