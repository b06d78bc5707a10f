/*
 * Looks up an address's registry status; any API exception reaches the caller.
 */
package com.evdaro.wallet

import com.evdaro.wallet.crypto.ClaimApi

suspend fun VotingFragment.fetchRegistryStatus(api: ClaimApi, addr: String): ClaimApi.RegistryStatus = api.status(addr)
