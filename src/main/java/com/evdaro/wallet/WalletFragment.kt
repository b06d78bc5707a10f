/*
 * Shows the active wallet and one selected coin's address and balance, and runs send, receive,
 * create, import and back-up for that wallet. The coin field picks the chain client through
 * client(), which reads testnet mode on each call. updateUi redraws the labels and starts
 * loadBalance, whose loads counter lets only the newest request write its result. Network and
 * wallet work runs on Dispatchers.IO in lifecycleScope. Private keys and the recovery phrase are
 * read only inside WalletAuth.authenticate callbacks.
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
import com.evdaro.wallet.crypto.BitcoinRpcClient
import com.evdaro.wallet.crypto.ChainRpcClient
import com.evdaro.wallet.crypto.CoCoChainClient
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.EthereumRpcClient
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.ServerConfig
import com.evdaro.wallet.crypto.SolanaRpcClient
import com.evdaro.wallet.crypto.WalletProfile
import com.evdaro.wallet.databinding.FragmentWalletBinding
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Coins tab: the active wallet, one selected coin's address and balance, send/receive, wallet setup. */
class WalletFragment : Fragment() {

    /**
     * Nulled in onDestroyView. Coroutines write through _binding?., so a result that arrives after
     * the view is gone is dropped.
     */
    private var _binding: FragmentWalletBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window this throws.
     */
    private val binding get() = _binding!!

    /**
     * A fragment field rather than view state, so the selection outlives a destroyed and recreated
     * view of the same instance, and updateUi redraws it.
     */
    private var coin = CoinType.COCO
    // Counts balance loads, so only the latest one writes its result.
    private var loads = 0

    // Requires MainActivity as host.
    private val wm: MultiWalletManager get() = (activity as MainActivity).walletManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWalletBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map only pairs each coin button with its CoinType, so each button selects that coin.
        mapOf(
            binding.coinCoco to CoinType.COCO, binding.coinUsdt to CoinType.USDT,
            binding.coinUsdc to CoinType.USDC, binding.coinEth to CoinType.ETHEREUM,
            binding.coinBtc to CoinType.BITCOIN, binding.coinSol to CoinType.SOLANA,
        ).forEach { (button, c) -> button.setOnClickListener { selectCoin(c) } }

        // Refresh, Receive, Send and Back up check for a wallet first. hasWallet toasts "No
        // wallet" when there is none.
        binding.btnRefresh.setOnClickListener { if (hasWallet()) loadBalance() }
        binding.btnReceive.setOnClickListener { if (hasWallet()) showReceive() }
        binding.btnSend.setOnClickListener { if (hasWallet()) showSend() }
        // Creating a wallet needs no prior wallet, and the new profile is reported through
        // addWallet.
        binding.btnCreateWallet.setOnClickListener { addWallet("Wallet created") { wm.createWallet() } }
        binding.btnImportWallet.setOnClickListener { showImport() }
        binding.btnBackupWallet.setOnClickListener { if (hasWallet()) backUp() }
        // The first draw, and the first balance load, use the kept coin.
        updateUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Called by MainActivity at every Coins tap. */
    fun selectCoinExternal(coin: CoinType) = selectCoin(coin)

    private fun selectCoin(c: CoinType) {
        coin = c
        updateUi()
    }

    /**
     * Read on every call, so a testnet switch affects the next client and badge without a restart.
     */
    private fun testnet() = requireContext().getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
        .getBoolean("testnet_mode", false)

    /**
     * A fresh client is built on each call. The when has no else branch, so a new CoinType will
     * not compile here until it gets a client.
     */
    private fun client(c: CoinType): ChainRpcClient {
        val testnet = testnet()
        return when (c) {
            // Same base rule as SettingsFragment.authApi().
            CoinType.COCO -> CoCoChainClient(if (testnet) CoinType.COCO.testnetRpc else ServerConfig.base(requireContext()))
            CoinType.BITCOIN -> BitcoinRpcClient(c.rpc(testnet))
            // USDC and USDT share the Ethereum client, which tells them apart by the coin
            // argument, as ApiClientsTest shows for balances.
            CoinType.ETHEREUM, CoinType.USDC, CoinType.USDT -> EthereumRpcClient(c.rpc(testnet), testnet)
            CoinType.SOLANA -> SolanaRpcClient(c.rpc(testnet))
        }
    }

