/*
 * Settings screen for an optional account tied to the wallet: sign-in, registration, sign-out,
 * backup and restore, plus viewing wallet keys, deleting a wallet, network and server switches,
 * and a diagnostics report. Each button handler in onViewCreated hands off to a private helper.
 * The helper collects input through a small AlertDialog, then runs network work in lifecycleScope,
 * with blocking API calls moved to Dispatchers.IO. Session state lives in SecureSession, and
 * updateAccountUi re-reads it so the visible buttons match whether a token is stored. Changes to
 * the testnet flag, server base or wallet set end by recreating the activity, so the rest of the
 * app rebuilds from the new state.
 */
package com.evdaro.wallet

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdaro.wallet.crypto.ApiException
import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.SecureSession
import com.evdaro.wallet.crypto.ServerConfig
import com.evdaro.wallet.databinding.FragmentSettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    /**
     * Backing field for the view binding. It is non-null only between onCreateView and
     * onDestroyView, so binding must not be read from callbacks that run after the view is gone.
     */
    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the host activity is MainActivity; the cast throws ClassCastException otherwise.
        // This one manager instance is passed into the helpers below.
        val wm = (activity as MainActivity).walletManager
        // Runs before the listeners are attached, so labels and visibility reflect any session
        // stored in an earlier run.
        updateAccountUi()

        binding.btnAccountSignin.setOnClickListener {
            signInAndRestore(wm)
        }
        binding.btnAccountBackup.setOnClickListener {
            backUpWallet(wm)
        }
        binding.btnAccountSignout.setOnClickListener {
            // Clears only the stored session. Local wallets stay, since this handler never calls
            // the wallet manager.
            SecureSession.clear(requireContext())
            updateAccountUi()
            Toast.makeText(context, "Signed out of CoCo account", Toast.LENGTH_SHORT).show()
        }

        binding.btnAccountRegister.setOnClickListener {
            showRegisterDialog()
        }

        binding.btnDiagnostics.setOnClickListener {
            showDiagnostics(wm)
        }

        // View wallet keys after an identity check.
        binding.btnBackupSeed.setOnClickListener {
            val walletId = wm.getActiveWalletId()
            if (walletId == null) {
                Toast.makeText(context, "No wallet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Keys are shown only from the success callback of the identity check. A null mnemonic
            // means the wallet has no seed phrase, such as one imported as a raw seed (see
            // backUpWallet).
            WalletAuth.authenticate(this, "Confirm Identity", "View wallet keys") {
                val mnemonic = wm.getMnemonic()
                AlertDialog.Builder(requireContext())
                    .setTitle("Wallet Keys")
                    .setMessage(mnemonic ?: "This wallet has no seed phrase.")
                    .setPositiveButton("Done", null)
                    .show()
            }
        }

        // Delete the active wallet after a confirmation dialog.
        binding.btnClearWallet.setOnClickListener {
            val walletId = wm.getActiveWalletId()
            if (walletId == null) {
                Toast.makeText(context, "No wallet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            AlertDialog.Builder(requireContext())
                .setTitle("Delete Wallet")
                .setMessage("This will permanently delete '${wm.getWalletProfile(walletId)?.name ?: "this wallet"}' and all keys. Only do this if you have your seed phrase backed up.\n\nThis cannot be undone!")
                .setPositiveButton("Delete") { _, _ ->
                    wm.deleteWallet(walletId)
                    Toast.makeText(context, "Wallet deleted", Toast.LENGTH_LONG).show()
                    // Recreates the activity so views bound to the deleted wallet are rebuilt from
                    // the manager's new state.
                    activity?.recreate()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Testnet switch (listener ignored while the state is set from code)
        var initializing = true
        // The initializing flag guards against the isChecked assignments made from code, at the
        // initial load and in the Cancel branch. Without it those assignments would re-enter this
        // listener and either show the dialog again or write the preference and restart.
        binding.switchTestnet.setOnCheckedChangeListener { _, isChecked ->
            if (initializing) return@setOnCheckedChangeListener
            if (isChecked) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Testnet Mode")
                    .setMessage("Testnet coins have NO real value. Only use for testing.")
                    .setPositiveButton("Enable") { _, _ ->
                        requireContext().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
                            .edit().putBoolean("testnet_mode", true).apply()
                        Toast.makeText(context, "Testnet mode enabled - restarting...", Toast.LENGTH_SHORT).show()
                        // apply() writes to disk asynchronously, but the in-memory
                        // SharedPreferences value is updated at once, so code reading testnet_mode
                        // after the recreate sees true.
                        activity?.recreate()
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        initializing = true
                        // The flag was raised on the previous line, so this revert does not reach
                        // the else branch. Otherwise it would save mainnet mode and restart.
                        binding.switchTestnet.isChecked = false
                        initializing = false
                    }
                    .show()
            } else {
                // Turning testnet off needs no confirmation; it saves and restarts immediately.
                requireContext().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("testnet_mode", false).apply()
                Toast.makeText(context, "Mainnet mode - restarting...", Toast.LENGTH_SHORT).show()
                activity?.recreate()
            }
        }

        // Set initial state
        val isTestnet = requireContext().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
            .getBoolean("testnet_mode", false)
        // This assignment fires the listener attached above, which returns early because
        // initializing is still true.
        binding.switchTestnet.isChecked = isTestnet
        initializing = false

        // Beta server switch; changing it signs out and restarts the activity.
        binding.switchBetaServer.isChecked = ServerConfig.isBeta(requireContext())
        // The checked state is set before this listener is attached, so loading it triggers no
        // server change. Any toggle switches the base, drops the stored session so no token from
        // the previous server remains, and restarts.
        binding.switchBetaServer.setOnCheckedChangeListener { _, isChecked ->
            ServerConfig.setBase(
                requireContext(),
                if (isChecked) ServerConfig.BETA else ServerConfig.PRODUCTION
            )
            SecureSession.clear(requireContext())
            Toast.makeText(
                context,
                if (isChecked) "Using beta server (beta-server.example)"
                else "Using production server (prod-server.example)",
                Toast.LENGTH_SHORT
            ).show()
            activity?.recreate()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment does not hold on to the destroyed view hierarchy.
        _binding = null
    }

    /**
     * Input is validated locally before any network call. The trimmed email must be non-blank, and
     * the password must be at least 8 characters and equal to the confirmation. For example, a
     * 7-character password fails the first check even when both fields match. The name field is
     * optional and is handed to registerAccount as the EditText itself.
     */
    private fun showRegisterDialog() {
        val nameInput = EditText(requireContext()).apply {
            hint = "Name (optional)"
        }
        val emailInput = EditText(requireContext()).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val passwordInput = EditText(requireContext()).apply {
            hint = "Password (min 8 characters)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val confirmInput = EditText(requireContext()).apply {
            hint = "Confirm password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(nameInput)
            addView(emailInput)
            addView(passwordInput)
            addView(confirmInput)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Create a CoCo Account")
            .setMessage("The account is optional. It lets you back up and restore this wallet on the website or another phone.")
            .setView(layout)
            .setPositiveButton("Create") { _, _ ->
                val email = emailInput.text.toString().trim()
                val password = passwordInput.text.toString()
                if (email.isBlank() || password.length < 8) {
                    Toast.makeText(context, "Enter an email and a password of at least 8 characters", Toast.LENGTH_LONG).show()
                    // Returning skips only the rest of the handler; the dialog still closes, so
                    // the user must reopen it to retry.
                    return@setPositiveButton
                }
                if (password != confirmInput.text.toString()) {
                    Toast.makeText(context, "Passwords do not match", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch { registerAccount(email, password, nameInput) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Show a copyable diagnostics report. */
    private fun showDiagnostics(wm: MultiWalletManager) {
        val ctx = requireContext()
        val prefs = ctx.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
        val testnet = prefs.getBoolean("testnet_mode", false)
        // Uses the same rule as authApi: testnet mode overrides the configured server with the
        // coin's testnet RPC endpoint, whatever the beta switch says.
        val serverBase = if (testnet) CoinType.COCO.testnetRpc else ServerConfig.base(ctx)
        val address = wm.getAddress(CoinType.COCO) ?: "no wallet"
        // getPackageInfo can throw NameNotFoundException. runCatching plus the elvis operator turn
        // both a failure and a null versionName into "?".
        val appVersion = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val biometric = WalletAuth.status(ctx)

        // Every value in the report is gathered synchronously above. The dialog itself is built
        // from a post to the status view, inside a lifecycle coroutine.
        binding.tvAccountStatus.post {
            lifecycleScope.launch {
                val report = buildString {
                    appendLine("App version: $appVersion")
                    appendLine("Server: $serverBase")
                    appendLine("Address: $address")
                    append("Biometric: $biometric")
                }
                AlertDialog.Builder(ctx)
                    .setTitle("Diagnostics")
                    .setMessage(report)
                    .setPositiveButton("Copy") { _, _ ->
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copy puts the same text shown in the dialog, wallet address included, on
                        // the system clipboard.
                        cm.setPrimaryClip(ClipData.newPlainText("CoCo diagnostics", report))
                        Toast.makeText(ctx, "Copied to clipboard", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton("Close", null)
                    .show()
            }
        }
    }

    /**
     * Builds a new client on each call, choosing the base by the same testnet-over-server rule as
     * the diagnostics report.
     */
    internal fun authApi(): AuthApi {
        val testnet = requireContext().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
            .getBoolean("testnet_mode", false)
        val base = if (testnet) CoinType.COCO.testnetRpc else ServerConfig.base(requireContext())
        return AuthApi(base)
    }

    private fun updateAccountUi() {
        val ctx = requireContext()
        // Only the presence of a stored token decides the signed-in state; the token's validity is
        // not checked here.
        val token = SecureSession.token(ctx)
        if (token == null) {
            binding.tvAccountStatus.text = "Not signed in — account is optional"
            binding.btnAccountSignin.text = "Sign In / Restore Wallet"
            binding.btnAccountBackup.visibility = View.GONE
            binding.btnAccountSignout.visibility = View.GONE
            binding.btnAccountRegister.visibility = View.VISIBLE
        } else {
            // Falls back to a generic label when the session was saved without an email.
            val email = SecureSession.email(requireContext()) ?: "CoCo account"
            binding.tvAccountStatus.text = "Signed in as $email"
            binding.btnAccountSignin.text = "Restore Another Wallet"
            binding.btnAccountBackup.visibility = View.VISIBLE
            binding.btnAccountSignout.visibility = View.VISIBLE
            binding.btnAccountRegister.visibility = View.GONE
        }
    }

    private fun signInAndRestore(wm: MultiWalletManager) {
        val ctx = requireContext()
        // If a session already exists, skip the login prompt and only ask for
        // the password needed to restore a backup.
        val existing = SecureSession.token(ctx)
        if (existing != null) {
            // The typed password is passed straight to fetchAndRestore; nothing here checks it
            // against the server.
            promptPassword("Restore Wallet") { password -> fetchAndRestore(existing, password, wm) }
            return
        }

        // No session yet — ask for email + password, then authenticate and restore.
        val emailInput = EditText(requireContext()).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val passwordInput = EditText(requireContext()).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(emailInput)
            addView(passwordInput)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("CoCo Account")
            .setMessage("Sign in to restore an encrypted wallet backup stored on your CoCo account.")
            .setView(layout)
            .setPositiveButton("Sign In") { _, _ ->
                val email = emailInput.text.toString().trim()
                val password = passwordInput.text.toString()
                // Only blank checks apply here; the 8-character length rule is enforced at
                // registration, not sign-in.
                if (email.isNotBlank() && password.isNotBlank()) {
                    // A fresh client is created here and reused through completeSignIn and any 2FA
                    // retry, so every step talks to the same base.
                    completeSignIn(authApi(), email, password, null, wm)
                } else {
                    Toast.makeText(context, "Enter email and password", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Logs in, stores the session, refreshes the UI, links wallets through syncWallets, then
     * chains into fetchAndRestore with the same password and client. When the server requires 2FA,
     * it prompts for a code and calls itself again with totpCode set, keeping the email and
     * password. The TOTP exception is caught first so it reaches the prompt instead of the failure
     * toasts below.
     */
    internal fun completeSignIn(api: AuthApi, email: String, password: String, totpCode: String?, wm: MultiWalletManager) {
        lifecycleScope.launch {
            try {
                val session = withContext(Dispatchers.IO) { api.login(email, password, totpCode) }
                // The session is saved before syncing, so a later failure in syncWallets or the
                // restore still leaves the user signed in.
                SecureSession.save(requireContext(), session.token, session.email, session.name)
                updateAccountUi()
                val linked = wm.syncWallets(api, session)
                Toast.makeText(context, "Signed in · $linked wallet(s) linked", Toast.LENGTH_SHORT).show()
                fetchAndRestore(session.token, password, wm, api)
            } catch (e: AuthApi.TotpRequiredException) {
                promptTotp { code -> completeSignIn(api, email, password, code, wm) }
            } catch (e: ApiException) {
                Toast.makeText(context, "Sign in failed: ${e.message}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Any other exception, such as an I/O failure inside the IO context, is reported
                // as "network error" when it carries no message.
                Toast.makeText(context, "Sign in failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Prompt for a 6-digit TOTP or backup code and hand it to [onCode]. */
    private fun promptTotp(onCode: (String) -> Unit) {
        val codeInput = EditText(requireContext()).apply {
            hint = "6-digit code or backup code"
            // Plain text input rather than numeric, so backup codes are accepted as well as
            // 6-digit codes.
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(codeInput)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Two-Factor Authentication")
            .setMessage("Enter the code from your authenticator app, or one of your backup codes.")
            .setView(layout)
            .setPositiveButton("Verify") { _, _ ->
                val code = codeInput.text.toString().trim()
                if (code.isBlank()) {
                    Toast.makeText(context, "Enter your 2FA code", Toast.LENGTH_SHORT).show()
                } else {
                    // Cancelling, or submitting a blank code, never calls onCode, so the sign-in
                    // flow simply stops.
                    onCode(code)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The default argument builds a client from current settings, as in the existing-session path;
     * completeSignIn passes its own so the restore hits the same server as the login. The flow is:
     * save local wallets, list the account's wallets, keep the eligible ones, let the user pick
     * one, decrypt it with restoreWallet, import the mnemonic, record the restore, then recreate.
     */
    private fun fetchAndRestore(token: String, password: String, wm: MultiWalletManager, api: AuthApi = authApi()) {
        lifecycleScope.launch {
            try {
                // Local wallets are saved to the account before listing, and any ApiException here
                // skips the list and shows the failure toast.
                saveAllWallets(wm, api, token)
                val wallets = withContext(Dispatchers.IO) { api.wallets(token) }
                // Both flags must be true; a wallet that has a backup but is not app compatible is
                // not offered.
                val candidates = wallets.filter { it.hasBackup && it.appCompatible }
                if (candidates.isEmpty()) {
                    Toast.makeText(context, "No backed-up app wallets on this account", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // Each label shortens the address to its first 6 and last 5 characters. For
                // example, an unlabeled address abcdef1234567890xyz12 shows as "Wallet ·
                // abcdef…xyz12".
                val labels = candidates.map { w -> "${w.label ?: "Wallet"} · ${w.address.take(6)}…${w.address.takeLast(5)}" }.toTypedArray<CharSequence>()
                AlertDialog.Builder(requireContext())
                    .setTitle("Restore Wallet")
                    .setItems(labels) { _, which ->
                        val chosen = candidates[which]
                        lifecycleScope.launch {
                            try {
                                // A null from restoreWallet ends this coroutine with no import and
                                // no toast.
                                val restored = restoreWallet(api, token, chosen, password) ?: return@launch
                                // A null from importWallet means the decrypted words were
                                // rejected. It is turned into an ApiException with code 0 so the
                                // same restore-failed toast reports it.
                                withContext(Dispatchers.IO) { wm.importWallet(restored.mnemonic, chosen.label ?: "Wallet") }
                                    ?: throw ApiException(0, "Not a valid recovery phrase")
                                saveRestoredWallet(api, token, restored)
                                Toast.makeText(context, "Wallet restored", Toast.LENGTH_SHORT).show()
                                activity?.recreate()
                            } catch (e: ApiException) {
                                Toast.makeText(context, "Restore failed: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } catch (e: ApiException) {
                // Covers failures from saveAllWallets and from the wallet listing. The coroutine
                // started for the chosen wallet runs separately and has its own try.
                Toast.makeText(context, "Account wallets failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Preconditions are checked in order, each ending with a toast: a stored token, a COCO address
     * for the active wallet, then a mnemonic. Raw-seed wallets have no mnemonic and cannot use
     * this backup. The name falls back to a fixed default when there is no active wallet or
     * profile name. The account password is collected last and sent to backUpWallet along with the
     * token, address, mnemonic and name.
     */
    private fun backUpWallet(wm: MultiWalletManager) {
        val ctx = requireContext()
        val token = SecureSession.token(ctx)
        if (token == null) { Toast.makeText(ctx, "Sign in first", Toast.LENGTH_SHORT).show(); return }
        val address = wm.getAddress(CoinType.COCO)
        if (address == null) { Toast.makeText(ctx, "No wallet", Toast.LENGTH_SHORT).show(); return }
        val mnemonic = wm.getMnemonic()
        if (mnemonic == null) { Toast.makeText(ctx, "This wallet was imported as a raw seed. Back up the raw seed instead.", Toast.LENGTH_LONG).show(); return }
        val name = wm.getActiveWalletId()?.let { wm.getWalletProfile(it)?.name } ?: "CoCo Wallet"
        promptPassword("Back Up Wallet") { password ->
            lifecycleScope.launch { backUpWallet(token, address, mnemonic, name, password) }
        }
    }

    /**
     * Shared by backup and restore. The password is checked only for blankness, and a blank entry
     * leaves onPassword uncalled.
     */
    private fun promptPassword(title: String, onPassword: (String) -> Unit) {
        val passwordInput = EditText(requireContext()).apply {
            hint = "Account password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(passwordInput)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage("Confirm your CoCo account password. Wallet backup words are encrypted on the server; restoring them requires this password.")
            .setView(layout)
            .setPositiveButton("Continue") { _, _ ->
                val password = passwordInput.text.toString()
                if (password.isBlank()) Toast.makeText(context, "Password required", Toast.LENGTH_SHORT).show() else onPassword(password)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
