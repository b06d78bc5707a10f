package com.evdaro.wallet.stubs
object BackendStub { fun start() = "http://127.0.0.1:4000"; fun reset() {} }
