/*
 * Declares the operations each chain client offers, with amounts and balances passed as strings.
 * JSON_MEDIA is the content type AuthApi uses for request bodies.
 */
package com.evdaro.wallet.crypto

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONException

/**
 * Every method takes the CoinType, so one client can serve several coins.
 */
interface ChainRpcClient {
    @Throws(JSONException::class)
    fun getBalance(address: String, coinType: CoinType): String
    fun getTransactionHistory(address: String, coinType: CoinType): List<CoinTransaction>
    fun getGasEstimate(from: String, to: String, amount: String, coinType: CoinType): String
    fun isValidAddress(address: String, coinType: CoinType): Boolean
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun submitTransfer(privateKey: ByteArray, to: String, amount: String, coinType: CoinType): String?
}

// Media type for JSON request bodies.
val JSON_MEDIA = "application/json".toMediaType()
