/*
 * Reads Ethereum and ERC20 balances over JSON-RPC. getBalance uses eth_call against the token
 * contract for tokens and eth_getBalance otherwise, both through jsonRpc. The hex result is turned
 * into a decimal string in the coin's smallest unit, and any failure gives "0". Address checks use
 * only a regex.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class EthereumRpcClient(
    private val rpcUrl: String,
    private val useTestnet: Boolean = false
) : ChainRpcClient {

    private val client = SharedHttpClient.instance

    /**
     * Posts one request with the fixed id 1. It returns the parsed reply, or null on a non-2xx
     * status or any exception. A JSON-RPC error reply is still returned, but it has no "result".
     */
    private fun jsonRpc(method: String, params: List<Any>): JSONObject? {
        return try {
            val body = JSONObject().apply {
                put("jsonrpc", "2.0")
                put("id", 1)
                put("method", method)
                put("params", JSONArray(params))
            }
            val req = Request.Builder()
                .url(rpcUrl)
                .post(body.toString().toRequestBody(JSON_MEDIA))
                .build()
            client.newCall(req).execute().use { resp -> if (resp.isSuccessful) JSONObject(resp.body!!.string()) else null }
        } catch (_: Exception) { null }
    }

    override fun getBalance(address: String, coinType: CoinType): String {
        // Only the token call data uses the stripped form, and eth_getBalance gets the address as
        // given.
        val addrStripped = address.removePrefix("0x")
        return if (CoinType.isErc20(coinType)) {
            // A token with no contract on this network reports a zero balance.
            val contract = coinType.getErc20Contract(useTestnet) ?: return "0"
            // Fixed prefix plus 24 zeros plus a 40-hex-digit address pads the argument to 32
            // bytes, so this relies on a well-formed address.
            val data = "0x70a08231000000000000000000000000$addrStripped"
            val resp = jsonRpc("eth_call", listOf(mapOf("to" to contract, "data" to data), "latest"))
            // A missing result makes optString return "", which fails parsing and gives "0";
            // "0x1bc16d674ec80000" becomes "2000000000000000000".
            resp?.optString("result")?.removePrefix("0x")?.toBigIntegerOrNull(16)?.toString() ?: "0"
        } else {
            val resp = jsonRpc("eth_getBalance", listOf(address, "latest"))
            resp?.optString("result")?.removePrefix("0x")?.toBigIntegerOrNull(16)?.toString() ?: "0"
        }
    }

    override fun getTransactionHistory(address: String, coinType: CoinType): List<CoinTransaction> {
        return emptyList()
    }

    override fun getGasEstimate(from: String, to: String, amount: String, coinType: CoinType): String {
        return "21000"
    }

    override fun isValidAddress(address: String, coinType: CoinType): Boolean {
        // Needs "0x" plus exactly 40 hex digits in either case, with no checksum check.
        return address.matches(Regex("^0x[a-fA-F0-9]{40}$"))
    }

    override fun submitTransfer(privateKey: ByteArray, to: String, amount: String, coinType: CoinType): String? {
        return null
    }
}
