/*
 * Immutable record of one transfer, with amount and status kept as strings.
 */
package com.evdaro.wallet.crypto

data class CoinTransaction(
    val hash: String,
    val from: String,
    val to: String,
    val amount: String,
    val timestamp: Long,
    val status: String,
    val explorerUrl: String
)
