/*
 * Reads Bitcoin address balances from a REST API rooted at apiUrl. Every lookup goes through get,
 * which turns any failure into null. Only getBalance and isValidAddress inspect their input; the
 * other methods return fixed values.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import org.json.JSONObject

class BitcoinRpcClient(private val apiUrl: String) : ChainRpcClient {

    private val client = SharedHttpClient.instance

    /**
     * Returns null on a non-2xx status or any exception, including bad JSON, so getBalance reports
     * "0" rather than failing.
     */
    private fun get(path: String): JSONObject? {
        return try {
            val request = Request.Builder().url("$apiUrl$path").get().build()
            client.newCall(request).execute().use { response -> if (response.isSuccessful) JSONObject(response.body!!.string()) else null }
        } catch (e: Exception) { null }
    }

    override fun getBalance(address: String, coinType: CoinType): String {
        val resp = get("/address/$address") ?: return "0"
        // Handles both a body wrapped in an "address" object and a flat one.
        val addr = resp.optJSONObject("address") ?: resp
        val cs = addr.optJSONObject("chain_stats")
        val funded = cs?.optString("funded_txo_sum", "0") ?: "0"
        val spent = cs?.optString("spent_txo_sum", "0") ?: "0"
        // The result is funded minus spent, e.g. "150000" and "50000" give "100000". Any sum that
        // does not parse gives "0".
        return (funded.toBigIntegerOrNull() ?: return "0").subtract(spent.toBigIntegerOrNull() ?: return "0").toString()
    }

    override fun getTransactionHistory(address: String, coinType: CoinType): List<CoinTransaction> = emptyList()

    override fun getGasEstimate(from: String, to: String, amount: String, coinType: CoinType): String = "150"

    /**
     * Accepts base58 addresses starting with 1 or 3 and 26 to 35 characters long, or bc1 addresses
     * 42 to 62 characters long. The checksum is not verified.
     */
    override fun isValidAddress(address: String, coinType: CoinType): Boolean =
        Regex("^[13][a-km-zA-HJ-NP-Z1-9]{25,34}$|^(bc1)[a-zA-HJ-NP-Z0-9]{39,59}$").matches(address)

    override fun submitTransfer(privateKey: ByteArray, to: String, amount: String, coinType: CoinType): String? = null
}
