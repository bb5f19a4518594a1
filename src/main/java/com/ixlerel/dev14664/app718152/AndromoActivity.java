/*
 * Gives every screen a common start-up and Up navigation. onCreate first calls the subclass's
 * setContentView() hook, then hides the action bar if isToolbarEnabled() says so and turns on its
 * Up arrow only when isParentReachable() is true. Pressing that arrow opens a dialog built from
 * getParentClassNamesArray(). Each class name is resolved by reflection and its title comes from a
 * string resource; tapping a row starts that screen. ActivityHelper is a separate theme-name test
 * that the base class itself never calls.
 */
package com.ixlerel.dev14664.app718152;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen: it lays the screen out through the setContentView() hook, sets up the action bar and,
 * where the parent screens are reachable, lists them from the toolbar's Up button and starts the chosen one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent screens are reachable: they are where the app's theme is the named one. */
    public static class ActivityHelper {

        /**
         * A theme id of 0 means the app declares no theme, which gives false. Otherwise the
         * theme's entry name is lowercased with the root locale and searched for theme, so theme
         * must itself be lowercase to match: an entry "AppTheme.Dark" matches "dark" but never
         * "Dark".
         */
        public boolean checkParentReachable(Activity activity, String theme) {
            int themeId = activity.getApplicationInfo().theme;
            return themeId != 0 && activity.getResources().getResourceEntryName(themeId).toLowerCase(Locale.ROOT).contains(theme);
        }
    }

    /**
     * Read on every onCreate and on every menu press; true both shows the Up arrow and lets it
     * open the navigation list.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screens the navigation list offers. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    /**
     * Returning false hides the support action bar in onCreate; the Up-arrow setting is still
     * applied to the hidden bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A hook for the toolbar's colours (-1 = none); with no toolbar image to take them from, nothing calls it. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** A hook for a delayed ad load; the ads are a stand-in, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up, so the hook's work is in place
        // first. A theme with no action bar gives null, and both steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Ends a subclass's onCreateOptionsMenu once it has inflated its own items; the base adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item opens the list only when parents are reachable; otherwise it falls through
        // to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            showNavigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the screens of getParentClassNamesArray() that are in the build by their titles; a tap starts one. */
    private void showNavigation() {
        final List<Class<?>> screens = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Both lists grow in the same iteration, a title and then its class, so dialog row n is
        // always screens.get(n).
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> screen = Class.forName(name);
                // The title resource is named after the class's simple name: a class AboutActivity
                // looks up the string AboutActivity_activity_title in the app's package.
                titles.add(getString(getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", getPackageName())));
                screens.add(screen);
            } catch (ClassNotFoundException e) {
                // Not in this build: left off the list.
            }
        }
        // When no class is found the dialog still opens, with no rows.
        new AlertDialog.Builder(this).setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(AndromoActivity.this, screens.get(which)));
            }
        }).show();
    }
}
