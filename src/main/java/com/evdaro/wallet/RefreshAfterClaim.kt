package com.evdaro.wallet

import kotlinx.coroutines.delay

/**
 * Wait 5 seconds, then reload the registry status and the elections.
 */
suspend fun VotingFragment.refreshAfterClaim() { delay(5000); loadRegistryStatus(); loadElections() }
