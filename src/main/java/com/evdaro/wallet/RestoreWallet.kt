package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restore the user's chosen account wallet. Runs the network call off the
 * main thread.
 */
internal suspend fun SettingsFragment.restoreWallet(
    api: AuthApi, token: String, chosen: AuthApi.AccountWallet, password: String
): AuthApi.RestoreResult? = withContext(Dispatchers.IO) { api.restore(token, chosen.address, password) }
