package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's start (README's start command: it prints the first screen) and the navigation between screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher the manifest names, as Android does. */
    static AndromoActivity startLauncher() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    static AndromoActivity start(Intent intent) throws Exception {
        // The start shows the screen; the players' services are not run here (each player's test binds them).
        for (Class<?> service : new Class<?>[] {AudioService.class, AudioCacheService.class}) {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), service));
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (AndromoActivity) Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the navigation list from the toolbar's Up button and gives its dialog. */
    static AlertDialog openNavigation(Activity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> entries(AlertDialog navigation) {
        List<String> entries = new ArrayList<>();
        ListView list = navigation.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Picks an entry of the navigation list and gives the screen it started. */
    static AndromoActivity pick(Activity from, int entry) throws Exception {
        ListView list = openNavigation(from).getListView();
        list.performItemClick(null, entry, entry);
        return start(shadowOf(from).getNextStartedActivity());
    }

    static String title(Activity activity) {
        return activity.getString(activity.getResources().getIdentifier(
                activity.getClass().getSimpleName() + "_activity_title", "string", activity.getPackageName()));
    }

    private static void collectText(View view, List<String> out) throws Exception {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            out.add("[page " + url + "]");
            if (url.startsWith("file:///android_asset/")) {
                Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(22)), "UTF-8").useDelimiter("\\A");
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
        String first = null;
        for (String name : launcher.getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                Class.forName(name);
                first = first == null ? name : first;
            } catch (ClassNotFoundException e) {
                // not in the build yet
            }
        }
        assertEquals(first, launcher.getClass().getName());
        ActionBar bar = launcher.getSupportActionBar();
        assertEquals(title(launcher), bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        List<String> shown = new ArrayList<>();
        collectText(launcher.getWindow().getDecorView(), shown);
        List<String> navigation = entries(openNavigation(launcher));
        assertEquals(title(launcher), navigation.get(0));

        System.out.println("Started " + launcher.getClass().getSimpleName() + " (the manifest's launcher)");
        System.out.println("Title: " + bar.getTitle());
        System.out.println("Navigation (toolbar Up): " + navigation);
        System.out.println("Shows: " + shown);
    }

    @Test
    public void navigatesToWebsiteAndBackToAnother() throws Exception {
        AndromoActivity launcher = startLauncher();
        String websiteTitle = launcher.getString(R.string.Website_1588506499_5bd5a53d7e_activity_title);
        AndromoActivity website = pick(launcher, entries(openNavigation(launcher)).indexOf(websiteTitle));
        assertTrue(website instanceof Website_1588506499_5bd5a53d7e);
        assertEquals(websiteTitle, website.getSupportActionBar().getTitle().toString());

        AndromoActivity other = pick(website, 0);
        assertEquals(launcher.getClass(), other.getClass());
        assertEquals(title(launcher), other.getSupportActionBar().getTitle().toString());
    }
}
