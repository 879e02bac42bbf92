/*
 * Routes an activity's showDialog and removeDialog calls past Robolectric's ShadowActivity to the
 * framework's own Activity methods, so managed dialogs go through the framework's bookkeeping.
 * Each override builds a direct reflector over the real activity and passes its arguments on
 * unchanged.
 */
package com.galrino.acc;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * For every test (robolectric.properties names it): Robolectric's ShadowActivity keeps managed dialogs
 * in a map of its own, prepares a dialog only when it first makes it, and the framework's save and restore of
 * managed dialogs never sees them. The screens rest on the framework's behaviour (onPrepareDialog on every show,
 * dialogs kept over a recreate), so the framework's own methods run here.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * direct = true makes the reflector call the Activity methods themselves rather than the
     * shadowed ones, so these overrides never call back into themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface Framework {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }
}
