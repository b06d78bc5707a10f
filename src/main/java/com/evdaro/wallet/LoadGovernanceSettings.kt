package com.evdaro.wallet

import com.evdaro.wallet.crypto.VotingApi

/**
 * For every active election, fetch governance settings (weighted flag and
 * snapshot id). One failure on one election must not abort the others, hence
 * try/catch per iteration.
 */
suspend fun VotingFragment.loadGovernanceSettings(
    active: List<VotingApi.Election>, api: VotingApi,
    weighted: MutableMap<Int, Boolean>, snapshots: MutableMap<Int, String?>
) {
    for (e in active) try {
        val g = api.getGovernanceElection(e.id)
        // A missing snapshot object stores null; a failed fetch stores nothing, so an earlier
        // entry for that election stays.
        weighted[e.id] = g.optBoolean("weighted", false); snapshots[e.id] = g.optJSONObject("snapshot")?.optString("snapshotId")
    } catch (_: Exception) {}
}
