/*
 * Robolectric tests build a minimal AndromoActivity subclass and check the frame it assembles:
 * content layout, action bar title, up navigation, toolbar colour callback and options menu.
 * Screen records what the base class passes to its hooks, and each test reads those fields after
 * building the activity and idling the main looper. The static parents array drives the parent
 * lookup, so each test sets it before building.
 */
package com.galrino.acc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The frame every screen gets from AndromoActivity, through a minimal screen laid out like the
 * real ones (the real screens are tested by their own helpers once they compile).
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric creates the activity itself; a test sets it before
         * buildActivity so the new instance sees it.
         */
        static String[] parents = new String[0];
        int swatchColor, swatchText, swatchCalls;
        boolean createdBeforeSwatch;
        Menu menu;
        boolean menuShown;

        @Override public void onCreate(android.os.Bundle b) {
            super.onCreate(b);
            setToolbarTitle(R.string.Audio461594_activity_title);
            // True only when super.onCreate and setToolbarTitle have not yet delivered the swatch,
            // which the first test relies on.
            createdBeforeSwatch = swatchCalls == 0;
        }
        @Override public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            this.menu = menu;
            // Holds what the base class returns for the inflated menu.
            menuShown = super.onCreateOptionsMenu(getMenuInflater(), menu, false);
            return menuShown;
        }
        @Override protected void onToolbarSwatchReady(int color, int textColor) {
            swatchColor = color; swatchText = textColor; swatchCalls++;
        }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() {
            // Uses the real checker, so the second test exercises its lookup of the names from
            // getParentClassNamesArray.
            return new AndromoActivity.ParentActivityChecker().isParentReachable(this, "material");
        }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTitleForAnalytics() { return "t"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    }

    @Test
    public void frameOpensWithTitleActionBarSwatchAndMenu() {
        // Reset because the other test leaves the static array non-empty.
        Screen.parents = new String[0];
        // setup drives the activity through create, start and resume to visible.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // Runs tasks posted during setup, such as the swatch delivery, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(screen.findViewById(R.id.contentAdLayout));
        assertTrue(screen.getActionBar().isShowing());
        assertEquals("Music", screen.getActionBar().getTitle().toString());
        int up = android.app.ActionBar.DISPLAY_HOME_AS_UP;
        // With no parent names the up flag stays cleared.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & up);

        // After the screen's onCreate, once, with the theme's colorPrimary and white text on it.
        assertTrue(screen.createdBeforeSwatch);
        assertEquals(1, screen.swatchCalls);
        // 0xFF3F51B5 is the theme's colorPrimary.
        assertEquals(0xFF3F51B5, screen.swatchColor);
        assertEquals(Color.WHITE, screen.swatchText);

        // Rebuilding the menu takes an invalidate and a looper pass before onCreateOptionsMenu has
        // run again.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.menuShown);
        assertNotNull(screen.menu.findItem(R.id.share));
    }

    @Test
    public void upIsEnabledOnlyWhenANamedParentIsDeclared() {
        // The first name matches no class and the second names a real screen; the checker has to
        // take the reachable one.
        Screen.parents = new String[] { "com.galrino.acc.NoSuchActivity", "com.galrino.acc.Audio461599" };
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        int up = android.app.ActionBar.DISPLAY_HOME_AS_UP;
        assertEquals(up, screen.getActionBar().getDisplayOptions() & up);
        // The parent intent targets the name that resolved.
        assertEquals("com.galrino.acc.Audio461599", screen.getParentActivityIntent().getComponent().getClassName());
    }
}
