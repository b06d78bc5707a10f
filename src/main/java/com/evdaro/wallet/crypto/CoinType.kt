/*
 * Enum of the supported coins, each bundling its key curve, derivation path, address prefix,
 * mainnet and testnet endpoints, symbol and decimal precision. Callers pass a testnet flag to rpc,
 * explorer and getErc20Contract to pick the matching network value. ERC20 tokens reuse Ethereum's
 * coin type, path and endpoints and differ only in symbol, decimals and contract addresses. The
 * companion object finds a coin by symbol and tells tokens apart from native coins.
 */
package com.evdaro.wallet.crypto

enum class CoinType(
    val displayName: String,
    val coinType: Long,
    val curve: String,
    val derivationPath: String,
    val addressPrefix: String,
    val defaultRpc: String,
    val testnetRpc: String,
    val explorerUrl: String,
    val testnetExplorerUrl: String,
    val symbol: String,
    val decimals: Int,
    // ERC20-Token Contract-Adressen (null = kein Token)
    val erc20Contract: String? = null,
    val testnetErc20Contract: String? = null
) {
    /**
     * COCO's testnet RPC is a loopback address, so testnet mode only reaches a node on the same
     * host.
     */
    COCO(
        "CoCo", 499, "Ed25519",
        "m/44'/499'/0'/0/0", "SS58",
        "https://wallet-node.example",
        "http://127.0.0.1:4000",
        "https://wallet-node.example/explorer.html?tx=",
        "https://chain-viewer.example/explorer.html?tx=",
        "COCO", 12
    ),
    BITCOIN(
        "Bitcoin", 0, "SECP256k1",
        "m/44'/0'/0'/0/0", "1",
        "https://mempool.space/api",
        "https://mempool.space/testnet/api",
        "https://mempool.space/tx/",
        "https://mempool.space/testnet/tx/",
        "BTC", 8
    ),
    ETHEREUM(
        "Ethereum", 60, "SECP256k1",
        "m/44'/60'/0'/0/0", "0x",
        "https://ethereum-rpc.publicnode.com",
        "https://sepolia.drpc.org",
        "https://etherscan.io/tx/",
        "https://sepolia.etherscan.io/tx/",
        "ETH", 18
    ),
    /**
     * Solana has an empty address prefix and the same explorer for both networks, so
     * explorer(true) equals explorer(false).
     */
    SOLANA(
        "Solana", 501, "Ed25519",
        "m/44'/501'/0'/0/0", "",
        "https://api.mainnet-beta.solana.com",
        "https://api.devnet.solana.com",
        "https://solscan.io/tx/",
        "https://solscan.io/tx/",
        "SOL", 9
    ),
    /**
     * Shares coin type 60 and Ethereum's path, so a USDC address is the same as the ETHEREUM
     * address from the same seed.
     */
    USDC(
        "USD Coin", 60, "SECP256k1",
        "m/44'/60'/0'/0/0", "0x",
        "https://ethereum-rpc.publicnode.com",
        "https://sepolia.drpc.org",
        "https://etherscan.io/tx/",
        "https://sepolia.etherscan.io/tx/",
        "USDC", 6,
        erc20Contract = "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48",
        testnetErc20Contract = "0x1c7D4B196Cb0C7B01d743Fbc6116a902379C7238"
    ),
    USDT(
        "Tether", 60, "SECP256k1",
        "m/44'/60'/0'/0/0", "0x",
        "https://ethereum-rpc.publicnode.com",
        "https://sepolia.drpc.org",
        "https://etherscan.io/tx/",
        "https://sepolia.etherscan.io/tx/",
        "USDT", 6,
        erc20Contract = "0xdAC17F958D2ee523a2206206994597C13D831ec7",
        testnetErc20Contract = "0xaa8E23Fb1079bE71E7c400E9893EfF2B59B3fC0d"
    );

    fun rpc(testnet: Boolean) = if (testnet) testnetRpc else defaultRpc
    fun explorer(testnet: Boolean) = if (testnet) testnetExplorerUrl else explorerUrl
    fun getErc20Contract(testnet: Boolean) = if (testnet) testnetErc20Contract else erc20Contract

    companion object {
        /**
         * The input is uppercased before matching, so "usdc" finds USDC, while an unknown symbol
         * gives null; stored symbols must therefore be uppercase.
         */
        fun fromSymbol(symbol: String) = entries.find { it.symbol == symbol.uppercase() }
        val erc20Tokens = listOf(USDC, USDT)
        /**
         * Tests membership in erc20Tokens rather than a non-null erc20Contract, so a new token
         * must be added to both.
         */
        fun isErc20(coin: CoinType) = coin in erc20Tokens
    }
}
