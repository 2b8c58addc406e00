/*
 * Covers screens that only show a web page: each listed screen starts ItemDetails with a single
 * @Web tab and its link. The first test builds each such screen, resolves the intent it started to
 * ItemDetails, compares the URL with the named string resource and fetches it over HTTP, then
 * opens ItemDetails and checks the WebView loaded that URL and the title matches; the last
 * ItemDetails built is used to call the page's Close bridge. The second test hands an
 * untrusted-certificate error to the screen's WebViewClient and checks the request is cancelled
 * even after the dialog's positive button.
 */
package com.evdadex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import standin.StandIn;

/** J13: every web-page screen opens item details with one "@Web" tab on its link. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /** Frames come as time passes, so that a screen left animating by an earlier test cannot hold this one's start. */
    @Before
    public void framesComeAsTimePasses() {
        ShadowChoreographer.setPaused(true);
    }


    @Test
    public void eachWebPageOpensOneWebTabOnItsLink() throws Exception {
        // Each row pairs a screen with the name of the string resource holding its link; a null
        // name skips the resource comparison and the fetch.
        Object[][] pages = {
                {com.evdadex.wallet.Feedback.class, "feedback_link_url"},
                {com.evdadex.wallet.DeleteAccount.class, "delete_account_link_url"},
                {com.evdadex.wallet.Registration.class, "registration_link_url"},
                {com.evdadex.wallet.PassRecovery.class, "pass_reset_link_url"},
                {com.evdadex.wallet.sol.feedback.class, "ext_link_5_url"},
                {com.evdadex.wallet.sol.guest_info.class, "guest_info_url"},
                {com.evdadex.wallet.sol.guest_locations.class, "guest_location_url"},
                {Online.class, "www_link_url"},
                {LotteryForm.class, null},
        };
        // Declared outside the loop so the bridge check after it runs on the last page's screen.
        ItemDetails details = null;
        for (Object[] page : pages) {
            // Only created: the intent the screen starts during create is read right after.
            Activity trampoline = Robolectric.buildActivity((Class<? extends Activity>) page[0]).create().get();
            Intent intent = shadowOf(trampoline).getNextStartedActivity();
            assertNotNull(page[0] + " opens nothing", intent);
            // Resolving through the package manager instead of reading the component also accepts
            // intents that reach ItemDetails by action alone.
            assertEquals(ItemDetails.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
            assertArrayEquals(new String[]{"@Web"}, intent.getStringArrayExtra("call.params.tabs"));
            String url = intent.getStringExtra("call.params.image_url");
            if (page[1] != null) {
                // getIdentifier turns the resource name into an id and returns 0 for an unknown
                // name, which makes getString throw.
                assertEquals(trampoline.getString(trampoline.getResources().getIdentifier((String) page[1], "string",
                        trampoline.getPackageName())), url);
                // Robolectric's WebView fetches nothing: the page is fetched here, from the stand-in wherever it runs
                HttpURLConnection fetch = (HttpURLConnection) new URL(url.replace("//localhost:", "//" + StandIn.start() + ":")).openConnection();
                // The URL is the failure message, so a page that does not answer 200 names itself.
                assertEquals(url, 200, fetch.getResponseCode());
                fetch.disconnect();
            }

            details = Robolectric.buildActivity(ItemDetails.class, intent).setup().get();
            // A short idle lets the screen's posted work load the URL into the WebView before it
            // is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            WebView web = details.findViewById(R.id.webView);
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertEquals(intent.getStringExtra("call.params.title"), details.getTitle());
        }
        // the page's script bridge: Close ends the screen
        Object bridge = shadowOf((WebView) details.findViewById(R.id.webView)).getJavascriptInterface("JavaHost");
        ((ItemDetailsWeb.WebViewJHost) bridge).Close();
        assertTrue(details.isFinishing());
    }

    @Test
    public void aPageWhoseCertificateIsNotTrustedIsNotLoaded() throws Exception {
        Intent intent = shadowOf(Robolectric.buildActivity(Online.class).create().get()).getNextStartedActivity();
        ItemDetails details = Robolectric.buildActivity(ItemDetails.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView web = details.findViewById(R.id.webView);
        boolean[] proceeded = {false}, cancelled = {false};
        // The client is called directly with an SSL_UNTRUSTED error for the page's own URL and a
        // handler that only records which of its methods ran.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, intent.getStringExtra("call.params.image_url")));
        // the user taps continue, where the error dialog offers it
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the button's click posted before the two flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);
        // Cancel and not proceed: tapping the positive button did not make the page load with the
        // untrusted certificate.
        assertTrue(cancelled[0]);
    }
}
