/*
 * Drives MainActivity under Robolectric: tab switching and fragment reuse across recreation,
 * migration of a phrase stored in the older encrypted format, repair of stored wallet data at
 * start, and the Portfolio tab with and without a wallet. launch, tab and idle come from AppTest.
 * Each check reads state back from the FragmentManager, shared preferences or the clipboard after
 * the main looper has run.
 */
package com.evdaro.wallet

import android.content.ClipboardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.MultiWalletManager
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private val phrase = "abandon ".repeat(11) + "about"

    @Test
    fun startsOnVoteAndTabsKeepTheirState() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The window must carry FLAG_SECURE, which keeps its content out of screenshots and the
        // recents preview.
        assertTrue(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
        assertEquals(R.id.nav_vote, nav.selectedItemId)
        val vote = activity.supportFragmentManager.fragments.single()
        assertTrue(vote is VotingFragment && !vote.isHidden)
        // Visits every tab once and ends on Vote. Each first visit adds a fragment.
        for (id in listOf(R.id.nav_coins, R.id.nav_portfolio, R.id.nav_settings, R.id.nav_vote)) tab(id)
        val fragments = activity.supportFragmentManager.fragments
        assertEquals(4, fragments.size)
        // Returning to Vote reuses the first fragment instance rather than adding a new one.
        assertTrue(fragments.first() === vote)
        // Tabs are hidden rather than removed, so only the Vote fragment is shown.
        assertEquals(listOf(false, true, true, true), fragments.map { it.isHidden })
        tab(R.id.nav_settings)
        // Recreation must restore the same four fragments from saved state instead of adding
        // duplicates.
        activity = controller.recreate().get()
        idle()
        assertEquals(listOf(false, true, true, true), activity.supportFragmentManager.fragments.map { it.isHidden })
    }

    @Test
    fun legacyWalletMigratesAndRepairsRun() {
        val prefs = context.getSharedPreferences("coco_multi_wallet", Context.MODE_PRIVATE)
        // Creates the AES key in the Android key store under the alias the app reads, so it can
        // decrypt what legacy() writes.
        val key = KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
            init(KeyGenParameterSpec.Builder("coco_wallet_key", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).build())
        }.generateKey()
        // Stores a phrase in the older format: AES/GCM ciphertext plus its IV, each Base64 without
        // line breaks. commit() writes synchronously, so launch sees the values.
        fun legacy(words: String) = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }.let {
            prefs.edit().putString("encryption_iv", Base64.encodeToString(it.iv, Base64.NO_WRAP))
                .putString("master_mnemonic", Base64.encodeToString(it.doFinal(words.toByteArray()), Base64.NO_WRAP)).commit()
        }
        // Twelve "abandon" words fail the checksum, so migration must skip them and leave the old
        // entry in place.
        legacy("abandon ".repeat(12).trim())
        launch()
        assertFalse(activity.walletManager.hasWallet())
        assertTrue(prefs.contains("master_mnemonic"))
        // A valid phrase migrates into a single wallet named "Main Wallet", and the old entry is
        // removed.
        legacy(phrase)
        launch()
        val wm = activity.walletManager
        assertEquals("Main Wallet", wm.getAllWallets().single().name)
        assertEquals(phrase, wm.getMnemonic())
        assertFalse(prefs.contains("master_mnemonic"))

        val id = wm.getActiveWalletId()!!
        // Overwrites the stored COCO address and adds an id with no profile to the wallet list.
        // This sets up the repair that runs on the next start.
        prefs.edit().putString("wallet_${id}_addr_COCO", "5stale").putString("wallet_list", "[\"$id\",\"lost-9f2c\"]").commit()
        activity.recreate()
        idle()
        // A fresh manager reads only persisted data, so this proves the repair was saved.
        val repaired = MultiWalletManager(context)
        assertEquals(LocalWallet.deriveKeyPair(LocalWallet.mnemonicToSeed(phrase)).address, repaired.getAddress(CoinType.COCO))
        // The orphan id "lost-9f2c" gets a profile named "Wallet 9f2c".
        assertEquals("Wallet 9f2c", repaired.getWalletProfile("lost-9f2c")!!.name)
    }

    @Test
    fun portfolioRowsCopyTheirAddress() {
        MultiWalletManager(context).importWallet(phrase)
        launch()
        tab(R.id.nav_portfolio)
        val list = activity.supportFragmentManager.fragments.last().requireView() as ViewGroup
        // The Portfolio list has one row per CoinType.
        assertEquals(CoinType.entries.size, list.childCount)
        val row = (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
            .first { (it.getChildAt(0) as TextView).text == "ETH" }
        val address = row.getChildAt(1) as TextView
        assertEquals(activity.walletManager.getAddress(CoinType.ETHEREUM), address.text.toString())
        // Clicking the address copies it and shows a toast naming the coin.
        address.performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(address.text.toString(), clip.getItemAt(0).text.toString())
        assertEquals("ETH copied", toast())
    }

    @Test
    fun portfolioWithoutWalletPointsToCoinsTab() {
        launch()
        tab(R.id.nav_portfolio)
        val text = (activity.supportFragmentManager.fragments.last().requireView() as ViewGroup).getChildAt(0) as TextView
        // With no wallet, the first child is a visible hint pointing to the Coins tab.
        assertTrue(text.text.contains("Coins tab"))
        assertEquals(View.VISIBLE, text.visibility)
    }
}
