/*
 * Sends a wallet's mnemonic to the account backup call on the IO dispatcher, then shows a long
 * toast reporting success or failure.
 */
package com.evdaro.wallet

import android.widget.Toast
import com.evdaro.wallet.crypto.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Back a wallet's mnemonic up to the user's CoCo account and report the
 * outcome in a toast.
 */
internal suspend fun SettingsFragment.backUpWallet(
    token: String, address: String, mnemonic: String, label: String, password: String) {
    try {
        val api = authApi()
        // The call runs off the caller's thread; the toasts below run back on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            api.backup(token, address, mnemonic,
                "ed25519", "mainnet", label, password)
        }
        Toast.makeText(context, "Wallet backed up to CoCo account", Toast.LENGTH_LONG).show()
    } catch (e: ApiException) {
        // Caught before the general handler because it is the more specific type.
        Toast.makeText(context, "Backup failed: ${e.message}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Falls back to "network error" when the exception has no message.
        Toast.makeText(context, "Backup failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
    }
}
