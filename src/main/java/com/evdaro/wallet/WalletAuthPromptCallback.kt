/*
 * Connects BiometricPrompt results to the caller: a successful check runs the supplied action, and
 * errors appear as a long Toast unless the user or the system dismissed the prompt.
 */
package com.evdaro.wallet

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricPrompt

/** Callback for BiometricPrompt — runs [onSuccess] when auth succeeds. */
class WalletAuthPromptCallback(
    private val onSuccess: () -> Unit,
    private val context: Context,
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        // Silence user-dismiss noise; only show real errors.
        when (errorCode) {
            // User cancel, the negative button and system cancellation produce no message, so
            // dismissing the prompt stays silent.
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
            BiometricPrompt.ERROR_CANCELED -> Unit

            else -> Toast.makeText(context, errString, Toast.LENGTH_LONG).show()
        }
    }
}
