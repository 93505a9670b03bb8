/*
 * Runs MainActivity under Robolectric, sending each call as a "method|callback|payload|args" line
 * through UnityExample.call, and checks the text that UnityPlayer, AdNetwork and the other
 * services print to System.out. start redirects System.out and builds the activity, and stop
 * destroys it. run returns only the output each batch adds, normalised so that replies read "code
 * unionId data". banner reads the placed banner, and answerEmail drives the email dialog.
 */
package com.seldalia.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seldalia.nativesdk.lib.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** Calls MainActivity as Unity does (cb "On", payload "p") and reads what the stand-ins print. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Redirected before the activity is built, so output printed during setup, such as
        // "AdNetwork: resumed", is captured too.
        System.setOut(new PrintStream(printed, true));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Replies go to this object unless the callback names another one.
        activity.setUnityObjectName("Bridge");
    }

    @After
    public void stop() {
        // The lifecycle test destroys its activity itself, then builds a new one so this still has
        // a live one to destroy.
        controller.pause().stop().destroy();
    }

    /** What the calls printed, ' for ", and a reply to Bridge's On as "code unionId data". */
    private String run(String... calls) {
        // Offset into printed, so each run returns only what its own calls added.
        int from = printed.size();
        try {
            for (String call : calls) {
                UnityExample.call(activity, call);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs any posted UI-thread work, which matters when run is called with no calls, as after
        // a dialog click or a fired alarm.
        ShadowLooper.idleMainLooper();
        // Three steps: quotes become ' so expectations need no escaping, the 32 hex digits of a
        // random unionId suffix become *, and a Bridge On reply is reduced to its code, unionId
        // and data. For example, {"code":0,"payload":"p","unionId":"pay_<hex>","data":{}} becomes
        // "0 pay_* {}".
        return printed.toString().substring(from).replace('"', '\'').replaceAll("_[0-9a-f]{32}'", "_*'")
                .replaceAll("Bridge On \\{'code':(-?\\d+),'payload':'p','unionId':'([^']*)','data':(.*)}", "$1 $2 $3");
    }

    /** The banner's "gravity visibility": "48 0" is at the top and shown. */
    private String banner() {
        View banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Gravity 48 is top and 80 is bottom; visibility 0 is shown and 8 is GONE.
        return banner == null ? "none" : ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity + " "
                + banner.getVisibility();
    }

    /** The dialog's text, then the reply to the button. */
    private String answerEmail(String method, String email, int button) {
        run(method + "|On|p");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is the EditText that askEmail set, so its text is the prefill.
        EditText input = (EditText) shadowOf(dialog).getView();
        String shown = input.getText() + "\n";
        input.setText(email);
        dialog.getButton(button).performClick();
        // The second run collects the reply that the button click sent.
        return shown + run();
    }

    @Test
    public void lifecycleReachesNativeManager() {
        // Called directly so that "7 1 null" appears in the NativeSdk log.
        activity.onActivityResult(7, 1, null);
        run("getBannerAd|On|p|bn", "showBannerAd|On|p|bn|top", "onBackPressed");
        String placed = banner();
        controller.pause().stop().destroy();
        // The banner was placed at the top and shown, and destroying the activity removed it.
        assertEquals("48 0 none", placed + " " + banner());
        // (?s) lets . span lines: the output must start with the resume and end with the pause.
        assertTrue(printed.toString().matches("(?s)AdNetwork: resumed\n.*AdNetwork: paused\n"));
        String logs = ShadowLog.getLogsForTag("NativeSdk").stream().map(log -> log.msg).toList().toString();
        // Also requires Util.ENABLE_LOG to be true by this point.
        assertTrue(Util.ENABLE_LOG && logs.matches("\\[Unity MainActivity init, .*7 1 null, .*onBackPressed]"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void repliesGoToTheObjectThatTheCallbackNames() {
        // The trailing JSON is cut, because only Bridge On replies are rewritten. "Other#On" goes
        // to Other, "A#B#On" and "Other#" go to Bridge with the whole text as method, and an empty
        // callback prints nothing.
        assertEquals("0  {'num':'0'}\nOther On\nBridge A#B#On\nBridge Other#\n", run("getRwAdAsync|On|p",
                "getRwAdAsync|Other#On|p", "getRwAdAsync|A#B#On|p", "getRwAdAsync|Other#|p", "getRwAdAsync||p")
                .replaceAll(" \\{'code.*", ""));
    }

    @Test
    public void emptyAdIdAnswersAtOnce() {
        // Each of the five calls with an empty ad id is expected to answer -20 with {} and no
        // unionId.
        assertEquals("-20  {}\n".repeat(5), run("showBannerAd|On|p||top", "hideBannerAd|On|p|",
                "closeBannerAd|On|p|", "showInterstitialAd|On|p|", "showRewardedAd|On|p|"));
    }

    @Test
    public void localeFollowsSetLangAndDeviceIdIsAndroidId() {
        // Robolectric's settings provider stores "a1", which getDeviceId_2 must return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        assertEquals("getLocale -> en_US\ngetLocale -> fr_FR\ngetLanguageCode -> fr\ngetCountryCode -> FR\n"
                + "getDeviceId_2 -> a1\n", run("getLocale", "setLang|fr-FR", "getLocale", "getLanguageCode",
                "getCountryCode", "getDeviceId_2"));
        assertEquals("fr_FR", activity.getResources().getConfiguration().getLocales().get(0).toString());
    }

    @Test
    public void pagesOpenTheMarketAndTheConfiguredUrls() {
        run("giveMarking", "support|t 1");
        // getNextStartedActivity returns the most recent intent first, so support's URL comes out
        // before the market one.
        assertEquals("https://seldalia.com/support?token=t%201", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("market://details?id=com.seldalia.unitysdk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void vibrateAndClipboard() {
        run("vibrate|300", "clipboardText|GIFT");
        assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals("GIFT", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void sendMailToAndShareOpenTheirApps() {
        run("sendMailTo|a@b.co|Hi", "share|T|Play|x.co");
        Intent share = shadowOf(activity).getNextStartedActivity(), mail = shadowOf(activity).getNextStartedActivity();
        // The started intent is the chooser; the send intent sits in its EXTRA_INTENT.
        assertEquals("Play x.co", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailto:a@b.co Hi", mail.getData() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void localNotificationIsPostedByItsAlarmAndRemoved() throws Exception {
        assertEquals("0 simple_* {'id':'d'}\n", run("addLocalNotification|On|p|d|Bonus|Back|60"));
        var alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The margin allows for the milliseconds spent between scheduling and this check.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 59_000);
        // Fires the alarm's PendingIntent at once; the following run delivers the broadcast to
        // NotificationReceiver.
        alarms.peekNextScheduledAlarm().operation.send();
        run();
        var notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // The title is kept in the notification extras under "android.title".
        assertEquals("Bonus", notifications.getNotification("d", 0).extras.getString("android.title"));
        assertEquals("0 simple_* {'id':'d'}\n", run("removeLocalNotification|On|p|d"));
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notifications.getNotification("d", 0));
    }

    @Test
    public void emailIsBoundVerifiedAndChanged() {
        // The first line is the dialog's prefill, empty for emailBind, and the second is the
        // reply.
        assertEquals("\n0 simple_* {'email':'a@b.co'}\n", answerEmail("emailBind", "a@b.co", AlertDialog.BUTTON_POSITIVE));
        assertEquals("a@b.co\n0 simple_* {'email':'c@d.co'}\n",
                answerEmail("emailFinished", "c@d.co", AlertDialog.BUTTON_POSITIVE));
        assertEquals("0 simple_* {'email':'c@d.co'}\n", run("emailPage|On|p"));
    }

    @Test
    public void emailFailsWhenMalformedCancelledOrNoneKept() {
        // "a@" is rejected, cancel answers 7, and since nothing was saved, emailPage answers 8.
        assertEquals("\n6 simple_* {}\n", answerEmail("emailBind", "a@", AlertDialog.BUTTON_POSITIVE));
        assertEquals("\n7 simple_* {}\n", answerEmail("emailBind", "a@b.co", AlertDialog.BUTTON_NEGATIVE));
        assertEquals("8 simple_* {}\n", run("emailPage|On|p"));
    }

    @Test
    public void loginAnswersThePlayerOrFails() throws Exception {
        // JSON output escapes / as \/.
        assertEquals("0 login_* {'name':'Ayla','id':'p1001','avatar':'https:\\/\\/seldalia.com\\/p.png'}\n",
                run("googlePlayLogin|On|p"));
        // Points the services property at a file holding {}, and login is then expected to answer
        // code 1 with empty fields.
        System.setProperty("services", Files.writeString(Files.createTempFile("none", ".json"), "{}").toString());
        String out = run("googlePlayLogin|On|p");
        // Cleared before the assertion, so a failure does not leave the property set for other
        // tests.
        System.clearProperty("services");
        assertEquals("1 login_* {'name':'','id':'','avatar':''}\n", out);
    }

    @Test
    public void storeListsItsProductsAndAnswersUnpaid() {
        // Only no_ads of "no_ads,none" is listed, an empty purchase answers 4 (CANCELLED), and an
        // unknown token answers 5 (NOT_OWNED).
        assertEquals("Store: connected\n0 pay_* {}\n0 pay_* [{'productId':'no_ads','title':'No Ads','price':'$2.99'}]\n"
                        + "4 pay_* []\n0 pay_* []\n5 pay_* {'token':'t1'}\n",
                run("onReady|On|p", "getCatalogAsync|On|p|no_ads,none", "purchaseAsync|On|p|no_ads",
                        "getPurchasesAsync|On|p", "consumePurchaseAsync|On|p|t1"));
    }

    @Test
    public void remoteConfigEventsAndTestSuiteReachTheirServices() {
        assertEquals("0 simple_* {'daily_bonus':'50','event_open':'true'}\n"
                        + "Analytics: start null\nAnalytics: end {'level':'3'}\nAdNetwork: test suite for u7\n",
                run("remoteConfig|On|p", "logEvent|start", "logEvent|end|level|3", "loadTestSuite|u7"));
    }

    @Test
    public void adsByIdShowOncePerLoad() {
        // One load allows one show: the second interstitial show answers 2. Showing a banner
        // before its load also answers 2, while the later shows answer 0, the second one reusing
        // the placed view.
        assertEquals("0 it {}\nAdNetwork: interstitial it shown and closed\n0 it {}\n2 it {}\n"
                        + "0 rw {}\nAdNetwork: rewarded rw shown and closed, reward 1\n0 rw {}\n2 bn {}\n0 bn {}\n0 bn {}\n",
                run("getInterstitialAd|On|p|it", "showInterstitialAd|On|p|it", "showInterstitialAd|On|p|it",
                        "getRewardedAd|On|p|rw", "showRewardedAd|On|p|rw",
                        "showBannerAd|On|p|bn|top", "getBannerAd|On|p|bn", "showBannerAd|On|p|bn|top"));
        assertEquals("48 0", banner());
        run("hideBannerAd|On|p|bn");
        // Hidden banners stay in place at the top, with visibility 8 (GONE).
        assertEquals("48 8", banner());
        run("showBannerAd|On|p|bn|bottom");
        // Showing again with "bottom" moves the same view to gravity 80.
        assertEquals("80 0", banner());
        // After a close, both hide and close find no banner and answer 3.
        assertEquals("0 bn {}\n3 bn {}\n3 bn {}\n",
                run("closeBannerAd|On|p|bn", "hideBannerAd|On|p|bn", "closeBannerAd|On|p|bn"));
        assertEquals("none", banner());
    }

    @Test
    public void pooledAdsAreKeptLoadedUpToTheNumber() {
        // Pooled replies carry AdError JSON and no unionId.
        String ok = "0  {'code':0,'message':'ok'}\n";
        // With adNumMax 2, each init fills its queue to 2, and each show takes one and refills it,
        // so the counts read 2 before and after.
        assertEquals("getRwAd -> 2\n0  {'num':'2'}\nAdNetwork: rewarded rw shown and closed, reward 1\n" + ok
                        + "getRwAd -> 2\ngetItAd -> 2\n0  {'num':'2'}\nAdNetwork: interstitial it shown and closed\n"
                        + ok + "0  {'num':'2'}\n" + ok,
                run("setAdNumMax|2", "initRwAd|rw", "getRwAd", "getRwAdAsync|On|p", "showRwAdAsync|On|p", "getRwAd",
                        "initItAd|it", "getItAd", "getItAdAsync|On|p", "showItAdAsync|On|p",
                        "initBnAd|bn", "getBnAdAsync|On|p", "showBnAdAsync|On|p|top"));
        assertEquals("getBnAd -> 2\n" + ok, run("getBnAd", "hideBnAdAsync|On|p"));
        assertEquals("48 8", banner());
        assertEquals(ok, run("closeBnAdAsync|On|p"));
        assertEquals("none", banner());
    }

    @Test
    public void pooledAdsFailWithNothingReady() {
        // With adNumMax 0 nothing is loaded, so the show answers 2; closing before any initBnAd
        // answers 3.
        assertEquals("getItAd -> 0\n2  {'code':2,'message':'no ad ready'}\n3  {'code':3,'message':'no banner placed'}\n",
                run("setAdNumMax|0", "initItAd|it0", "getItAd", "showItAdAsync|On|p", "closeBnAdAsync|On|p"));
    }
}
