package com.evdaro.wallet.crypto

import java.math.BigInteger
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.util.BigIntegers

/**
 * HD Wallet — derives keys for multiple chains from a single master seed.
 */
object HDWallet {

    data class DerivedKey(
        val coinType: CoinType,
        val privateKey: ByteArray,
        val publicKey: ByteArray,
        val address: String,
        val derivationPath: String
    )

    /**
     * Derive keys for all supported coins from a single master seed.
     * Coins whose curve is not supported are left out of the result.
     */
    fun deriveAllKeys(masterSeed: ByteArray): Map<CoinType, DerivedKey> {
        /**
         * Entries follow CoinType.values() order, one per coin; coins whose curve gives null are
         * skipped, not mapped to null.
         */
        val result = mutableMapOf<CoinType, DerivedKey>()
        for (coin in CoinType.values()) {
            val key = deriveKey(masterSeed, coin) ?: continue
            result[coin] = key
        }
        return result
    }

    /**
     * Derive a key from the master seed along the coin's derivation path.
     * COCO keys are taken straight from the master seed without walking the path.
     */
    fun deriveKey(masterSeed: ByteArray, coin: CoinType): DerivedKey? {
        // COCO keys use the first 32 bytes of the master seed, so the seed must be at least 32
        // bytes long.
        if (coin == CoinType.COCO) return deriveEd25519(masterSeed, coin)

        val path = coin.derivationPath
        // Each segment becomes one child index, and a trailing ' sets the top bit: "44'" gives
        // 0x8000002C and "0" gives 0. A segment that is not a number makes toLong throw.
        val indices = path.removePrefix("m/").split("/").map {
            val hardened = it.endsWith("'")
            val idx = it.removeSuffix("'").toLong()
            if (hardened) (0x80000000L or idx) else idx
        }

        // The master key is HMAC-SHA512 of the seed keyed by the curve's seed name (BIP32, SLIP-0010
        // for Ed25519). It and each step are 64 bytes: the key, then the chain code.
        val secp = coin.curve == "SECP256k1"
        var currentKey = Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec((if (secp) "Bitcoin seed" else "ed25519 seed").toByteArray(), "HmacSHA512"))
            doFinal(masterSeed)
        }
        for (idx in indices) {
            // Hardened values overflow Int, so 0x8000002C becomes -2147483604. ckdPriv takes only
            // the low 8 bits of each shift, so the bytes 80 00 00 2C are unchanged.
            currentKey = ckdPriv(currentKey, idx.toInt(), secp)
        }

        return when (coin.curve) {
            "Ed25519" -> deriveEd25519(currentKey, coin)
            "SECP256k1" -> deriveSecp256k1(currentKey, coin)
            else -> null
        }
    }


    /**
     * HMAC input is 37 bytes: 0x00, the parent's key, then the index as 4 big-endian bytes; a
     * non-hardened secp256k1 step puts the 33-byte compressed public key in place of the first 33.
     * The parent's chain code is the HMAC key.
     */
    private fun ckdPriv(parent: ByteArray, index: Int, secp: Boolean): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        val data = ByteArray(37)
        data[0] = 0 // padding for private key
        System.arraycopy(parent, 0, data, 1, 32)
        val parentKey = BigInteger(1, parent.copyOfRange(0, 32))
        if (secp && index >= 0) secp256k1Params.g.multiply(parentKey).getEncoded(true).copyInto(data)
        data[33] = (index shr 24).toByte()
        data[34] = (index shr 16).toByte()
        data[35] = (index shr 8).toByte()
        data[36] = index.toByte()

        mac.init(SecretKeySpec(parent.copyOfRange(32, 64), "HmacSHA512"))
        // The left half becomes the child key (secp256k1 adds the parent key modulo n) and the
        // right half its chain code.
        val child = mac.doFinal(data)
        if (secp) BigIntegers.asUnsignedByteArray(32,
            BigInteger(1, child.copyOfRange(0, 32)).add(parentKey).mod(secp256k1Params.n)).copyInto(child)
        return child
    }

    /**
     * Only the first 32 bytes of seed are used; any extra bytes are ignored.
     */
    private fun deriveEd25519(seed: ByteArray, coin: CoinType): DerivedKey {
        val privateKey = Ed25519PrivateKeyParameters(seed.copyOfRange(0, 32), 0)
        val publicKey = privateKey.generatePublicKey()
        val rawPub = publicKey.encoded
        val rawPriv = seed.copyOfRange(0, 32)

        val address = when (coin) {
            // COCO addresses are SS58 with the COCO prefix; other Ed25519 coins get plain Base58 of
            // the 32-byte public key.
            CoinType.COCO -> LocalWallet.ss58Encode(rawPub, LocalWallet.COCO_PREFIX)
            else -> LocalWallet.base58Encode(rawPub)
        }

        return DerivedKey(coin, rawPriv, rawPub, address, coin.derivationPath)
    }

    /**
     * Lazy, so the curve parameters are built once, on the first secp256k1 derivation.
     */
    private val secp256k1Params: ECDomainParameters by lazy {
        val bcParams = SECNamedCurves.getByName("secp256k1")
        ECDomainParameters(bcParams.curve, bcParams.g, bcParams.n, bcParams.h)
    }

    private fun deriveSecp256k1(seed: ByteArray, coin: CoinType): DerivedKey {
        // Sign 1 keeps a seed with its top bit set from being read as a negative scalar.
        val privateKeyBigInt = BigInteger(1, seed.copyOfRange(0, 32))
        val Q = secp256k1Params.g.multiply(privateKeyBigInt)
        // The compressed form is 33 bytes (02/03 plus X) and the uncompressed form is 65 bytes.
        val publicKeyEncoded = Q.getEncoded(true) // Compressed
        val publicKeyUncompressed = Q.getEncoded(false) // Uncompressed (04...)

        val address = when {
            coin == CoinType.ETHEREUM || CoinType.isErc20(coin) -> {
                // Keccak-256 of the uncompressed public key without its 04 prefix
                val keccakDigest = KeccakDigest(256)
                // The hash is 32 bytes and the last 20 give 40 hex chars, so the address is 42
                // chars with "0x".
                val hash = ByteArray(32)
                keccakDigest.update(publicKeyUncompressed, 1, publicKeyUncompressed.size - 1)
                keccakDigest.doFinal(hash, 0)
                // Take last 20 bytes for address
                val addressBytes = hash.copyOfRange(hash.size - 20, hash.size)
                "0x" + addressBytes.joinToString("") { "%02x".format(it) }
            }
            coin == CoinType.BITCOIN -> {
                // SHA-256 then RIPEMD-160 of compressed public key
                val sha256 = MessageDigest.getInstance("SHA-256")
                val shaHash = sha256.digest(publicKeyEncoded)
                val ripemd160Digest = RIPEMD160Digest()
                ripemd160Digest.update(shaHash, 0, shaHash.size)
                val hash = ByteArray(20)
                ripemd160Digest.doFinal(hash, 0)
                // Mainnet P2PKH: 0x00 prefix + hash + checksum
                val versionedHash = byteArrayOf(0x00) + hash
                // Checksum is the first 4 bytes of double SHA-256, so the payload is 1 + 20 + 4 =
                // 25 bytes. digest() resets the MessageDigest, so reusing it is fine.
                val chk1 = sha256.digest(versionedHash)
                val chk2 = sha256.digest(chk1)
                val fullAddress = versionedHash + chk2.copyOfRange(0, 4)
                LocalWallet.base58Encode(fullAddress)
            }
            else -> "0x" + publicKeyEncoded.joinToString("") { "%02x".format(it) }
        }

        // publicKey holds the 33-byte compressed form for every secp256k1 coin.
        return DerivedKey(coin, seed.copyOfRange(0, 32), publicKeyEncoded, address, coin.derivationPath)
    }
}
