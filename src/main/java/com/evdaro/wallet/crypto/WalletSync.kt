package com.evdaro.wallet.crypto

/**
 * Syncs local wallet addresses to the server.
 */
object WalletSync {

    /**
     * Saves all wallet addresses from the manager to the server.
     * @param walletManager The MultiWalletManager to get addresses from
     * @param api The AuthApi for server communication
     * @param token The user's auth token
     * @return Number of wallets successfully saved
     */
    fun saveAll(
        walletManager: MultiWalletManager,
        api: AuthApi,
        token: String
    ): Int {
        var saved = 0
        
        // Wallets with no CoCo address or an invalid one are skipped and not counted.
        for (walletId in walletManager.getWalletIds()) {
            // Get CoCo address for this wallet
            val address = walletManager.getAddressForWallet(walletId, CoinType.COCO) ?: continue
            
            // Validate address format
            if (!LocalWallet.isValidAddress(address)) continue
            
            // Get wallet name
            val name = walletManager.getWalletProfile(walletId)?.name
            
            // A failed save is swallowed so the remaining wallets are still tried.
            try {
                api.saveWallet(token, address, name)
                saved++
            } catch (e: Exception) {
                // Continue with other wallets
            }
        }
        
        // Counts only successful saves, so it can be lower than the wallet count.
        return saved
    }
}
