package com.evdaro.wallet.crypto

import android.content.Context

/**
 * The wallet points at ONE backend at a time: either beta or production.
 *
 * The choice is persisted in shared preferences and read back through [base].
 */
object ServerConfig {
    const val PRODUCTION = "https://production.example"

    const val BETA = "https://beta.example"

    private const val PREFS = "wallet_prefs"
    private const val KEY = "coco_server"

    /** The active backend base URL, no trailing slash. */
    fun base(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank stored value both resolve to PRODUCTION.
        return prefs.getString(KEY, PRODUCTION)?.takeIf { it.isNotBlank() } ?: PRODUCTION
    }

    /** Any value other than [BETA] selects [PRODUCTION]. */
    fun setBase(context: Context, value: String) {
        // The stored value is always one of the two constants, which is what lets isBeta use plain
        // equality.
        val clean = if (value == BETA) BETA else PRODUCTION
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, clean).apply()
    }

    fun isBeta(context: Context): Boolean = base(context) == BETA
}
