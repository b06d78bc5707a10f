package com.evdaro.wallet

/** Holds the last send status and error for diagnostics. */
object WalletDiag {
    /** Last send status. */
    @Volatile var lastSendStatus: String? = null
    /** Last send error message. */
    @Volatile var lastSendError: String? = null
}
