/*
 * Robolectric tests that drive the Website activity by calling its WebView client, download
 * listener, menu and key handlers directly, then read the results from Robolectric shadows: the
 * last URL loaded, the activities started, toasts and dialogs. setUp builds a fully started
 * activity before each test. The tests then take the WebView and the client the activity installed
 * on it, so no real browser or network is involved.
 */
package com.ixlerel.dev14664.app718152;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Website screen: its start page, links, refresh, Back, load errors and downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * A loopback URL that the tests only hand to callbacks or see recorded by the shadow WebView;
     * nothing is fetched.
     */
    private static final String PAGE = "http://127.0.0.1/page.html";

    private Website_1588506499_5bd5a53d7e website;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup() runs the whole create/start/resume sequence, so the start page has been loaded
        // and the options menu built (refreshItem needs it) before any test runs.
        website = Robolectric.buildActivity(Website_1588506499_5bd5a53d7e.class).setup().get();
        webView = website.webView;
        // The client the activity set on its WebView; calling its methods stands in for page
        // events.
        client = shadowOf(webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheStartPageAndThePageAnAppLinkNames() throws Exception {
        String start = website.getString(R.string.Website_1588506499_5bd5a53d7e_webview_content);
        assertEquals(start, lastLoaded());
        website.getAssets().open(start.substring("file:///android_asset/".length())).close();

        // True means the client handled the andromo link itself by starting an activity; the next
        // lines launch that intent and check the new screen shows the same start page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Website_1588506499_5bd5a53d7e/index.html"));
        Intent link = shadowOf(website).getNextStartedActivity();
        Website_1588506499_5bd5a53d7e linked = Robolectric.buildActivity(Website_1588506499_5bd5a53d7e.class, link).setup().get();
        assertEquals(start, shadowOf(linked.webView).getLastLoadedUrl());

        // A screen name that matches nothing is reported by formatting the name into
        // failed_to_open_url as a toast.
        client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen");
        assertEquals(website.getString(R.string.failed_to_open_url, "NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpLinksLoadInPlaceAndOtherLinksStartTheirApp() {
        // False leaves http links to the WebView to load in place, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertNull(shadowOf(website).getNextStartedActivity());

        // Each row is a link, the intent action expected for it (only tel uses ACTION_DIAL) and
        // the string shown when no app can take it.
        Object[][] links = {
            {"tel:5550100", Intent.ACTION_DIAL, R.string.dialer_not_available},
            {"mailto:someone@example.com", Intent.ACTION_VIEW, R.string.no_email_clients_configured},
            {"geo:0,0?q=harbour", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link},
            {"sms:5550100", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url},
        };
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) link[0]));
            Intent started = shadowOf(website).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // From here Robolectric makes startActivity throw ActivityNotFoundException for intents
        // nothing resolves, so the second loop reaches each fallback toast; the link is the
        // assertion message to name the failing row.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, (String) link[0]));
            assertEquals(link[0].toString(), website.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshReloadsTheCurrentPageWithASpinner() {
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(website.refreshItem.getActionView());
        client.onPageFinished(webView, PAGE);
        assertNull(website.refreshItem.getActionView());

        webView.loadUrl("about:blank");
        assertTrue(shadowOf(website).clickMenuItem(R.id.refresh));
        // The view last loaded about:blank, so getting PAGE back shows refresh reloads the URL the
        // client last saw, not the view's last load.
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        shadowOf(webView).setCanGoBack(true);
        // With history available, Back calls goBack exactly once and is consumed, so the activity
        // stays open.
        assertTrue(website.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(website.isFinishing());

        // After the page renderer is gone there is no page left: Back leaves the screen.
        client.onRenderProcessGone(webView, null);
        // Both down and up are sent because the platform's Back handling finishes the activity on
        // key up after a tracked key down.
        website.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        website.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(website.isFinishing());
    }

    @Test
    public void failedLoadOfTheCurrentPageOffersRetry() {
        client.onPageStarted(webView, PAGE, null);
        // An error for another resource (a stylesheet) while PAGE is loading must not raise a
        // dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        // Only an error for the page being loaded swaps in a blank page and shows the connection
        // dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals("about:blank", lastLoaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the Retry click posted to the main thread before checking that PAGE is
        // loaded again.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, lastLoaded());
    }

    @Test
    public void downloadLinkHandsTheFileToView() {
        // Arguments are URL, user agent, empty content disposition, MIME type and length; both URL
        // and MIME type must reach the viewing intent.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/song.mp3", "agent", "", "audio/mpeg", 1000);
        Intent view = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/song.mp3"), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }
}
