/*
 * Shows the wallet's COCO address, balance and registry status, lists the elections with their
 * results, and sends votes and registry claims. Each refresh builds its API clients from
 * serverBase and does its network work on Dispatchers.IO inside lifecycleScope. It then checks
 * _binding again before it touches any view, because the view may have been destroyed in the
 * meantime. Votes need WalletAuth and claims need a session token, and keys or phrases are read
 * only after that. onViewCreated must run before loadElections does anything, because
 * onViewCreated is where votingApi is created.
 */
package com.evdaro.wallet

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdaro.wallet.crypto.ClaimApi
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.SecureSession
import com.evdaro.wallet.crypto.ServerConfig
import com.evdaro.wallet.crypto.VotingApi
import com.evdaro.wallet.databinding.FragmentVotingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vote tab: the wallet's own status and registry entry, the registry claim, and the elections with
 * their results and one button per option of an active election. The steps live in the
 * VotingFragment.* extension files; they block on HTTP, so they run on the IO dispatcher.
 */
class VotingFragment : Fragment() {

    /**
     * Being a data class, it gives four values from one call that can be destructured by position,
     * as loadElections does with its four results.
     */
    data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    /** Read by the extensions after background work: null once the view is gone. */
    var _binding: FragmentVotingBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so code that resumes after background work
     * reads _binding instead.
     */
    private val binding get() = _binding!!

    /** MainActivity's manager; any other host makes this cast throw. */
    val walletManager: MultiWalletManager get() = (activity as MainActivity).walletManager

    /** Same rule as SettingsFragment.authApi(): testnet mode wins over the beta/production choice. */
    val serverBase: String
        get() {
            // requireContext throws when the fragment is detached, so this getter only works while
            // the fragment is attached.
            val ctx = requireContext()
            // The flag is read on every access, so a testnet toggle applies to the next client
            // built from serverBase.
            val testnet = ctx.getSharedPreferences("wallet_prefs", Context.MODE_PRIVATE)
                .getBoolean("testnet_mode", false)
            return if (testnet) CoinType.COCO.testnetRpc else ServerConfig.base(ctx)
        }

