/*
 * Sends registry claim and status requests to the backend at serverUrl and turns the JSON replies
 * into data classes. The claim method posts a JSON body with an optional bearer token and requires
 * a wallet in the reply. The status method sends a GET with no token and fills missing fields with
 * defaults or null.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Wraps the CoCo backend's registry claim/status endpoints.
 */
class ClaimApi(private val serverUrl: String) {
    private val client = SharedHttpClient.instance

    /**
     * The Authorization header is added only when a token is given, so this one helper serves both
     * anonymous and authenticated calls.
     */
    private fun post(path: String, body: JSONObject, authToken: String? = null): JSONObject {
        val req = Request.Builder()
            .url(serverUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apply { if (authToken != null) header("Authorization", "Bearer $authToken") }
            .build()
        return executeJson(req, client)
    }

    private fun get(path: String): JSONObject {
        val req = Request.Builder().url(serverUrl + path).get().build()
        return executeJson(req, client)
    }

    data class ClaimResult(
        val mnemonic: String,
        val address: String,
        val registry: String?,
        val kycApproved: Boolean,
    )

    /**
     * Claims a named-registry wallet. The server response carries the
     * mnemonic and address of the new wallet.
     */
    fun claim(ssn: String, name: String, dob: String? = null, authToken: String? = null): ClaimResult {
        val body = JSONObject().apply {
            put("ssn", ssn)
            put("name", name)
            // A dob that is null, empty or only whitespace is left out of the body instead of
            // being sent as an empty field.
            if (!dob.isNullOrBlank()) put("dob", dob)
        }
        val resp = post("/api/registry/claim", body, authToken)
        val mnemonic = resp.optString("mnemonic", "")
        val address = resp.optString("address", "")
        /**
         * A reply that lacks either the mnemonic or the address counts as a failed claim with code
         * 0, so a caller never gets a ClaimResult with an empty wallet.
         */
        if (mnemonic.isEmpty() || address.isEmpty()) {
            throw ApiException(0, "Claim response did not include a wallet")
        }
        return ClaimResult(
            mnemonic = mnemonic,
            address = address,
            registry = resp.optString("registry"),
            kycApproved = resp.optBoolean("kycApproved", false),
        )
    }

    data class RegistryStatus(
        val registered: Boolean,
        val status: String?,
        val kycApproved: Boolean,
        val registryName: String?,
        val tokenBalance: Long?,
    )

    /**
     * Checks whether [address] is registered, optionally for [electionId].
     */
    fun status(address: String, electionId: Int? = null): RegistryStatus {
        /**
         * For electionId 7 and address A the path becomes /api/registry/status/A?electionId=7.
         */
        val q = if (electionId != null) "?electionId=$electionId" else ""
        val resp = get("/api/registry/status/$address$q")
        /**
         * The status and registry name fields come from the nested entry object and stay null when
         * that object is absent.
         */
        val entry = resp.optJSONObject("entry")
        return RegistryStatus(
            registered = resp.optBoolean("registered", false),
            status = entry?.optString("status"),
            kycApproved = resp.optBoolean("kycApproved", false),
            registryName = entry?.optString("registry_name"),
            tokenBalance = if (resp.has("tokenBalance") && !resp.isNull("tokenBalance")) {
                // optString also turns a number into text, so both 1500 and "1500" give 1500L,
                // while "1.5" gives null.
                resp.optString("tokenBalance").toLongOrNull()
            } else {
                null
            },
        )
    }
}
