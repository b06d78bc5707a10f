package com.evdaro.wallet.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Encrypted session storage for the COCO account token, backed by
 * [EncryptedSharedPreferences] (AndroidX Security). Falls back to a private
 * [android.content.SharedPreferences] if the encrypted store cannot be created.
 */
object SecureSession {
    private const val FILE = "coco_account_secure"
    private const val FALLBACK_FILE = "coco_account_fallback"
    private const val KEY_TOKEN = "token"
    private const val KEY_EMAIL = "email"
    private const val KEY_NAME = "name"

    /**
     * A new instance is built on every call. The fallback is a separate file, so values saved in
     * one store are not seen through the other.
     */
    private fun prefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                FILE,
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            context.getSharedPreferences(FALLBACK_FILE, Context.MODE_PRIVATE)
        }
    }

    fun save(context: Context, token: String, email: String?, name: String?) {
        // A null email or name clears that key, since putString(null) acts as remove. apply()
        // writes to disk asynchronously.
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .putString(KEY_NAME, name)
            .apply()
    }

    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)
    fun email(context: Context): String? = prefs(context).getString(KEY_EMAIL, null)
    fun name(context: Context): String? = prefs(context).getString(KEY_NAME, null)

    fun clear(context: Context) {
        // Clears the store prefs() returns on this call and the fallback file, so a token saved
        // while the fallback was in use does not outlive sign-out.
        prefs(context).edit().clear().apply()
        context.getSharedPreferences(FALLBACK_FILE, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
