package com.evdaro.wallet.crypto;

public final class R {
    private R() {}
}
