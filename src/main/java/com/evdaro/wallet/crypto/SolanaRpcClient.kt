/*
 * Implements the chain client over the JSON-RPC endpoint at rpcUrl, posting each request through
 * the shared HTTP client. Only balance lookups reach the network; history, gas, address checks and
 * transfers answer locally.
 */
package com.evdaro.wallet.crypto

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SolanaRpcClient(private val rpcUrl: String) : ChainRpcClient {
    private val client: OkHttpClient = SharedHttpClient.instance

    /**
     * Returns null on a non-2xx status or on any exception, such as a timeout or malformed JSON,
     * so callers get no errors.
     */
    private fun post(body: JSONObject): JSONObject? = try {
        val req = Request.Builder()
            .url(rpcUrl)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .build()
        client.newCall(req).execute().use { resp -> if (resp.isSuccessful) JSONObject(resp.body!!.string()) else null }
    } catch (_: Exception) { null }

    override fun getBalance(address: String, coinType: CoinType): String {
        val resp = post(JSONObject().apply {
            put("jsonrpc", "2.0"); put("id", 1); put("method", "getBalance")
            put("params", JSONArray(listOf(address)))
        })
        // A failed post or a missing result yields "0".
        return resp?.optJSONObject("result")?.optString("value") ?: "0"
    }

    override fun getTransactionHistory(address: String, coinType: CoinType): List<CoinTransaction> = emptyList()
    override fun getGasEstimate(from: String, to: String, amount: String, coinType: CoinType): String = "5000"
    override fun isValidAddress(address: String, coinType: CoinType): Boolean = address.matches(Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$"))
    override fun submitTransfer(privateKey: ByteArray, to: String, amount: String, coinType: CoinType): String? = null
}