    private fun toast(text: String, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(context, text, length).show()

    private fun hasWallet(): Boolean {
        if (wm.hasWallet()) return true
        toast("No wallet")
        return false
    }

    /** Shows the active wallet and the selected coin, then loads its balance. */
    private fun updateUi() {
        // Also reached from addWallet's coroutine, possibly after the view is gone.
        val b = _binding ?: return
        // No active id, or no profile for that id, shows "No wallet".
        val profile = wm.getActiveWalletId()?.let { wm.getWalletProfile(it) }
        b.testnetBadge.visibility = if (testnet()) View.VISIBLE else View.GONE
        b.walletNameLabel.text = profile?.getDisplayName() ?: "No wallet"
        b.walletAddressLabel.text = "${coin.symbol} address"
        b.walletAddress.text = wm.getAddress(coin) ?: ""
        b.balanceHeader.text = "${coin.symbol} balance"
        loadBalance()
    }

    private fun loadBalance() {
        val c = coin
        val address = wm.getAddress(c)
        // Incremented before the view check, so even a call that draws nothing makes older pending
        // loads stale. Example: a BTC load gets 1 and a quick ETH load gets 2. When the BTC reply
        // arrives, 1 ≠ 2 and it is dropped.
        val load = ++loads
        val b = _binding ?: return
        // "-" means this wallet has no address for the coin, so no request is made.
        if (address == null) { b.balanceAmount.text = "-"; return }
        b.balanceAmount.text = "Loading…"
        val client = client(c)
        lifecycleScope.launch {
            val text = try {
                val units = withContext(Dispatchers.IO) { client.getBalance(address, c) }
                // Converts base units to whole coins. With 2 decimals, "12345" becomes 123.45, and
                // "1000" becomes 10.00, then 1E+1, printed as "10". A non-numeric reply makes
                // BigDecimal throw and lands in the catch.
                BigDecimal(units).movePointLeft(c.decimals).stripTrailingZeros().toPlainString() + " " + c.symbol
            } catch (e: Exception) {
                // The message replaces the figure, so a failure never reads as a balance.
                "Balance unavailable: ${e.message}"
            }
            // Only the newest request writes, and only while the view exists.
            if (load == loads) _binding?.balanceAmount?.text = text
        }
    }

    private fun showReceive() {
        val address = wm.getAddress(coin) ?: return
        AlertDialog.Builder(requireContext())
            .setTitle("Receive ${coin.symbol}")
            .setMessage(address)
            .setPositiveButton("Copy") { _, _ ->
                val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("address", address))
                toast("Address copied")
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showSend() {
        val c = coin
        // The coin is captured when the dialog opens, so changing the selection afterwards does
        // not change what is sent.
        val toInput = EditText(requireContext()).apply { hint = "Recipient ${c.symbol} address" }
        val amountInput = EditText(requireContext()).apply {
            hint = "Amount (${c.symbol})"
            // Number keyboard with a decimal point and no sign key.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Send ${c.symbol}")
            .setView(column(toInput, amountInput))
            .setPositiveButton("Send") { _, _ ->
                val to = toInput.text.toString().trim()
                val client = client(c)
                // Validation uses the client's own rule for coin c, and an invalid address stops
                // the send before the amount is checked.
                if (!client.isValidAddress(to, c)) { toast("Invalid ${c.symbol} address"); return@setPositiveButton }
                // Whole coins as typed -> base units; more decimals than the coin has is refused.
                val units = amountInput.text.toString().trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
                    ?.let { runCatching { it.movePointRight(c.decimals).toBigIntegerExact() }.getOrNull() }
                // Example with 2 decimals: "1.5" gives 150. "1.234" gives 123.4, which
                // toBigIntegerExact rejects. "0" and "-1" fail the signum test. A rejected or
                // unparsable amount gets this toast.
                if (units == null) { toast("Enter a valid amount"); return@setPositiveButton }
                // The amount travels as integer base-unit text and is sent only after the identity
                // check.
                WalletAuth.authenticate(this, "Confirm Identity", "Send ${c.symbol}") { send(client, c, to, units.toString()) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun send(client: ChainRpcClient, c: CoinType, to: String, amount: String) {
        lifecycleScope.launch {
            // Stays null only when a hash came back.
            var error: String? = null
            val status = try {
                val hash = withContext(Dispatchers.IO) {
                    // The key is read on the IO thread. A missing key throws ApiException with
                    // status 0 and shows "Send failed".
                    val key = wm.getPrivateKey(c) ?: throw ApiException(0, "No ${c.symbol} key")
                    client.submitTransfer(key, to, amount, c)
                }
                // A null hash means this client does not send the coin. That counts as an error,
                // so the balance is not reloaded.
                if (hash == null) "Sending ${c.symbol} is not supported".also { error = it } else "Sent: $hash"
            } catch (e: Exception) {
                error = e.message ?: "Network error"
                "Send failed: $error"
            }
            // Every outcome is recorded in WalletDiag, whether it succeeded, was unsupported or
            // failed.
            WalletDiag.lastSendStatus = status
            WalletDiag.lastSendError = error
            toast(status, Toast.LENGTH_LONG)
            // The balance reloads only after a successful send.
            if (error == null) loadBalance()
        }
    }

    private fun showImport() {
        val input = EditText(requireContext()).apply {
            hint = "Recovery phrase or 64-hex seed"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Import Wallet")
            .setView(column(input))
            .setPositiveButton("Import") { _, _ ->
                val text = input.text.toString().trim()
                addWallet("Wallet imported") {
                    // Seed import is tried first. If it returns null, the text is taken as a
                    // phrase with runs of whitespace collapsed, so "a\n  b" becomes "a b".
                    wm.importFromSeed(text) ?: wm.importWallet(text.split(Regex("\\s+")).joinToString(" "))
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Runs [make] off the main thread; a null profile means the input was refused. */
    private fun addWallet(done: String, make: () -> WalletProfile?) {
        // One toast covers any refused input, whether it came from create or from import.
        lifecycleScope.launch {
            val profile = withContext(Dispatchers.IO) { make() }
            if (profile == null) {
                toast("Not a valid recovery phrase or 64-hex seed", Toast.LENGTH_LONG)
            } else {
                toast("$done: ${profile.getDisplayName()}")
                // updateUi re-reads the active wallet, the address and the balance.
                updateUi()
            }
        }
    }

    private fun backUp() {
        WalletAuth.authenticate(this, "Confirm Identity", "Back up wallet") {
            // Read only after the identity check; raw-seed wallets have no phrase.
            val mnemonic = wm.getMnemonic()
            AlertDialog.Builder(requireContext())
                .setTitle(if (mnemonic != null) "Recovery Phrase" else "Raw Seed")
                .setMessage(mnemonic ?: wm.getSeedHex() ?: "This wallet has no seed.")
                .setPositiveButton("Done", null)
                .show()
        }
    }

    /**
     * Stacks dialog fields vertically, with padding in pixels.
     */
    private fun column(vararg views: View) = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 16, 48, 0)
        views.forEach { addView(it) }
    }
}
