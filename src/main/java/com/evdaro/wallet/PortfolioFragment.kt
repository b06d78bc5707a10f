/*
 * Builds the portfolio screen in code, without a layout file: a vertical list with one row per
 * coin, showing its symbol and address. The wallet manager comes from the hosting MainActivity
 * when the view is created. Rows are built only in onCreateView, and MainActivity only hides and
 * shows this tab, so the list is not rebuilt when the tab is shown again.
 */
package com.evdaro.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evdaro.wallet.crypto.CoinType

/**
 * Portfolio — lists the wallet's address for each coin; tapping an address
 * copies it to the clipboard.
 */
class PortfolioFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(requireContext())
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(32, 32, 32, 32)

        // This plain cast throws if any activity other than MainActivity hosts the fragment.
        val mainActivity = activity as MainActivity
        val wm = mainActivity.walletManager

        // Without a wallet, the screen is a single hint line and no coin rows are built.
        if (!wm.hasWallet()) {
            layout.addView(TextView(requireContext()).apply {
                text = "No wallet found.\nCreate or import one in the Coins tab."
                textSize = 16f
            })
            return layout
        }

        // One row per coin type; coins without an address are skipped.
        for (type in CoinType.entries) {
            val addr = wm.getAddress(type) ?: continue
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 16, 0, 16)
            }
            row.addView(TextView(requireContext()).apply {
                text = type.symbol
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                // The fixed width of 120 raw pixels lines the symbols up in one column.
                layoutParams = LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT)
            })
            row.addView(TextView(requireContext()).apply {
                text = addr
                textSize = 11f
                setTypeface(Typeface.MONOSPACE, Typeface.NORMAL)
                // A width of zero with weight 1 makes the address fill whatever the symbol column
                // leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // Allow copying address
                setOnClickListener {
                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // addr is captured per loop iteration, so each row copies its own address.
                    clipboard.setPrimaryClip(ClipData.newPlainText("address", addr))
                    Toast.makeText(context, "${type.symbol} copied", Toast.LENGTH_SHORT).show()
                }
            })
            layout.addView(row)
        }

        return layout
    }
}
