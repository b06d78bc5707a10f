package com.evdaro.wallet

import com.evdaro.wallet.crypto.ClaimApi
import com.evdaro.wallet.crypto.VotingApi

/**
 * For every active election, fetch the token balance of myAddress.
 * Per-election failures store null so the rest of the loop continues.
 */
suspend fun VotingFragment.loadTokenBalances(
    active: List<VotingApi.Election>, tokenBalances: MutableMap<Int, Long?>, claim: ClaimApi, myAddress: String
) {
    // A failure overwrites the entry with null, so an earlier balance for that election is not
    // kept.
    for (e in active) tokenBalances[e.id] = try { claim.status(myAddress, e.id).tokenBalance } catch (_: Exception) { null }
}
