/*
 * Bridges calls from the game to Android features and to the Services, Store, Analytics and
 * AdNetwork classes through one static Activity, which init must set before any other call and
 * onDestroy clears. Results go to callbacks as an int code, 0 on success, with JSON or a unit id
 * as data. Methods that touch views or build ads post their work with runOnUiThread and answer
 * there; the rest answer before returning. Ads are kept per unit id in a FIFO queue: a load
 * appends, a show takes the oldest, and a banner taken from the queue stays in the banners map, so
 * show, hide and close keep working on the same view. The Rw/It/Bn methods remember one unit per
 * kind and top its queue back up to adNumMax after each show.
 */
package com.seldalia.nativesdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.seldalia.nativesdk.lib.Util;
import com.seldalia.unitysdk.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import services.AdNetwork;
import services.Analytics;
import services.Services;
import services.Store;

/** Device features, services and ads. Callbacks answer a code, 0 on success. */
public class NativeManager {
    /**
     * Only OK, NO_AD and NO_BANNER can reach a ShowCallback, since those are all that show, hide
     * and close produce.
     */
    public static final int OK = 0, LOGIN_FAILED = 1, NO_AD = 2, NO_BANNER = 3, CANCELLED = 4, NOT_OWNED = 5,
            BAD_EMAIL = 6, EMAIL_CANCELLED = 7, NO_EMAIL = 8;

    /**
     * On LOGIN_FAILED the id, name and avatar are all null.
     */
    public interface LoginCallback {
        void onResult(int code, String id, String name, String avatar);
    }

    public interface Callback<T> {
        void onResult(int code, T data);
    }

    /**
     * Receives how many ads are loaded for a unit.
     */
    public interface NumCallback {
        void onResult(int num);
    }

    /**
     * success is true only for code OK; error is passed on success too, and then it holds OK.
     */
    public interface ShowCallback {
        void onResult(boolean success, AdError error);
    }

    public static class AdError {
        private final int code;

        AdError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public JSONObject toJSONObject() {
            // The TreeMap hands the keys over in sorted order, code before message. The message
            // covers the three codes that shown can pass: 0 gives "ok", 2 gives "no ad ready" and
            // any other code gives "no banner placed".
            return new JSONObject(new TreeMap<>(Map.of("code", code,
                    "message", code == OK ? "ok" : code == NO_AD ? "no ad ready" : "no banner placed")));
        }
    }

