/*
 * Starts the activity named by the package's launch intent through the PlayerRig rule, which JUnit
 * sets up and tears down around each test. The first test checks that this activity is the first
 * entry of activity_000_classes and that its action bar shows the title with Up enabled. It also
 * collects the visible text of the window and the navigation entries, and prints them. The second
 * test uses rig.navigate to reach the website screen by its title and then to come back by the
 * launcher's title.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README's start command: it prints the first screen) and the navigation between screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final PlayerRig rig = new PlayerRig(2000);

    /** Starts the launcher the manifest names, as Android does. */
    private AndromoActivity startLauncher() throws Exception {
        // The launch intent is resolved from the manifest's launcher entry, and its class is
        // loaded by name, so the test follows whatever activity the manifest names. The cast fails
        // if that activity is not an AndromoActivity.
        Intent launch = rig.app.getPackageManager().getLaunchIntentForPackage(rig.app.getPackageName());
        return (AndromoActivity) rig.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
    }

    private static void collectText(View view, List<String> out) throws Exception {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text matches neither of the branches below, so it adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            out.add("[page " + url + "]");
            if (url.startsWith("file:///android_asset/")) {
                Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(22)), "UTF-8").useDelimiter("\\A");
                // First the title element is removed together with its text, then every other tag
                // is replaced by a space, then runs of whitespace are collapsed. For example,
                // "<title>X</title><p>Hi  there</p>" becomes "Hi there".
                out.add(page.next().replaceAll("(?s)<title>.*</title>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void launcherScreenShowsTitleAndNavigation() throws Exception {
        AndromoActivity launcher = startLauncher();
        // The launcher must be the activity listed first in activity_000_classes.
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes)[0], launcher.getClass().getName());
        ActionBar bar = launcher.getSupportActionBar();
        assertEquals(PlayerRig.title(launcher), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        List<String> shown = new ArrayList<>();
        collectText(launcher.getWindow().getDecorView(), shown);
        List<String> navigation = PlayerRig.entries(PlayerRig.openNavigation(launcher));
        // The first navigation entry is the launcher's own title.
        assertEquals(PlayerRig.title(launcher), navigation.get(0));

        System.out.println("Started " + launcher.getClass().getSimpleName() + " (the manifest's launcher)");
        System.out.println("Title: " + bar.getTitle());
        System.out.println("Navigation (toolbar Up): " + navigation);
        System.out.println("Shows: " + shown);
    }

    @Test
    public void navigatesToWebsiteAndBackToAnother() throws Exception {
        AndromoActivity launcher = startLauncher();
        String websiteTitle = launcher.getString(R.string.Website_1588506499_5bd5a53d7e_activity_title);
        // rig.navigate picks the entry with this title and returns the activity it opens.
        AndromoActivity website = (AndromoActivity) rig.navigate(launcher, websiteTitle);
        assertTrue(website instanceof Website_1588506499_5bd5a53d7e);
        assertEquals(websiteTitle, website.getSupportActionBar().getTitle().toString());

        AndromoActivity other = (AndromoActivity) rig.navigate(website, PlayerRig.title(launcher));
        // Coming back by the launcher's title gives an activity of the launcher's class, so the
        // class is compared, not the instance.
        assertEquals(launcher.getClass(), other.getClass());
        assertEquals(PlayerRig.title(launcher), other.getSupportActionBar().getTitle().toString());
    }
}
