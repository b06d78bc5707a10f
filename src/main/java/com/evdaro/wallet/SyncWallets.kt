package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.WalletSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the local wallets to the signed-in account, on the IO dispatcher. */
internal suspend fun MultiWalletManager.syncWallets(api: AuthApi, session: AuthApi.Session): Int {
    // The qualified receiver is needed because a bare `this` inside the withContext block is the
    // CoroutineScope.
    return withContext(Dispatchers.IO) { WalletSync.saveAll(this@syncWallets, api, session.token) }
}