    /** Posts the notification of an alarm that addLocalNotification set. */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On Android 8 and later a notification needs its channel to exist, so the channel is
            // created on every alarm; creating one that already exists does not duplicate it.
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(
                    new NotificationChannel("local", "Local", NotificationManager.IMPORTANCE_DEFAULT));
            // The tag is the notification id and the numeric id is always 0, the same pair that
            // removeLocalNotification cancels. The texts come from the extras that
            // addLocalNotification put on the intent, and setAutoCancel dismisses the notification
            // when it is tapped.
            notifications.notify(intent.getStringExtra("id"), 0, new Notification.Builder(context, "local")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("text"))
                    .setAutoCancel(true)
                    .build());
        }
    }

    /**
     * Null before init and after onDestroy; most methods dereference it, so calls outside that
     * window throw NullPointerException.
     */
    private static Activity activity;
    /**
     * Target queue size for fill; 0 or less means fill adds nothing.
     */
    private static int adNumMax = 1;
    /**
     * Units remembered by initRwAd, initItAd and initBnAd. While a unit is null, fill does nothing
     * and the pooled show calls answer NO_AD, or NO_BANNER for hide and close.
     */
    private static String rwUnit, itUnit, bnUnit;
    /** Per ad unit id, the ads loaded and not yet shown. */
    private static final Map<String, Deque<AdNetwork.Ad>> loaded = new HashMap<>();
    /** Per ad unit id, its banner placed. */
    private static final Map<String, View> banners = new HashMap<>();

    public static void init(Activity activity) {
        NativeManager.activity = activity;
    }

    public static void onPause() {
        AdNetwork.onPause();
    }

    public static void onResume() {
        AdNetwork.onResume();
    }

    /** Also drops the ads loaded with this activity. */
    public static void onDestroy() {
        // Banners are detached from their parent before the maps are emptied; otherwise the views
        // would stay in the destroyed activity's layout with nothing left to reach them.
        for (View banner : banners.values()) {
            remove(banner);
        }
        banners.clear();
        loaded.clear();
        activity = null;
    }

    /**
     * Only logs, and only while Util.ENABLE_LOG is true.
     */
    public static void onBackPressed() {
        Util.log("onBackPressed");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log("onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Changes both the process-wide default, which getLocale, getLanguageCode and getCountryCode
     * read, and the activity's resource configuration, so later string lookups use the new
     * language. For example, "fr-FR" gives fr_FR, language "fr" and country "FR".
     */
    public static void setLang(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static String getDeviceId() {
        // The value is the device's ANDROID_ID secure setting.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The duration arrives as text; a value that is not a whole number throws
     * NumberFormatException.
     */
    public static void vibrate(String milliseconds) {
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(Long.parseLong(milliseconds));
    }

    public static void clipboardText(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The market: scheme opens the store page; giveMarking without an argument passes this app's
     * own package.
     */
    public static void openMarket(String packageName) {
        open(Uri.parse("market://details?id=" + packageName));
    }

    public static void giveMarking() {
        openMarket(activity.getPackageName());
    }

    public static void giveMarking(String packageName) {
        openMarket(packageName);
    }

    public static void policy() {
        open(page(R.string.policy_url));
    }

    public static void support() {
        open(page(R.string.support_url));
    }

    public static void support(String token) {
        open(page(R.string.support_url, token));
    }

    public static void feedback() {
        open(page(R.string.feedback_url));
    }

    public static void feedback(String token) {
        open(page(R.string.feedback_url, token));
    }

    public static void crossingVideo() {
        open(page(R.string.crossing_video_url));
    }

    /**
     * url is a string resource id, so the addresses come from the app's resources.
     */
    private static Uri page(int url) {
        return Uri.parse(activity.getString(url));
    }

    /**
     * appendQueryParameter encodes the token, so "t 1" becomes token=t%201.
     */
    private static Uri page(int url, String token) {
        return page(url).buildUpon().appendQueryParameter("token", token).build();
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the URI.
     */
    private static void open(Uri uri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void sendMailTo(String address, String subject) {
        // The address follows mailto: as given, without encoding; only the subject is filled in.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address))
                .putExtra(Intent.EXTRA_SUBJECT, subject));
    }

    public static void share(String title, String text, String url) {
        // The text and the url are joined with one space, so "Play" and "x.co" give "Play x.co",
        // and the chooser shows title.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text + " " + url);
        activity.startActivity(Intent.createChooser(send, title));
    }

    public static void addLocalNotification(String id, String title, String text, String seconds,
                                            Callback<JSONObject> cb) {
        Intent intent = new Intent(activity, NotificationReceiver.class)
                .putExtra("id", id).putExtra("title", title).putExtra("text", text);
        // Seconds become an absolute wall-clock time that wakes the device, so "60" fires 60000 ms
        // after now. Setting the same id again replaces the earlier alarm, because notification
        // returns the same PendingIntent, now carrying the new extras. A non-numeric value throws
        // before the callback.
        alarms().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Long.parseLong(seconds) * 1000,
                notification(id, intent));
        cb.onResult(OK, json("id", id));
    }

    public static void removeLocalNotification(String id, Callback<JSONObject> cb) {
        // The lookup intent has no extras, but PendingIntent matching ignores extras, so with the
        // same request code it finds the alarm's PendingIntent.
        alarms().cancel(notification(id, new Intent(activity, NotificationReceiver.class)));
        // Also clears a notification already posted, using the tag and id 0 that the receiver
        // used.
        activity.getSystemService(NotificationManager.class).cancel(id, 0);
        cb.onResult(OK, json("id", id));
    }

    private static AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent notification(String id, Intent intent) {
        // The request code comes from id.hashCode(), which keeps one PendingIntent per id;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with those of the new intent.
        return PendingIntent.getBroadcast(activity, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void emailBind(Callback<JSONObject> cb) {
        askEmail("", cb);
    }

    public static void emailFinished(Callback<JSONObject> cb) {
        // Prefills the address saved earlier, or nothing when none was saved.
        askEmail(emails().getString("email", ""), cb);
    }

    public static void emailPage(Callback<JSONObject> cb) {
        // The null default tells "never saved" apart, and that case answers NO_EMAIL with an empty
        // object.
        String email = emails().getString("email", null);
        cb.onResult(email == null ? NO_EMAIL : OK, email == null ? new JSONObject() : json("email", email));
    }

    private static void askEmail(String email, Callback<JSONObject> cb) {
        // Views and dialogs must be built on the UI thread, so the callback always comes later, on
        // that thread.
        activity.runOnUiThread(() -> {
            EditText input = new EditText(activity);
            input.setText(email);
            // Not cancelable, so neither back nor an outside touch can dismiss the dialog without
            // an answer; each button answers exactly once.
            new AlertDialog.Builder(activity).setTitle(R.string.email_title).setView(input).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Surrounding spaces are dropped before the check. "a@" fails
                        // Patterns.EMAIL_ADDRESS and gives BAD_EMAIL without saving anything, and
                        // the dialog still closes.
                        String address = input.getText().toString().trim();
                        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                            cb.onResult(BAD_EMAIL, new JSONObject());
                            return;
                        }
                        // apply writes to disk asynchronously, but the in-memory value is visible
                        // at once to emailFinished and emailPage.
                        emails().edit().putString("email", address).apply();
                        cb.onResult(OK, json("email", address));
                    })
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> cb.onResult(EMAIL_CANCELLED, new JSONObject()))
                    .show();
        });
    }

    private static SharedPreferences emails() {
        return activity.getSharedPreferences("nativesdk", Context.MODE_PRIVATE);
    }

    private static JSONObject json(String key, Object value) {
        // Builds the one-key objects used as callback data, such as {"id": id}.
        return new JSONObject(Collections.singletonMap(key, value));
    }

    public static void startLogin(LoginCallback cb) {
        JSONObject player = Services.player();
        // A null player means login failed; otherwise optString turns missing fields into empty
        // strings.
        if (player == null) {
            cb.onResult(LOGIN_FAILED, null, null, null);
            return;
        }
        cb.onResult(OK, player.optString("id"), player.optString("name"), player.optString("avatar"));
    }

    public static void onReady(Callback<JSONObject> cb) {
        Store.connect();
        cb.onResult(OK, new JSONObject());
    }

    public static void getCatalogAsync(String ids, Callback<JSONArray> cb) {
        JSONArray products = new JSONArray();
        // ids are comma-separated and trimmed. Ids for which Store returns null are skipped, so
        // "no_ads,none" lists one product, and the answer is OK even when nothing is found.
        for (String id : ids.split(",")) {
            JSONObject product = Store.product(id.trim());
            if (product != null) {
                products.put(product);
            }
        }
        cb.onResult(OK, products);
    }

    public static void purchaseAsync(String id, Callback<JSONArray> cb) {
        JSONArray bought = Store.purchase(id);
        // An empty result is taken as a cancelled purchase.
        cb.onResult(bought.length() == 0 ? CANCELLED : OK, bought);
    }

    public static void getPurchasesAsync(Callback<JSONArray> cb) {
        cb.onResult(OK, Store.purchases());
    }

    public static void consumePurchaseAsync(String token, Callback<JSONObject> cb) {
        // The token is echoed whether or not it was consumed; a false result gives NOT_OWNED.
        cb.onResult(Store.consume(token) ? OK : NOT_OWNED, json("token", token));
    }

    public static void remoteConfig(Callback<JSONObject> cb) {
        cb.onResult(OK, Services.config());
    }

    public static void logEvent(String name, String key, String value) {
        // With no key the event carries no parameters; value is sent only under key.
        Analytics.logEvent(name, key == null ? null : json(key, value));
    }

    public static void loadAdTestSuite(String id) {
        AdNetwork.openTestSuite(id);
    }

    public static void getBannerAsync(String id, Callback<String> cb) {
        // Each get adds exactly one ad for the unit, so each show of a full-screen ad needs its
        // own get.
        load(AdNetwork.BANNER, id, cb);
    }

    public static void getInterstitialAdAsync(String id, Callback<String> cb) {
        load(AdNetwork.INTERSTITIAL, id, cb);
    }

    public static void getRewardedVideoAsync(String id, Callback<String> cb) {
        load(AdNetwork.REWARDED, id, cb);
    }

    public static void showInterstitialAdAsync(String id, Callback<String> cb) {
        // Interstitial and rewarded ads show the same way: the kind was fixed when the ad was
        // built, so the oldest ad queued under the id is shown, whatever its kind.
        show(id, cb);
    }

    public static void showRewardedVideoAsync(String id, Callback<String> cb) {
        show(id, cb);
    }

    public static void showBannerAsync(String id, String position, Callback<String> cb) {
        activity.runOnUiThread(() -> {
            // A banner already placed for this unit is reused, so a second show takes no further
            // ad from the queue.
            View banner = banners.get(id);
            if (banner == null) {
                // The first show takes a loaded ad and keeps its view as the unit's banner; with
                // none loaded it answers NO_AD.
                AdNetwork.Ad ad = pool(id).poll();
                if (ad == null) {
                    cb.onResult(NO_AD, id);
                    return;
                }
                banner = ad.banner;
                banners.put(id, banner);
            }
            // A View with a parent cannot be added again, so it is detached first; this also lets
            // a later show move it between top and bottom.
            remove(banner);
            // "top" gives Gravity.TOP; any other position, null included, gives the bottom.
            activity.addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, "top".equals(position) ? Gravity.TOP : Gravity.BOTTOM));
            // Undoes a previous hideBannerAsync.
            banner.setVisibility(View.VISIBLE);
            cb.onResult(OK, id);
        });
    }

    public static void hideBannerAsync(String id, Callback<String> cb) {
        activity.runOnUiThread(() -> {
            View banner = banners.get(id);
            if (banner != null) {
                // GONE keeps the view in the layout and in banners, so showBannerAsync can bring
                // it back without a new load.
                banner.setVisibility(View.GONE);
            }
            cb.onResult(banner == null ? NO_BANNER : OK, id);
        });
    }

    public static void closeBannerAsync(String id, Callback<String> cb) {
        activity.runOnUiThread(() -> {
            // Removing it from the map means the next show needs a new load; remove ignores null,
            // and that case answers NO_BANNER.
            View banner = banners.remove(id);
            remove(banner);
            cb.onResult(banner == null ? NO_BANNER : OK, id);
        });
    }

    private static void load(String kind, String id, Callback<String> cb) {
        activity.runOnUiThread(() -> {
            // A new Ad is built with the activity and appended to the unit's queue; the answer is
            // always OK.
            pool(id).add(new AdNetwork.Ad(activity, kind, id));
            cb.onResult(OK, id);
        });
    }

    private static void show(String id, Callback<String> cb) {
        activity.runOnUiThread(() -> {
            // The oldest ad is taken. OK is sent only when the ad's close callback runs; an empty
            // queue answers NO_AD at once.
            AdNetwork.Ad ad = pool(id).poll();
            if (ad == null) {
                cb.onResult(NO_AD, id);
            } else {
                ad.show(() -> cb.onResult(OK, id));
            }
        });
    }

    private static Deque<AdNetwork.Ad> pool(String id) {
        // Creates an empty queue on first use, so even a failed show leaves an entry for the id.
        return loaded.computeIfAbsent(id, unit -> new ArrayDeque<>());
    }

    private static void remove(View view) {
        // Null or detached views are ignored, which closeBannerAsync and onDestroy rely on.
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setAdNumMax(String num) {
        // Only later fills use this value; queues already longer keep their ads.
        adNumMax = Integer.parseInt(num);
    }

    public static void initRwAd(String id) {
        // Remembers the unit and tops its queue up to adNumMax, for example to 2 ads after
        // setAdNumMax("2").
        rwUnit = id;
        fill(AdNetwork.REWARDED, id);
    }

    public static void initItAd(String id) {
        itUnit = id;
        fill(AdNetwork.INTERSTITIAL, id);
    }

    public static void initBnAd(String id) {
        bnUnit = id;
        fill(AdNetwork.BANNER, id);
    }

    public static int getRwAd() {
        // Counts only ads already added. fill posts through runOnUiThread, so when called from
        // another thread the count can lag behind.
        return ready(rwUnit);
    }

    public static int getItAd() {
        return ready(itUnit);
    }

    public static int getBnAd() {
        return ready(bnUnit);
    }

    public static void getRwAdAsync(NumCallback cb) {
        // Reading on the UI thread puts the count after any fill posted earlier.
        activity.runOnUiThread(() -> cb.onResult(getRwAd()));
    }

    public static void getItAdAsync(NumCallback cb) {
        activity.runOnUiThread(() -> cb.onResult(getItAd()));
    }

    public static void getBnAdAsync(NumCallback cb) {
        activity.runOnUiThread(() -> cb.onResult(getBnAd()));
    }

    public static void showRwAdAsync(ShowCallback cb) {
        // The show is posted before the fill, so fill sees the queue after the poll and refills
        // it: with adNumMax 2, the show leaves 1 and the fill adds 1. In the other order, fill
        // would find the queue full and it would stay at 1.
        showRewardedVideoAsync(rwUnit, shown(cb));
        fill(AdNetwork.REWARDED, rwUnit);
    }

    public static void showItAdAsync(ShowCallback cb) {
        showInterstitialAdAsync(itUnit, shown(cb));
        fill(AdNetwork.INTERSTITIAL, itUnit);
    }

    public static void showBnAdAsync(String position, ShowCallback cb) {
        // The first show moves a loaded banner out of the queue and the fill replaces it; later
        // shows reuse the placed view.
        showBannerAsync(bnUnit, position, shown(cb));
        fill(AdNetwork.BANNER, bnUnit);
    }

    public static void hideBnAdAsync(ShowCallback cb) {
        // Hiding and closing consume nothing, so there is no fill.
        hideBannerAsync(bnUnit, shown(cb));
    }

    public static void closeBnAdAsync(ShowCallback cb) {
        closeBannerAsync(bnUnit, shown(cb));
    }

    private static int ready(String id) {
        // Uses get rather than pool, so asking never creates a queue; an unknown id gives 0.
        Deque<AdNetwork.Ad> ads = loaded.get(id);
        return ads == null ? 0 : ads.size();
    }

    private static void fill(String kind, String id) {
        activity.runOnUiThread(() -> {
            // A null id, as before initRwAd and the like, adds nothing; the loop only adds and
            // never trims a longer queue.
            while (id != null && pool(id).size() < adNumMax) {
                pool(id).add(new AdNetwork.Ad(activity, kind, id));
            }
        });
    }

    private static Callback<String> shown(ShowCallback cb) {
        // The unit id is dropped. For example, NO_AD becomes success false with an AdError giving
        // {"code":2,"message":"no ad ready"}.
        return (code, id) -> cb.onResult(code == OK, new AdError(code));
    }
}
