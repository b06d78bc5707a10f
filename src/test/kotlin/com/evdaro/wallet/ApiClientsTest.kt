/*
 * Exercises each chain client, AuthApi, WalletSync, VotingApi and ClaimApi over HTTP against
 * BackendStub at BackendStub.BASE. Keys come from one fixed recovery phrase, so every address is
 * the same on each run. AppTest resets BackendStub before each test. Failures are checked through
 * failure(), which returns the ApiException so that its status and message can be compared.
 */
package com.evdaro.wallet

import com.evdaro.wallet.crypto.ApiException
import com.evdaro.wallet.crypto.AuthApi
import com.evdaro.wallet.crypto.BitcoinRpcClient
import com.evdaro.wallet.crypto.ClaimApi
import com.evdaro.wallet.crypto.CoCoChainClient
import com.evdaro.wallet.crypto.CoinType
import com.evdaro.wallet.crypto.EthereumRpcClient
import com.evdaro.wallet.crypto.HDWallet
import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.SolanaRpcClient
import com.evdaro.wallet.crypto.VotingApi
import com.evdaro.wallet.crypto.WalletSync
import com.evdaro.wallet.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The chain and API clients against the backend stand-in. */
class ApiClientsTest : AppTest() {
    private val base = BackendStub.BASE
    /**
     * deriveAllKeys yields one key set per coin. address() throws NullPointerException for a coin
     * it lacks.
     */
    private val keys = HDWallet.deriveAllKeys(LocalWallet.mnemonicToSeed("abandon ".repeat(11) + "about"))
    private fun address(coin: CoinType) = keys[coin]!!.address

    /**
     * No exception, or an exception of another type, both end as AssertionError, so a test cannot
     * pass on the wrong failure.
     */
    private fun failure(block: () -> Unit): ApiException =
        runCatching(block).exceptionOrNull() as? ApiException ?: throw AssertionError("no ApiException")

    @Test
    fun chainClientsReadBalancesAndCheckAddresses() {
        val eth = address(CoinType.ETHEREUM)
        BackendStub.setNodeBalance(address(CoinType.BITCOIN), "150000")
        BackendStub.setNodeBalance(eth, "1000000000000000000")
        // The USDC balance is stored under its ERC-20 contract. USDT has no balance set and reads
        // "0".
        BackendStub.setNodeBalance(eth, "2500000", CoinType.USDC.erc20Contract)
        BackendStub.setNodeBalance(address(CoinType.SOLANA), "42")
        assertEquals("150000", BitcoinRpcClient(base).getBalance(address(CoinType.BITCOIN), CoinType.BITCOIN))
        // One EthereumRpcClient serves ETH, USDC and USDT, chosen by the coin argument.
        val ethClient = EthereumRpcClient("$base/rpc")
        assertEquals("1000000000000000000", ethClient.getBalance(eth, CoinType.ETHEREUM))
        assertEquals("2500000", ethClient.getBalance(eth, CoinType.USDC))
        assertEquals("0", ethClient.getBalance(eth, CoinType.USDT))
        assertEquals("42", SolanaRpcClient("$base/rpc").getBalance(address(CoinType.SOLANA), CoinType.SOLANA))
        // Port 1 on localhost is unreachable, and BitcoinRpcClient reports "0" there instead of
        // throwing.
        assertEquals("0", BitcoinRpcClient("http://127.0.0.1:1").getBalance(address(CoinType.BITCOIN), CoinType.BITCOIN))

        assertTrue(BitcoinRpcClient(base).isValidAddress(address(CoinType.BITCOIN), CoinType.BITCOIN))
        assertFalse(BitcoinRpcClient(base).isValidAddress(eth, CoinType.BITCOIN))
        assertTrue(ethClient.isValidAddress(eth, CoinType.USDT))
        // Dropping one character must make the address fail the check.
        assertFalse(ethClient.isValidAddress(eth.dropLast(1), CoinType.ETHEREUM))
        assertTrue(SolanaRpcClient(base).isValidAddress(address(CoinType.SOLANA), CoinType.SOLANA))
        assertTrue(CoCoChainClient(base).isValidAddress(address(CoinType.COCO), CoinType.COCO))
        assertFalse(CoCoChainClient(base).isValidAddress(address(CoinType.SOLANA), CoinType.COCO))
    }

