package com.evdaro.wallet

import com.evdaro.wallet.crypto.ClaimApi
import com.evdaro.wallet.crypto.CoCoChainClient
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.VotingApi

/**
 * Load the elections, the wallet's CoCo address, its CoCoChain balance and its
 * registry status, returned together as a Quad.
 *
 * Balance and registry status are fetched in separate try/catch blocks so one
 * failure doesn't abort the other; a failed fetch keeps its default value.
 */
suspend fun VotingFragment.loadElectionData(
    api: VotingApi, claim: ClaimApi,
): VotingFragment.Quad<List<VotingApi.Election>, String?, String, ClaimApi.RegistryStatus?> {
    // This call is not guarded, so its exceptions reach the caller, unlike the balance and
    // registry fetches below.
    val els = api.getElections(0, 100)
    val addr = if (walletManager.hasWallet()) walletManager.getAddress(CoinType.COCO) else null
    var balance = "-"; var reg: ClaimApi.RegistryStatus? = null
    if (addr != null) {
        // "-" means there is no wallet, while "?" means a wallet exists but its balance fetch
        // failed.
        balance = "?"
        try { balance = CoCoChainClient(serverBase).getBalance(addr, CoinType.COCO) } catch (_: Exception) {}
        try { reg = claim.status(addr) } catch (_: Exception) {}
    }
    return VotingFragment.Quad(els, addr, balance, reg)
}
