/*
 * Implements ChainRpcClient against the backend chain endpoints and sends the optional auth token
 * as a bearer header on every request. getBalance posts the address and reads either the coco
 * field or a matching entry in bridgedAssets. History and gas estimate return fixed values.
 * submitTransfer handles only COCO and must run its steps in order: prepare-transfer returns a hex
 * payload, the payload is signed locally, and the signature and public key go to submit-transfer
 * as hex.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * ChainRpcClient backed by the CoCo backend REST endpoints. Balance
 * queries hit `/api/chain/mainnet/balance`; submission goes through the
 * two-step prepare-transfer → sign locally → submit-transfer flow that
 * keeps the private key on-device.
 */
class CoCoChainClient(
    private val serverUrl: String,
    private val authToken: String? = null,
) : ChainRpcClient {

    private val client = SharedHttpClient.instance

    private fun post(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(serverUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .apply { if (authToken != null) header("Authorization", "Bearer $authToken") }
            .build()
        return executeJson(req, client)
    }

    private fun get(path: String): JSONObject {
        val req = Request.Builder()
            .url(serverUrl + path)
            .get()
            .apply { if (authToken != null) header("Authorization", "Bearer $authToken") }
            .build()
        return executeJson(req, client)
    }

    override fun getBalance(address: String, coinType: CoinType): String {
        val body = JSONObject().apply { put("address", address) }
        val resp = post("/api/chain/mainnet/balance", body)
        return if (coinType == CoinType.COCO) {
            resp.optString("coco", "0")
        } else {
            // For a coin whose symbol is X, the first bridgedAssets entry with symbol X gives the
            // balance. A missing array or no match gives "0".
            val assets = resp.optJSONArray("bridgedAssets")
            if (assets != null) {
                for (i in 0 until assets.length()) {
                    val a = assets.getJSONObject(i)
                    // getString throws if an entry lacks a symbol or balance field.
                    if (a.getString("symbol") == coinType.symbol) return a.getString("balance")
                }
            }
            "0"
        }
    }

    override fun getTransactionHistory(address: String, coinType: CoinType): List<CoinTransaction> {
        // Transaction history is not available from this client.
        return emptyList()
    }

    override fun getGasEstimate(from: String, to: String, amount: String, coinType: CoinType): String = "0"

    override fun isValidAddress(address: String, coinType: CoinType): Boolean {
        return when (coinType) {
            CoinType.COCO -> LocalWallet.isValidAddress(address)
            else -> address.matches(Regex("^5[1-9A-HJ-NP-Za-km-z]{46,47}$"))
        }
    }

    override fun submitTransfer(
        privateKey: ByteArray,
        to: String,
        amount: String,
        coinType: CoinType,
    ): String? {
        // The transfer calls carry no asset, so only COCO can be sent through them.
        if (coinType != CoinType.COCO) return null
        // The recipient is checked before any network call, so a bad address fails without
        // contacting the server.
        if (!LocalWallet.isValidAddress(to)) throw ApiException(0, "Invalid recipient address")

        // Step 1: prepare. Server returns the payload to sign and an
        // optional ctxId.
        val keyPair = LocalWallet.deriveKeyPair(privateKey.copyOf(32))
        val from = keyPair.address
        val pubkeyBytes = keyPair.publicKey
        val prepareResp = post("/api/chain/mainnet/prepare-transfer", JSONObject().apply {
            put("from", from)
            put("to", to)
            put("amount", amount)
        })
        val payload = prepareResp.getString("payload")
        val ctxId = prepareResp.optString("ctxId", "")

        // Step 2: sign locally.
        val payloadBytes = payload.removePrefix("0x").let { hex ->
            ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        val signature = LocalWallet.sign(privateKey, payloadBytes)

        // Step 3: submit. ctxId is sent only when the server returned one.
        val out = post("/api/chain/mainnet/submit-transfer", JSONObject().apply {
            put("from", from)
            put("to", to)
            put("amount", amount)
            // %02x writes each byte as two lowercase hex digits, including negative bytes, so -1
            // becomes "ff".
            put("signature", signature.joinToString("") { "%02x".format(it) })
            put("publicKey", pubkeyBytes.joinToString("") { "%02x".format(it) })
            if (ctxId.isNotBlank()) put("ctxId", ctxId)
        })
        // Only an explicit failed status raises an error, using the server's error text when one
        // is present.
        if (out.optString("status") == "failed") {
            throw ApiException(0, out.optString("error", "Transfer failed"))
        }
        // A reply with a blank blockHash and a hash of "abc" returns "abc". If both are blank or
        // missing, the result is null.
        return out.optString("blockHash", "").ifBlank { out.optString("hash", "") }.ifBlank { null }
    }
}
