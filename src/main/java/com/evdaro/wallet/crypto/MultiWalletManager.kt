/*
 * Keeps several wallets in one private SharedPreferences file, with every entry keyed by a wallet
 * ID prefix, and encrypts mnemonics, seeds and private keys with one AES-GCM key held in the
 * Android Keystore. Creating or importing a wallet follows a fixed order: derive per-coin key
 * pairs through HDWallet, write the encrypted data, write the profile JSON, append the ID to a
 * JSON list, then mark it active. Reads for the active wallet first resolve the stored active ID,
 * falling back to the first listed ID. Each encrypt call stores its IV under a preference key
 * chosen by the caller, and decryption must read that same key. Repair and migration methods
 * rewrite entries in place from a stored seed or from legacy single-wallet entries.
 */
package com.evdaro.wallet.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-Wallet Manager
 * Supports multiple wallet profiles, each with its own keys and addresses.
 */
class MultiWalletManager(private val context: Context) {
    /**
     * This one file holds the wallet list, the active ID, the profiles, the ciphertexts and their
     * IVs, and the plain addresses and public keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("coco_multi_wallet", Context.MODE_PRIVATE)

    companion object {
        // Every wallet shares this single key alias. If the key behind it were removed, a new key
        // would be generated, and all existing ciphertexts would then fail GCM tag verification.
        private const val KEYSTORE_ALIAS = "coco_wallet_key"
        // These legacy single-wallet entries are read only by migrateFromSingleWallet. PREF_IV is
        // also the default IV entry for encrypt and decrypt.
        private const val PREF_MASTER_MNEMONIC = "master_mnemonic"
        private const val PREF_ENCRYPTED_SEED = "encrypted_seed"
        private const val PREF_IV = "encryption_iv"
        private const val PREF_WALLET_LIST = "wallet_list" // JSON array of wallet IDs
        private const val PREF_ACTIVE_WALLET = "active_wallet_id" // Currently active wallet
        // Tag length in bits, passed to GCMParameterSpec when decrypting.
        private const val GCM_TAG_LENGTH = 128
    }

    // ==================== Encryption (shared) ====================

    private fun getOrCreateSecretKey(): SecretKey {
        // load(null) must run before any entry can be looked up in the Android Keystore.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Reuses the existing key. The cast assumes that the entry under this alias is a secret
        // key.
        keyStore.getEntry(KEYSTORE_ALIAS, null)?.let {
            return (it as KeyStore.SecretKeyEntry).secretKey
        }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The key is 256-bit AES and limited to GCM mode without padding, which matches the
        // "AES/GCM/NoPadding" transformation used below.
        val spec = KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    /**
     * The result is Base64 of the ciphertext with the GCM tag appended. The IV is not part of the
     * result; it is stored separately under ivKey.
     */
    private fun encrypt(plaintext: String, ivKey: String = PREF_IV): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one that is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        // This overwrites ivKey. Encrypting again under the same ivKey therefore makes any older
        // ciphertext stored with that key undecryptable.
        prefs.edit().putString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP)).apply()
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    private fun decrypt(ciphertext: String, ivKey: String = PREF_IV): String {
        // A missing IV entry decodes to an empty array, and decryption then throws; every caller
        // catches that exception.
        val iv = Base64.decode(prefs.getString(ivKey, "") ?: "", Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal checks the tag, so a wrong IV, a wrong key or altered data throws instead of
        // returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH, iv))
        return String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    // ==================== Wallet List Management ====================

    /** Get list of all wallet IDs */
    fun getWalletIds(): List<String> {
        // A missing list defaults to "[]". Corrupt JSON yields an empty list, which also makes
        // hasWallet false.
        val json = prefs.getString(PREF_WALLET_LIST, "[]") ?: "[]"
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { emptyList() }
    }

    /** Get all wallet profiles */
    fun getAllWallets(): List<WalletProfile> {
        // IDs whose profile is missing or unparsable are dropped silently; repairWalletProfiles
        // recreates such profiles.
        return getWalletIds().mapNotNull { getWalletProfile(it) }
    }

    /** Get active wallet ID */
    fun getActiveWalletId(): String? {
        // The stored ID is not checked against the list. The fallback to the first listed ID
        // applies only when nothing is stored.
        return prefs.getString(PREF_ACTIVE_WALLET, null) ?: getWalletIds().firstOrNull()
    }

    /** Set active wallet */
    fun setActiveWallet(walletId: String) {
        val wallets = getWalletIds()
        // Throws IllegalArgumentException for an unknown ID. This is why callers must add the ID
        // to the list before making it active.
        require(walletId in wallets) { "Wallet ID not found: $walletId" }
        prefs.edit().putString(PREF_ACTIVE_WALLET, walletId).apply()
    }

    // ==================== Wallet Profile ====================

    /** Get wallet profile by ID */
    fun getWalletProfile(walletId: String): WalletProfile? {
        val json = prefs.getString("wallet_${walletId}_profile", null) ?: return null
        return try {
            val obj = JSONObject(json)
            // Missing id, name or createdAt fields make the profile null through the catch;
            // isLocked defaults to false.
            WalletProfile(
                id = obj.getString("id"),
                name = obj.getString("name"),
                createdAt = obj.getLong("createdAt"),
                isLocked = obj.optBoolean("isLocked", false)
            )
        } catch (e: Exception) { null }
    }

    /** Save wallet profile */
    private fun saveWalletProfile(profile: WalletProfile) {
        // Written with the same field names that getWalletProfile reads back.
        val obj = JSONObject().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("createdAt", profile.createdAt)
            put("isLocked", profile.isLocked)
        }
        prefs.edit().putString("wallet_${profile.id}_profile", obj.toString()).apply()
    }

    // ==================== Wallet CRUD ====================

    /**
     * Create a new wallet with a fresh mnemonic.
     * Returns the wallet profile.
     */
    fun createWallet(name: String = "Wallet ${System.currentTimeMillis().toString().takeLast(4)}"): WalletProfile {
        // The default name takes the last four digits of the clock, so a time of 1712345678901
        // gives "Wallet 8901". Names can repeat, but IDs come from WalletProfile.create.
        val profile = WalletProfile.create(name)
        val mnemonic = LocalWallet.generateMnemonic()
        val seed = LocalWallet.mnemonicToSeed(mnemonic)

        // The order matters: setActiveWallet requires that addWalletToList has already run.
        saveWalletData(profile.id, mnemonic, seed)
        saveWalletProfile(profile)
        addWalletToList(profile.id)

        // Set as active
        setActiveWallet(profile.id)

        return profile
    }

    /**
     * Import a wallet from mnemonic phrase.
     * Returns the wallet profile if successful, null if invalid mnemonic.
     */
    fun importWallet(mnemonic: String, name: String = "Imported ${System.currentTimeMillis().toString().takeLast(4)}"): WalletProfile? {
        return try {
            // This return exits importWallet itself, so an invalid phrase gives null without
            // writing anything.
            if (!LocalWallet.isValidMnemonic(mnemonic)) return null

            val seed = LocalWallet.mnemonicToSeed(mnemonic)
            val profile = WalletProfile.create(name)

            saveWalletData(profile.id, mnemonic, seed)
            saveWalletProfile(profile)
            addWalletToList(profile.id)
            setActiveWallet(profile.id)

            profile
        } catch (e: Exception) {
            // An exception from key derivation, the Keystore or setActiveWallet also yields null.
            // Entries written before the failure stay in place.
            null
        }
    }

    /**
     * Switch to a different wallet by ID.
     */
    fun switchWallet(walletId: String): Boolean {
        // Checking the list first turns an unknown ID into false instead of the exception from
        // setActiveWallet.
        if (walletId !in getWalletIds()) return false
        setActiveWallet(walletId)
        return true
    }

    /**
     * Delete a wallet by ID.
     */
    fun deleteWallet(walletId: String): Boolean {
        val wallets = getWalletIds()
        if (walletId !in wallets) return false

        // Remove from list
        val newList = wallets.toMutableList().apply { remove(walletId) }
        // The list is rewritten before the data is removed, so getAllWallets stops returning this
        // ID right away.
        updateWalletList(newList)

        // Clear all wallet data
        val editor = prefs.edit()
        editor.remove("wallet_${walletId}_profile")
        editor.remove("wallet_${walletId}_mnemonic")
        editor.remove("wallet_${walletId}_seed")
        // Keys are removed for every CoinType entry, including coins that never had a stored
        // value; removing a key that is absent has no effect.
        CoinType.entries.forEach { coinType ->
            editor.remove("wallet_${walletId}_addr_${coinType.name}")
            editor.remove("wallet_${walletId}_pub_${coinType.name}")
            editor.remove("wallet_${walletId}_priv_${coinType.name}")
            editor.remove("wallet_${walletId}_priv_iv_${coinType.name}")
        }
        editor.apply()

        // If deleted active wallet, switch to first available, or clear the choice when none remains
        if (getActiveWalletId() == walletId) {
            getWalletIds().firstOrNull()?.let { setActiveWallet(it) }
                ?: prefs.edit().remove(PREF_ACTIVE_WALLET).apply()
        }

        return true
    }

    /**
     * Rename a wallet profile.
     */
    fun renameWallet(walletId: String, newName: String): Boolean {
        // Returns false when the profile is missing or unparsable, even if the ID is listed.
        val profile = getWalletProfile(walletId) ?: return false
        saveWalletProfile(profile.copy(name = newName))
        return true
    }

    // ==================== Convenience Methods (operate on active wallet) ====================

    /** Check if any wallet exists */
    fun hasWallet(): Boolean = getWalletIds().isNotEmpty()

    /** Get address for active wallet */
    fun getAddress(coinType: CoinType): String? {
        val walletId = getActiveWalletId() ?: return null
        return prefs.getString("wallet_${walletId}_addr_${coinType.name}", null)
    }

    /** Get address for specific wallet */
    fun getAddressForWallet(walletId: String, coinType: CoinType): String? {
        return prefs.getString("wallet_${walletId}_addr_${coinType.name}", null)
    }

    /**
     * Import wallet from a raw 32-byte hex seed.
     * Returns null if the seed is not 64 hex characters or the import fails.
     */
    fun importFromSeed(seedHex: String, name: String = "Imported ${System.currentTimeMillis().toString().takeLast(4)}"): WalletProfile? {
        // Only a lower-case "0x" prefix is removed, after trimming whitespace.
        val hex = seedHex.trim().removePrefix("0x")
        // Requires exactly 64 hex digits, which is 32 bytes; anything else returns null before any
        // write.
        if (!hex.matches(Regex("^[0-9a-fA-F]{64}$"))) return null
        return try {
            // Each pair of hex digits becomes one byte. For example, "ff" parses to 255, and
            // toByte stores it as -1.
            val seed = ByteArray(32) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            val profile = WalletProfile.create(name)
            // No mnemonic is stored for such wallets, so getMnemonic returns null while one of
            // them is active.
            saveWalletDataSeedOnly(profile.id, seed)
            saveWalletProfile(profile)
            addWalletToList(profile.id)
            setActiveWallet(profile.id)
            profile
        } catch (e: Exception) { null }
    }

    private fun saveWalletDataSeedOnly(walletId: String, seed: ByteArray) {
        // The seed is Base64-encoded to text before encryption, and its IV goes under the same
        // "_seed_iv" entry that the other seed readers use.
        val encryptedSeed = encrypt(Base64.encodeToString(seed, Base64.NO_WRAP), "wallet_${walletId}_seed_iv")
        val editor = prefs.edit()
        editor.putString("wallet_${walletId}_seed", encryptedSeed)
        val keys = HDWallet.deriveAllKeys(seed)
        for ((coinType, kp) in keys) {
            editor.putString("wallet_${walletId}_addr_${coinType.name}", kp.address)
            editor.putString("wallet_${walletId}_pub_${coinType.name}", Base64.encodeToString(kp.publicKey, Base64.NO_WRAP))
            // Each coin's private key gets its own IV entry, so re-encrypting one coin does not
            // disturb the others.
            editor.putString("wallet_${walletId}_priv_${coinType.name}", encrypt(Base64.encodeToString(kp.privateKey, Base64.NO_WRAP), "wallet_${walletId}_priv_iv_${coinType.name}"))
        }
        editor.apply()
    }

    /**
     * Repair legacy seed-based COCO addresses — derive correct LocalWallet address from stored seed.
     */
    fun repairLegacyAddresses() {
        for (walletId in getWalletIds()) {
            val seedEnc = prefs.getString("wallet_${walletId}_seed", null) ?: continue
            // Seeds that cannot be decrypted are skipped instead of stopping the loop.
            val seed = try { Base64.decode(decrypt(seedEnc, "wallet_${walletId}_seed_iv"), Base64.NO_WRAP) } catch (e: Exception) { continue }
            if (seed.size < 32) continue
            // The COCO key pair is recomputed from the full seed with LocalWallet.deriveKeyPair,
            // not taken from HDWallet.deriveAllKeys.
            val correctCoco = LocalWallet.deriveKeyPair(seed)
            val currentAddr = prefs.getString("wallet_${walletId}_addr_COCO", null)
            // Entries are rewritten only when the stored address differs, so running this again
            // makes no further changes. The literal "COCO" suffix has to match CoinType.COCO.name
            // used elsewhere.
            if (currentAddr != correctCoco.address) {
                // encrypt stores the new IV before the matching ciphertext is written below.
                val privEnc = encrypt(Base64.encodeToString(correctCoco.privateKey, Base64.NO_WRAP), "wallet_${walletId}_priv_iv_COCO")
                prefs.edit()
                    .putString("wallet_${walletId}_addr_COCO", correctCoco.address)
                    .putString("wallet_${walletId}_pub_COCO", Base64.encodeToString(correctCoco.publicKey, Base64.NO_WRAP))
                    .putString("wallet_${walletId}_priv_COCO", privEnc).apply()
            }
        }
    }

    /** Repair listed wallet IDs that have no profile entry */
    fun repairWalletProfiles() {
        for (walletId in getWalletIds()) {
            if (getWalletProfile(walletId) == null) {
                // Rebuilds a profile from the ID alone. For example, ID "abc-91f2" becomes "Wallet
                // 91f2"; createdAt becomes the current time and the wallet is unlocked.
                val name = "Wallet ${walletId.takeLast(4)}"
                saveWalletProfile(WalletProfile(walletId, name, System.currentTimeMillis(), false))
            }
        }
    }

    /** Find which local wallet ID owns a given address for a coin type */
    fun findWalletByAddress(address: String, coinType: CoinType = CoinType.COCO): String? {
        // A linear scan in list order, so if two wallets share an address, the first listed one is
        // returned.
        for (walletId in getWalletIds()) {
            val storedAddr = prefs.getString("wallet_${walletId}_addr_${coinType.name}", null)
            if (storedAddr == address) return walletId
        }
        return null
    }

    /** Get public key for active wallet */
    fun getPublicKey(coinType: CoinType): ByteArray? {
        val walletId = getActiveWalletId() ?: return null
        val b64 = prefs.getString("wallet_${walletId}_pub_${coinType.name}", null) ?: return null
        // A malformed Base64 value gives null rather than an exception.
        return try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: Exception) { null }
    }

    /** Get private key for active wallet */
    fun getPrivateKey(coinType: CoinType): ByteArray? {
        val walletId = getActiveWalletId() ?: return null
        val encrypted = prefs.getString("wallet_${walletId}_priv_${coinType.name}", null) ?: return null
        return try {
            // The ciphertext holds the Base64 text of the key, so it is decoded twice: decrypt,
            // then Base64.
            val decrypted = decrypt(encrypted, "wallet_${walletId}_priv_iv_${coinType.name}")
            Base64.decode(decrypted, Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    /** Get mnemonic for active wallet */
    fun getMnemonic(): String? {
        val walletId = getActiveWalletId() ?: return null
        val encrypted = prefs.getString("wallet_${walletId}_mnemonic", null) ?: return null
        return try {
            // The mnemonic's IV is stored under "wallet_<id>_iv", as written by saveWalletData.
            decrypt(encrypted, "wallet_${walletId}_iv")
        } catch (e: Exception) { null }
    }

    /** Get raw seed as hex for active wallet */
    fun getSeedHex(): String? {
        val walletId = getActiveWalletId() ?: return null
        val encrypted = prefs.getString("wallet_${walletId}_seed", null) ?: return null
        return try {
            val seed = Base64.decode(decrypt(encrypted, "wallet_${walletId}_seed_iv"), Base64.NO_WRAP)
            // Each byte becomes two lower-case hex digits, so the byte -1 gives "ff" and a 32-byte
            // seed gives 64 characters.
            seed.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { null }
    }

    /** Get all addresses for active wallet */
    fun getAllAddresses(): Map<CoinType, String> {
        // Coin types without a stored address are left out of the map, not mapped to null.
        val addresses = mutableMapOf<CoinType, String>()
        for (coinType in CoinType.entries) {
            getAddress(coinType)?.let { addresses[coinType] = it }
        }
        return addresses
    }

    // ==================== Internal Helpers ====================

    private fun saveWalletData(walletId: String, mnemonic: String, seed: ByteArray) {
        // Each secret gets its own IV entry, so the mnemonic and the seed can be decrypted
        // independently.
        val encryptedMnemonic = encrypt(mnemonic, "wallet_${walletId}_iv")
        val encryptedSeed = encrypt(Base64.encodeToString(seed, Base64.NO_WRAP), "wallet_${walletId}_seed_iv")

        val editor = prefs.edit()
        editor.putString("wallet_${walletId}_mnemonic", encryptedMnemonic)
        editor.putString("wallet_${walletId}_seed", encryptedSeed)

        // Derive all keys
        val allKeys = HDWallet.deriveAllKeys(seed)
        for ((coinType, keyPair) in allKeys) {
            editor.putString("wallet_${walletId}_addr_${coinType.name}", keyPair.address)
            editor.putString("wallet_${walletId}_pub_${coinType.name}",
                Base64.encodeToString(keyPair.publicKey, Base64.NO_WRAP))
            val encryptedPriv = encrypt(Base64.encodeToString(keyPair.privateKey, Base64.NO_WRAP),
                "wallet_${walletId}_priv_iv_${coinType.name}")
            editor.putString("wallet_${walletId}_priv_${coinType.name}", encryptedPriv)
        }
        editor.apply()
    }

    private fun addWalletToList(walletId: String) {
        val list = getWalletIds().toMutableList()
        // Duplicate IDs are ignored, so the list stays unique.
        if (walletId !in list) {
            list.add(walletId)
            updateWalletList(list)
        }
    }

    private fun updateWalletList(walletIds: List<String>) {
        // The whole list is rewritten as a JSON array in the given order, and that order sets the
        // fallback active wallet.
        val arr = JSONArray().apply { walletIds.forEach { put(it) } }
        prefs.edit().putString(PREF_WALLET_LIST, arr.toString()).apply()
    }

    private fun saveWalletProfileInternal(profile: WalletProfile) {
        val obj = JSONObject().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("createdAt", profile.createdAt)
            put("isLocked", profile.isLocked)
        }
        prefs.edit().putString("wallet_${profile.id}_profile", obj.toString()).apply()
    }

    // ==================== Migration from Single Wallet ====================

    /**
     * Migrate from the old single-wallet entries stored in the same prefs.
     */
    fun migrateFromSingleWallet() {
        // Migration is skipped once any wallet is listed, so it runs at most once in effect.
        if (hasWallet()) return // already migrated

        // Check old entries
        if (!prefs.contains(PREF_MASTER_MNEMONIC)) return

        // The legacy mnemonic was encrypted with the default PREF_IV entry. If decryption fails,
        // the old entries stay untouched and migration stops.
        val oldMnemonic = try {
            val oldEncrypted = prefs.getString(PREF_MASTER_MNEMONIC, null) ?: return
            decrypt(oldEncrypted)
        } catch (e: Exception) {
            return
        }

        // Import as "Main Wallet"; the old entries stay when the import fails
        importWallet(oldMnemonic, "Main Wallet") ?: return

        // Clean up old entries
        prefs.edit()
            .remove(PREF_MASTER_MNEMONIC)
            .remove(PREF_ENCRYPTED_SEED)
            .remove(PREF_IV)
            .apply()
    }
}
