/*
 * Binds the voting layout: a ScrollView root with three buttons, three linear layouts, four text
 * views and two edit texts, each held in a final public field. Both inflate overloads create the
 * view tree from the layout and hand its root to bind. bind looks up the twelve required IDs one
 * by one, casts each to its widget type, and builds the binding only once all are present. The
 * first absent ID ends binding with a NullPointerException from missingView, so no partly filled
 * binding is returned.
 */
package com.evdaro.wallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.wallet.R;

/**
 * ViewBinding for fragment_voting.xml.
 */
public final class FragmentVotingBinding implements ViewBinding {
    /**
     * Returned by getRoot; every public field refers to a view somewhere beneath this root.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull public final Button btnIdentityClaim;
    @NonNull public final Button btnIdentityRefresh;
    @NonNull public final Button btnRefreshElections;
    @NonNull public final TextView electionsEmpty;
    @NonNull public final LinearLayout electionsList;
    @NonNull public final LinearLayout identityCard;
    @NonNull public final TextView identityStatus;
    @NonNull public final TextView myAddress;
    @NonNull public final TextView myBalance;
    @NonNull public final EditText nameInput;
    @NonNull public final EditText ssnInput;
    @NonNull public final LinearLayout votingStatus;

    /**
     * Parameters are positional and types repeat (three Buttons, four TextViews, three
     * LinearLayouts, two EditTexts), so reordering them here or in bind still compiles but wires
     * fields to the wrong views.
     */
    private FragmentVotingBinding(@NonNull ScrollView rootView,
                                  @NonNull Button btnIdentityClaim,
                                  @NonNull Button btnIdentityRefresh,
                                  @NonNull Button btnRefreshElections,
                                  @NonNull TextView electionsEmpty,
                                  @NonNull LinearLayout electionsList,
                                  @NonNull LinearLayout identityCard,
                                  @NonNull TextView identityStatus,
                                  @NonNull TextView myAddress,
                                  @NonNull TextView myBalance,
                                  @NonNull EditText nameInput,
                                  @NonNull EditText ssnInput,
                                  @NonNull LinearLayout votingStatus) {
        // Plain assignments with no checks; bind is what guarantees each argument is a non-null
        // view of the right type.
        this.rootView         = rootView;
        this.btnIdentityClaim = btnIdentityClaim;
        this.btnIdentityRefresh = btnIdentityRefresh;
        this.btnRefreshElections = btnRefreshElections;
        this.electionsEmpty   = electionsEmpty;
        this.electionsList    = electionsList;
        this.identityCard     = identityCard;
        this.identityStatus   = identityStatus;
        this.myAddress        = myAddress;
        this.myBalance        = myBalance;
        this.nameInput        = nameInput;
        this.ssnInput         = ssnInput;
        this.votingStatus     = votingStatus;
    }

    @Override
    @NonNull
    public ScrollView getRoot() { return rootView; }

    @NonNull
    public static FragmentVotingBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the inflated root keeps no parent layout params and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentVotingBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The layout is inflated against parent without attaching so that parent's layout params
        // apply, and the explicit addView attaches it afterwards, which requires a non-null parent
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_voting, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static FragmentVotingBinding bind(@NonNull View rootView) {
        // Lookups run from btn_identity_claim down to voting_status, so the exception names
        // whichever missing ID comes first in this order.
        View view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_identity_claim)) == null)    throw missingView(rootView, R.id.btn_identity_claim);
        // Casts throw ClassCastException if the layout gives an ID a different widget type from
        // the one the field expects.
        Button btnIdentityClaim = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_identity_refresh)) == null)    throw missingView(rootView, R.id.btn_identity_refresh);
        Button btnIdentityRefresh = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.btn_refresh_elections)) == null)   throw missingView(rootView, R.id.btn_refresh_elections);
        Button btnRefreshElections = (Button) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.elections_empty)) == null)         throw missingView(rootView, R.id.elections_empty);
        TextView electionsEmpty = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.elections_list)) == null)           throw missingView(rootView, R.id.elections_list);
        LinearLayout electionsList = (LinearLayout) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.identity_card)) == null)            throw missingView(rootView, R.id.identity_card);
        LinearLayout identityCard = (LinearLayout) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.identity_status)) == null)           throw missingView(rootView, R.id.identity_status);
        TextView identityStatus = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.my_address)) == null)               throw missingView(rootView, R.id.my_address);
        TextView myAddress = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.my_balance)) == null)               throw missingView(rootView, R.id.my_balance);
        TextView myBalance = (TextView) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.name_input)) == null)               throw missingView(rootView, R.id.name_input);
        EditText nameInput = (EditText) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.ssn_input)) == null)                throw missingView(rootView, R.id.ssn_input);
        EditText ssnInput = (EditText) view;
        if ((view = ViewBindings.findChildViewById(rootView, R.id.voting_status)) == null)            throw missingView(rootView, R.id.voting_status);
        LinearLayout votingStatus = (LinearLayout) view;

        // The ScrollView cast runs last, so a layout with another root type fails only after all
        // twelve child lookups have succeeded.
        return new FragmentVotingBinding((ScrollView) rootView,
            btnIdentityClaim, btnIdentityRefresh, btnRefreshElections,
            electionsEmpty, electionsList, identityCard, identityStatus, myAddress, myBalance,
            nameInput, ssnInput, votingStatus);
    }

    /**
     * Returns rather than throws so each check can read throw missingView(...), letting the compiler
     * treat that branch as ending.
     */
    private static NullPointerException missingView(@NonNull View v, int viewId) {
        // getResourceName expands the ID into its package:type/name form; if the ID is unknown to
        // the view's resources, it throws Resources.NotFoundException instead.
        return new NullPointerException(
            "Missing required view with ID: " + v.getResources().getResourceName(viewId));
    }
}
