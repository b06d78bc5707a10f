package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.MultiWalletManager

/** Second-phase sign-in callback: receives the TOTP code the user typed and
 *  kicks off [SettingsFragment.completeSignIn]. */
internal class SignInCodeHandler(
    private val fragment: SettingsFragment,
    private val api: AuthApi,
    private val email: String,
    private val password: String,
    private val wm: MultiWalletManager,
) : (String) -> Unit {
    /**
     * The email and password from the first phase are reused, with the typed code passed through
     * unchanged.
     */
    override fun invoke(code: String) {
        fragment.completeSignIn(api, email, password, code, wm)
    }
}
