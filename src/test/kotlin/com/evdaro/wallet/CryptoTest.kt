/*
 * Checks the wallet's key and address code directly, with no UI: seed derivation from a recovery
 * phrase, SS58 and base58 encoding, Ed25519 signing checked with BouncyCastle, per-coin HD
 * derivation, and the wallet managers that persist several wallets. Each manager is built on the
 * shared context from AppTest, so what one call stores is what later calls read back. Because
 * every test uses the same fixed phrase, derived values can be compared with known hex and address
 * strings.
 */
package com.evdaro.wallet

import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.HDWallet
import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.WalletManager
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest : AppTest() {
    private val phrase = "abandon ".repeat(11) + "about"

    /**
     * Formats each byte as two lowercase hex digits and treats negative bytes as unsigned, so byte
     * -44 gives "d4" and 10 gives "0a". The tests use it to compare key arrays by content.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * Parses hex two characters per byte, so "d435" gives 0xd4 and 0x35. toInt(16) yields 0..255
     * and toByte keeps the low eight bits, so 0xd4 becomes -44. A trailing odd character is
     * dropped.
     */
    private fun bytes(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun bip39SeedOfImportedPhrase() {
        val wm = MultiWalletManager(context)
        wm.importWallet(phrase)
        assertEquals("5eb00bbddcf069084889a8ab9155568165f5c453ccb85e70811aaed6f6da5fc19a5ac40b389cd370d086206dec8aa6c43daea6690f20ad3d8d48b2d2ce9e38e4", wm.getSeedHex())
        assertEquals(phrase, wm.getMnemonic())
        // This phrase differs only in its last word, which carries the BIP39 checksum, so the
        // import is expected to fail and return null.
        assertNull(wm.importWallet("abandon ".repeat(11) + "abandon"))
        // A freshly generated phrase must pass validation and have exactly 12 words.
        assertTrue(LocalWallet.generateMnemonic().let { LocalWallet.isValidMnemonic(it) && it.split(" ").size == 12 })
    }

    @Test
    fun ss58AddressAndCheck() {
        // The fixed expected string pins down the whole encoding: prefix, key bytes and checksum.
        val address = LocalWallet.ss58Encode(bytes("d43593c715fdd31c61141abd04a99fd6822c8558854ccde39a5684e7a56da27d"), 42)
        assertEquals("5GrwvaEF5zXb26Fz9rcQpDWS57CtERHpNehXCPcNoHGKutQY", address)
        assertTrue(LocalWallet.isValidAddress(address))
        // Character 10 of the address is 'X'. Turning it into 'Y' stays within the base58 alphabet
        // but breaks the checksum, so validation must fail.
        assertFalse(LocalWallet.isValidAddress(address.replaceRange(10, 11, "Y")))
        // isValidAddress still refuses a string that ss58Encode itself produced with prefix 0, so
        // validation checks more than the checksum.
        assertFalse(LocalWallet.isValidAddress(LocalWallet.ss58Encode(ByteArray(32), 0)))
        // Each leading zero byte becomes one '1', so two zero bytes encode to "11".
        assertEquals("11", LocalWallet.base58Encode(ByteArray(2)))
    }

    @Test
    fun signatureVerifiesWithDerivedKey() {
        // deriveKeyPair on this seed gives the same address as the COCO entry of HD derivation
        // (see below), so this signs with that wallet key.
        val kp = LocalWallet.deriveKeyPair(LocalWallet.mnemonicToSeed(phrase))
        val sig = LocalWallet.sign(kp.privateKey, "vote".toByteArray())
        // Verification uses BouncyCastle's Ed25519 rather than the app's code, so the check does
        // not depend on the app's own verifier.
        fun verifies(msg: String) = Ed25519Signer().run {
            // The length comes from the string, which matches the byte count only because these
            // messages are ASCII.
            init(false, Ed25519PublicKeyParameters(kp.publicKey, 0)); update(msg.toByteArray(), 0, msg.length); verifySignature(sig)
        }
        assertTrue(verifies("vote"))
        // A one-character change must make the same signature fail.
        assertFalse(verifies("vote!"))
    }

    @Test
    fun hdWalletAddressForms() {
        val seed = LocalWallet.mnemonicToSeed(phrase)
        val keys = HDWallet.deriveAllKeys(seed)
        // deriveAllKeys returns an entry for every CoinType and no others.
        assertEquals(CoinType.entries.toSet(), keys.keys)
        // HD derivation for COCO and the single-key path of LocalWallet must agree on the address.
        assertEquals(LocalWallet.deriveKeyPair(seed).address, keys[CoinType.COCO]!!.address)
        // The BIP44 addresses that other wallets give this phrase
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", keys[CoinType.BITCOIN]!!.address)
        val eth = keys[CoinType.ETHEREUM]!!.address
        assertEquals("0x9858effd232b4033e47d90003d41ec34ecaeda94", eth)
        // USDC and USDT share the Ethereum address.
        assertEquals(eth, keys[CoinType.USDC]!!.address)
        assertEquals(eth, keys[CoinType.USDT]!!.address)
        // The Solana address is the base58 form of its public key.
        assertEquals(LocalWallet.base58Encode(keys[CoinType.SOLANA]!!.publicKey), keys[CoinType.SOLANA]!!.address)
        // Solana's private key must differ from COCO's even though both come from one seed. The
        // keys are compared as hex because arrays compare by identity.
        assertNotEquals(hex(keys[CoinType.SOLANA]!!.privateKey), hex(keys[CoinType.COCO]!!.privateKey))
    }

    @Test
    fun multiWalletManagerKeepsSeveralWallets() {
        val wm = MultiWalletManager(context)
        val a = wm.createWallet("A")
        val b = wm.importWallet(phrase, "B")!!
        // Importing makes the new wallet active.
        assertEquals(b.id, wm.getActiveWalletId())
        // getAllWallets lists wallets in the order they were added.
        assertEquals(listOf("A", "B"), wm.getAllWallets().map { it.name })
        val bCoco = wm.getAddress(CoinType.COCO)!!
        // Looking up an address maps it back to the wallet id that owns it.
        assertEquals(b.id, wm.findWalletByAddress(bCoco))
        assertTrue(wm.switchWallet(a.id))
        // Switching changes which wallet getAddress reads, so A's COCO address differs from B's.
        assertNotEquals(bCoco, wm.getAddress(CoinType.COCO))
        assertEquals(6, wm.getAllAddresses().size)
        // The stored private key must regenerate the shown address.
        assertEquals(LocalWallet.deriveKeyPair(wm.getPrivateKey(CoinType.COCO)!!).address, wm.getAddress(CoinType.COCO))
        assertTrue(wm.renameWallet(a.id, "Savings"))
        assertEquals("Savings", wm.getWalletProfile(a.id)!!.getDisplayName())
        assertTrue(wm.deleteWallet(a.id))
        // Deleting the active wallet makes the remaining one active.
        assertEquals(b.id, wm.getActiveWalletId())
        assertNull(wm.findWalletByAddress("5Unknown"))
        // A deleted id can no longer be switched to.
        assertFalse(wm.switchWallet(a.id))
        // A raw 32-byte seed with an "0x" prefix is accepted. It is stored without the prefix, and
        // since it has no phrase, the mnemonic reads null.
        val raw = wm.importFromSeed("0x" + "ab".repeat(32))!!
        assertEquals("ab".repeat(32), wm.getSeedHex())
        assertNull(wm.getMnemonic())
        assertEquals(raw.id, wm.getActiveWalletId())
        // 62 hex digits, which is 31 bytes, are refused.
        assertNull(wm.importFromSeed("ab".repeat(31)))
    }

    @Suppress("DEPRECATION")
    @Test
    fun legacyWalletManagerWrapsActiveCocoKeys() {
        // The deprecated WalletManager is expected to read and write through the active wallet's
        // COCO keys.
        val wm = WalletManager(context)
        val kp = wm.createWallet()
        assertTrue(wm.hasWallet())
        assertEquals(kp.address, wm.getAddress())
        assertEquals(hex(kp.publicKey), hex(wm.getPublicKey()!!))
        assertNull(wm.importWallet("not a phrase"))
        // An imported phrase yields the same address as deriving it by hand.
        assertEquals(LocalWallet.deriveKeyPair(LocalWallet.mnemonicToSeed(phrase)).address, wm.importWallet(phrase)!!.address)
        // Deleting removes the imported, active wallet, so the created wallet's address comes
        // back.
        wm.deleteWallet()
        assertEquals(kp.address, wm.getAddress())
    }
}
