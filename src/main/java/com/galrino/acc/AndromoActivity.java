/*
 * Base activity that gives every screen built on it the same start-up order. onCreate takes the
 * subclass's layout first, then shows or hides the framework action bar by isToolbarEnabled and
 * turns Up on by isParentReachable. onPostCreate runs after the subclass's own onCreate, reads
 * colorPrimary and passes it with a contrasting text colour to onToolbarSwatchReady. Up navigation
 * is resolved by getParentActivityIntent, which walks the subclass's list of parent class names.
 */
package com.galrino.acc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. It lays out the screen through the subclass's setContentView() hook,
 * shows the framework action bar (with Up when a parent activity is reachable) and, once the
 * subclass has finished onCreate, hands it the theme's primary colour for its player bar.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether one of the activity's parent classes can be navigated up to.
     */
    public static class ParentActivityChecker {

        /**
         * True when a class named in getParentClassNamesArray is an activity of this package. The
         * style names the theme family the screen is built for; every parent is built for the same
         * one, so it does not narrow the search.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The style argument is not read. The answer comes from getParentActivityIntent, which
            // for an AndromoActivity tries its parent class names first and then the parent
            // declared in the manifest.
            return activity.getParentActivityIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass layout is set first, because getActionBar below relies on the window decor
        // that setting content installs.
        setContentView();

        ActionBar actionBar = getActionBar();

        // This is null under a theme with no action bar; then neither the toolbar flag nor Up has
        // any effect.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it set up receive the toolbar colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int color = ThemeHelper.getAttrColor(this, R.attr.colorPrimary);
        int textColor = -1;

        // -1 means the theme has no primary colour; the subclass then keeps its own colours.
        if (color != -1) {
            // Luminance runs from 0 for black to 1 for white, and a light background above 0.5
            // gets black text. For example, pure white (1.0) gets black, and pure red (about 0.21)
            // gets white.
            textColor = ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
        }

        // This is called on every onPostCreate, recreation included. When color is -1, textColor
        // is still -1 here.
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int titleId) {
        // Sets both the activity title and the bar title so they match; the bar step is skipped
        // when there is no bar.
        setTitle(titleId);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called when ads may be loaded after the screen is shown. The base class has none of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The subclass inflates its own items and calls this last. The base adds no items, so the
     * flag the screens pass changes nothing and the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // This overloads, and does not override, the framework's onCreateOptionsMenu(Menu), so it
        // runs only when a subclass calls it.
        return true;
    }

    /**
     * The first class named in getParentClassNamesArray that is an activity of this package; Up
     * in the action bar returns to it.
     */
    @Override
    public Intent getParentActivityIntent() {
        // The array order is the order of preference and the first declared activity wins. For
        // example, with {"A", "B"} where only B is declared, A throws and B is returned.
        for (String className : getParentClassNamesArray()) {
            // The package is taken from this context, so only activities of this app can match.
            ComponentName parent = new ComponentName(this, className);

            try {
                // Flags 0 asks for no extra data, because the lookup only tests that the activity
                // is declared; it throws when it isn't.
                getPackageManager().getActivityInfo(parent, 0);
                return new Intent().setComponent(parent);
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in this package: try the next name.
            }
        }

        // When no listed name matched, the framework returns the manifest-declared parent, or null
        // when there is none.
        return super.getParentActivityIntent();
    }

    /**
     * Receives the toolbar colour and a text colour readable on it; -1 for either means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Must not return null, since getParentActivityIntent iterates the array directly.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
