/*
 * Binds the settings layout: a ScrollView root holding seven buttons, two switches and one text
 * view, each exposed as a final public field. Both inflate overloads inflate the layout and pass
 * its root to bind. bind finds every required view by ID in a fixed order, casts it to its widget
 * type, and calls the private constructor only after all ten are found. A missing ID stops binding
 * at the first gap with a NullPointerException built by missingView, so callers get either a fully
 * populated binding or none.
 */
package com.evdaro.wallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.wallet.R;

/**
 * ViewBinding for fragment_settings.xml.
 */
public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * Held privately and returned by getRoot; every other field is a view found beneath it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull public final Button btnAccountBackup;
    @NonNull public final Button btnAccountRegister;
    @NonNull public final Button btnAccountSignin;
    @NonNull public final Button btnAccountSignout;
    @NonNull public final Button btnBackupSeed;
    @NonNull public final Button btnClearWallet;
    @NonNull public final Button btnDiagnostics;
    @NonNull public final Switch  switchBetaServer;
    @NonNull public final Switch  switchTestnet;
    @NonNull public final TextView tvAccountStatus;

    /**
     * Parameters are positional and seven share the Button type, so this order must match the
     * argument order in bind, or buttons end up behind the wrong fields with no compile error.
     */
    private FragmentSettingsBinding(@NonNull ScrollView rootView,
                                    @NonNull Button btnAccountBackup,
                                    @NonNull Button btnAccountRegister,
                                    @NonNull Button btnAccountSignin,
                                    @NonNull Button btnAccountSignout,
                                    @NonNull Button btnBackupSeed,
                                    @NonNull Button btnClearWallet,
                                    @NonNull Button btnDiagnostics,
                                    @NonNull Switch  switchBetaServer,
                                    @NonNull Switch  switchTestnet,
                                    @NonNull TextView tvAccountStatus) {
        this.rootView = rootView;
        this.btnAccountBackup   = btnAccountBackup;
        this.btnAccountRegister = btnAccountRegister;
        this.btnAccountSignin   = btnAccountSignin;
        this.btnAccountSignout  = btnAccountSignout;
        this.btnBackupSeed      = btnBackupSeed;
        this.btnClearWallet     = btnClearWallet;
        this.btnDiagnostics     = btnDiagnostics;
        this.switchBetaServer   = switchBetaServer;
        this.switchTestnet      = switchTestnet;
        this.tvAccountStatus    = tvAccountStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() { return rootView; }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root gets no parent layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflating against parent without attaching lets parent supply layout params, and the
        // manual addView then attaches it, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentSettingsBinding bind(@NonNull View rootView) {
        // view is reused for each lookup; the assignment inside each if test both stores the
        // result and rejects null before the cast.
        View view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_account_backup)) == null)   throw missingView(rootView, R.id.btn_account_backup);
        // Each cast throws ClassCastException if the view with that ID has a different widget
        // type.
        Button btnAccountBackup = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_account_register)) == null) throw missingView(rootView, R.id.btn_account_register);
        Button btnAccountRegister = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_account_signin)) == null)   throw missingView(rootView, R.id.btn_account_signin);
        Button btnAccountSignin = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_account_signout)) == null)  throw missingView(rootView, R.id.btn_account_signout);
        Button btnAccountSignout = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_backup_seed)) == null)      throw missingView(rootView, R.id.btn_backup_seed);
        Button btnBackupSeed = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_clear_wallet)) == null)     throw missingView(rootView, R.id.btn_clear_wallet);
        Button btnClearWallet = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_diagnostics)) == null)      throw missingView(rootView, R.id.btn_diagnostics);
        Button btnDiagnostics = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.switch_beta_server)) == null)   throw missingView(rootView, R.id.switch_beta_server);
        Switch switchBetaServer = (Switch) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.switch_testnet)) == null)       throw missingView(rootView, R.id.switch_testnet);
        Switch switchTestnet = (Switch) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.tv_account_status)) == null)    throw missingView(rootView, R.id.tv_account_status);
        TextView tvAccountStatus = (TextView) view;

        // The root cast requires the layout's top view to be a ScrollView; a different root fails
        // here, after all ten child lookups have succeeded.
        return new FragmentSettingsBinding((ScrollView) rootView,
            btnAccountBackup, btnAccountRegister, btnAccountSignin, btnAccountSignout,
            btnBackupSeed, btnClearWallet, btnDiagnostics,
            switchBetaServer, switchTestnet, tvAccountStatus);
    }

    /**
     * Returns rather than throws so call sites can write throw missingView(...), which lets the
     * compiler see that the branch ends.
     */
    private static NullPointerException missingView(@NonNull View v, int viewId) {
        // getResourceName turns the numeric ID into its full package:type/name form for the
        // message, and throws Resources.NotFoundException if the ID is unknown to these resources.
        return new NullPointerException(
            "Missing required view with ID: " + v.getResources().getResourceName(viewId));
    }
}
