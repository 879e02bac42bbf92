// Stand-in for the support library's obfuscated menu-item helper (android.support.v4.view.g), which no
// registry serves: b(item) shows and a(item) hides a refresh progress bar as the item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.galrino.acc.R.layout.actionbar_indeterminate_progress);
    }
}
