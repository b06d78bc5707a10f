/*
 * Binds the wallet layout: a ScrollView root with eight text views, two linear layouts and twelve
 * buttons, grouped as wallet info, balance, actions, coin selector and onboarding fields. Both
 * inflate overloads create the tree and call bind. bind looks up twenty-two required IDs in
 * alphabetical ID order, casts each to its widget type, then passes them to the private
 * constructor in field order. Any missing ID stops binding with a NullPointerException from
 * missingView, so a returned binding has every field set.
 */
package com.evdaro.wallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.wallet.R;

/**
 * ViewBinding for fragment_wallet.xml.
 * Field names match the XML resource IDs.
 */
public final class FragmentWalletBinding implements ViewBinding {

    /**
     * Returned by getRoot; all twenty-two public fields are views found beneath it.
     */
    @NonNull
    private final ScrollView rootView;

    // Wallet info
    @NonNull public final TextView walletHeader;
    @NonNull public final TextView testnetBadge;
    @NonNull public final TextView walletNameLabel;
    @NonNull public final TextView walletAddressLabel;
    @NonNull public final TextView walletAddress;

    // Balance
    @NonNull public final TextView balanceHeader;
    @NonNull public final TextView balanceAmount;
    @NonNull public final TextView balanceUsd;

    // Actions
    @NonNull public final LinearLayout actionRow;
    /**
     * btnRefresh, btnSend and btnReceive are looked up on their own IDs; bind does not check that
     * they sit inside actionRow.
     */
    @NonNull public final Button btnRefresh;
    @NonNull public final Button btnSend;
    @NonNull public final Button btnReceive;

    // Coin selector
    @NonNull public final LinearLayout coinSelector;
    /**
     * The six coin buttons are found by their own IDs anywhere under the root, not through
     * coinSelector, so bind does not require them to be its children.
     */
    @NonNull public final Button coinCoco;
    @NonNull public final Button coinUsdt;
    @NonNull public final Button coinUsdc;
    @NonNull public final Button coinEth;
    @NonNull public final Button coinBtc;
    @NonNull public final Button coinSol;

    // Onboarding
    @NonNull public final Button btnCreateWallet;
    @NonNull public final Button btnImportWallet;
    @NonNull public final Button btnBackupWallet;

    /**
     * Arguments arrive in field order while bind looks views up in ID order, and most share a type
     * (eight TextViews, twelve Buttons), so a misordered argument compiles but binds a field to
     * the wrong view.
     */
    private FragmentWalletBinding(@NonNull ScrollView rootView,
                                  @NonNull TextView walletHeader,
                                  @NonNull TextView testnetBadge,
                                  @NonNull TextView walletNameLabel,
                                  @NonNull TextView walletAddressLabel,
                                  @NonNull TextView walletAddress,
                                  @NonNull TextView balanceHeader,
                                  @NonNull TextView balanceAmount,
                                  @NonNull TextView balanceUsd,
                                  @NonNull LinearLayout actionRow,
                                  @NonNull Button btnRefresh,
                                  @NonNull Button btnSend,
                                  @NonNull Button btnReceive,
                                  @NonNull LinearLayout coinSelector,
                                  @NonNull Button coinCoco,
                                  @NonNull Button coinUsdt,
                                  @NonNull Button coinUsdc,
                                  @NonNull Button coinEth,
                                  @NonNull Button coinBtc,
                                  @NonNull Button coinSol,
                                  @NonNull Button btnCreateWallet,
                                  @NonNull Button btnImportWallet,
                                  @NonNull Button btnBackupWallet) {
        // Plain assignments with no checks; bind is the only caller and has already confirmed that
        // each view exists.
        this.rootView            = rootView;
        this.walletHeader        = walletHeader;
        this.testnetBadge        = testnetBadge;
        this.walletNameLabel     = walletNameLabel;
        this.walletAddressLabel  = walletAddressLabel;
        this.walletAddress       = walletAddress;
        this.balanceHeader       = balanceHeader;
        this.balanceAmount       = balanceAmount;
        this.balanceUsd          = balanceUsd;
        this.actionRow           = actionRow;
        this.btnRefresh          = btnRefresh;
        this.btnSend             = btnSend;
        this.btnReceive          = btnReceive;
        this.coinSelector        = coinSelector;
        this.coinCoco            = coinCoco;
        this.coinUsdt            = coinUsdt;
        this.coinUsdc            = coinUsdc;
        this.coinEth             = coinEth;
        this.coinBtc             = coinBtc;
        this.coinSol             = coinSol;
        this.btnCreateWallet     = btnCreateWallet;
        this.btnImportWallet     = btnImportWallet;
        this.btnBackupWallet     = btnBackupWallet;
    }

    /**
     * Returns the ScrollView type rather than View, so callers get the concrete root without
     * casting.
     */
    @Override
    @NonNull
    public ScrollView getRoot() { return rootView; }

