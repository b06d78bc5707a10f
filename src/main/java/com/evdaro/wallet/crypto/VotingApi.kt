/*
 * Wraps a voting server's JSON endpoints in typed Kotlin calls. Every public method builds a path,
 * mostly under pathPrefix, and sends it through get or post. Those helpers attach a Bearer header
 * when authToken is set and pass the request to executeJson with the shared client. The replies
 * are mapped into Election, VoteResult or CastPayload, or returned as raw JSON. Casting a vote
 * uses two calls: prepareCast returns a payload with nonce and block fields, and submitCast sends
 * the option, address, public key and signature.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VotingApi(
    private val serverUrl: String,
    private val authToken: String? = null,
    private val pathPrefix: String = "/api/voting"
) {
    /**
     * Taken from SharedHttpClient.instance rather than built for each VotingApi.
     */
    private val client = SharedHttpClient.instance

    private fun get(path: String): JSONObject {
        // The URL is plain string concatenation, so a serverUrl ending in a slash produces a
        // double slash before pathPrefix.
        val builder = Request.Builder().url("$serverUrl$path").get()
        // The header is added only when authToken is non-null; otherwise the request goes out
        // without Authorization.
        authToken?.let { builder.header("Authorization", "Bearer $it") }
        return executeJson(builder.build(), client)
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        val builder = Request.Builder()
            .url("$serverUrl$path")
            .post(body.toString().toRequestBody(JSON_MEDIA))
        authToken?.let { builder.header("Authorization", "Bearer $it") }
        return executeJson(builder.build(), client)
    }

    data class Election(
        val id: Int,
        val assetId: Int,
        val name: String,
        val voteType: String,
        val options: List<String>,
        val startBlock: Int,
        val endBlock: Int,
        val status: String,
        val totalVotes: Int,
        val tokenPrice: Int
    )

    data class VoteResult(
        val option: String,
        val count: Int,
        val pct: Int
    )

    data class CastPayload(
        val payloadHex: String,
        val methodHex: String,
        val nonce: Int,
        val blockNumber: Int,
        val blockHash: String,
        val genesisHash: String
    )

    fun getElections(offset: Int = 0, limit: Int = 100): List<Election> {
        val resp = get("$pathPrefix/elections?offset=$offset&limit=$limit")
        /**
         * A reply without an "elections" array gives an empty list. Within an entry, any missing
         * field makes getInt or getString throw JSONException, which fails the whole call.
         */
        val arr = resp.optJSONArray("elections") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            Election(
                id = e.getInt("id"),
                assetId = e.getInt("assetId"),
                name = e.getString("name"),
                voteType = e.getString("voteType"),
                options = e.getJSONArray("options").let { opts ->
                    (0 until opts.length()).map { j -> opts.getString(j) }
                },
                startBlock = e.getInt("startBlock"),
                endBlock = e.getInt("endBlock"),
                status = e.getString("status"),
                totalVotes = e.getInt("totalVotes"),
                tokenPrice = e.getInt("tokenPrice")
            )
        }
    }

    /**
     * The field mapping matches getElections but reads the top-level object, so a change to
     * Election must be made in both places.
     */
    fun getElection(electionId: Int): Election {
        val resp = get("$pathPrefix/election/$electionId")
        return Election(
            id = resp.getInt("id"),
            assetId = resp.getInt("assetId"),
            name = resp.getString("name"),
            voteType = resp.getString("voteType"),
            options = resp.getJSONArray("options").let { opts ->
                (0 until opts.length()).map { j -> opts.getString(j) }
            },
            startBlock = resp.getInt("startBlock"),
            endBlock = resp.getInt("endBlock"),
            status = resp.getString("status"),
            totalVotes = resp.getInt("totalVotes"),
            tokenPrice = resp.getInt("tokenPrice")
        )
    }

    /** Fetch governance data for a single election. */
    fun getGovernanceElection(electionId: Int): JSONObject {
        // Uses a fixed path on the server, not pathPrefix.
        return get("/api/governance/election/$electionId")
    }

    fun getResults(electionId: Int): List<VoteResult> {
        val resp = get("$pathPrefix/results/$electionId")
        // Results are read from an array under the key "pct", and each entry carries its own
        // option, count and pct. A missing array yields an empty list.
        val arr = resp.optJSONArray("pct") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            VoteResult(
                option = r.getString("option"),
                count = r.getInt("count"),
                pct = r.getInt("pct")
            )
        }
    }

    fun prepareCast(electionId: Int, optionIndex: Int, address: String): CastPayload {
        val body = JSONObject().apply {
            put("electionId", electionId)
            put("optionIndex", optionIndex)
            put("address", address)
        }
        val resp = post("$pathPrefix/prepare-cast", body)
        // Only "payload" is required and throws if absent. The other fields fall back to optString
        // or optInt defaults, with 0 for the numbers.
        return CastPayload(
            payloadHex = resp.getString("payload"),
            methodHex = resp.optString("methodHex"),
            nonce = resp.optInt("nonce", 0),
            blockNumber = resp.optInt("blockNumber", 0),
            blockHash = resp.optString("blockHash"),
            genesisHash = resp.optString("genesisHash")
        )
    }

    fun submitCast(electionId: Int, optionIndex: Int, address: String,
                   publicKey: ByteArray, signature: ByteArray): JSONObject {
        val body = JSONObject().apply {
            put("electionId", electionId)
            put("optionIndex", optionIndex)
            put("address", address)
            // Each byte becomes two lowercase hex digits, so the bytes 0x0A and 0xFF encode as
            // "0aff". The signature on the next line uses the same encoding.
            put("publicKey", publicKey.joinToString("") { "%02x".format(it) })
            put("signature", signature.joinToString("") { "%02x".format(it) })
        }
        return post("$pathPrefix/submit-cast", body)
    }
}