    @Test
    fun cocoTransferIsSignedOnDeviceAndMovesFunds() {
        val from = keys[CoinType.COCO]!!
        // The recipient key comes from 32 bytes of 7, independent of the phrase.
        val to = LocalWallet.deriveKeyPair(ByteArray(32) { 7 }).address
        BackendStub.fund(from.address, 5_000_000_000_000)
        val client = CoCoChainClient(base)
        // Trace: 5,000,000,000,000 funded and 2,000,000,000,000 sent leaves the recipient with
        // 2e12 and the sender with 3e12, so no fee is deducted.
        assertNotNull(client.submitTransfer(from.privateKey, to, "2000000000000", CoinType.COCO))
        assertEquals("2000000000000", client.getBalance(to, CoinType.COCO))
        assertEquals("3000000000000", client.getBalance(from.address, CoinType.COCO))
        // CoCoChainClient returns null for a non-COCO coin and moves nothing.
        assertNull(client.submitTransfer(from.privateKey, to, "1000000000000", CoinType.USDT))
        assertEquals("3000000000000", client.getBalance(from.address, CoinType.COCO))
        // 9e12 is more than the 3e12 left, so the server answers 400.
        val poor = failure { client.submitTransfer(from.privateKey, to, "9000000000000", CoinType.COCO) }
        assertEquals(400 to "Insufficient balance", poor.status to poor.message)
        assertEquals("Invalid recipient address", failure { client.submitTransfer(from.privateKey, "5bad", "1", CoinType.COCO) }.message)
    }

    @Test
    fun authApiFailuresCarryServerStatusAndMessage() {
        val api = AuthApi(base)
        api.register("bob@example.com", "password1", "Bob")
        // A second registration with the same email gets 409.
        val taken = failure { api.register("bob@example.com", "password1") }
        assertEquals(409, taken.status)
        assertEquals(401, failure { api.login("bob@example.com", "wrong-password") }.status)
        val session = api.login("bob@example.com", "password1")
        assertEquals("Bob", api.me(session.token).getJSONObject("user").getString("name"))
        assertEquals(401, failure { api.me("forged") }.status)
        // An unreachable host gives an ApiException with status 0.
        assertEquals(0, failure { AuthApi("http://127.0.0.1:1").me("t") }.status)
        BackendStub.enableTotp("bob@example.com")
        // With TOTP on, the correct password alone raises TotpRequiredException.
        assertTrue(runCatching { api.login("bob@example.com", "password1") }.exceptionOrNull() is AuthApi.TotpRequiredException)
    }

    @Test
    fun walletSyncSavesEveryLocalWallet() {
        val wm = MultiWalletManager(context)
        wm.createWallet("One"); wm.createWallet("Two")
        val api = AuthApi(base)
        api.register("cy@example.com", "password1")
        val token = api.login("cy@example.com", "password1").token
        // saveAll returns how many wallets it saved. With a forged token it returns 0 instead of
        // throwing.
        assertEquals(2, WalletSync.saveAll(wm, api, token))
        assertEquals(setOf("One", "Two"), api.wallets(token).map { it.label }.toSet())
        assertTrue(api.wallets(token).all { it.appCompatible && !it.hasBackup })
        assertEquals(0, WalletSync.saveAll(wm, api, "forged"))
        // Checks WalletAuth.status in the Robolectric environment.
        assertTrue(WalletAuth.status(context).startsWith("Biometric: available"))
    }

    @Test
    fun votingApiListsElectionsAndResults() {
        val id = BackendStub.addElection("Budget", listOf("Yes", "No"), weighted = true, snapshotId = "snap-1")
        val api = VotingApi(base)
        assertEquals(listOf("Budget"), api.getElections().map { it.name })
        assertEquals(listOf("Yes", "No"), api.getElection(id).options)
        // id + 1 was never added, so the lookup gets 404.
        assertEquals(404, failure { api.getElection(id + 1) }.status)
        assertTrue(api.getGovernanceElection(id).getBoolean("weighted"))
        val voter = keys[CoinType.COCO]!!
        val prep = api.prepareCast(id, 1, voter.address)
        // Decodes hex the same way VotingFragment.hexToBytes does, but without the prefix
        // handling.
        val payload = ByteArray(prep.payloadHex.length / 2) { prep.payloadHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        api.submitCast(id, 1, voter.address, voter.publicKey, LocalWallet.sign(voter.privateKey, payload))
        // One vote for option index 1 gives counts [0, 1] and percentages [0, 100].
        assertEquals(listOf(0, 1), api.getResults(id).map { it.count })
        assertEquals(listOf(0, 100), api.getResults(id).map { it.pct })
    }

    @Test
    fun claimApiMakesRegisteredWallet() {
        val auth = AuthApi(base)
        auth.register("dee@example.com", "password1")
        val token = auth.login("dee@example.com", "password1").token
        val claim = ClaimApi(base)
        // Without a token the claim is refused with 401.
        assertEquals(401, failure { claim.claim("123-45-6789", "Dee") }.status)
        val result = claim.claim("123-45-6789", "Dee", null, token)
        // The returned address must equal the one re-derived from the returned phrase.
        assertEquals(LocalWallet.deriveKeyPair(LocalWallet.mnemonicToSeed(result.mnemonic)).address, result.address)
        val status = claim.status(result.address)
        assertTrue(status.registered && status.kycApproved)
        assertEquals("National Registry", status.registryName)
        // The fixed phrase's own COCO address is not registered.
        assertFalse(claim.status(address(CoinType.COCO)).registered)
        // The same number without dashes is refused with 409.
        assertEquals(409, failure { claim.claim("123456789", "Dee", null, token) }.status)
    }
}
