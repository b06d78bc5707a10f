/*
 * Wraps the server's account endpoints as blocking calls that send JSON bodies and return parsed
 * JSON or small data classes. Every request goes through post or get, which join serverUrl and a
 * path and hand the request to executeJson. The token in the Session that login returns is the
 * bearer token that me, saveWallet, wallets, restore and backup expect. Login can take two
 * requests when the server asks for a 2FA code.
 */
package com.evdaro.wallet.crypto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the wallet server's /api/auth endpoints: account login, wallet
 * addresses saved to the account, and recovery seed backup and restore.
 */
class AuthApi(private val serverUrl: String) {

    private val client = SharedHttpClient.instance

    /**
     * email falls back to the address passed to login when the server's user object has none.
     */
    data class Session(val token: String, val email: String?, val name: String?)

    /**
     * Built only by wallets(); entries missing curve or network get sr25519 or legacy, so they are
     * never appCompatible.
     */
    data class AccountWallet(
        val address: String,
        val label: String?,
        val curve: String,
        val network: String,
        val hasBackup: Boolean,
    ) {
        /** Only ed25519 mainnet wallets can be opened here. */
        val appCompatible: Boolean get() = curve == "ed25519" && network == "mainnet"
    }

    /**
     * Fields the restore response omits fall back to the requested address and to ed25519 and
     * mainnet.
     */
    data class RestoreResult(
        val address: String,
        val mnemonic: String,
        val curve: String,
        val network: String,
        val label: String?,
    )

    /** Thrown by [login] when the account has 2FA enabled and no code was supplied. */
    class TotpRequiredException : Exception("Enter your 2FA code")

    /**
     * The URL is plain concatenation, and every path starts with "/", so serverUrl should have no
     * trailing slash. register and the first login step pass no token, so they send no
     * Authorization header.
     */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val builder = Request.Builder()
            .url(serverUrl + path)
            .post(body.toString().toRequestBody(JSON_MEDIA))
        if (token != null) builder.header("Authorization", "Bearer $token")
        return executeJson(builder.build(), client)
    }

    /**
     * Unlike post, every GET here is authenticated.
     */
    private fun get(path: String, token: String): JSONObject {
        val request = Request.Builder()
            .url(serverUrl + path)
            .get()
            .header("Authorization", "Bearer $token")
            .build()
        return executeJson(request, client)
    }

    /**
     * The email goes in the "username" field, as in login; a blank name is left out. The raw
     * response is returned unparsed.
     */
    fun register(email: String, password: String, name: String? = null): JSONObject =
        post("/api/auth/register", JSONObject().apply {
            put("username", email)
            put("password", password)
            if (!name.isNullOrBlank()) put("name", name)
        })

    /** Log in; resolves the 2FA step when required (see [TotpRequiredException]). */
    fun login(email: String, password: String, totpCode: String? = null): Session {
        var response = post("/api/auth/login", JSONObject().apply {
            put("username", email)
            put("password", password)
        })
        // A missing code throws before any second request, so the caller can prompt and call login
        // again with the code, which repeats the password step.
        if (response.optBoolean("requires_totp", false)) {
            if (totpCode.isNullOrBlank()) throw TotpRequiredException()
            val partial = response.optString("token", "")
            if (partial.isEmpty()) throw ApiException(0, "2FA login did not return a partial token")
            // The partial token from the first response authorises only this call. Reassigning
            // response lets the token check below cover both the one-step and two-step paths.
            response = post(
                "/api/auth/login-totp",
                JSONObject().apply { put("code", totpCode.trim()) },
                token = partial,
            )
        }
        val token = response.optString("token", "")
        if (token.isEmpty()) throw ApiException(0, "Login did not return a token")
        val user = response.optJSONObject("user")
        // optString gives "" for a missing key, and ifEmpty turns that into null. For example,
        // user {"email":""} gives the email argument and name null.
        return Session(
            token = token,
            email = user?.optString("email")?.ifEmpty { null } ?: email,
            name = user?.optString("name")?.ifEmpty { null },
        )
    }

    /**
     * Returns the server's JSON as it is; nothing is checked.
     */
    fun me(token: String): JSONObject = get("/api/auth/me", token)

    /** Record an address against the account. */
    @Throws(JSONException::class)
    fun saveWallet(
        token: String,
        address: String,
        label: String? = null,
        curve: String = "ed25519",
        network: String = "mainnet",
    ): JSONObject = post("/api/auth/save-wallet", JSONObject().apply {
        put("address", address)
        put("curve", curve)
        put("network", network)
        // A null or blank label is left out of the request body.
        if (!label.isNullOrBlank()) put("label", label)
    }, token)

    /** Wallets saved to the account. */
    fun wallets(token: String): List<AccountWallet> {
        // No "wallets" array gives an empty list. An entry that is not an object, or has no
        // address, makes getJSONObject or getString throw JSONException.
        val arr = get("/api/auth/wallets", token).optJSONArray("wallets") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val w = arr.getJSONObject(i)
            AccountWallet(
                address = w.getString("address"),
                label = if (w.isNull("label")) null else w.optString("label"),
                curve = w.optString("curve", "sr25519"),
                network = w.optString("network", "legacy"),
                hasBackup = w.optBoolean("hasBackup", false),
            )
        }
    }

    /** Fetch the backed-up seed for [address] using the account password. */
    fun restore(token: String, address: String, password: String): RestoreResult {
        val response = post("/api/auth/wallet/restore", JSONObject().apply {
            put("address", address)
            put("password", password)
        }, token)
        // An empty or missing mnemonic is an error, so a RestoreResult always holds a non-empty
        // seed.
        val mnemonic = response.optString("mnemonic", "")
        if (mnemonic.isEmpty()) throw ApiException(0, "No seed backup returned")
        return RestoreResult(
            address = response.optString("address", address),
            mnemonic = mnemonic,
            curve = response.optString("curve", "ed25519"),
            network = response.optString("network", "mainnet"),
            label = if (response.isNull("label")) null else response.optString("label"),
        )
    }

    /** Store a recovery seed for [address], together with the account password. */
    fun backup(
        token: String,
        address: String,
        mnemonic: String,
        curve: String,
        network: String,
        label: String?,
        password: String,
    ): JSONObject = post("/api/auth/wallet/backup", JSONObject().apply {
        put("address", address)
        put("mnemonic", mnemonic)
        put("curve", curve)
        put("network", network)
        // Unlike saveWallet, a label is always sent: null becomes a fixed default, but a blank
        // string is kept.
        put("label", label ?: "CoCo Wallet")
        put("password", password)
    }, token)
}
