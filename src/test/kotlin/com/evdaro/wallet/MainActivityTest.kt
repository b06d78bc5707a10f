package com.evdaro.wallet

import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsOnVoteTab() {
        launch()
        assertEquals(R.id.nav_vote, nav.selectedItemId)
    }
}
