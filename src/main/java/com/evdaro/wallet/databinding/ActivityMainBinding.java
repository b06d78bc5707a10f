/*
 * Inflates or wraps the main activity layout and exposes its ConstraintLayout root, a FrameLayout
 * and a BottomNavigationView as final fields. Both inflate overloads end in bind. bind looks up
 * each required view by ID and throws a NullPointerException naming the first missing ID. Only
 * when both views are found does it build the binding through the private constructor.
 */
package com.evdaro.wallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.wallet.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * ViewBinding for activity_main.xml.
 * ConstraintLayout root with:
 *   - fragment_container (FrameLayout) for page fragments
 *   - bottom_navigation (BottomNavigationView)
 */
public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final BottomNavigationView bottomNavigation;

    /**
     * Private, so instances only come from bind, which has already checked that both views exist.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView,
                                @NonNull FrameLayout fragmentContainer,
                                @NonNull BottomNavigationView bottomNavigation) {
        this.rootView = rootView;
        this.fragmentContainer = fragmentContainer;
        this.bottomNavigation = bottomNavigation;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so the inflated root gets no parent layout params and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating against parent without attaching lets parent supply layout params, and the
        // root is then attached by hand, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // bottom_navigation is checked before fragment_container, so when both are absent the
        // exception names bottom_navigation.
        int id = R.id.bottom_navigation;
        BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
        if (bottomNavigation == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.fragment_container;
        FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
        if (fragmentContainer == null) {
            throw new NullPointerException(
                "Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast throws ClassCastException if rootView is not a ConstraintLayout.
        return new ActivityMainBinding((ConstraintLayout) rootView, fragmentContainer, bottomNavigation);
    }
}
