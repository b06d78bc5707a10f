/*
 * Tests the Vote tab through MainActivity against BackendStub: the user's address, balance and
 * registry status, open and closed elections with results, casting a signed vote, a repeat vote
 * the server refuses, and claiming a registry wallet. Elections, balances and votes are set up on
 * the stub directly. The fragment's views are then read through its binding, with waitUntil
 * covering background loads. The test and the activity share MultiWalletManager storage, so a
 * wallet made before launch is the one the tab uses.
 */
package com.evdaro.wallet

import android.os.Looper
import android.view.View
import android.widget.Button
import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.SecureSession
import com.evdaro.wallet.crypto.VotingApi
import com.evdaro.wallet.databinding.FragmentVotingBinding
import com.evdaro.wallet.stubs.BackendStub
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Vote tab through MainActivity, on the backend stand-in. */
class VotingFragmentTest : AppTest() {
    /**
     * Looks the fragment up by type on each use, since each launch brings a new activity.
     */
    private val frag get() = activity.supportFragmentManager.fragments.filterIsInstance<VotingFragment>().single()
    /**
     * Reads the binding fresh on each call; it is non-null only while the fragment's view exists.
     */
    private val b: FragmentVotingBinding get() = frag._binding!!

    private fun wallet(): MultiWalletManager = MultiWalletManager(context).also { it.createWallet("Voter") }

    private fun listed() = texts(b.electionsList)

    /**
     * Matches by prefix because option buttons may also show counts, as in "No — 1 (100%)".
     */
    private fun option(label: String): Button = (0 until b.electionsList.childCount)
        .map { b.electionsList.getChildAt(it) }.filterIsInstance<Button>().first { it.text.startsWith(label) }

    @Test
    fun ownStatusAndRegistryRefresh() {
        val address = wallet().getAddress(CoinType.COCO)!!
        // 2_500_000_000_000 base units show as 2.5, so one COCO is 10^12 base units.
        BackendStub.fund(address, 2_500_000_000_000)
        launch()
        waitUntil("own status") { b.myAddress.text.toString() == address }
        assertEquals("Balance: 2.5 COCO", b.myBalance.text.toString())
        assertEquals("Not registered", b.identityStatus.text.toString())
        // Blanks the status so the wait below passes only once the refresh writes it again.
        b.identityStatus.text = ""
        b.btnIdentityRefresh.performClick()
        waitUntil("registry status") { b.identityStatus.text.toString() == "Not registered" }
    }

    @Test
    fun electionsWithResultsFlagsEmptyTextAndRefresh() {
        wallet()
        launch()
        // With no elections, the empty text is shown.
        waitUntil("empty text") { b.electionsEmpty.visibility == View.VISIBLE }
        BackendStub.addElection("Budget", listOf("Yes", "No"), weighted = true, snapshotId = "snap-7")
        BackendStub.addElection("Old board", listOf("Ann", "Bob"), status = "closed")
        b.btnRefreshElections.performClick()
        waitUntil("elections") { listed().contains("Old board") }
        assertEquals(View.GONE, b.electionsEmpty.visibility)
        val all = listed()
        // A weighted election lists the voter's token count and its snapshot id.
        assertTrue(all.toString(), all.any { it.contains("Your tokens: 0 · weighted · snapshot snap-7") })
        assertTrue(all.toString(), option("Yes").isEnabled && option("No").isEnabled)
        // A closed election lists its options as text, not as buttons.
        assertTrue(all.toString(), all.contains("Ann — 0 (0%)") && all.contains("Bob — 0 (0%)"))
        // Only the open election's two options are buttons.
        assertEquals(2, (0 until b.electionsList.childCount).count { b.electionsList.getChildAt(it) is Button })
    }

    @Test
    fun voteIsSignedCastAndReloaded() {
        wallet()
        val id = BackendStub.addElection("Budget", listOf("Yes", "No"))
        launch()
        waitUntil("options") { listed().any { it.startsWith("No") } }
        option("No").performClick()
        // The success toast carries a second line after its headline.
        assertTrue(waitToast("Vote cast ✓").contains("\n"))
        // votesOf maps option index to count, and "No" is index 1.
        assertEquals(mapOf(1 to 1), BackendStub.votesOf(id))
        // After casting, the list reloads and shows the single vote as 100%.
        waitUntil("results") { listed().any { it.startsWith("No — 1 (100%)") } }
    }

    @Test
    fun secondVoteIsRefusedByServer() {
        val wm = wallet()
        val id = BackendStub.addElection("Budget", listOf("Yes", "No"))
        launch()
        waitUntil("options") { listed().any { it.startsWith("Yes") } }
        // Meanwhile the same keys vote elsewhere, so the app's vote is the second one.
        val api = VotingApi(BackendStub.BASE)
        val address = wm.getAddress(CoinType.COCO)!!
        // Casts the first vote outside the UI: prepareCast returns a hex payload, which is signed
        // with the wallet key and submitted.
        val prep = api.prepareCast(id, 0, address)
        // Uses frag.hexToBytes so the signed bytes match what the app itself would sign.
        val sig = LocalWallet.sign(wm.getPrivateKey(CoinType.COCO)!!, frag.hexToBytes(prep.payloadHex))
        api.submitCast(id, 0, address, wm.getPublicKey(CoinType.COCO)!!, sig)
        option("No").performClick()
        assertEquals("Vote failed: Already voted", waitToast("Vote failed"))
        // Only the first vote, for option 0, is counted.
        assertEquals(mapOf(0 to 1), BackendStub.votesOf(id))
    }

    @Test
    fun claimImportsWalletSavesItAndRefreshes() {
        val auth = AuthApi(BackendStub.BASE)
        auth.register("claim@example.test", "password123")
        val session = auth.login("claim@example.test", "password123")
        // Claiming needs an account session, saved here as a UI sign-in would.
        SecureSession.save(context, session.token, session.email, null)
        launch()
        b.ssnInput.setText("123456789")
        b.nameInput.setText("Jane Voter")
        b.btnIdentityClaim.performClick()
        // The toast text after the prefix is the claimed address.
        val claimed = waitToast("Registry wallet claimed: ").removePrefix("Registry wallet claimed: ")
        // The claimed wallet becomes the active COCO address.
        assertEquals(claimed, activity.walletManager.getAddress(CoinType.COCO))
        // The claimed address is linked to the account on the server.
        assertTrue(auth.wallets(session.token).any { it.address == claimed })
        // refreshAfterClaim waits 5 s on the main looper's clock, then reloads the status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After the delay, the status reads Registered for the claimed address.
        waitUntil("registered") { b.identityStatus.text.startsWith("Registered") && b.myAddress.text.toString() == claimed }
    }

    @Test
    fun blankClaimFieldIsRefused() {
        launch()
        b.nameInput.setText("Jane Voter")
        // Only the name is filled, so the claim must be refused.
        b.btnIdentityClaim.performClick()
        assertEquals("Enter your SSN and full name", toast())
    }
}
