package com.evdaro.wallet

import com.evdaro.wallet.crypto.VotingApi

/**
 * Fetch vote tallies for an election. Returns an empty list when there is no
 * API or when any exception is thrown.
 */
suspend fun VotingFragment.fetchElectionResults(election: VotingApi.Election): List<VotingApi.VoteResult> {
    // A null votingApi, a failed call and an election with no votes all return the same empty
    // list.
    return try { votingApi?.getResults(election.id) ?: emptyList() } catch (e: Exception) { emptyList() }
}
