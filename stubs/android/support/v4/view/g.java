// Stand-in for support-compat's MenuItemCompat under the shrunk name the screens call
// (android.support.v4.view.g): starts and stops the refresh spinner of a menu item.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g {

    private g() {
    }

    /** Stops the refresh spinner. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }

    /** Starts the refresh spinner. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.ixlerel.dev14664.app718152.R.layout.menu_progress);
    }
}