    /**
     * Null until onViewCreated builds it, and it keeps the base chosen at that moment. ClaimApi,
     * by contrast, is rebuilt from serverBase on each call.
     */
    var votingApi: VotingApi? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVotingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        votingApi = VotingApi(serverBase)
        binding.btnRefreshElections.setOnClickListener { loadElections() }
        binding.btnIdentityRefresh.setOnClickListener { loadRegistryStatus() }
        binding.btnIdentityClaim.setOnClickListener { claim() }
        // The first load runs as soon as the view exists.
        loadElections()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Own status, then every election with its results; active ones also get tokens and flags. */
    fun loadElections() {
        // Before onViewCreated, or after the view is gone, there is nothing to load into.
        val api = votingApi ?: return
        if (_binding == null) return
        val claimApi = ClaimApi(serverBase)
        lifecycleScope.launch {
            try {
                // These maps are filled on the IO thread and read on the main thread after
                // withContext returns, and that resume orders the writes before the reads.
                val results = mutableMapOf<Int, List<VotingApi.VoteResult>>()
                // Entries exist only for active elections, and only when a wallet address exists.
                // A missing entry reaches addElection as null and prints "?".
                val tokens = mutableMapOf<Int, Long?>()
                // A missing entry compares as not equal to true, so it shows as unweighted.
                val weighted = mutableMapOf<Int, Boolean>()
                val snapshots = mutableMapOf<Int, String?>()
                val (elections, address, balance, registry) = withContext(Dispatchers.IO) {
                    val data = loadElectionData(api, claimApi)
                    // Results are fetched for every election, active or closed, with one call
                    // each.
                    for (e in data.first) results[e.id] = fetchElectionResults(e)
                    val active = data.first.filter { it.status == "active" }
                    data.second?.let { loadTokenBalances(active, tokens, claimApi, it) }
                    loadGovernanceSettings(active, api, weighted, snapshots)
                    data
                }
                // The view may have been destroyed while the IO block ran.
                val b = _binding ?: return@launch
                b.myAddress.text = address ?: "No wallet"
                b.myBalance.text = "Balance: ${formatCoco(balance)}"
                b.identityStatus.text = if (address == null) "No wallet" else registryText(registry)
                // Cleared first so that a refresh replaces the list instead of appending a second
                // copy.
                b.electionsList.removeAllViews()
                b.electionsEmpty.visibility = if (elections.isEmpty()) View.VISIBLE else View.GONE
                for (e in elections) {
                    addElection(b, e, results[e.id].orEmpty(), tokens[e.id], weighted[e.id] == true, snapshots[e.id])
                }
            } catch (e: Exception) {
                // Any exception from the IO block lands here. The drawing steps are then skipped,
                // so the previous list stays on screen unchanged.
                if (_binding == null) return@launch
                Toast.makeText(context, "Elections failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Registry entry of the active COCO address into identity_status; a failure shows its message. */
    fun loadRegistryStatus() {
        val b = _binding ?: return
        // The address is read on the main thread before launching. Without a wallet no request is
        // made.
        val address = if (walletManager.hasWallet()) walletManager.getAddress(CoinType.COCO) else null
        if (address == null) { b.identityStatus.text = "No wallet"; return }
        val claimApi = ClaimApi(serverBase)
        lifecycleScope.launch {
            val text = try {
                registryText(withContext(Dispatchers.IO) { fetchRegistryStatus(claimApi, address) })
            } catch (e: Exception) {
                "Registry status failed: ${e.message ?: "network error"}"
            }
            // The ?. chain skips the write when the view was destroyed during the request.
            _binding?.identityStatus?.text = text
        }
    }

    /** "0x" prefix optional, two hex digits per byte. */
    fun hexToBytes(hex: String): ByteArray {
        // Example: "0x0aff" becomes "0aff", which gives the bytes 0x0a and 0xff, and 0xff is
        // stored as -1 after toByte. A pair that is not hex makes toInt(16) throw
        // NumberFormatException.
        val h = if (hex.startsWith("0x") || hex.startsWith("0X")) hex.substring(2) else hex
        return ByteArray(h.length / 2) { i -> h.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    /**
     * Example: registered, status "active", KYC approved, name "National Registry" gives
     * "Registered · active · KYC approved · National Registry". A null status reads "unknown", and
     * a blank or null name adds nothing.
     */
    private fun registryText(s: ClaimApi.RegistryStatus?): String = when {
        s == null -> "Registry status unavailable"
        !s.registered -> "Not registered"
        else -> "Registered · ${s.status ?: "unknown"} · KYC ${if (s.kycApproved) "approved" else "not approved"}" +
            (s.registryName?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
    }

    /** Base units to COCO; "-" (no wallet) and "?" (failed fetch) pass through. */
    private fun formatCoco(balance: String): String =
        balance.toBigDecimalOrNull()?.movePointLeft(CoinType.COCO.decimals)?.stripTrailingZeros()
            ?.let { "${it.toPlainString()} COCO" } ?: balance

    /**
     * Appends one election to electionsList: a bold title, an info line, then one row per option.
     */
    private fun addElection(
        b: FragmentVotingBinding, e: VotingApi.Election, results: List<VotingApi.VoteResult>,
        tokens: Long?, weighted: Boolean, snapshot: String?,
    ) {
        val ctx = requireContext()
        // Only the exact status "active" counts. Any other value is drawn as a closed election.
        val active = e.status == "active"
        b.electionsList.addView(TextView(ctx).apply {
            text = e.name
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            // The 32 px top padding separates consecutive elections.
            setPadding(0, 32, 0, 4)
        })
        val info = StringBuilder("${e.voteType} · ${e.status} · ${e.totalVotes} votes")
        if (active) {
            // A null token count, from a missing map entry, prints as "?".
            info.append("\nYour tokens: ${tokens ?: "?"}")
            if (weighted) info.append(" · weighted")
            if (snapshot != null) info.append(" · snapshot $snapshot")
        }
        b.electionsList.addView(TextView(ctx).apply { text = info })
        // Results are matched to options by label text, so an option with no result row shows its
        // bare label. The button passes the index i to vote, not the label.
        e.options.forEachIndexed { i, option ->
            val r = results.firstOrNull { it.option == option }
            val label = option + (r?.let { " — ${it.count} (${it.pct}%)" } ?: "")
            // Only an active election takes votes; the others list their results.
            b.electionsList.addView(
                if (active) Button(ctx).apply { text = label; setOnClickListener { vote(e, i) } }
                else TextView(ctx).apply { text = label }
            )
        }
    }

    /** Identity check, then the vote signed with the active wallet's COCO keys. */
    private fun vote(e: VotingApi.Election, option: Int) {
        // Without votingApi nothing is prompted or sent.
        val api = votingApi ?: return
        // The prompt names the election and the chosen option. option is in range because it came
        // from forEachIndexed over the same list.
        WalletAuth.authenticate(this, "Confirm Vote", "${e.name}: ${e.options[option]}") {
            // Keys are read only after the check succeeds.
            val wm = walletManager
            // All three values must be present. Any null stops with a toast, and nothing is sent.
            val address = wm.getAddress(CoinType.COCO)
            val privateKey = wm.getPrivateKey(CoinType.COCO)
            val publicKey = wm.getPublicKey(CoinType.COCO)
            if (address == null || privateKey == null || publicKey == null) {
                Toast.makeText(context, "No wallet", Toast.LENGTH_SHORT).show()
                return@authenticate
            }
            // Signing and submission happen in submitVoteAndReport, which is launched in the
            // fragment's lifecycleScope.
            lifecycleScope.launch { submitVoteAndReport(api, e.id, option, address, privateKey, publicKey) }
        }
    }

    /** SSN + name -> claimed wallet imported, saved to the account, status reloaded. */
    private fun claim() {
        val ctx = requireContext()
        // Both inputs are trimmed, and a blank field stops the claim before any request.
        val ssn = binding.ssnInput.text.toString().trim()
        val name = binding.nameInput.text.toString().trim()
        if (ssn.isBlank() || name.isBlank()) {
            Toast.makeText(ctx, "Enter your SSN and full name", Toast.LENGTH_SHORT).show()
            return
        }
        // The session token goes to requestClaim and later to saveClaimResult.
        val token = SecureSession.token(ctx)
        if (token == null) { Toast.makeText(ctx, "Sign in first", Toast.LENGTH_SHORT).show(); return }
        // Captured on the main thread before launching, because the walletManager getter casts
        // activity, which is null once the fragment is detached.
        val wm = walletManager
        val claimApi = ClaimApi(serverBase)
        lifecycleScope.launch {
            try {
                // The order is: server claim, import of the returned phrase, account save, status
                // refresh. A failed import skips both the save and the refresh.
                val result = withContext(Dispatchers.IO) { requestClaim(claimApi, ssn, name, token) }
                val profile = withContext(Dispatchers.IO) { wm.importWallet(result.mnemonic) }
                // A null profile means importWallet refused the returned phrase.
                if (profile == null) {
                    if (_binding != null) Toast.makeText(context, "Claimed wallet could not be imported", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // The claim result is saved to the account only after the import succeeded.
                withContext(Dispatchers.IO) { saveClaimResult(token) }
                // Only UI work remains from here on, and it needs the view.
                if (_binding == null) return@launch
                Toast.makeText(context, "Registry wallet claimed: ${result.address}", Toast.LENGTH_LONG).show()
                refreshAfterClaim()
            } catch (e: Exception) {
                // Exceptions from requestClaim, importWallet or saveClaimResult all end here.
                // Nothing here undoes an import that came before a failed save.
                if (_binding == null) return@launch
                Toast.makeText(context, "Claim failed: ${e.message ?: "network error"}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
