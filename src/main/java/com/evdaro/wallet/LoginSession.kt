package com.evdaro.wallet

import com.evdaro.wallet.crypto.AuthApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Email/password (+ TOTP code) sign-in, run on the IO dispatcher. */
internal suspend fun loginSession(api: AuthApi, email: String, password: String, totpCode: String): AuthApi.Session =
    withContext(Dispatchers.IO) { api.login(email, password, totpCode) }
