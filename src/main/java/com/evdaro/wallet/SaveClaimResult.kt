package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.WalletSync

/**
 * Run WalletSync.saveAll for the wallet manager with the given token; any
 * failure is captured in the returned Result.
 */
suspend fun VotingFragment.saveClaimResult(token: String): Result<Int> = runCatching {
    // runCatching also catches CancellationException, so cancellation arrives as a failed Result.
    WalletSync.saveAll(walletManager, AuthApi(serverBase), token)
}
