package com.evdaro.wallet.crypto

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Thrown when an API call returns a non-2xx response or a network error.
 * Carries the HTTP [status] code (0 for network failures) and server message.
 */
class ApiException(val status: Int, msg: String) : Exception(msg)

/** Executes [request] with [client] and returns the parsed JSON response. Throws [ApiException] on failure. */
fun executeJson(request: Request, client: OkHttpClient): JSONObject {
    return try {
        client.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A non-JSON error body or a blank "error" field falls back to e.g. "HTTP 503".
                val msg = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    .takeIf { !it.isNullOrBlank() } ?: "HTTP ${resp.code}"
                throw ApiException(resp.code, msg)
            }
            // A non-JSON 2xx body throws here, and the catch below turns that into status 0.
            if (body.isBlank()) JSONObject() else JSONObject(body)
        }
    } catch (e: ApiException) {
        // Rethrown unchanged so the HTTP status is not replaced by 0 below.
        throw e
    } catch (e: Exception) {
        throw ApiException(0, e.message ?: "Network error")
    }
}
