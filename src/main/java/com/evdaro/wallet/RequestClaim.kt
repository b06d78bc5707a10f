/*
 * Submits a claim from SSN, name and token, always passing null third.
 */
package com.evdaro.wallet

import com.evdaro.wallet.crypto.ClaimApi

suspend fun VotingFragment.requestClaim(api: ClaimApi, ssn: String, name: String, token: String): ClaimApi.ClaimResult = api.claim(ssn, name, null, token)
