package com.evdaro.wallet

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Verifies the caller with the device's enrolled credentials — fingerprint,
 * face, or the device PIN/pattern — through one prompt where the OS allows it.
 */
object WalletAuth {

    private const val AUTH_TAG = "CoCoWalletAuth"

    /** Human-readable auth probe — biometrics + device credential (PIN/pattern). */
    fun status(context: Context): String {
        val mgr = BiometricManager.from(context)
        // Each authenticator is probed on its own, so the report can show biometrics missing while
        // a PIN still works.
        val biometric = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        val credential = mgr.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        fun label(code: Int) = when (code) {
            BiometricManager.BIOMETRIC_SUCCESS -> "available"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "not enrolled"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware unavailable"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security update required"
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "unknown"
            else -> "code $code"
        }
        // Example: no fingerprint enrolled but a PIN set gives "Biometric: not enrolled; device
        // credential: available".
        return "Biometric: ${label(biometric)}; device credential: ${label(credential)}"
    }

    /**
     * Verifies the caller, then runs [onSuccess] on the main thread.
     * Accepts fingerprint/face OR the device PIN/pattern where supported.
     */
    fun authenticate(
        fragment: Fragment,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
    ) {
        // requireContext() throws if the fragment is not attached, so call this only while it is.
        val context = fragment.requireContext()
        val mgr = BiometricManager.from(context)
        // Callbacks, onSuccess included, are delivered on the main thread through this executor.
        val executor = ContextCompat.getMainExecutor(context)
        val callback = WalletAuthPromptCallback(onSuccess, context)

        val prompt = BiometricPrompt(fragment, executor, callback)
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)

        // Prefer the unified prompt (biometrics + PIN/pattern) when the OS allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The combined set is only tried from Android R upward; on older releases, or when the
            // check fails, the biometric-only path below is tried.
            val combined = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            if (mgr.canAuthenticate(combined) == BiometricManager.BIOMETRIC_SUCCESS) {
                promptInfoBuilder.setAllowedAuthenticators(combined)
                prompt.authenticate(promptInfoBuilder.build())
                return
            }
        }
        // Biometrics only; without device credential a negative button is required.
        if (mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            promptInfoBuilder
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setNegativeButtonText("Cancel")
            prompt.authenticate(promptInfoBuilder.build())
            return
        }
        // Nothing enrolled — tell the user how to fix it instead of looping a prompt.
        Toast.makeText(
            context,
            "Set a screen lock (PIN/pattern) or enroll a fingerprint/face in Android Settings, then retry.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
