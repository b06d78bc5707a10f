// Stand-in for the device's fingerprint/PIN sensor under Robolectric: a shadow of the framework
// BiometricPrompt (named in robolectric.properties) that answers each prompt at once.
package com.evdaro.wallet.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BiometricPrompt::class, minSdk = 28)
class ShadowBiometricPrompt {
    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val cancelled = cancelNext
        cancelNext = false
        executor.execute {
            if (cancelled) {
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            } else {
                callback.onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
            }
        }
    }

    companion object {
        /** The user cancels the next prompt. */
        @JvmStatic var cancelNext = false
    }
}
