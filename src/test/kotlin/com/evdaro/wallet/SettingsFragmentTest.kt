/*
 * Exercises the Settings tab end to end: register, sign-in with an optional two-factor code,
 * wallet backup and restore through the account, sign-out, diagnostics, the identity-gated key
 * view, wallet deletion, and the testnet and beta-server switches. A real AuthApi client talks to
 * BackendStub, so server state set up here is what the UI sees. Results are read from toasts,
 * dialogs, SecureSession and shared preferences. Dialog input is typed and confirmed with answer,
 * and idle or waitUntil lets posted work finish before each assertion.
 */
package com.evdaro.wallet

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.Switch
import android.widget.TextView
import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.SecureSession
import com.evdaro.wallet.crypto.ServerConfig
import com.evdaro.wallet.stubs.BackendStub
import com.evdaro.wallet.stubs.ShadowBiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsFragmentTest : AppTest() {
    private val email = "ann@example.com"
    private val password = "correct horse"
    private val phrase = "abandon ".repeat(11) + "about"
    /**
     * Uses the same backend as the app, so accounts and tokens made here are valid in the UI.
     */
    private val api = AuthApi(BackendStub.BASE)

    private fun settings() { launch(); tab(R.id.nav_settings) }
    /**
     * Clicks a button of the latest dialog, then runs the main looper so the work its handler
     * posts finishes.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }
    /**
     * Returns null while no dialog has been shown, so waits can poll until one appears.
     */
    private fun title() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }
    /**
     * Registers, logs in and stores the token in SecureSession as a UI sign-in would, then returns
     * the token.
     */
    private fun signedIn(): String = api.register(email, password).let { api.login(email, password).token }
        .also { SecureSession.save(context, it, email, null) }

    @Test
    fun registerCreatesAccount() {
        settings()
        click(R.id.btn_account_register)
        // The fields are name, email, password and confirmation, in that order.
        answer("Ann", email, password, password)
        waitToast("Account created")
        // Logging in with the new credentials and reading the account back shows it exists on the
        // server.
        assertEquals(email, api.me(api.login(email, password).token).getJSONObject("user").getString("email"))
    }

    @Test
    fun registerRefusesBlankEmailShortPasswordAndMismatch() {
        settings()
        // Each case pairs the four fields with the start of the expected toast. A short password
        // is expected to give a toast that also begins with "Enter an email".
        for ((fields, message) in listOf(
            listOf("", " ", password, password) to "Enter an email",
            listOf("", email, "short", "short") to "Enter an email",
            listOf("", email, password, "other password") to "Passwords do not match")) {
            // Clears earlier toasts so toast() returns this round's message.
            ShadowToast.reset()
            click(R.id.btn_account_register)
            answer(*fields.toTypedArray())
            assertTrue(toast()!!.startsWith(message))
        }
        // No attempt may have created an account, so login fails with status 401 carried by
        // ApiException.
        assertEquals(401, runCatching { api.login(email, password) }.exceptionOrNull().let { (it as com.evdaro.wallet.crypto.ApiException).status })
    }

    @Test
    fun signInKeepsSessionAndLinksWallets() {
        // The wallet exists before sign-in, so signing in must link its address to the account.
        val address = MultiWalletManager(context).apply { createWallet() }.getAddress(CoinType.COCO)!!
        api.register(email, password)
        settings()
        click(R.id.btn_account_signin)
        answer(email, password)
        // The restore step's toast follows at once, so the sign-in toast is looked up among those shown.
        waitToast("No backed-up app wallets")
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("Signed in · 1 wallet(s) linked"))
        val token = SecureSession.token(context)!!
        // The server lists exactly the local wallet's COCO address for this account.
        assertEquals(listOf(address), api.wallets(token).map { it.address })
        assertEquals("Signed in as $email", activity.findViewById<TextView>(R.id.tv_account_status)!!.text)
    }

    @Test
    fun signInAsksForTwoFactorCodeAndRefusesWrongOne() {
        api.register(email, password)
        // Turns on TOTP for the account. The returned secret lets the test compute the current
        // code.
        val secret = BackendStub.enableTotp(email)
        settings()
        val right = BackendStub.totp(secret)
        // First tries a wrong code, the right one plus one wrapped to six digits ("999999" becomes
        // "000000"), then the right code. Each round starts a fresh sign-in.
        for (code in listOf("%06d".format((right.toInt() + 1) % 1_000_000), right)) {
            click(R.id.btn_account_signin)
            answer(email, password)
            waitUntil("2FA prompt") { title() == "Two-Factor Authentication" }
            answer(code)
            // The wrong code must be refused with this exact message before the retry.
            if (code != right) assertEquals("Sign in failed: Invalid 2FA code", waitToast("Sign in failed"))
        }
        waitToast("No backed-up app wallets")
        assertTrue(ShadowToast.showedToast("Signed in · 0 wallet(s) linked"))
        // After the correct code, a session token is stored.
        assertNotNull(SecureSession.token(context))
    }

    @Test
    fun backUpThenRestoreNeedsAccountPassword() {
        val wm = MultiWalletManager(context)
        wm.importWallet(phrase, "Main")
        val address = wm.getAddress(CoinType.COCO)!!
        // Only a saved session is needed; the UI started next picks it up.
        signedIn()
        settings()
        click(R.id.btn_account_backup)
        // Backup asks for the account password.
        answer(password)
        waitToast("Wallet backed up to CoCo account")
        // Removing the local wallet means the restore must bring it back from the account.
        wm.deleteWallet(wm.getActiveWalletId()!!)
        // First a wrong account password, then the right one. Each round opens the restore list
        // and picks its first entry.
        for (typed in listOf("wrong password", password)) {
            click(R.id.btn_account_signin)
            answer(typed)
            // Waits for the list view as well as the title before clicking an item.
            waitUntil("wallet list") { title() == "Restore Wallet" && dialog().listView != null }
            shadowOf(dialog()).clickOnItem(0)
            idle()
            if (typed != password) assertEquals("Restore failed: Wrong password", waitToast("Restore failed"))
        }
        waitToast("Wallet restored")
        // A fresh manager finds the restored wallet by its original address.
        assertNotNull(MultiWalletManager(context).findWalletByAddress(address))
        // Replaces the backup for the same address with a phrase that fails validation, so the
        // next restore must reject it.
        api.backup(SecureSession.token(context)!!, address, "zoo zoo zoo", "ed25519", "mainnet", "Main", password)
        settings()
        click(R.id.btn_account_signin)
        answer(password)
        waitUntil("wallet list") { title() == "Restore Wallet" && dialog().listView != null }
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("Restore failed: Not a valid recovery phrase", waitToast("Restore failed"))
    }

    @Test
    fun signOutClearsSession() {
        signedIn()
        val fallback = context.getSharedPreferences("coco_account_fallback", Context.MODE_PRIVATE)
        // Plants a token in the fallback store to check that sign-out clears it too.
        fallback.edit().putString("token", "saved-while-key-store-failed").commit()
        settings()
        click(R.id.btn_account_signout)
        assertEquals("Signed out of CoCo account", toast())
        assertNull(SecureSession.token(context))
        // Sign-out clears both the secure session and the fallback store.
        assertFalse(fallback.contains("token"))
        assertEquals("Not signed in — account is optional", activity.findViewById<TextView>(R.id.tv_account_status)!!.text)
    }

    @Test
    fun diagnosticsReportCopies() {
        settings()
        click(R.id.btn_diagnostics)
        waitUntil("report") { title() == "Diagnostics" }
        val report = shadowOf(dialog()).message.toString()
        // The report names the server base and says there is no wallet, since none was created.
        assertTrue(report.contains("Server: http://127.0.0.1:4000") && report.contains("Address: no wallet"))
        press(AlertDialog.BUTTON_POSITIVE)
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The positive button copies the full report text.
        assertEquals(report, clip.getItemAt(0).text.toString())
    }

    @Test
    fun walletKeysOnlyAfterIdentityCheck() {
        settings()
        activity.walletManager.createWallet()
        // Makes the next biometric prompt cancel, so the first attempt must show no dialog.
        ShadowBiometricPrompt.cancelNext = true
        click(R.id.btn_backup_seed)
        // Several looper passes give a dialog time to appear before asserting that none did.
        repeat(5) { idle() }
        assertNull(title())
        click(R.id.btn_backup_seed)
        waitUntil("keys dialog") { title() == "Wallet Keys" }
        // After a passed check, the dialog shows exactly the stored mnemonic.
        assertEquals(activity.walletManager.getMnemonic(), shadowOf(dialog()).message)
    }

    @Test
    fun deleteWalletAfterConfirming() {
        settings()
        click(R.id.btn_clear_wallet)
        // With no wallet, the button answers with a toast.
        assertEquals("No wallet", toast())
        activity.walletManager.createWallet("Spending")
        click(R.id.btn_clear_wallet)
        // The confirmation names the wallet in quotes.
        assertTrue(shadowOf(dialog()).message.contains("'Spending'"))
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Wallet deleted", toast())
        // A fresh manager sees no wallet, so the deletion was persisted.
        assertFalse(MultiWalletManager(context).hasWallet())
        settings()
        click(R.id.btn_clear_wallet)
        assertEquals("No wallet", toast())
    }

    @Test
    fun testnetSwitchConfirmsOrReverts() {
        val prefs = context.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("testnet_mode", false).commit()
        settings()
        click(R.id.switch_testnet)
        // Cancelling the confirmation must turn the switch back off and leave the preference
        // false.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.findViewById<Switch>(R.id.switch_testnet)!!.isChecked)
        assertFalse(prefs.getBoolean("testnet_mode", true))
        click(R.id.switch_testnet)
        // Confirming stores testnet mode as true.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("testnet_mode", false))
    }

    @Test
    fun betaSwitchSavesServerAndSignsOut() {
        signedIn()
        settings()
        click(R.id.switch_beta_server)
        // Turning the switch on stores the beta base at once and drops the session.
        assertTrue(ServerConfig.isBeta(context))
        assertEquals(ServerConfig.BETA, ServerConfig.base(context))
        assertNull(SecureSession.token(context))
        // After setBase is given an unrecognised URL, base() answers with PRODUCTION.
        ServerConfig.setBase(context, "https://elsewhere.example")
        assertEquals(ServerConfig.PRODUCTION, ServerConfig.base(context))
    }
}
