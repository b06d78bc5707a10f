// Stand-in for the wallet's backend server and the three public chain nodes: a small working in-memory HTTP server for the tests and the start.
package com.evdaro.wallet.stubs

import com.evdaro.wallet.crypto.LocalWallet
import com.google.common.io.BaseEncoding
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The backend on 127.0.0.1:4000 (CoinType.COCO.testnetRpc): accounts with passwords and TOTP,
 * bearer tokens, saved wallets and seed backups, elections with signed votes, the named registry,
 * a COCO ledger with signed transfers; plus the Bitcoin (GET /address/{a}), Ethereum and Solana
 * (POST /rpc) nodes reporting balances set by [setNodeBalance]. All state lives in memory.
 */
object BackendStub {
    const val BASE = "http://127.0.0.1:4000"
    private const val PORT = 4000
    private const val REGISTRY_NAME = "National Registry"

    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Wallet(val address: String, var label: String?, var curve: String, var network: String, var mnemonic: String? = null)
    private class Account(val email: String, val password: String, val name: String, var totpSecret: String? = null) {
        val wallets = LinkedHashMap<String, Wallet>()
    }
    private class Election(val id: Int, val name: String, val options: List<String>, val status: String,
                           val weighted: Boolean, val snapshotId: String?, val startBlock: Int) {
        val votes = LinkedHashMap<String, Int>() // voter address -> option index
    }
    private class RegistryEntry(val ssn: String, val name: String, val dob: String?)
    private class Transfer(val from: String, val to: String, val amount: BigInteger, val payload: ByteArray)
    private class Token(val email: String, val partial: Boolean)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()          // lower-case email -> account
    private val tokens = HashMap<String, Token>()
    private val elections = LinkedHashMap<Int, Election>()
    private val preparedVotes = HashMap<Triple<Int, Int, String>, ByteArray>() // (election, option, address) -> payload
    private val registry = LinkedHashMap<String, RegistryEntry>() // address -> entry
    private val ledger = HashMap<String, BigInteger>()
    private val transfers = HashMap<String, Transfer>()        // ctxId -> prepared transfer
    private val nodeBalances = HashMap<String, BigInteger>()   // nodeKey(address, contract) -> balance
    private var nextElection = 1; private var nextNonce = 1; private var nextCtx = 1; private var block = 1
    @Volatile private var server: HttpServer? = null

    // ---- public API for tests ----

    /** Starts the server once (idempotent); returns [BASE]. */
    fun start(): String = synchronized(this) {
        if (server == null) server = bind()
        BASE
    }

    fun reset() = synchronized(lock) {
        accounts.clear(); tokens.clear(); elections.clear(); preparedVotes.clear(); registry.clear()
        ledger.clear(); transfers.clear(); nodeBalances.clear()
        nextElection = 1; nextNonce = 1; nextCtx = 1; block = 1
    }

    fun addElection(
        name: String, options: List<String>, status: String = "active",
        weighted: Boolean = false, snapshotId: String? = null,
    ): Int = synchronized(lock) {
        val id = nextElection++
        elections[id] = Election(id, name, options.toList(), status, weighted, snapshotId, block)
        id
    }

    /** Adds [amount] base units (12 decimals) to [address] on the COCO ledger. */
    fun fund(address: String, amount: Long) = synchronized(lock) {
        ledger[address] = balanceOf(address) + BigInteger.valueOf(amount)
    }

    /** Turns 2FA on for an existing account; returns its new Base32 secret. */
    fun enableTotp(email: String): String = synchronized(lock) {
        val acc = accounts[email.trim().lowercase()] ?: throw IllegalArgumentException("No account $email")
        BaseEncoding.base32().encode(ByteArray(20).also { random.nextBytes(it) }).also { acc.totpSecret = it }
    }

