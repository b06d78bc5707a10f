package com.evdaro.wallet

import android.widget.Toast
import com.evdaro.wallet.crypto.ApiException
import com.evdaro.wallet.crypto.VotingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Casts the vote on the IO dispatcher and shows the outcome. Guarded so it
 * doesn't Toast into a detached Fragment if it finishes after navigating away.
 */
@Suppress("LongParameterList")
suspend fun VotingFragment.submitVoteAndReport(
    api: VotingApi,
    electionId: Int,
    selected: Int,
    address: String,
    privateKey: ByteArray,
    publicKey: ByteArray,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            submitCastVote(api, electionId, selected, address, privateKey, publicKey)
        }
        // Execution resumes here after the IO call; with _binding null, nothing is shown and
        // neither reload runs.
        if (_binding == null) return
        // A blank hash shows only the checkmark line; otherwise the first 18 characters are shown,
        // followed by an ellipsis.
        val txHash = result.optString("txHash", "")
        Toast.makeText(
            context,
            "Vote cast ✓" +
                (if (txHash.isNotBlank()) "\n${txHash.take(18)}…" else ""),
            Toast.LENGTH_LONG,
        ).show()
        loadElections()
        loadRegistryStatus()
    } catch (e: ApiException) {
        if (_binding == null) return
        Toast.makeText(context, "Vote failed: ${e.message}", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        if (_binding == null) return
        Toast.makeText(context, "Vote failed: ${e.message ?: "unknown error"}", Toast.LENGTH_LONG).show()
    }
}
