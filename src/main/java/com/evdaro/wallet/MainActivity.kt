/*
 * Hosts the wallet's four bottom-navigation tabs in a single container and switches between them
 * by hiding and showing fragments, never replacing them, so each tab keeps its instance and view.
 * onCreate builds the shared MultiWalletManager and runs its migration and repair calls before any
 * tab exists, because the tabs read the manager from this activity. Setting the selected item at
 * the end of onCreate fires the listener, which shows the first tab through showFragment.
 */
package com.evdaro.wallet

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * The getter is public and the setter is private; fragments cast their activity and read this,
     * so it must be set before any tab builds its view.
     */
    lateinit var walletManager: MultiWalletManager
        private set

    private var walletFragment: WalletFragment? = null
    private var votingFragment: VotingFragment? = null
    private var portfolioFragment: PortfolioFragment? = null
    private var settingsFragment: SettingsFragment? = null
    /**
     * The tab last shown, compared by identity in showFragment. It starts as null, so the first
     * selection after a recreate always runs a transaction.
     */
    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots/recent-app previews.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These run in this fixed order, before initFragments, so every tab sees the migrated and
        // repaired wallet data.
        walletManager = MultiWalletManager(this)
        walletManager.migrateFromSingleWallet()
        walletManager.repairLegacyAddresses()
        walletManager.repairWalletProfiles()

        initFragments()
        setupBottomNavigation()

        // Default to Vote tab
        binding.bottomNavigation.selectedItemId = R.id.nav_vote
    }

    private fun initFragments() {
        // After a recreate the fragment manager has restored the tabs that were added; they are
        // found again by the tag showFragment gives them, so no second instance is added.
        val fm = supportFragmentManager
        walletFragment = fm.findFragmentByTag(WalletFragment::class.java.name) as? WalletFragment ?: WalletFragment()
        votingFragment = fm.findFragmentByTag(VotingFragment::class.java.name) as? VotingFragment ?: VotingFragment()
        portfolioFragment = fm.findFragmentByTag(PortfolioFragment::class.java.name) as? PortfolioFragment ?: PortfolioFragment()
        settingsFragment = fm.findFragmentByTag(SettingsFragment::class.java.name) as? SettingsFragment ?: SettingsFragment()
    }

    private fun setupBottomNavigation() {
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_coins -> {
                    walletFragment?.let {
                        showFragment(it)
                        // This runs on every Coins selection, even when showFragment returns early
                        // because the tab is already current.
                        it.selectCoinExternal(CoinType.COCO)
                    }
                    // Returning true marks the item as selected; the else branch returns false,
                    // which leaves the selection unchanged.
                    true
                }
                R.id.nav_vote -> {
                    votingFragment?.let { showFragment(it) }
                    true
                }
                R.id.nav_portfolio -> {
                    portfolioFragment?.let { showFragment(it) }
                    true
                }
                R.id.nav_settings -> {
                    settingsFragment?.let { showFragment(it) }
                    true
                }
                else -> false
            }
        }
    }

    private fun showFragment(fragment: Fragment) {
        if (currentFragment === fragment) return

        val transaction = supportFragmentManager.beginTransaction()

        // Every added tab is hidden, including the target, and the show call below makes the
        // target visible again; fragments that were never added are skipped.
        walletFragment?.let { if (it.isAdded) transaction.hide(it) }
        votingFragment?.let { if (it.isAdded) transaction.hide(it) }
        portfolioFragment?.let { if (it.isAdded) transaction.hide(it) }
        settingsFragment?.let { if (it.isAdded) transaction.hide(it) }

        if (!fragment.isAdded) {
            // The class-name tag is the key that initFragments looks up after a recreate.
            transaction.add(R.id.fragment_container, fragment, fragment.javaClass.name)
        }
        transaction.show(fragment)
        // commitNow applies the transaction at once, so isAdded already reads true on the next
        // call and the Coins branch acts on an added fragment.
        transaction.commitNow()
        currentFragment = fragment
    }
}