    /** RFC 6238 code: HMAC-SHA1, 30 s steps, 6 digits. */
    fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(BaseEncoding.base32().decode(secret), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000L).array())
        val o = h[h.size - 1].toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (bin % 1_000_000).toString().padStart(6, '0')
    }

    /** Sets the balance a public chain node reports: BTC/SOL/ETH by address, ERC-20 by (contract, address). */
    fun setNodeBalance(address: String, amount: String, contract: String? = null) = synchronized(lock) {
        nodeBalances[nodeKey(address, contract)] = BigInteger(amount.trim())
    }

    /** Option index -> number of votes, for the options that have any. */
    fun votesOf(electionId: Int): Map<Int, Int> = synchronized(lock) {
        elections[electionId]?.votes?.values?.groupingBy { it }?.eachCount()?.toSortedMap() ?: emptyMap()
    }

    // ---- HTTP plumbing ----

    private fun bind(): HttpServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 50)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        // The dispatcher thread inherits its daemon flag from the thread that starts it.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        return s
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out = try {
            val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
            val key = "${ex.requestMethod} $path"
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Only a JSON object body is parsed, so a JSON-RPC batch array or malformed JSON sent
            // to /rpc gets HTTP 400, not the batch reply or JSON-RPC parse error that a real
            // Ethereum or Solana node gives.
            val body = if (text.isBlank()) JSONObject() else
                runCatching { JSONObject(text) }.getOrElse { throw HttpError(400, "Invalid JSON") }
            val bearer = ex.requestHeaders.getFirst("Authorization")
                ?.let { Regex("^Bearer\\s+(\\S+)$", RegexOption.IGNORE_CASE).find(it.trim())?.groupValues?.get(1) }
            synchronized(lock) { route(key, query(ex.requestURI.rawQuery), body, bearer) }
        } catch (e: HttpError) {
            status = e.status; JSONObject().put("error", e.message)
        } catch (e: Exception) {
            status = 500; JSONObject().put("error", e.toString())
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('='); val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** The last path segment after [prefix] ("GET /x/"), or null when [key] is not that route. */
    private fun tail(key: String, prefix: String): String? =
        if (key.startsWith(prefix)) key.substring(prefix.length).takeIf { it.isNotEmpty() && '/' !in it } else null

    private fun route(key: String, q: Map<String, String>, b: JSONObject, token: String?): JSONObject {
        when (key) {
            "POST /api/auth/register" -> return register(b)
            "POST /api/auth/login" -> return login(b)
            "POST /api/auth/login-totp" -> return loginTotp(b, token)
            "GET /api/auth/me" -> return obj("user" to userJson(account(token)))
            "POST /api/auth/save-wallet" -> return obj("ok" to true, "wallet" to walletJson(wallet(account(token), b)))
            "GET /api/auth/wallets" -> return obj("wallets" to JSONArray(account(token).wallets.values.map(::walletJson)))
            "POST /api/auth/wallet/backup" -> return backup(account(token), b)
            "POST /api/auth/wallet/restore" -> return restore(account(token), b)
            "GET /api/voting/elections" -> {
                val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
                val limit = q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 100
                return obj("elections" to JSONArray(elections.values.drop(offset).take(limit).map(::electionJson)))
            }
            "POST /api/voting/prepare-cast" -> return prepareCast(b)
            "POST /api/voting/submit-cast" -> return submitCast(b)
            "POST /api/registry/claim" -> { account(token); return claim(b) }
            "POST /api/chain/mainnet/balance" -> {
                val address = required(b, "address")
                return obj("address" to address, "coco" to balanceOf(address).toString(), "bridgedAssets" to JSONArray())
            }
            "POST /api/chain/mainnet/prepare-transfer" -> return prepareTransfer(b)
            "POST /api/chain/mainnet/submit-transfer" -> return submitTransfer(b)
            "POST /rpc" -> return rpc(b)
        }
        tail(key, "GET /api/voting/election/")?.let { return electionJson(election(it)) }
        tail(key, "GET /api/voting/results/")?.let { return results(election(it)) }
        tail(key, "GET /api/governance/election/")?.let { id ->
            val e = election(id)
            return obj("electionId" to e.id, "weighted" to e.weighted,
                "snapshot" to e.snapshotId?.let { obj("snapshotId" to it) })
        }
        tail(key, "GET /api/registry/status/")?.let { return registryStatus(it, q["electionId"]?.toIntOrNull()) }
        // Any path segment counts as an address here, and only funded_txo_sum carries the set
        // balance, with spent_txo_sum fixed at 0 and no counts or mempool_stats; the Bitcoin
        // address API it imitates rejects invalid addresses and reports the address's real
        // outputs.
        tail(key, "GET /address/")?.let { a ->
            return obj("address" to a, "chain_stats" to obj("funded_txo_sum" to node(a, null), "spent_txo_sum" to 0))
        }
        throw HttpError(404, "Not found")
    }

    // ---- accounts ----

    private fun register(b: JSONObject): JSONObject {
        val email = required(b, "username").lowercase()
        val password = b.optString("password", "")
        if (password.length < 8) throw HttpError(400, "Password must be at least 8 characters")
        if (email in accounts) throw HttpError(409, "An account with this email already exists")
        val acc = Account(email, password, str(b, "name").ifEmpty { email.substringBefore('@') })
        accounts[email] = acc
        return obj("ok" to true, "user" to userJson(acc))
    }

    private fun login(b: JSONObject): JSONObject {
        val acc = accounts[str(b, "username").lowercase()]
        if (acc == null || acc.password != b.optString("password", "")) throw HttpError(401, "Invalid email or password")
        if (acc.totpSecret != null) return obj("requires_totp" to true, "token" to newToken(acc, partial = true))
        return session(acc)
    }

    private fun loginTotp(b: JSONObject, token: String?): JSONObject {
        val t = tokens[token.orEmpty()]?.takeIf { it.partial } ?: throw HttpError(401, "Unauthorized")
        val acc = accounts[t.email] ?: throw HttpError(401, "Unauthorized")
        val secret = acc.totpSecret ?: throw HttpError(401, "Unauthorized")
        val code = str(b, "code").filter { it.isDigit() }
        val now = System.currentTimeMillis()
        if ((-1..1).none { totp(secret, now + it * 30_000L) == code }) throw HttpError(401, "Invalid 2FA code")
        tokens.remove(token)
        return session(acc)
    }

    private fun session(acc: Account) = obj("token" to newToken(acc, partial = false), "user" to userJson(acc))
    private fun newToken(acc: Account, partial: Boolean): String {
        val token = (if (partial) "p" else "t") + hex(ByteArray(24).also { random.nextBytes(it) })
        tokens[token] = Token(acc.email, partial)
        return token
    }

    private fun account(token: String?): Account {
        val t = tokens[token.orEmpty()]?.takeIf { !it.partial } ?: throw HttpError(401, "Unauthorized")
        return accounts[t.email] ?: throw HttpError(401, "Unauthorized")
    }

    private fun wallet(acc: Account, b: JSONObject): Wallet {
        val address = required(b, "address")
        val w = acc.wallets.getOrPut(address) { Wallet(address, null, "ed25519", "mainnet") }
        str(b, "curve").takeIf { it.isNotEmpty() }?.let { w.curve = it }
        str(b, "network").takeIf { it.isNotEmpty() }?.let { w.network = it }
        str(b, "label").takeIf { it.isNotEmpty() }?.let { w.label = it }
        return w
    }

    private fun checkPassword(acc: Account, b: JSONObject) {
        if (b.optString("password", "") != acc.password) throw HttpError(401, "Wrong password")
    }

    private fun backup(acc: Account, b: JSONObject): JSONObject {
        checkPassword(acc, b)
        val mnemonic = required(b, "mnemonic")
        val w = wallet(acc, b).also { it.mnemonic = mnemonic }
        return obj("ok" to true, "wallet" to walletJson(w))
    }

    private fun restore(acc: Account, b: JSONObject): JSONObject {
        checkPassword(acc, b)
        val w = acc.wallets[required(b, "address")]?.takeIf { it.mnemonic != null }
            ?: throw HttpError(404, "No seed backup for this address")
        return obj("address" to w.address, "mnemonic" to w.mnemonic, "curve" to w.curve, "network" to w.network, "label" to w.label)
    }

    private fun userJson(acc: Account) = obj("email" to acc.email, "name" to acc.name)
    private fun walletJson(w: Wallet) = obj("address" to w.address, "label" to w.label, "curve" to w.curve,
        "network" to w.network, "hasBackup" to (w.mnemonic != null))

    // ---- voting ----

    private fun election(id: String): Election = id.toIntOrNull()?.let { elections[it] } ?: throw HttpError(404, "Election not found")

    private fun electionJson(e: Election) = obj(
        "id" to e.id, "assetId" to 1000 + e.id, "name" to e.name, "voteType" to (if (e.weighted) "weighted" else "single"),
        "options" to JSONArray(e.options), "startBlock" to e.startBlock, "endBlock" to e.startBlock + 100_000,
        "status" to e.status, "totalVotes" to e.votes.size, "tokenPrice" to 1,
    )

    private fun results(e: Election): JSONObject {
        val total = e.votes.size
        val rows = e.options.mapIndexed { i, option ->
            val count = e.votes.values.count { it == i }
            obj("option" to option, "count" to count, "pct" to if (total == 0) 0 else Math.round(count * 100.0 / total).toInt())
        }
        return obj("electionId" to e.id, "totalVotes" to total, "pct" to JSONArray(rows))
    }

    /** Checks election, option and address of a cast; returns (election, option, address). */
    private fun castArgs(b: JSONObject): Triple<Election, Int, String> {
        val e = elections[b.optInt("electionId", -1)] ?: throw HttpError(400, "Unknown election")
        if (e.status != "active") throw HttpError(400, "Election is not active")
        val option = b.optInt("optionIndex", -1)
        if (option !in e.options.indices) throw HttpError(400, "Invalid option")
        val address = str(b, "address")
        if (!LocalWallet.isValidAddress(address)) throw HttpError(400, "Invalid address")
        if (address in e.votes) throw HttpError(409, "Already voted")
        return Triple(e, option, address)
    }

    private fun prepareCast(b: JSONObject): JSONObject {
        val (e, option, address) = castArgs(b)
        val nonce = nextNonce++
        val payload = "coco-vote:${e.id}:$option:$address:$nonce".toByteArray(Charsets.UTF_8)
        preparedVotes[Triple(e.id, option, address)] = payload
        return obj("payload" to hex(payload), "methodHex" to hex("vote".toByteArray()), "nonce" to nonce,
            "blockNumber" to block, "blockHash" to blockHash(block), "genesisHash" to blockHash(0))
    }

    private fun submitCast(b: JSONObject): JSONObject {
        val (e, option, address) = castArgs(b)
        val payload = preparedVotes[Triple(e.id, option, address)] ?: throw HttpError(400, "Vote was not prepared")
        val sig = checkSigned(address, b, payload)
        preparedVotes.remove(Triple(e.id, option, address))
        e.votes[address] = option
        block++
        return obj("txHash" to "0x" + hex(sha256(payload + sig)), "blockNumber" to block)
    }

    // ---- registry ----

    private fun claim(b: JSONObject): JSONObject {
        val ssn = str(b, "ssn").filter { it.isLetterOrDigit() }
        val name = str(b, "name")
        if (ssn.isEmpty() || name.isEmpty()) throw HttpError(400, "ssn and name are required")
        if (registry.values.any { it.ssn == ssn }) throw HttpError(409, "This SSN has already been claimed")
        val mnemonic = LocalWallet.generateMnemonic()
        val address = LocalWallet.deriveKeyPair(LocalWallet.mnemonicToSeed(mnemonic)).address
        registry[address] = RegistryEntry(ssn, name, str(b, "dob").ifEmpty { null })
        return obj("mnemonic" to mnemonic, "address" to address, "registry" to REGISTRY_NAME, "kycApproved" to true)
    }

    private fun registryStatus(address: String, electionId: Int?): JSONObject {
        val entry = registry[address]
        val tokenBalance = when {
            electionId == null -> balanceOf(address).toString()
            entry != null && elections[electionId]?.votes?.containsKey(address) != true -> "1"
            else -> "0"
        }
        return obj("address" to address, "registered" to (entry != null), "kycApproved" to (entry != null),
            "entry" to entry?.let { obj("status" to "active", "registry_name" to REGISTRY_NAME) },
            "tokenBalance" to tokenBalance)
    }

    // ---- COCO ledger ----

    private fun balanceOf(address: String): BigInteger = ledger[address] ?: BigInteger.ZERO

    /** Checks from, to, amount and the funds; returns (from, to, amount). */
    private fun transferArgs(b: JSONObject): Triple<String, String, BigInteger> {
        val from = str(b, "from"); val to = str(b, "to")
        if (!LocalWallet.isValidAddress(from) || !LocalWallet.isValidAddress(to)) throw HttpError(400, "Invalid address")
        val amount = str(b, "amount").takeIf { it.matches(Regex("\\d+")) }?.let(::BigInteger)
        if (amount == null || amount.signum() <= 0) throw HttpError(400, "Invalid amount")
        if (balanceOf(from) < amount) throw HttpError(400, "Insufficient balance")
        return Triple(from, to, amount)
    }

    private fun prepareTransfer(b: JSONObject): JSONObject {
        val (from, to, amount) = transferArgs(b)
        val ctxId = "ctx-${nextCtx++}"
        val payload = "coco-transfer:$from:$to:$amount:$ctxId".toByteArray(Charsets.UTF_8)
        transfers[ctxId] = Transfer(from, to, amount, payload)
        return obj("payload" to hex(payload), "ctxId" to ctxId, "blockNumber" to block)
    }

    private fun submitTransfer(b: JSONObject): JSONObject {
        val (from, to, amount) = transferArgs(b)
        val ctxId = str(b, "ctxId")
        val t = transfers[ctxId] ?: throw HttpError(400, "Unknown transfer context")
        if (t.from != from || t.to != to || t.amount != amount) throw HttpError(400, "Transfer does not match its prepared context")
        val sig = checkSigned(from, b, t.payload)
        transfers.remove(ctxId)
        ledger[from] = balanceOf(from) - amount
        ledger[to] = balanceOf(to) + amount
        block++
        return obj("status" to "ok", "blockHash" to "0x" + hex(sha256(t.payload + sig)), "blockNumber" to block)
    }

    /** The public key must be [address]'s and the Ed25519 signature must verify over [payload]; returns the signature. */
    private fun checkSigned(address: String, b: JSONObject, payload: ByteArray): ByteArray {
        val pub = unhex(str(b, "publicKey"))?.takeIf { it.size == 32 } ?: throw HttpError(400, "Invalid public key")
        if (LocalWallet.ss58Encode(pub, LocalWallet.COCO_PREFIX) != address) throw HttpError(400, "Public key does not match address")
        val sig = unhex(str(b, "signature"))?.takeIf { it.size == 64 } ?: throw HttpError(400, "Invalid signature")
        val ok = Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(pub, 0)); update(payload, 0, payload.size); verifySignature(sig)
        }
        if (!ok) throw HttpError(400, "Invalid signature")
        return sig
    }

    // ---- public chain nodes ----

    /** 0x addresses and contracts compare case-insensitively; BTC and SOL addresses exactly. */
    private fun nodeKey(address: String, contract: String?): String {
        val a = address.trim().let { if (it.startsWith("0x", ignoreCase = true)) it.lowercase() else it }
        return if (contract == null) a else "${contract.trim().lowercase()}|$a"
    }
    private fun node(address: String, contract: String?): BigInteger = nodeBalances[nodeKey(address, contract)] ?: BigInteger.ZERO

    private fun rpc(b: JSONObject): JSONObject {
        val out = obj("jsonrpc" to "2.0", "id" to b.opt("id"))
        val method = b.optString("method")
        // Only these three methods are served; other calls that real nodes answer, such as
        // eth_blockNumber, eth_chainId or getLatestBlockhash, get Method not found.
        if (method !in setOf("eth_getBalance", "eth_call", "getBalance")) {
            return out.put("error", obj("code" to -32601, "message" to "Method not found"))
        }
        // Like the real nodes, params must be a JSON array. (A Kotlin List put into Android's
        // JSONObject is sent as the string "[a, b]", which a node rejects.)
        val params = b.opt("params") as? JSONArray
            ?: return out.put("error", obj("code" to -32602, "message" to "Invalid params: expected an array"))
        // The block tag of eth_getBalance and any config object of getBalance are ignored, so the
        // current set balance is always reported, and a missing or malformed address reads as zero
        // rather than the invalid-params error real nodes return.
        return when (method) {
            "eth_getBalance" -> out.put("result", "0x" + node(params.optString(0), null).toString(16))
            "getBalance" -> out.put("result", obj("context" to obj("slot" to block), "value" to node(params.optString(0), null)))
            else -> { // eth_call: only ERC-20 balanceOf(address)
                val call = params.optJSONObject(0)
                val data = call?.optString("data").orEmpty().lowercase()
                // No contract code runs: call data other than balanceOf with one 32-byte argument
                // reverts for any contract, while balanceOf is answered for any to address, even
                // one with no code, where a real node would return 0x.
                if (call == null || !data.matches(Regex("0x70a08231[0-9a-f]{64}"))) {
                    out.put("error", obj("code" to -32000, "message" to "execution reverted"))
                } else {
                    val balance = node("0x" + data.takeLast(40), call.optString("to"))
                    out.put("result", "0x" + balance.toString(16).padStart(64, '0'))
                }
            }
        }
    }

    // ---- helpers ----

    /** A JSON object; null values become JSON null. */
    private fun obj(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { for ((k, v) in pairs) put(k, v ?: JSONObject.NULL) }

    private fun str(b: JSONObject, name: String): String = if (b.isNull(name)) "" else b.optString(name, "").trim()
    private fun required(b: JSONObject, name: String): String = str(b, name).ifEmpty { throw HttpError(400, "$name is required") }

    private val base16 = BaseEncoding.base16().lowerCase()
    private fun hex(bytes: ByteArray): String = base16.encode(bytes)
    private fun unhex(s: String): ByteArray? = s.removePrefix("0x").lowercase().takeIf { base16.canDecode(it) }?.let(base16::decode)

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun blockHash(n: Int) = "0x" + hex(sha256("block-$n".toByteArray()))
}
