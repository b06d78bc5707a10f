package com.evdaro.wallet.crypto

import java.util.UUID

/**
 * Represents a wallet profile with metadata.
 */
data class WalletProfile(
    val id: String,
    val name: String,
    val createdAt: Long,
    val isLocked: Boolean = false
) {
    /**
     * Get a display name, falling back to abbreviated ID if name is empty.
     */
    fun getDisplayName(): String = name.ifBlank { "Wallet ${id.takeLast(4)}" }
    
    /**
     * Get short ID for display (last 8 chars).
     */
    fun getShortId(): String = id.takeLast(8)
    
    companion object {
        /**
         * Create a new wallet profile with generated ID.
         */
        fun create(name: String = "Wallet ${System.currentTimeMillis().toString().takeLast(4)}"): WalletProfile {
            // createdAt is read again here, so it may differ slightly from the millis used in the
            // default name.
            return WalletProfile(
                id = UUID.randomUUID().toString(),
                name = name,
                createdAt = System.currentTimeMillis()
            )
        }
    }
}
