/*
 * Tests the Coins tab through MainActivity against BackendStub: creating and importing wallets,
 * refusing bad imports, showing and refreshing per-coin balances, receiving, sending, and the
 * identity-gated phrase backup. coinsTab imports a fixed phrase and can fund it before launch, so
 * the activity opens on a known wallet. Results are read from views, toasts, dialogs, the
 * clipboard and WalletDiag, with waitUntil and waitToast covering the background work behind
 * balances and sends.
 */
package com.evdaro.wallet

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.stubs.BackendStub
import com.evdaro.wallet.stubs.ShadowBiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The Coins tab through MainActivity, on the backend stand-in. */
class WalletFragmentTest : AppTest() {
    /**
     * A valid 12-word phrase used for every imported wallet, so its addresses are the same in
     * every run.
     */
    private val phrase = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    /**
     * Read through the activity, so it is the same manager the UI uses.
     */
    private val wm get() = activity.walletManager

    /** Launches on the Coins tab with an imported wallet, funded with [coco] base units. */
    private fun coinsTab(coco: Long = 0): String {
        // The !! fails the test at once if the phrase is refused.
        val m = MultiWalletManager(context).apply { importWallet(phrase, "Alice")!! }
        val address = m.getAddress(CoinType.COCO)!!
        // Funds only positive amounts. Balances are in base units, 10^12 per COCO, so
        // 1_500_000_000_000 shows as "1.5 COCO".
        if (coco > 0) BackendStub.fund(address, coco)
        launch()
        tab(R.id.nav_coins)
        return address
    }

    /**
     * The failure message includes the shown value, which helps when the wait times out.
     */
    private fun waitBalance(expected: String) =
        waitUntil("balance '$expected', shown '${text(R.id.balance_amount)}'") { text(R.id.balance_amount) == expected }

    @Test
    fun createsWallet() {
        launch()
        tab(R.id.nav_coins)
        assertEquals("No wallet", text(R.id.wallet_name_label))
        click(R.id.btn_send)
        assertEquals("No wallet", toast())
        click(R.id.btn_create_wallet)
        waitToast("Wallet created")
        assertTrue(wm.hasWallet())
        assertEquals(wm.getAddress(CoinType.COCO), text(R.id.wallet_address))
    }

    @Test
    fun importsPhraseAndRawSeed() {
        launch()
        tab(R.id.nav_coins)
        click(R.id.btn_import_wallet)
        // The surrounding spaces must be trimmed before validation.
        answer("  $phrase ")
        waitToast("Wallet imported")
        assertEquals(phrase, wm.getMnemonic())
        val seed = "7f".repeat(32)
        click(R.id.btn_import_wallet)
        answer(seed)
        // 64 hex digits import as a raw seed. The wait holds until the UI shows that wallet's
        // address.
        waitUntil("seed wallet shown") { wm.getSeedHex() == seed && text(R.id.wallet_address) == wm.getAddress(CoinType.COCO) }
        // The seed import adds a second wallet rather than replacing the first.
        assertEquals(2, wm.getWalletIds().size)
    }

    @Test
    fun refusesBadImport() {
        launch()
        tab(R.id.nav_coins)
        // A five-word prefix and three repeated words must both be refused without creating a
        // wallet.
        for (bad in listOf("legal winner thank year wave", "zoo zoo zoo")) {
            ShadowToast.reset()
            click(R.id.btn_import_wallet)
            answer(bad)
            waitToast("Not a valid recovery phrase or 64-hex seed")
            assertFalse(wm.hasWallet())
        }
    }

    @Test
    fun showsActiveWallet() {
        val address = coinsTab()
        assertEquals("Alice", text(R.id.wallet_name_label))
        assertEquals(address, text(R.id.wallet_address))
        // The testnet badge is visible with default settings.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.testnet_badge)!!.visibility)
    }

    @Test
    fun showsAndRefreshesBalancePerCoin() {
        val address = coinsTab(1_500_000_000_000)
        waitBalance("1.5 COCO")
        // Adds 10^12 base units, so after refresh the balance must read 1.5 + 1 = 2.5.
        BackendStub.fund(address, 1_000_000_000_000)
        click(R.id.btn_refresh)
        waitBalance("2.5 COCO")
        // Selecting BTC switches the address to the Bitcoin one and shows a zero balance.
        click(R.id.coin_btc)
        assertEquals(wm.getAddress(CoinType.BITCOIN), text(R.id.wallet_address))
        waitBalance("0 BTC")
    }

    @Test
    fun receiveCopiesAddress() {
        val address = coinsTab()
        click(R.id.btn_receive)
        assertEquals(address, shadowOf(dialog()).message.toString())
        // Confirming with no input copies the shown address.
        answer()
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(address, cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sendsCocoButNotSol() {
        // Cleared so the assertion below sees only this test's send.
        WalletDiag.lastSendStatus = null
        coinsTab(2_000_000_000_000)
        // A key pair from 32 bytes of value 1 gives a valid address that differs from the
        // sender's.
        val to = LocalWallet.deriveKeyPair(ByteArray(32) { 1 }).address
        click(R.id.btn_send)
        answer(to, "0.5")
        val shown = waitToast("Sent: ")
        assertEquals(shown, WalletDiag.lastSendStatus)
        assertNull(WalletDiag.lastSendError)
        // 2.0 - 0.5 = 1.5, so no fee appears in the shown balance.
        waitBalance("1.5 COCO")
        click(R.id.coin_sol)
        click(R.id.btn_send)
        // Sends to the wallet's own Solana address. The refusal is also recorded in lastSendError.
        answer(wm.getAddress(CoinType.SOLANA)!!, "0.1")
        waitToast("Sending SOL is not supported")
        assertEquals("Sending SOL is not supported", WalletDiag.lastSendError)
    }

    @Test
    fun refusesBadRecipient() {
        WalletDiag.lastSendStatus = null
        coinsTab()
        click(R.id.btn_send)
        answer("5NotAnAddress", "1")
        assertEquals("Invalid COCO address", toast())
        // An invalid recipient is refused before sending, so no send status is recorded.
        assertNull(WalletDiag.lastSendStatus)
    }

    @Test
    fun backUpShowsPhraseAfterIdentityCheck() {
        coinsTab()
        // The first identity check is cancelled and must leave no dialog; the second passes.
        ShadowBiometricPrompt.cancelNext = true
        click(R.id.btn_backup_wallet)
        repeat(5) { idle() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        click(R.id.btn_backup_wallet)
        waitUntil("backup dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The dialog shows exactly the imported phrase.
        assertEquals(phrase, shadowOf(dialog()).message.toString())
    }
}
