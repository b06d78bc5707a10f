/*
 * Registers an account from the settings screen: the register call runs on the IO dispatcher, then
 * a long toast shows either a verify-email prompt or the failure message.
 */
package com.evdaro.wallet

import android.widget.EditText
import android.widget.Toast
import com.evdaro.wallet.crypto.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates an account through the auth API and tells the user to verify their email before signing in.
 */
internal suspend fun SettingsFragment.registerAccount(email: String, password: String, nameInput: EditText) {
    try {
        val api = authApi()
        // Moves the blocking call off the caller's thread; the toasts below run after resuming on
        // the caller's dispatcher.
        withContext(Dispatchers.IO) {
            // Trims the display name, so " Ann " is sent as "Ann".
            api.register(email, password, nameInput.text.toString().trim())
        }
        Toast.makeText(
            context,
            "Account created. Check your email, verify it, then sign in here.",
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: ApiException) {
        Toast.makeText(context, "Create failed: ${e.message}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Any other exception with a null message shows "network error".
        Toast.makeText(
            context,
            "Create failed: ${e.message ?: "network error"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}