    @NonNull
    public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the root gets no parent layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // Inflating against parent with attach false lets parent's layout params apply, and
        // addView then attaches explicitly, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_wallet, parent, false);
        if (attachToParent) parent.addView(root);
        // bind runs after the attach, so when a view is missing the exception is thrown with the
        // root already added to parent.
        return bind(root);
    }

    @NonNull
    public static FragmentWalletBinding bind(@NonNull View rootView) {
        // view holds each lookup result in turn; assigning inside the if test lets one line both
        // store it and reject null before the cast.
        View view;

        // Lookups run alphabetically by ID, so with several IDs missing the exception names the
        // first one in that order, for example action_row before wallet_header.
        if ((view = ViewBindings.findChildViewById(rootView, R.id.action_row)) == null)        throw missingView(rootView, R.id.action_row);
        // Each cast throws ClassCastException if the layout declares that ID with another widget
        // type, for example a TextView where a Button is expected.
        LinearLayout actionRow = (LinearLayout) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.balance_amount)) == null)    throw missingView(rootView, R.id.balance_amount);
        TextView balanceAmount = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.balance_header)) == null)    throw missingView(rootView, R.id.balance_header);
        TextView balanceHeader = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.balance_usd)) == null)       throw missingView(rootView, R.id.balance_usd);
        TextView balanceUsd = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_backup_wallet)) == null) throw missingView(rootView, R.id.btn_backup_wallet);
        Button btnBackupWallet = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_create_wallet)) == null)  throw missingView(rootView, R.id.btn_create_wallet);
        Button btnCreateWallet = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_import_wallet)) == null)  throw missingView(rootView, R.id.btn_import_wallet);
        Button btnImportWallet = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_receive)) == null)       throw missingView(rootView, R.id.btn_receive);
        Button btnReceive = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_refresh)) == null)       throw missingView(rootView, R.id.btn_refresh);
        Button btnRefresh = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_send)) == null)          throw missingView(rootView, R.id.btn_send);
        Button btnSend = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_btc)) == null)         throw missingView(rootView, R.id.coin_btc);
        Button coinBtc = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_coco)) == null)         throw missingView(rootView, R.id.coin_coco);
        Button coinCoco = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_eth)) == null)         throw missingView(rootView, R.id.coin_eth);
        Button coinEth = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_selector)) == null)     throw missingView(rootView, R.id.coin_selector);
        LinearLayout coinSelector = (LinearLayout) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_sol)) == null)         throw missingView(rootView, R.id.coin_sol);
        Button coinSol = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_usdc)) == null)         throw missingView(rootView, R.id.coin_usdc);
        Button coinUsdc = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.coin_usdt)) == null)         throw missingView(rootView, R.id.coin_usdt);
        Button coinUsdt = (Button) view;
        // testnet_badge is required too, so even a layout that never shows the badge must declare
        // this TextView.
        if ((view = ViewBindings.findChildViewById(rootView, R.id.testnet_badge)) == null)    throw missingView(rootView, R.id.testnet_badge);
        TextView testnetBadge = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.wallet_address)) == null)    throw missingView(rootView, R.id.wallet_address);
        TextView walletAddress = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.wallet_address_label)) == null) throw missingView(rootView, R.id.wallet_address_label);
        TextView walletAddressLabel = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.wallet_header)) == null)   throw missingView(rootView, R.id.wallet_header);
        TextView walletHeader = (TextView) view;
        // wallet_name_label is the last lookup; no binding is created until it succeeds.
        if ((view = ViewBindings.findChildViewById(rootView, R.id.wallet_name_label)) == null) throw missingView(rootView, R.id.wallet_name_label);
        TextView walletNameLabel = (TextView) view;

        // Reorders the looked-up views from ID order back into the constructor's field order; the
        // ScrollView cast fails if the layout root has another type.
        return new FragmentWalletBinding((ScrollView) rootView,
            walletHeader, testnetBadge, walletNameLabel, walletAddressLabel, walletAddress,
            balanceHeader, balanceAmount, balanceUsd,
            actionRow, btnRefresh, btnSend, btnReceive,
            coinSelector, coinCoco, coinUsdt, coinUsdc, coinEth, coinBtc, coinSol,
            btnCreateWallet, btnImportWallet, btnBackupWallet);
    }

    /**
     * Returns rather than throws so each check can read throw missingView(...), letting the compiler
     * treat that branch as ending. The message carries the full resource name of the ID that was
     * not found.
     */
    private static NullPointerException missingView(@NonNull View v, int viewId) {
        // getResourceName gives the ID as package:type/name; if the ID is unknown to the view's
        // resources, it throws Resources.NotFoundException before this exception is built.
        return new NullPointerException(
            "Missing required view with ID: " + v.getResources().getResourceName(viewId));
    }
}
