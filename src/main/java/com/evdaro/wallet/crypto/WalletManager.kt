/*
 * Exposes a single-wallet API that forwards every call to one MultiWalletManager, with the coin
 * fixed to CoinType.COCO. After creating or importing a wallet, it reads back the COCO address,
 * public key and private key to build a LocalWallet.KeyPair. All state lives in the
 * MultiWalletManager this class builds from the context.
 */
package com.evdaro.wallet.crypto

import android.content.Context

/**
 * Legacy wallet manager wrapper.
 * Delegates to MultiWalletManager for CoCo wallet functionality.
 * 
 * @deprecated Use MultiWalletManager for multi-coin support.
 */
@Deprecated("Use MultiWalletManager for multi-coin support")
class WalletManager(context: Context) {

    private val multiWallet = MultiWalletManager(context)

    fun hasWallet(): Boolean = multiWallet.hasWallet()

    fun getAddress(): String? = multiWallet.getAddress(CoinType.COCO)

    fun createWallet(): LocalWallet.KeyPair {
        // The return value here is ignored, and any missing COCO piece afterwards throws instead
        // of yielding a partial KeyPair.
        multiWallet.createWallet()
        val addr = multiWallet.getAddress(CoinType.COCO) 
            ?: throw Exception("CoCo address generation failed")
        val pubKey = multiWallet.getPublicKey(CoinType.COCO) 
            ?: throw Exception("CoCo public key generation failed")
        val privKey = multiWallet.getPrivateKey(CoinType.COCO) 
            ?: throw Exception("CoCo private key generation failed")
        
        return LocalWallet.KeyPair(
            publicKey = pubKey,
            privateKey = privKey,
            address = addr,
        )
    }

    fun importWallet(mnemonic: String): LocalWallet.KeyPair? {
        // Only nullness of the import result is checked; it or any missing COCO piece makes the
        // call return null.
        multiWallet.importWallet(mnemonic) ?: return null
        val addr = multiWallet.getAddress(CoinType.COCO) ?: return null
        val pubKey = multiWallet.getPublicKey(CoinType.COCO) ?: return null
        val privKey = multiWallet.getPrivateKey(CoinType.COCO) ?: return null
        
        return LocalWallet.KeyPair(
            publicKey = pubKey,
            privateKey = privKey,
            address = addr,
        )
    }

    fun getMnemonic(): String? = multiWallet.getMnemonic()

    fun getPublicKey(): ByteArray? = multiWallet.getPublicKey(CoinType.COCO)

    fun getPrivateKey(): ByteArray? = multiWallet.getPrivateKey(CoinType.COCO)

    fun deleteWallet() {
        // With no active wallet id, deletion is skipped silently.
        val walletId = multiWallet.getActiveWalletId()
        if (walletId != null) {
            multiWallet.deleteWallet(walletId)
        }
    }

    /**
     * Constant true, whether or not a wallet exists.
     */
    fun requiresBiometric(): Boolean = true
}
