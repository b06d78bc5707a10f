package com.evdaro.wallet

import com.evdaro.wallet.crypto.LocalWallet
import com.evdaro.wallet.crypto.VotingApi
import org.json.JSONObject

/**
 * Submit a signed vote: prepare → sign → submit. The payload to sign comes
 * from VotingApi.prepareCast; it is signed with the private key and the
 * signature is sent with the public key.
 */
suspend fun VotingFragment.submitCastVote(
    api: VotingApi, electionId: Int, optionIndex: Int, address: String,
    privateKey: ByteArray, publicKey: ByteArray
): JSONObject {
    val prep = api.prepareCast(electionId, optionIndex, address)
    // The bytes decoded from payloadHex are signed, not the hex text itself.
    val payloadBytes = hexToBytes(prep.payloadHex)
    val signature = LocalWallet.sign(privateKey, payloadBytes)
    // The same arguments given to prepareCast are sent again, along with the public key and
    // signature.
    return api.submitCast(electionId, optionIndex, address, publicKey, signature)
}
