package com.evdaro.wallet

import androidx.fragment.app.Fragment
import com.evdaro.wallet.crypto.MultiWalletManager
import com.evdaro.wallet.crypto.VotingApi
import com.evdaro.wallet.databinding.FragmentVotingBinding

class VotingFragment : Fragment() {
    data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
    var _binding: FragmentVotingBinding? = null
    val walletManager: MultiWalletManager get() = (activity as MainActivity).walletManager
    val serverBase: String = ""
    var votingApi: VotingApi? = null
    fun loadElections() {}
    fun loadRegistryStatus() {}
    fun hexToBytes(hex: String): ByteArray = ByteArray(0)
}
