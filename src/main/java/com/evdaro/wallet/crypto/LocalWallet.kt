package com.evdaro.wallet.crypto

import java.security.SecureRandom
import org.bitcoinj.core.Base58
import org.bitcoinj.crypto.MnemonicCode
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * CoCo keys: BIP39 phrases (English, empty passphrase), Ed25519 key pairs from the first 32 seed
 * bytes, and SS58 addresses.
 */
object LocalWallet {

    data class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray, val address: String)

    const val COCO_PREFIX = 42

    private fun words(mnemonic: String) = mnemonic.trim().split(Regex("\\s+"))

    /** A fresh 12-word phrase from 128 bits of entropy. */
    fun generateMnemonic(): String =
        MnemonicCode.INSTANCE.toMnemonic(ByteArray(16).also { SecureRandom().nextBytes(it) }).joinToString(" ")

    /** Known words, a valid length and a matching checksum. */
    fun isValidMnemonic(mnemonic: String): Boolean = words(mnemonic).size in 12..24 &&
        try { MnemonicCode.INSTANCE.check(words(mnemonic)); true } catch (e: Exception) { false }

    /** The 64-byte BIP39 seed. */
    fun mnemonicToSeed(mnemonic: String): ByteArray = MnemonicCode.toSeed(words(mnemonic), "")

    /** The Ed25519 key pair of the first 32 bytes of [seed], with its SS58 address (prefix 42). */
    fun deriveKeyPair(seed: ByteArray): KeyPair {
        val privateKey = seed.copyOfRange(0, 32)
        val publicKey = Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded
        return KeyPair(publicKey, privateKey, ss58Encode(publicKey, COCO_PREFIX))
    }

    /** Prefix byte + key + the first 2 bytes of BLAKE2b-512("SS58PRE" + prefix byte + key), in Base58. */
    fun ss58Encode(publicKey: ByteArray, prefix: Int): String {
        val body = byteArrayOf(prefix.toByte()) + publicKey
        return base58Encode(body + ss58Checksum(body))
    }

    private fun ss58Checksum(body: ByteArray): ByteArray {
        val input = "SS58PRE".toByteArray() + body
        val hash = ByteArray(64)
        Blake2bDigest(512).apply { update(input, 0, input.size); doFinal(hash, 0) }
        return hash.copyOfRange(0, 2)
    }

    fun base58Encode(data: ByteArray): String = Base58.encode(data)

    /** An SS58 address with prefix 42, a 32-byte key and a matching checksum. */
    fun isValidAddress(address: String): Boolean {
        val raw = try { Base58.decode(address) } catch (e: Exception) { return false }
        if (raw.size != 35 || raw[0].toInt() != COCO_PREFIX) return false
        return ss58Checksum(raw.copyOfRange(0, 33)).contentEquals(raw.copyOfRange(33, 35))
    }

    /** Ed25519 signature of [message] with the 32-byte [privateKey]. */
    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray =
        Ed25519Signer().run {
            init(true, Ed25519PrivateKeyParameters(privateKey.copyOfRange(0, 32), 0))
            update(message, 0, message.size)
            generateSignature()
        }
}
