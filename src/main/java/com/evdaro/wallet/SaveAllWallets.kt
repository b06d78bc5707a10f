package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.WalletSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the local wallets to the account's cloud store, on the IO dispatcher. */
internal suspend fun saveAllWallets(wm: MultiWalletManager, api: AuthApi, token: String): Int =
    withContext(Dispatchers.IO) { WalletSync.saveAll(wm, api, token) }
