package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Save a restored wallet to the account's cloud set, returning the saved
 * record or the failure. Runs off the main thread.
 */
internal suspend fun SettingsFragment.saveRestoredWallet(
    api: AuthApi, token: String, restored: AuthApi.RestoreResult
): Result<JSONObject> = withContext(Dispatchers.IO) {
    // runCatching turns any exception into a failed Result for the caller. Only the address and
    // label are sent.
    runCatching { api.saveWallet(token, restored.address, restored.label) }
}
