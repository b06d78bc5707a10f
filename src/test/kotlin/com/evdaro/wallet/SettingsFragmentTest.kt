package com.evdaro.wallet

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsFragmentTest : AppTest() {
    private fun settings() { launch(); tab(R.id.nav_settings) }
    private fun click(id: Int) { activity.findViewById<android.view.View>(id)!!.performClick(); idle() }

    @Test
    fun viewKeysAfterIdentityCheck() {
        settings()
        activity.walletManager.createWallet()
        click(R.id.btn_backup_seed)
        waitUntil("keys dialog") { shadowOf(dialog()).title == "Wallet Keys" }
        assertEquals(activity.walletManager.getMnemonic(), shadowOf(dialog()).message)
    }
}
