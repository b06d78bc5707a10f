package com.evdaro.wallet

import androidx.fragment.app.Fragment
import com.evdaro.wallet.crypto.CoinType

class WalletFragment : Fragment() {
    fun selectCoinExternal(coin: CoinType) {}
}
