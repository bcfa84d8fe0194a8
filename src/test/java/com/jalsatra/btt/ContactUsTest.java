/*
 * Opens Contact us from the action bar menu and checks the row clicks. Plain rows start an intent
 * with the expected action and address string. Phone rows first confirm in a dialog and then open
 * the dialer. Social rows use an app address when some activity takes it and the web address
 * otherwise. Each check clicks a row and consumes the one intent that click started.
 */
package com.jalsatra.btt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.fragment.ContactUsFragment;

import org.junit.Test;

public class ContactUsTest extends AppTest {
    @Test
    public void rowsOpenWhatTheyNameAndTheVersionIsShown() {
        openContactUs();
        assertTrue(shown() instanceof ContactUsFragment);
        // Name and code of the app's build, as the screen formats them.
        assertEquals("Version 1.0 (1)", text(R.id.app_version));
        assertStarts(R.string.contact_faq_label, Intent.ACTION_VIEW, R.string.faq_uri);
        assertStarts(R.string.contact_manual_label, Intent.ACTION_VIEW, R.string.manuals_uri);
        assertStarts(R.string.contact_email_label, Intent.ACTION_SENDTO, R.string.mailto_support);
        assertStarts(R.string.contact_web_label, Intent.ACTION_VIEW, R.string.web_uri);
    }

    @Test
    public void phoneRowsAskFirstThenOpenTheDialer() {
        openContactUs();
        row(R.string.contact_call_label).performClick();
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.contact_call_message)));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel starts nothing: no intent is waiting.
        assertNull(shadowOf(activity).getNextStartedActivity());

        row(R.string.contact_call_label).performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // OK opens the dialer with the call address rather than placing the call.
        assertStarted(Intent.ACTION_DIAL, R.string.call_uri);

        // The country string is US, so the toll-free line is offered too.
        row(R.string.contact_call_800_label).performClick();
        idle();
        assertTrue(shows(dialog().getWindow().getDecorView(), app.getString(R.string.contact_call_800_title)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertStarted(Intent.ACTION_DIAL, R.string.call_800_uri);
    }

    @Test
    public void socialRowsOpenTheAppAddressWhereAnAppTakesIt() {
        openContactUs();
        assertStarts(R.string.contact_facebook_label, Intent.ACTION_VIEW, R.string.facebook_app_uri);
        assertStarts(R.string.contact_twitter_label, Intent.ACTION_VIEW, R.string.twitter_uri);
        assertStarts(R.string.contact_youtube_label, Intent.ACTION_VIEW, R.string.youtube_uri);
        assertStarts(R.string.contact_pinterest_label, Intent.ACTION_VIEW, R.string.pinterest_uri);
        assertStarts(R.string.contact_instagram_label, Intent.ACTION_VIEW, R.string.instagram_app_uri);
    }

    @Test
    public void socialRowsFallBackToTheWebAddressWithoutTheApp() {
        // Only a browser is installed: the app addresses find no activity.
        shadowOf(app).checkActivities(true);
        // With activity checks on, only these two web addresses resolve, so the app addresses of
        // both rows find nothing.
        for (int web : new int[]{R.string.facebook_uri, R.string.instagram_web_uri}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(web))), new ResolveInfo());
        }
        openContactUs();
        assertStarts(R.string.contact_facebook_label, Intent.ACTION_VIEW, R.string.facebook_uri);
        assertStarts(R.string.contact_instagram_label, Intent.ACTION_VIEW, R.string.instagram_web_uri);
    }

    private void openContactUs() {
        // Granted first, so start() gets past the permission request to the Controllers screen
        // with its menu.
        grantBluetooth();
        start();
        // Runs onOptionsItemSelected, which puts ContactUsFragment on the back stack.
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        idle();
    }

    /** The row (in either section) whose label is this string. */
    private View row(int label) {
        // Searches the contact section, then the social one; the first row whose views show the
        // label wins.
        for (int container : new int[]{R.id.contact_container, R.id.social_container}) {
            ViewGroup rows = activity.findViewById(container);
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (shows(rows.getChildAt(i), app.getString(label))) {
                    return rows.getChildAt(i);
                }
            }
        }
        // Fails with the label's text, so a missing row is named in the report.
        throw new AssertionError("no row " + app.getString(label));
    }

    private void assertStarts(int label, String action, int address) {
        row(label).performClick();
        idle();
        assertStarted(action, address);
    }

    private void assertStarted(String action, int address) {
        // Takes the oldest started intent off the queue, so each check sees only the intent its
        // own click started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(app.getString(address), started.getDataString());
    }
}
