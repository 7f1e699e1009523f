/*
 * Acts as the game's application object: it keeps player state in typed preferences, exchanges
 * encoded HTTP posts with the game server, caches reference data read from a local provider,
 * tracks and reverse-geocodes the device position, schedules alarms, draws clan, item and avatar
 * bitmaps, and syncs Google Play Games achievements and leaderboards. A single-thread scheduler
 * calls requestProfileInfo repeatedly; each reply overwrites profile preferences and notifies one
 * registered listener, and once no activity is visible the poller and location updates shut
 * themselves down. Location updates are throttled to one a minute, saved, geocoded on a worker
 * thread and uploaded together with device data. Work that cannot run yet is recorded as boolean
 * "pending" preferences, which pendingDataPostProfile and pendingGooglePlayPostProfile replay
 * later. The store* methods replace provider tables with server data, and lazily built caches read
 * those tables back until clearCacheData drops them.
 */
package net.teltevia.revenge;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.building.bank.BankActivity;
import net.teltevia.revenge.building.factory.FactoryActivity;
import net.teltevia.revenge.building.hq.HQActivity;
import net.teltevia.revenge.clan.Profile;
import net.teltevia.revenge.craft.Recipe;
import net.teltevia.revenge.database.ManagerProvider;
import net.teltevia.revenge.info.InfoActivity;
import net.teltevia.revenge.login.LoginActivity;
import net.teltevia.revenge.player.Item;
import net.teltevia.revenge.receiver.HpStaIntentService;
import net.teltevia.revenge.receiver.RevenueIntentService;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.AppManager;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.ui.ImageUtils;
import net.lanrelor.pmlib.utils.ColorUtils;
import net.lanrelor.pmlib.utils.DateUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;
import net.lanrelor.pmlib.utils.PmUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppManager, whose typed getPreference/setPreference ("bool", "int", "float", "string")
 * and bitmap memory cache every method here builds on. getDensity casts a context's application
 * context to this class, so the application context is expected to be this class.
 */
public class Revenge  extends AppManager {

    /**
     * Log tag shared by every Logger call in the class.
     */
    private static final String TAG = "GameEngine";
    /**
     * Process-wide flag written by activityResumed and activityPaused. requestProfileInfo reads it
     * after each reply to decide whether to stop polling and location updates.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Guarded by the two synchronized static accessors below, which lock on the class, so callers
     * on different threads read and write one value.
     */
    private static boolean isShowingAlertDialog = false;

    public static synchronized boolean getIsShowingAlertDialog() {
        return isShowingAlertDialog;
    }

    public static synchronized void setIsShowingAlertDialog(boolean value) {
        isShowingAlertDialog = value;
    }

    public final static int BASE_MONEY = 2000000;
    public final static float INIT_MONEY = 100000f;
    public final static int INIT_STA = 40;
    public final static int BASE_ITEMS = 15;
    public final static int BASE_MEMBERS = 5;

    public final static int ALPHA_CELL = 70;

    /**
     * Divisors passed as startReduce to drawLogoBitmapByRes. The icon is drawn diameter minus
     * diameter/startReduce wide, so 2.5 leaves 60% of the disc and 3.9 leaves about 74%.
     */
    private final static float DRAW_LOGO_CLAN = 2.5f;
    private final static float DRAW_LOGO_CLAN_BIG = 2.5f;
    private final static float DRAW_LOGO_ITEM = 3.9f;
    private final static float DRAW_LOGO_MINI = 3.9f;

    /**
     * Seconds before the first profile poll, as passed to scheduleWithFixedDelay in createPool.
     */
    private static final int POOL_TIMER = 10;
    /**
     * Seconds between the end of one requestProfileInfo run and the start of the next.
     */
    private static final int POOL_TIMER_DELAY = 10;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * Seconds in a day. isRevenueEnable compares the server's last_diff_revenue against it.
     */
    private static final int ONE_DAY_SECONDS = 86400;

    /**
     * Minimum seconds between updates requested from each location provider. initLocationManger
     * multiplies it by MILLISECONDS_PER_SECOND.
     */
    private static final int LOCATION_TIMER = 30;

    /**
     * Lazily built caches of provider rows. Each getter rebuilds its cache when it is null or
     * empty, and clearCacheData nulls all three.
     */
    private HashMap<String, Parcelable> mCacheItemData;
    private ArrayList<Parcelable> mCacheRecipeData;
    private HashMap<String, Object> mCacheClassJobData;

    /**
     * Created on first use by getFirebase.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Single-thread poller that runs requestProfileInfo; createPool replaces it once it has been
     * shut down.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Single listener slot, stored with the object that registered it so
     * clearOnProfileUpdateListener can check ownership.
     */
    private IProfileUpdate.OnProfileUpdateListener onProfileUpdateListener;
    private Object onProfileUpdateListenerContext;

    /**
     * Set when initLocationManger registers the listeners and cleared by destroyLocationManger. A
     * non-null value stops a second registration.
     */
    private LocationManager mLocationManager;
    /**
     * Wall-clock milliseconds of the last location accepted by updateBestLocation. Starting at 0
     * lets the first location through.
     */
    private long intervalTimeLocation = 0;
    /**
     * Most recent accepted location. saveAndUploadLocation and its geocoding thread read it.
     */
    private Location mBestLocation = null;
    /**
     * Built only in production builds, so every use checks it for null.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * True only for the single name listed, compared case-sensitively. A null name throws
     * NullPointerException from the string switch.
     */
    public static boolean isSpecialItem(String name) {
        boolean special = false;

        switch (name) {
            case "Bazooka":
                special = true;
                break;
        }

        return special;
    }

    /**
     * Uses ContextCompat on API 23 and later, and the older Resources.getColor(int) on earlier
     * versions.
     */
    public static int getColor(Context ctx, int resId) {
        return (!PmUtils.preMAPI23()) ?
                ContextCompat.getColor(ctx, resId) :
                ctx.getResources().getColor(resId);
    }

    public static void setAlpha(View view, float value) {
        view.setAlpha(value);
    }

    /**
     * The four checks run in order and stop at the first hit. requestUploadUserData sends the
     * result as DeviceRooted.
     */
    private static boolean isDeviceRooted() {
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3() || checkRootMethod4();
    }

    /**
     * Builds signed with test keys report "test-keys" in Build.TAGS.
     */
    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Looks for a superuser package at one fixed system path.
     */
    private static boolean checkRootMethod2() {
        File file = new File("/system/app/Superuser.apk");
        return file.exists();
    }

    /**
     * Returns true as soon as an su binary exists in any of the listed directories.
     */
    private static boolean checkRootMethod3() {
        for (String path : new String[] { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" }) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * Runs "which su" and treats any output line as the binary being found. Any error, including
     * "which" itself being absent, counts as not rooted, and the process is destroyed in every
     * case.
     */
    private static boolean checkRootMethod4() {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            if (p != null) p.destroy();
        }
    }

    /**
     * Picks an icon canvas size in pixels from display density plus 0.5 plus inc. At density 2.0
     * with inc 0 the score is 2.5, giving 72; density 3.0 gives 3.5 and 96; density 4.0 gives 4.5
     * and 144; density 1.0 gives 1.5 and stays at 48. Notification icons pass inc 1.0, which lifts
     * density 1.0 to 2.5 and so to 72.
     */
    public static int getDensity(Context ctx, float inc) {
        float density = (ctx.getResources().getDisplayMetrics().density + 0.5f) + inc;
        int value = 48;

        if (Double.compare(density, 4) >= 0) {
            value = 36 * 4;
        } else if (Double.compare(density, 3) >= 0) {
            value = 36 * 2 + 12 * 2;
        } else if (Double.compare(density, 2) >= 0) {
            value = 36 * 2;
        }

        // low density tablets use the medium size
        if (((Revenge) ctx.getApplicationContext()).isTablet() && density < 2f) {
            value = 36 * 2;
        }

        return value;
    }

    /**
     * Multiplies by display density plus 0.5 and truncates, so 10 at density 2.0 gives 25 and 10
     * at density 1.5 gives 20.
     */
    public static int getSizeInPixels(Context ctx, int sizeInDP) {
        return (int)( sizeInDP * (ctx.getResources().getDisplayMetrics().density + 0.5f));
    }

    /**
     * Rounds to four decimals by going through text. String.format follows the default locale, so
     * a decimal comma is replaced before parsing: 45.123456 becomes "45.1235" (or "45,1235") and
     * then 45.1235. Any failure yields 0.0. The level formulas further down also use it to remove
     * float noise before flooring.
     */
    public static double roundCoord(double value) {
        try {
            return Double.parseDouble(String.format("%.4f", value).replace(",", "."));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Reveals the view with a circular clip that grows from radius 0 to the view's larger side
     * over 800 ms, accelerating. On pre-Lollipop devices, or when noAnimation is set, it only
     * makes the view opaque. A null view does nothing.
     */
    public static void animCircle(View view, boolean noAnimation) {
        if (view != null && !PmUtils.preLollipopAPI21() && !noAnimation) {
            // get the center for the clipping circle
            int cx = view.getRight() - 150;
            int cy = view.getTop() + 100;

            // get the final radius for the clipping circle
            int finalRadius = Math.max(view.getWidth(), view.getHeight());

            // create the animator for this view (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
            anim.setInterpolator(new AccelerateInterpolator());
            // make the view visible and start the animation
            anim.setDuration(800L);
            // Both branches end with alpha 1, so a caller can keep the view transparent until this
            // runs.
            view.setAlpha(1.0f);
            anim.start();
        } else if (view != null) {
            view.setAlpha(1.0f);
        }
    }

    /**
     * Maps six three-letter codes to other codes, for example "RUS" to "TOV". Any other code is
     * returned unchanged, and null throws from the string switch.
     */
    public static String convertRace(String engCode) {
        String code = engCode;
        switch (engCode) {
            case "RUS":
                code = "TOV";
                break;
            case "AFR":
                code = "DMN";
                break;
            case "ITA":
                code = "HBK";
                break;
            case "JPN":
                code = "SDW";
                break;
            case "SDA":
                code = "MUC";
                break;
            case "CHN":
                code = "WIS";
                break;
        }

        return code;
    }

    /**
     * On API 23 and later, asks AppOpsManager whether the mock-location operation is allowed for
     * this uid and package name. On older versions, reads the ALLOW_MOCK_LOCATION secure setting.
     * Any exception yields false.
     */
    public boolean isMockLocationEnabled() {
        boolean isMockLocation = false;

        try {
            if (!PmUtils.preMAPI23()) {
                AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "net.teltevia.revenge") == AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1);
            }
        } catch (Exception e) { }

        return isMockLocation;
    }

    /**
     * Clears and nulls all three reference caches, so the next getItemData, getRecipeData or
     * getClassJobData call reloads from the provider.
     */
    public void clearCacheData() {
        if (mCacheClassJobData != null) {
            mCacheClassJobData.clear();
            mCacheClassJobData = null;
        }

        if (mCacheItemData != null) {
            mCacheItemData.clear();
            mCacheItemData = null;
        }

        if (mCacheRecipeData != null) {
            mCacheRecipeData.clear();
            mCacheRecipeData = null;
        }
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers selected for the
     * current device configuration.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Places the text on the system clipboard as plain text with the label "clip".
     */
    public void copyOnClip(String str) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("clip", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * done and setPending write the same kind of bool preference. Only the key names keep them
     * apart: callers pass achievement ids to done and "*_pending" codes to setPending.
     */
    private void done(String key) {
        setPreference("bool", key, true);
    }

    /**
     * Reads flags set by done, including those that loadAllScore writes for achievements the Games
     * service reports.
     */
    public boolean isDone(String key) {
        return (Boolean) getPreference("bool", key, false);
    }

    /**
     * Marks work to replay later. pendingDataPostProfile and pendingGooglePlayPostProfile check
     * these keys, and the handlers call clearPending once they act on them.
     */
    public void setPending(String key) {
        setPreference("bool", key, true);
    }

    private void clearPending(String key) {
        setPreference("bool", key, false);
    }

    private boolean isPending(String key) {
        return (Boolean) getPreference("bool", key, false);
    }
    
    /**
     * The "server" token never reaches stored preferences. It always returns address:port built
     * from string resources, and every request URL in this class reads it through
     * getPreference("string", "server", ""). All other tokens go to AppManager.
     */
    @Override
    
	public Object getPreference(String pref, String token, Object chiave_default) {
        if (token.equals("server")) {
            return getString(R.string.server_address) + ":" + getString(R.string.server_port);
        }

        return super.getPreference(pref, token, chiave_default);
    }

    /**
     * Cached lookup of a drawable by its resource name.
     */
    public Bitmap getCachedBitmap(String id) {
        return getCachedBitmap(id, false);
    }

    /**
     * With noCache false, the bitmap is taken from the AppManager memory cache or decoded and
     * stored there under its resource name. With noCache true, the cache is neither read nor
     * written. drawAvatarBitmapByResWithQuality needs that, because it recycles the decoded
     * source.
     */
    private Bitmap getCachedBitmap(String id, boolean noCache) {
        Bitmap bitmap = null;
        if (!noCache) {
            bitmap = getBitmapFromMemCache(id);
        }
        if (bitmap == null) {
            Resources res = getResources();
            int resourceId = res.getIdentifier(id, "drawable", getPackageName());
            bitmap = BitmapFactory.decodeResource(res, resourceId);
            if (!noCache) {
                Logger.d(TAG, "+ ADD cached image " + id);
                addBitmapToMemoryCache(id, bitmap);
            }
        }

        return bitmap;
    }

    /**
     * Builds a mailto SENDTO intent to a fixed address, with the device's Android ID formatted
     * into the subject. The caller starts it.
     */
    public Intent createIntentSendGmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_email_obj, getDeviceID()));
        return emailIntent;
    }

    /**
     * Opens the player info screen directly when isMyFriend holds. Otherwise it asks for
     * confirmation, showing current money and upgrade_price, and on OK opens the screen only when
     * money is positive and covers the price. A null ctx does nothing.
     */
    public void dialogInfo(final AppCompatActivity ctx, final Integer userId, final Integer clanId, final boolean fullClanZone) {
        if (ctx != null) {
			
			 if (isMyFriend(userId, clanId)) {
                Intent intent = new Intent(ctx, InfoActivity.class);
                intent.putExtra("player_id", userId);
                intent.putExtra("full_clan_zone", fullClanZone);
                ctx.startActivity(intent);
            } else {
                // Money and price are read once, when the dialog is built, so onOk checks those
                // values. For example, money 500 and price 1000 give 500 - 1000 < 0, so a "not
                // enough money" toast appears instead of the screen.
                final float money = (Float) getPreference("float", "money", 0f);
                final Integer price = (Integer) getPreference("int", "upgrade_price", 0);
                AlertDialog alert = CustomDialog.alertYesNo(ctx, getString(R.string.title_picciotti),getString(R.string.message_pay_info, MathUtils.formatUSACurrency(money), MathUtils.formatUSACurrency(Float.valueOf(price))),  new DialogUtils.OnAlertDialogListener() {
													   
                    @Override
                    
public void onOk(String client_id) {
                        if (money <= 0 || (money - price) < 0) {
                            Toast.makeText(ctx, getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(ctx, InfoActivity.class);
                            intent.putExtra("player_id", userId);
                            intent.putExtra("full_clan_zone", fullClanZone);
                            ctx.startActivity(intent);
                        }
                    }

                    // Cancelling closes the dialog with no further action.
                    @Override
                    public void onCancel(String client_id) {
                       
                    }
                });

                alert.show();
            }
        }
    }

    /**
     * type selects the screen: 1 opens headquarters, 2 the bank and 3 the factory, each with the
     * same level, clan, id and coordinate extras. Any other value shows an error toast. type must
     * be non-null, because comparing it with an int literal unboxes it.
     */
    public void openStructure(Context ctx, Integer id, String name, Integer type, Integer level, Double lat, Double lng) {
        if (type == 1) {
            Intent intent = new Intent(ctx, HQActivity.class);
            intent.putExtra("level", level);
            intent.putExtra("clan", name);
            intent.putExtra("st_clan_id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lng);
            ctx.startActivity(intent);
        } else if (type == 2) {
            Intent intent = new Intent(ctx, BankActivity.class);
            intent.putExtra("level", level);
            intent.putExtra("clan", name);
            intent.putExtra("st_clan_id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lng);
            ctx.startActivity(intent);
        } else if (type == 3) {
            Intent intent = new Intent(ctx, FactoryActivity.class);
            intent.putExtra("level", level);
            intent.putExtra("clan", name);
            intent.putExtra("st_clan_id", id);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lng);
            ctx.startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hashes each signing certificate with SHA-1 and Base64-encodes the digest, stripping the line
     * breaks that flag 0 adds, then joins the entries with "\n". A lookup or digest failure
     * returns whatever was built so far, usually "". requestUploadUserData sends the result as
     * DeviceSign.
     */
    private String getAppSign() {
        String resultSignature = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            // The counter lets the loop put a newline between entries but not after the last one.
            int count = 0;
            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                resultSignature += new String(Base64.encode(md.digest(), 0)).replaceAll("\\r", "").replaceAll("\\n", "");
                count++;
                if (count < signatures.length) {
                    resultSignature += "\n";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return resultSignature;
    }


    /**
     * shutdownNow interrupts a running poll and drops queued ones. The reference is kept so
     * createPool can see that the scheduler is shut down.
     */
    public void destroyPool() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Keeps at most one poller. A shut-down scheduler is discarded first, and a live one is left
     * alone, so repeated calls never stack pollers. The first poll runs after POOL_TIMER seconds,
     * and each later one starts POOL_TIMER_DELAY seconds after the previous run returns.
     */
    public void createPool() {
        if(scheduler != null && scheduler.isShutdown()) {
            scheduler = null;
        }
        if (scheduler == null) {
            Logger.d(TAG, "create pool profile");
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    requestProfileInfo();
                }
            }, POOL_TIMER, POOL_TIMER_DELAY, TimeUnit.SECONDS);
        }
    }

    /**
     * Replays location and alarm work that was flagged earlier. setAlarmRevenue reads
     * last_revenue, which the profile reply stores.
     */
    public void pendingDataPostProfile() {
        if (isPending("upload_userdata_pending")) {
            // force true uploads user data even when the saved coordinates have not moved.
            saveAndUploadLocation(true);
        }

        if(isPending("alarm_pending")) {
            setAlarmRevenue(false);
        }
    }

    /**
     * Achievement sync comes first. While g_score_pending is set, only loadAllScore runs, and
     * per-reward unlocks wait for a later call. Otherwise, each pending code in
     * Constants.RW_STRINGS is unlocked with the achievement id at the same index in
     * Constants.RW_IDS. Leaderboard submits run in both cases.
     */
    public void pendingGooglePlayPostProfile() {
        if (isPending("g_score_pending")) {
            loadAllScore();
        } else {
            for (int i = 0; i < Constants.RW_STRINGS.length; i++) {
                if (isPending(Constants.RW_STRINGS[i])) {
                    unlockReward(getString(Constants.RW_IDS[i]), Constants.RW_STRINGS[i]);
                }
            }
        }

        if (isPending("leader1_pending")) {
            Integer mTotalWin = (Integer) getPreference("int", "win", 0);
            submitScore(getString(R.string.gs_leaderboard1), mTotalWin, "leader1_pending");
        }

        if (isPending("leader2_pending")) {
            Integer mTotalLose = (Integer) getPreference("int", "lose", 0);
            submitScore(getString(R.string.gs_leaderboard2), mTotalLose, "leader2_pending");
        }

        if (isPending("leader3_pending")) {
            Float mCapital = (Float) getPreference("float", "revenue_money", 0f);
            // The float capital is scaled to a long score, so 1.5 becomes 1,500,000.
            submitScore(getString(R.string.gs_leaderboard3), (long) (mCapital * 1000000), "leader3_pending");
        }
    }

    /**
     * Builds the Games client once, in production only, with the given activity as the connection
     * and failure callback. Connecting is left to googleApiSignIn.
     */
    public void initGoogleApiClient(MainActivity a) {
        if (isProd() && mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(a)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(a)
                    .addOnConnectionFailedListener(a)
                    .build();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Disconnects only a client that exists and is connected.
     */
    public void googleApiDisconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Skips the connect call while the client is already connected or missing.
     */
    public void googleApiSignIn() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Does nothing unless the build is production and the client is connected, so the pending flag
     * survives for a later retry. When the achievement id is not yet marked done, the achievement
     * is unlocked, a random item of the quality listed for the code is requested, and the id is
     * marked done so the item is not granted twice. The pending code is cleared whether or not it
     * was already done.
     */
    private void unlockReward(String rw, String code) {
        if (isProd() && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            if (!isDone(rw)) {
                Games.Achievements.unlock(mGoogleApiClient, rw);

                // Add random item
                switch (code) {
                    case "reward1_pending":
                        requestRandomItem(1);
                        done(rw);
                        break;
                    case "reward2_pending":
                        requestRandomItem(2);
                        done(rw);
                        break;
                    case "reward3_pending":
                        requestRandomItem(1);
                        done(rw);
                        break;
                    case "reward4_pending":
                        requestRandomItem(2);
                        done(rw);
                        break;
                    case "reward5_pending":
                        requestRandomItem(1);
                        done(rw);
                        break;
                    case "reward6_pending":
                        requestRandomItem(2);
                        done(rw);
                        break;
                    case "reward7_pending":
                        requestRandomItem(1);
                        done(rw);
                        break;
                    case "reward8_pending":
                        requestRandomItem(1);
                        done(rw);
                        break;
                    case "reward9_pending":
                        requestRandomItem(3);
                        done(rw);
                        break;
                    case "reward10_pending":
                        requestRandomItem(3);
                        done(rw);
                        break;
                    case "reward11_pending":
                        requestRandomItem(3);
                        done(rw);
                        break;
                    case "reward12_pending":
                        requestRandomItem(4);
                        done(rw);
                        break;
                    case "reward13_pending":
                        requestRandomItem(4);
                        done(rw);
                        break;
                    case "reward14_pending":
                        requestRandomItem(4);
                        done(rw);
                        break;
                    case "reward15_pending":
                        requestRandomItem(5);
                        done(rw);
                        break;
                    case "reward16_pending":
                        requestRandomItem(5);
                        done(rw);
                        break;
                    case "reward17_pending":
                        requestRandomItem(5);
                        done(rw);
                        break;
                    case "reward18_pending":
                        requestRandomItem(3);
                        done(rw);
                        break;
                    case "reward19_pending":
                        requestRandomItem(3);
                        done(rw);
                        break;
                }
            }

            clearPending(code);
        }
    }

    /**
     * Clears the pending code only after handing the score to the Games client. Otherwise the flag
     * stays set for the next pendingGooglePlayPostProfile.
     */
    private void submitScore(String rw, long value, String code) {
        if (isProd() && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Leaderboards.submitScore(mGoogleApiClient, rw, value);
            clearPending(code);
        }
    }

    /**
     * Loads achievement states without forcing a reload and marks each one with state 0 as done
     * locally, so unlockReward skips it. The pending flag is cleared as soon as the request is
     * issued, before the result arrives.
     */
    private void loadAllScore() {
        if (isProd() && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.Achievements.load(mGoogleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                
	public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                    AchievementBuffer achievements = loadAchievementsResult.getAchievements();
                    for (Achievement a : achievements) {
                        boolean isDone = (a.getState() == 0);
                        if (isDone) {
                            done(a.getAchievementId());
                        }
                    }
                    // The buffer and the result must be released after reading.
                    achievements.close();
                    loadAchievementsResult.release();
                }
            });

            clearPending("g_score_pending");
        }
    }

    /**
     * Parses the server_version string resource; a non-numeric value throws NumberFormatException.
     */
    public Integer getServerVersion() {
        return Integer.parseInt(getString(R.string.server_version));
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    public String getBuildVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return (pInfo != null) ? pInfo.versionName : "";
    }

    /**
     * The server can raise block_version, and the client counts as compatible while that value
     * does not exceed its own server_version. Block 3 against server 3 passes; block 4 fails.
     */
    public boolean isCorrectServerVersion() {
        return (((Integer)getPreference("int", "block_version", 0)) <= getServerVersion());
    }

    /**
     * Returns the formatted jail release time while that time lies in the future. It returns null
     * once the time has passed, or when the stored text does not match "yyyy-MM-dd HH:mm:ss",
     * which includes the empty default. Parsing uses the device time zone.
     */
    public String getDateJailString() {
        String jailDate = (String) getPreference("string", "jail", "");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now;
        try {
            now = new Date();
            Date dateJail = formatter.parse(jailDate);

            if (now.getTime() < dateJail.getTime()) {
                Logger.d(TAG, "JAIL!!!!");
                return DateUtils.getFullFormattedDate(this, dateJail.getTime());
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Android ID from secure settings. It is sent with user data uploads and placed in the support
     * email subject.
     */
    public String getDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Yields "and_" followed by the OS release string, for example "and_10".
     */
    private String getDeviceSystem() {
        return "and_" + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Keeps the push registration token, which requestUploadToken later sends.
     */
    public void setStoreToken(String s) {
        setPreference("string", "token", s);
        Logger.d(TAG, "Store GCM Registration Token");
    }

    public String getStoredToken() {
        return getPreference("string", "token", "").toString();
    }

    /**
     * Chooses the app id resource from the build resource, "prod" or "dev". Any other build value
     * gives "".
     */
    public String getAppId() {
        String appId = "";
        if (getString(R.string.build).equals("prod")) {
            appId = getString(R.string.app_prod);
        } else if (getString(R.string.build).equals("dev")) {
            appId = getString(R.string.app_dev);
        }

        return appId;
    }

    /**
     * Gates every Games call in the class.
     */
    boolean isProd() {
        return getAppId().equals(getString(R.string.app_prod));
    }

    /**
     * Fetches the analytics instance once and reuses it.
     */
    private FirebaseAnalytics getFirebase() {
        if(mFirebaseAnalytics == null) {
            Logger.d(TAG, "Service Enabled - GA");
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        return mFirebaseAnalytics;
    }

    /**
     * Logs the event named id, with category under "action" and label under "label".
     */
    public void trackEvent(String id, String category, String label) {
        FirebaseAnalytics tracker = getFirebase();

        if (tracker != null) {
            Bundle params = new Bundle();
            params.putString("action", category);
            params.putString("label", label);
            tracker.logEvent(id, params);
        }
    }

    /**
     * Flags reward1 as pending before opening the store page, unless its achievement is already
     * done. A later pendingGooglePlayPostProfile then unlocks it. The flag stays set even when no
     * store app handles the market URI and the toast is shown.
     */
    public void launchMarket(Context ctx) {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        try {
            if (!isDone(getString(R.string.gs_reward1))) {
                setPending("reward1_pending");
            }

            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flags reward6 as pending unless its achievement is done, starts a plain-text share with the
     * player's name in the invite text, and logs a share event.
     */
    public void shareApp(Context ctx) {
        if (!isDone(getString(R.string.gs_reward6))) {
            setPending("reward6_pending");
        }

        String name = (String) getPreference("string", "name", "");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share_invite, name));
        sendIntent.setType("text/plain");
        ctx.startActivity(sendIntent);

        trackEvent("base", "share", "");
    }

    /**
     * Distance in metres between two coordinates, computed with Location.distanceTo.
     */
    public float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        Location locationA = new Location("point A");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);
        Location locationB = new Location("point B");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);
        return locationA.distanceTo(locationB);
    }

    /**
     * Stores the map camera as strings. A null position stores nothing. A null zoom is stored as
     * "null", which getMapZoom later fails to parse and replaces with its default.
     */
    public void saveMapPosition(LatLng position, Float zoom) {
        if (position != null) {
            setPreference("string", "map_lat", String.valueOf(position.latitude));
            setPreference("string", "map_lon", String.valueOf(position.longitude));
            setPreference("string", "map_zoom", String.valueOf(zoom));
        }
    }

    /**
     * Falls back to the device's last saved latitude when no map position is stored, and to 0.0
     * when the stored text does not parse.
     */
    public double getMapLat() {
        String value = (String) getPreference("string", "map_lat", String.valueOf(getLat()));

        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) { }

        return 0.0;
    }

    /**
     * Same fallback chain for longitude.
     */
    public double getMapLon() {
        String value = (String) getPreference("string", "map_lon", String.valueOf(getLon()));

        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) { }

        return 0.0;
    }

    /**
     * A stored zoom that is zero, negative or unparseable gives defZoom.
     */
    public float getMapZoom(Float defZoom) {
        String value = (String) getPreference("string", "map_zoom", String.valueOf(defZoom));

        try {
            float zoom = Float.parseFloat(value);
            return  (zoom <= 0) ? defZoom : zoom;
        } catch (Exception ignored) { }

        return defZoom;
    }

    /**
     * Saves coordinates as decimal strings and returns true only when either differs from the
     * stored text. saveAndUploadLocation uses false to skip geocoding. A null location returns
     * false.
     */
    private boolean saveLocation(Location location) {
        if (location != null) {
            String latPref = getPreference("string", "loc_lat", "").toString();
            String lngPref = getPreference("string", "loc_lon", "").toString();
            String lat = String.valueOf(location.getLatitude());
            String lng = String.valueOf(location.getLongitude());

            if (!lat.equals(latPref) || !lng.equals(lngPref)) {
                Logger.d(TAG, "Prev location " + latPref + ", " + lngPref);
                Logger.d(TAG, "Save location " + lat + ", " + lng);

                setPreference("string", "loc_lat", lat);
                setPreference("string", "loc_lon", lng);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns 0.0 both when nothing is stored and when parsing fails.
     */
    public double getLat() {
        String value = (String) getPreference("string", "loc_lat", "0");

        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) { }

        return 0.0;
    }

    public double getLon() {
        String value = (String) getPreference("string", "loc_lon", "0");

        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) { }

        return 0.0;
    }

    /**
     * Ignores the call unless city and country are non-empty; a null admin area is saved as "".
     * checkZone and requestUploadUserData read these loc_* values.
     */
    private void saveCityAndCountry(String city, String adminArea, String country) {
        if (city != null && !city.isEmpty() && country != null && !country.isEmpty()) {
            if (adminArea == null) {
                adminArea = "";
            }

            Logger.d(TAG, "Save location city : " + city);
            Logger.d(TAG, "Save location adminarea : " + adminArea);
            Logger.d(TAG, "Save location country : " + country);

            setPreference("string", "loc_city", city);
            setPreference("string", "loc_adminarea", adminArea);
            setPreference("string", "loc_country", country);
        }
    }

    public String getCity() {
        return (String) getPreference("string", "loc_city", "");
    }

    public String getAdminArea() {
        return (String) getPreference("string", "loc_adminarea", "");
    }

    public String getCountry() {
        return (String) getPreference("string", "loc_country", "");
    }

    /**
     * Stores a separate set of place names under user_* keys. Unlike saveCityAndCountry, it writes
     * city and country without checking them.
     */
    public void saveCityAndCountryPos(String city, String adminArea, String country) {
        if (adminArea == null) {
            adminArea = "";
        }

        setPreference("string", "user_city", city);
        setPreference("string", "user_adminarea", adminArea);
        setPreference("string", "user_country", country);
    }

    public String getCityPos() {
        return (String) getPreference("string", "user_city", "");
    }

    public String getAdminAreaPos() {
        return (String) getPreference("string", "user_adminarea", "");
    }

    public String getCountryPos() {
        return (String) getPreference("string", "user_country", "");
    }

    /**
     * On API 23 and later, both fine and coarse location must be granted. Earlier versions grant
     * permissions at install.
     */
    public boolean checkPermissionLocation() {
        return PmUtils.preMAPI23() || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Same check for external storage write permission.
     */
    public boolean checkPermissionStorage() {
        return PmUtils.preMAPI23() || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns two lists: index 0 holds display names to explain to the user, and index 1 holds the
     * permissions still to request. On the very first call the names stay empty, because the
     * rationale check is false before anything has been asked. After that, a denied permission
     * with no rationale means the user declined further prompts, and its name is listed once; one
     * location name covers both location permissions.
     */
    public List[] getListPermissions(AppCompatActivity ctx) {
        List<String> permissionName = new ArrayList<>();
        List<String> permissions= new ArrayList<>();
        String location = getString(R.string.permission_loc);
        String storage = getString(R.string.permission_sd);

        final boolean FIRST_CHECK = (Boolean) getPreference("bool", "first_check_permission", true);

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)  {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!FIRST_CHECK && !ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionName.add(location);
            }
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!FIRST_CHECK && !ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) && !permissionName.contains(location)) {
                permissionName.add(location);
            }
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!FIRST_CHECK && !ActivityCompat.shouldShowRequestPermissionRationale(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionName.add(storage);
            }
        }

        // Written after the checks, so only the first call treats every permission as never asked.
        setPreference("bool", "first_check_permission", false);

        return new List[]{ permissionName, permissions };
    }

    /**
     * Registers the network and GPS listeners, each for at most one update per 30 s and 200 m,
     * only when permission is held and no manager is set yet. A SecurityException is logged and
     * not passed to the caller.
     */
    public void initLocationManger() {
        try {
            if (checkPermissionLocation() && mLocationManager == null) {
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The network listener is registered before the GPS listener; both feed
                // updateBestLocation.
                if (mLocationManager != null) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_TIMER * MILLISECONDS_PER_SECOND, 200, mLocationListener2);
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_TIMER  * MILLISECONDS_PER_SECOND, 200, mLocationListener1);
                }
            }
        } catch (SecurityException se) {
           se.printStackTrace();
        }
    }


    /**
     * Unregisters both listeners and clears the manager, so initLocationManger can register again.
     * requestProfileInfo calls it when no activity is visible.
     */
    public void destroyLocationManger() {
        try {
            if (checkPermissionLocation() && mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListener1);
                mLocationManager.removeUpdates(mLocationListener2);
                mLocationManager = null;
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }

    /**
     * Prefers the last GPS location and records its mock flag on API 18 and later. It falls back
     * to the last network location, and the result then passes through the one-minute throttle in
     * updateBestLocation.
     */
    public synchronized void updateLastKnownLocation() {
        try {
            if (checkPermissionLocation() && mLocationManager != null) {
                // Get last known position and update.
                Location lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation != null) {
                    if (!PmUtils.preJellyBeanMR2API18()) {
                        setPreference("bool", "mock", lastKnownLocation.isFromMockProvider());
                    }
                } else {
                    lastKnownLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                updateBestLocation(lastKnownLocation);
            }
        } catch (SecurityException se) {
            se.printStackTrace();
        }
    }


    /**
     * Synchronized so the timestamp and the best location change together. A location is accepted
     * only when it differs from the current one and at least 60 s have passed since the last
     * acceptance. If one was accepted at 100 s, a location at 140 s is dropped and one at 165 s is
     * taken, triggering a non-forced save and upload.
     */
    private synchronized void updateBestLocation(Location location) {
        if (location != null && !location.equals(mBestLocation)) {
            long currentTime = new Date().getTime();
            // Elapsed whole seconds; integer division truncates, so 59.9 s counts as 59.
            long intervallo = (currentTime - intervalTimeLocation) / 1000;

            if (intervallo >= 60) {
                intervalTimeLocation = currentTime;
                mBestLocation = location;
                saveAndUploadLocation(false);
            }
        }
    }

    /**
     * Unchanged coordinates skip geocoding and upload only when forced. Changed coordinates start
     * a thread that reverse-geocodes up to ten addresses in English. That thread uploads when the
     * city, admin area or country changed, or when forced. No upload happens when geocoding yields
     * no non-empty city and country.
     */
    private void saveAndUploadLocation(boolean force) {
        if (mBestLocation != null) {
            if (!saveLocation(mBestLocation)) {
                if (force) {
                    Logger.d(TAG, "Location upload with used data");
                    requestUploadUserData();
                }
            } else {
                Thread loc = new Thread() {
                    @Override
                    public void run() {
                        if (mBestLocation != null) {
                            // Reverse geocoding
                            boolean isOk = false;
                            Geocoder gc = new Geocoder(Revenge.this, Locale.ENGLISH);
                            try {
                                List<Address> addresses = gc.getFromLocation(mBestLocation.getLatitude(), mBestLocation.getLongitude(), 10);
                                if (addresses != null) {
                                    String city = null;
                                    String adminArea = null;
                                    String country = null;

                                    // Addresses are scanned from last to first. Each field keeps
                                    // the first non-null value found, so an empty string also
                                    // stops later results from filling that field.
                                    for (int i = addresses.size() - 1; i >= 0; i--) {
                                        Address address = addresses.get(i);
                                        if (city == null) {
                                            city = address.getLocality();
                                        }

                                        if (adminArea == null) {
                                            adminArea = address.getAdminArea();
                                        }

                                        if (country == null) {
                                            country = address.getCountryName();
                                        }

                                        // Once all three fields are non-empty, the place is saved
                                        // and the scan ends. Comparing the stored values before
                                        // and after decides whether to upload.
                                        if (city != null && adminArea != null && country != null && !city.isEmpty() && !adminArea.isEmpty() && !country.isEmpty()) {
                                            isOk = true;

                                            String prevCity = getCity();
                                            String prevAdminArea = getAdminArea();
                                            String prevCountry = getCountry();

                                            saveCityAndCountry(city, adminArea, country);

                                            String newCity = getCity();
                                            String newAdminArea = getAdminArea();
                                            String newCountry = getCountry();

                                            if (force || !newCity.equals(prevCity) || !newAdminArea.equals(prevAdminArea) || !newCountry.equals(prevCountry)) {
                                                Logger.d(TAG, "Location upload with used data");
                                                requestUploadUserData();
                                            }
                                            break;
                                        }
                                    }

                                    // Fallback when no result supplied an admin area: city and
                                    // country are saved with an empty admin area, and the upload
                                    // decision ignores the admin area.
                                    if (!isOk && city != null && country != null && !city.isEmpty() && !country.isEmpty()) {
                                        String prevCity = getCity();
                                        String prevCountry = getCountry();

                                        saveCityAndCountry(city, "", country);

                                        String newCity = getCity();
                                        String newCountry = getCountry();

                                        if (force || !newCity.equals(prevCity) || !newCountry.equals(prevCountry)) {
                                            Logger.d(TAG, "Location upload with used data");
                                            requestUploadUserData();
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // An IOException from the geocoder is only logged and leaves the
                                // saved place names unchanged.
                                e.printStackTrace();
                            }
                        }
                    }
                };
                loc.start();
            }
        }
    }

    /**
     * Draws the player's clan logo from clan_color and clan_name, which holds the number of an
     * "icon" drawable. requestProfileInfo stores "1" when the server sends no name. Returns null
     * while no clan_name is stored; a non-numeric name throws NumberFormatException.
     */
    public Bitmap drawMyLogoBitmapIfExists() {
        int value = (Integer) getPreference("int", "clan_color", Color.WHITE);
        String clanId = (String) getPreference("string", "clan_name", "");

        if (clanId.isEmpty()) {
            return null;
        }

        int backgroundId = Integer.parseInt(clanId);

        return drawLogoBitmapByNumber(backgroundId, value, 110, true, DRAW_LOGO_CLAN, getDensity(this, 0.0f));
    }


    /**
     * Same drawing as the player's logo, for any background number and color.
     */
    public Bitmap drawLogoForRow(int backId, int value) {
        return drawLogoBitmapByNumber(backId, value, 110, true, DRAW_LOGO_CLAN, getDensity(this, 0.0f));
    }

    /**
     * Same as drawLogoForRow, scaled with DRAW_LOGO_CLAN_BIG.
     */
    public Bitmap drawLogoBig(int backId, int value) {
        return drawLogoBitmapByNumber(backId, value, 110, true, DRAW_LOGO_CLAN_BIG, getDensity(this, 0.0f));
    }

    /**
     * Notification version: a white halo disc (isBigStroke), a reduce factor of 2.0 so the icon
     * fills half the disc, and a canvas one density step larger through inc 1.0.
     */
    public Bitmap drawLogoForNotidication(int backId, int value) {
        return drawLogoBitmapByRes("icon" + backId, value, 110, 110, true, 2.0f, getDensity(this, 1.0f), true);
    }

    /**
     * Produces the same bitmap as drawLogoForNotidication.
     */
    public Bitmap drawLogoForBackgroundNotidication(int backId, int value) {
        return drawLogoBitmapByRes("icon" + backId, value, 110, 110, true, 2.0f, getDensity(this, 1.0f), true);
    }

    /**
     * Item icons use the item id itself as the drawable name, with disc opacity 255 and icon
     * opacity 130.
     */
    public Bitmap drawItemForRow(String itemId, int value) {
        return drawLogoBitmapByRes(itemId, value, 130, 255, true, DRAW_LOGO_ITEM, getDensity(this, 0.0f), false);
    }

    /**
     * Item icon with opacities chosen by the caller.
     */
    public Bitmap drawItemForRowAlpha(String itemId, int value, int alpha, int strokeOpacity) {
        return drawLogoBitmapByRes(itemId, value, alpha, strokeOpacity, true, DRAW_LOGO_ITEM, getDensity(this, 0.0f), false);
    }

    /**
     * Shrinks startReduce by 1.5, to 2.4, so the icon covers about 58% of the disc. It sets
     * anticipated, so the icon is drawn 3 px taller and 3 px higher.
     */
    public Bitmap drawItemForRowStructureAlpha(String itemId, int value, int alpha, int strokeOpacity) {
        return drawLogoBitmapByRes(itemId, value, alpha, strokeOpacity, true, DRAW_LOGO_ITEM - 1.5f, getDensity(this, 0.0f), false, true);
    }

    /**
     * Produces the same bitmap as drawItemForRow.
     */
    public Bitmap drawItemSmallForRow(String itemId, int value) {
        return drawLogoBitmapByRes(itemId, value, 130, 255, true, DRAW_LOGO_ITEM, getDensity(this, 0.0f), false);
    }


    /**
     * Numbered backgrounds map to "icon" + backId and use alpha for both the disc and the icon.
     */
    private Bitmap drawLogoBitmapByNumber(int backId, int value, int alpha, boolean round, float startReduce, int canvasSize) {
        return drawLogoBitmapByRes("icon"+backId, value, alpha, alpha, round, startReduce, canvasSize, false);
    }

    private Bitmap drawLogoBitmapByRes(String backId, int value, int alpha, int strokeOpacity, boolean round, float startReduce, int canvasSize, boolean isBigStroke) {
        return drawLogoBitmapByRes(backId, value, alpha, strokeOpacity, round, startReduce, canvasSize, isBigStroke, false);
    }

    /**
     * Draws onto a square ARGB canvas: an optional white halo, then a disc (or a square when round
     * is false) in value at strokeOpacity, then the named drawable scaled into the middle. A value
     * of 0 means white. With canvas 72 and startReduce 2.5, reducePixels is (int)(72 - 28.8) = 43
     * and startPoint is (72 - 43) / 2 = 14.
     */
    private Bitmap drawLogoBitmapByRes(String backId, int value, int alpha, int strokeOpacity, boolean round, float startReduce, int canvasSize, boolean isBigStroke, boolean anticipated) {
        if (value == 0) {
            value = Color.WHITE;
        }

        final Bitmap bmp = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int diameter = bmp.getWidth();

        if (isBigStroke) {
            // The halo is drawn first at full canvas size, so it shows only where the colored disc
            // drawn over it is translucent.
            paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.WHITE), 200));

            if (round) {
                canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
            } else {
                canvas.drawRect(new Rect(0, 0, diameter, diameter), paint);
            }
        }

        // The color int is written as hex text for ColorUtils, which applies the requested
        // opacity.
        String color = String.format("#%06X", value);

        paint.setColor(ColorUtils.adjustAlphaFromHex(color, strokeOpacity));

        if (round) {
            canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
        } else {
            canvas.drawRect(new Rect(0, 0, diameter, diameter), paint);
        }

        // A larger startReduce gives a larger icon: diameter 72 with 3.9 gives (int)(72 - 18.46) =
        // 53 and a start point of 9.
        int reducePixels = (int) (diameter - (diameter / startReduce));
        int startPoint = (diameter - reducePixels) / 2;

        // The paint's alpha also applies to drawBitmap, so the icon gets alpha as its opacity.
        paint.setColor(ColorUtils.adjustAlphaFromHex(color, alpha));

        Bitmap bitmap = getCachedBitmap(backId);

        if (bitmap != null) {
            if (anticipated) {
                // The anticipated variant stretches the icon 3 px taller and shifts it 3 px up.
                // The other variant keeps the aspect ratio within the reduced square.
                bitmap = ImageUtils.scaleBitmap(bitmap, reducePixels,reducePixels+3);
                canvas.drawBitmap(bitmap, startPoint, startPoint-3, paint);
            } else {
                bitmap = ImageUtils.scaleRatioBitmap(bitmap, reducePixels, reducePixels);
                canvas.drawBitmap(bitmap, startPoint, startPoint, paint);
            }
        }

        return bmp;
    }

    /**
     * Avatars use a quality divisor of 8.
     */
    public Bitmap drawAvatarBitmapByRes(String back, boolean isFemale) {
        return this.drawAvatarBitmapByResWithQuality(back, isFemale, 8.0f);
    }

    /**
     * Scales the uncached resource to width/q*density by height/q*density, where density is
     * display density plus 0.5: an 800 px wide source at density 2.0 becomes 800/8*2.5 = 250 px.
     * On low-density tablets, female avatars use 3.0 and male avatars 2.0. The source is recycled
     * afterwards, which is why it is loaded without the cache.
     */
    private Bitmap drawAvatarBitmapByResWithQuality(String back, boolean isFemale, float q) {

        float density = (getResources().getDisplayMetrics().density + 0.5f);

        if(isTablet() && density < 2f) {
            if(isFemale) {
                density = 3.0f;
            } else {
                density = 2.0f;
            }
        }

        Bitmap bitmap = getCachedBitmap(back, true);

        if (bitmap != null) {
            // downsample the original resource by the quality factor
            Bitmap scaled = ImageUtils.scaleRatioBitmap(bitmap, (int) (bitmap.getWidth()/q*density), (int) (bitmap.getHeight()/q*density));
            bitmap.recycle();
            bitmap = scaled;
        }

        return bitmap;
    }

    /**
     * Builds the avatar name from the stored class and job, using the given defaults when none are
     * stored.
     */
    public String getMyAvatarRes(String gender, String defClass, String defJob) {
        return getSpecificAvatarRes(gender, (String) getPreference("string", "class", defClass), (String) getPreference("string", "job", defJob));
    }

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getResourceDrawable(String id) {
        Resources res = getResources();
        return res.getIdentifier(id, "drawable", getPackageName());
    }

    /**
     * Returns 0 when no string resource has that name.
     */
    public int getResourceString(String id) {
        Resources res = getResources();
        return res.getIdentifier(id, "string", getPackageName());
    }

    /**
     * Uses the theme-aware overload from API 21.
     */
    public Drawable getEasyDrawable(int res) {
        return (!PmUtils.preLollipopAPI21()) ? getResources().getDrawable(res, getTheme()) : getResources().getDrawable(res);
    }

    /**
     * ("m", "AFR", "HIT") gives "m_afr_hit"; a null class or job throws NullPointerException.
     */
    public String getSpecificAvatarRes(String gender, String clazz, String job) {
        return gender + "_" + clazz.toLowerCase() + "_" + job.toLowerCase();
    }

    /**
     * Collects the map values (codes) that differ from search. With "" every non-empty value is
     * kept, and the order follows HashMap iteration.
     */
    private ArrayList<String> getArrayFiltered(HashMap<String, String> mHashMap, String search) {
        ArrayList<String> list = new ArrayList<>();
        for (HashMap.Entry<String, String> entry : mHashMap.entrySet()) {
            if (!search.equals(entry.getValue())) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    /**
     * Picks a random class code and job code different from the player's own and draws the "logo_"
     * avatar for them. Any failure, such as an empty list making nextInt(0) throw, falls back to
     * the afr/hit pair.
     */
    public Bitmap getRandomPicciottoBitmap() {
        String resClass = "afr";
        String resJob = "hit";

        try {
            HashMap<String, Object> map = getClassJobData();
            HashMap<String, String> mClasses = (HashMap<String, String>) map.get("mClasses");
            String classCode = getPreference("string", "class", "").toString();
            ArrayList<String> list = getArrayFiltered(mClasses, classCode);
            // nextInt(size) picks a uniform index in 0..size-1.
            resClass = list.get(new Random().nextInt(list.size()));

            HashMap<String, String> mJobs = (HashMap<String, String>) map.get("mJobs");
            String jobCode = getPreference("string", "job", "").toString();
            list = getArrayFiltered(mJobs, jobCode);
            resJob = list.get(new Random().nextInt(list.size()));

        } catch (Exception ignore) {
        }

        return drawAvatarBitmapByRes(getSpecificAvatarRes("logo", resClass, resJob), false);
    }

    /**
     * Random class code from the class table; an empty table makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public String getRandomRace() {
        HashMap<String, Object> map = getClassJobData();
        HashMap<String, String> mClasses = (HashMap<String, String>) map.get("mClasses");
        ArrayList<String> list = getArrayFiltered(mClasses, "");

        return list.get(new Random().nextInt(list.size()));
    }

    /**
     * Same random pick over job codes.
     */
    public String getRandomJob() {
        HashMap<String, Object> map = getClassJobData();
        HashMap<String, String> mJobs = (HashMap<String, String>) map.get("mJobs");
        ArrayList<String> list = getArrayFiltered(mJobs, "");

        return list.get(new Random().nextInt(list.size()));
    }

    /**
     * Like getRandomPicciottoBitmap, but the job is always "HIT" (lower-cased to "hit") and there
     * is no fallback, so an empty class list throws.
     */
    public Bitmap getRandomPicciottoBitmapNoBack() {
        HashMap<String, Object> map = getClassJobData();
        HashMap<String, String> mClasses = (HashMap<String, String>) map.get("mClasses");
        String classCode = getPreference("string", "class", "").toString();
        ArrayList<String> list = getArrayFiltered(mClasses, classCode);
        String resClass = list.get(new Random().nextInt(list.size()));

        return drawAvatarBitmapByRes(getSpecificAvatarRes("logo", resClass, "HIT"), false);
    }

    /**
     * Levels 6 to 9 each have their own boss name; every other level, including 4 and 5, gets
     * boss_1.
     */
    public String getCPUBossName(int level) {
        String boss = "" + getString(R.string.boss_1);

        if (level == 4) {
            boss = "" + getString(R.string.boss_1);
        } else if (level == 5) {
            boss = "" + getString(R.string.boss_1);
        } else if (level == 6) {
            boss = "" + getString(R.string.boss_2);
        } else if (level == 7) {
            boss = "" + getString(R.string.boss_3);
        } else if (level == 8) {
            boss = "" + getString(R.string.boss_4);
        } else if (level == 9) {
            boss = "" + getString(R.string.boss_5);
        }

        return boss;
    }

    /**
     * Same level mapping, for clan names.
     */
    public String getCPUClanFullName(int level) {
        String clan = getString(R.string.clan_1);

        if (level == 4) {
            clan = getString(R.string.clan_1);
        } else if (level == 5) {
            clan = getString(R.string.clan_1);
        } else if (level == 6) {
            clan = getString(R.string.clan_2);
        } else if (level == 7) {
            clan = getString(R.string.clan_3);
        } else if (level == 8) {
            clan = getString(R.string.clan_4);
        } else if (level == 9) {
            clan = getString(R.string.clan_5);
        }

        return clan;
    }

    /**
     * Replaces any earlier listener; a null context or listener leaves the slot unchanged.
     * requestProfileInfo notifies the listener on both success and failure.
     */
    public void setOnProfileUpdateListener(Object ctx, IProfileUpdate.OnProfileUpdateListener listener) {
        if(ctx != null && listener != null) {
            Logger.d(TAG, "setOnProfileUpdateListener = " + listener);
            onProfileUpdateListenerContext = ctx;
            onProfileUpdateListener = listener;
        }
    }

    /**
     * Clears the slot only for the registering object, or when passed LoginActivity.class, which
     * clears it regardless of owner.
     */
    public void clearOnProfileUpdateListener(Object ctx) {
        if((ctx != null && ctx.equals(onProfileUpdateListenerContext)) || ctx == LoginActivity.class) {
            Logger.d(TAG, "clear setOnProfileUpdateListener");
            onProfileUpdateListenerContext = null;
            onProfileUpdateListener = null;
        }
    }

    /**
     * Requires a non-empty city and country. When all three values equal the last geocoded place,
     * the answer is true without a query. Otherwise the zone table decides: true when the query
     * returns at least one row.
     */
    private boolean checkZone(String city, String adminArea, String country) {
        boolean isInZone = false;

        if (city != null && !city.isEmpty() && country != null && !country.isEmpty()) {
            String cacheCity = getCity();
            String cacheAdminArea = getAdminArea();
            String cacheCountry = getCountry();

            if (!cacheCity.equals(city) || !cacheAdminArea.equals(adminArea) || !cacheCountry.equals(country)) {
                Cursor cursor = ManagerProvider.queryZone(this,
                        (city == null) ? "" : city,
                        (adminArea == null) ? "" : adminArea,
                        (country == null) ? "" : country);

                cursor.moveToFirst();
                // After moveToFirst, isAfterLast is true only for an empty result.
                isInZone = !cursor.isAfterLast();

                cursor.close();
            } else {
                isInZone = true;
            }
        }

        return isInZone;
    }

    /**
     * Tries the server's place first. Only if that is outside a zone, and the geocoder's place is
     * usable and different, it tries that place too.
     */
    public boolean checkZone(String server, String serverAdminArea, String serverCountry, String google, String googleAdminArea, String googleCountry) {
        Logger.d(TAG, "check zone 1 server " + server + " " + serverAdminArea + " " + serverCountry);
        boolean isInZone = checkZone(server, serverAdminArea, serverCountry);

        if (!isInZone && google != null && !google.isEmpty() && googleCountry != null && !googleCountry.isEmpty()) {
            if (!google.equals(server) || !googleAdminArea.equals(serverAdminArea) || !googleCountry.equals(serverCountry)) {
                Logger.d(TAG, "check zone 2 google " + google + " " + googleAdminArea + " " + googleCountry);
                isInZone = checkZone(google, googleAdminArea, googleCountry);
            }
        }

        return isInZone;
    }

    /**
     * Reads names from the member table that storeMemberInfo fills.
     */
    public ArrayList<String> getMemberNames() {
        Logger.d(TAG, "query member data");

        ArrayList<String> mMembers = new ArrayList<>();
        Cursor cursor = ManagerProvider.queryMember(this);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            mMembers.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            cursor.moveToNext();
        }
        cursor.close();

        return mMembers;
    }

    /**
     * Builds one Profile per member row with id, name and class, and stores the job code as the
     * description.
     */
    public ArrayList<Profile> getMemberData() {
        Logger.d(TAG, "query member data");

        ArrayList<Profile> mMembers = new ArrayList<>();
        Cursor cursor = ManagerProvider.queryMember(this);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Integer userId = cursor.getInt(cursor.getColumnIndexOrThrow("code"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String className = cursor.getString(cursor.getColumnIndexOrThrow("class"));
            String type = cursor.getString(cursor.getColumnIndexOrThrow("job"));
            Profile item = new Profile(userId, name, "", 0, className);
            item.setDescr(type);
            mMembers.add(item);
            cursor.moveToNext();
        }
        cursor.close();

        return mMembers;
    }

    /**
     * Returns the cached map from item id to Item, rebuilding it from the item table when the
     * cache is null or empty.
     */
    public HashMap<String, Parcelable> getItemData() {
        try {
            if (mCacheItemData != null) {
                // Probe: next() on an empty map throws, which nulls the cache and forces a reload.
                // An empty item table is therefore queried again on every call.
                mCacheItemData.entrySet().iterator().next();
            }
        } catch (Exception e) {
            mCacheItemData = null;
        }

        if (mCacheItemData == null) {
            Logger.d(TAG, "query item data");

            mCacheItemData = new HashMap<>();
            Cursor cursor = ManagerProvider.queryItem(this);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String itemID = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String itemName = cursor.getString(cursor.getColumnIndexOrThrow("name_tx"));
                String itemType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                Integer itemRank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
                Integer itemStr = cursor.getInt(cursor.getColumnIndexOrThrow("str"));
                Integer itemDex = cursor.getInt(cursor.getColumnIndexOrThrow("dex"));
                Integer itemMnd = cursor.getInt(cursor.getColumnIndexOrThrow("mnd"));
                Integer itemCon = cursor.getInt(cursor.getColumnIndexOrThrow("con"));
                Float itemPrice = cursor.getFloat(cursor.getColumnIndexOrThrow("price"));

                Item item = new Item(0, itemID, itemName, itemType, 0, itemRank, itemStr, itemMnd, itemDex, itemCon, 0, itemPrice, 0);
                // A repeated item name replaces the earlier entry.
                mCacheItemData.put(itemID, item);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return mCacheItemData;
    }

    /**
     * Same lazy cache for recipes, reloaded when empty, kept as a list in table order.
     */
    public ArrayList<Parcelable> getRecipeData() {
        try {
            if (mCacheRecipeData != null) {
                mCacheRecipeData.iterator().next();
            }
        } catch (Exception e) {
            mCacheRecipeData = null;
        }

        if (mCacheRecipeData == null) {
            mCacheRecipeData = new ArrayList<>();
            Logger.d(TAG, "query recipe data");

            Cursor cursor = ManagerProvider.queryRecipe(this);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String recipeID = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String recipeName = cursor.getString(cursor.getColumnIndexOrThrow("name_tx"));
                String recipeJob = cursor.getString(cursor.getColumnIndexOrThrow("job"));
                Integer recipeLevel = cursor.getInt(cursor.getColumnIndexOrThrow("level"));
                Integer itemMat1 = cursor.getInt(cursor.getColumnIndexOrThrow("mat1"));
                Integer itemMat2 = cursor.getInt(cursor.getColumnIndexOrThrow("mat2"));
                Integer itemMat3 = cursor.getInt(cursor.getColumnIndexOrThrow("mat3"));
                Integer itemMat4 = cursor.getInt(cursor.getColumnIndexOrThrow("mat4"));
                Integer itemMat5 = cursor.getInt(cursor.getColumnIndexOrThrow("mat5"));
                Integer itemMat6 = cursor.getInt(cursor.getColumnIndexOrThrow("mat6"));
                Integer itemMat7 = cursor.getInt(cursor.getColumnIndexOrThrow("mat7"));
                Integer itemMat8 = cursor.getInt(cursor.getColumnIndexOrThrow("mat8"));
                Integer itemMat9 = cursor.getInt(cursor.getColumnIndexOrThrow("mat9"));

                Recipe recipe = new Recipe(0, recipeID, recipeName, recipeJob, recipeLevel, itemMat1, itemMat2, itemMat3, itemMat4, itemMat5, itemMat6, itemMat7, itemMat8, itemMat9, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0);
                mCacheRecipeData.add(recipe);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return mCacheRecipeData;
    }

    /**
     * The cache holds four entries: mClasses and mJobs map translated names to codes, and
     * listClasses and listJobs hold translated names in table order. Only mClasses is probed, so a
     * missing or empty class map triggers a rebuild. A repeated translated name keeps only the
     * last code in the maps.
     */
    public HashMap<String, Object> getClassJobData() {
        try {
            if (mCacheClassJobData != null) {
                HashMap<String, String> mClasses = (HashMap<String, String>) mCacheClassJobData.get("mClasses");

                mClasses.entrySet().iterator().next();
            }
        } catch (Exception e) {
            mCacheClassJobData = null;
        }

        String packageName = getPackageName();

        if (mCacheClassJobData == null) {
            Logger.d(TAG, "query class/job data");

            mCacheClassJobData = new HashMap<>();
            List<String> listClasses = new ArrayList<>();
            List<String> listJobs = new ArrayList<>();
            HashMap<String, String> mClasses = new HashMap<>();
            HashMap<String, String> mJobs = new HashMap<>();

            Cursor cursor = ManagerProvider.queryClass(this);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String resClazz = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                // Codes become display names through string resources of the same name; a code
                // with no resource makes getString throw, which aborts the rebuild.
                String clazz = getString(getResources().getIdentifier(resClazz, "string", packageName));
                listClasses.add(clazz);
                mClasses.put(clazz, resClazz);
                cursor.moveToNext();
            }
            cursor.close();

            cursor = ManagerProvider.queryJob(this);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String resType = cursor.getString(cursor.getColumnIndexOrThrow("code"));
                String type = getString(getResources().getIdentifier(resType, "string", packageName));
                listJobs.add(type);
                mJobs.put(type, resType);
                cursor.moveToNext();
            }
            cursor.close();

            mCacheClassJobData.put("mClasses", mClasses);
            mCacheClassJobData.put("mJobs", mJobs);
            mCacheClassJobData.put("listClasses", listClasses);
            mCacheClassJobData.put("listJobs", listJobs);
        }

        return mCacheClassJobData;
    }

    /**
     * Sums the class and job base stats for the stored class and job, or the given defaults; job
     * str 3 plus class str 5 gives str 8. A name stays null when its code has no row, exp defaults
     * to 1 and hp to 0.
     */
    public HashMap<String, Object> getCurrentStats(String prefClass, String prefJob) {
        String packageName = getPackageName();
        HashMap<String, Object> map = new HashMap<>();
        String classCode = getPreference("string", "class", prefClass).toString();
        String jobCode = getPreference("string", "job", prefJob).toString();
        Integer jobStr = 0;
        Integer jobDex = 0;
        Integer jobCon = 0;
        Integer jobMnd = 0;
        Integer classStr = 0;
        Integer classDex = 0;
        Integer classMnd = 0;
        Integer classCon = 0;
        String jobName = null;
        String className = null;

        // Query
        Cursor cursor = ManagerProvider.queryJobByCode(this, jobCode);
        cursor.moveToFirst();
        // A missing row leaves the job's stats at 0, so the totals come from the class alone.
        if (!cursor.isAfterLast()) {
            jobName = getString(getResources().getIdentifier(jobCode, "string", packageName));
            jobStr = cursor.getInt(cursor.getColumnIndexOrThrow("str"));
            jobDex = cursor.getInt(cursor.getColumnIndexOrThrow("dex"));
            jobCon = cursor.getInt(cursor.getColumnIndexOrThrow("con"));
            jobMnd = cursor.getInt(cursor.getColumnIndexOrThrow("mnd"));
        }
        cursor.close();

        // Query
        cursor = ManagerProvider.queryClassByCode(this, classCode);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            className = getString(getResources().getIdentifier(classCode, "string", packageName));
            classStr = cursor.getInt(cursor.getColumnIndexOrThrow("str"));
            classDex = cursor.getInt(cursor.getColumnIndexOrThrow("dex"));
            classCon = cursor.getInt(cursor.getColumnIndexOrThrow("con"));
            classMnd = cursor.getInt(cursor.getColumnIndexOrThrow("mnd"));
        }
        cursor.close();

        Integer exp = (Integer) getPreference("int", "exp", 1);
        Integer str = jobStr + classStr;
        Integer dex = jobDex + classDex;
        Integer con = jobCon + classCon;
        Integer mnd = jobMnd + classMnd;
        Integer hp = (Integer) getPreference("int", "hp", 0);

        map.put("class_code", classCode);
        map.put("job_code", jobCode);
        map.put("class_name", className);
        map.put("job_name", jobName);
        map.put("hp", hp);
        map.put("exp", exp);
        map.put("str", str);
        map.put("dex", dex);
        map.put("con", con);
        map.put("mnd", mnd);

        return map;
    }

    /**
     * When no max HP is cached, computes it once in the background from current con. A computed 0,
     * for example when neither class nor job matched a row, leaves the next call to try again.
     */
    public void cacheMaxHP() {
        Integer maxHPCache = (Integer) getPreference("int", "cache_max_hp", 0);

        if (maxHPCache <= 0) {
            Logger.d(TAG, "init first max hp");

            Thread cache = new Thread() {
                @Override
                
public void run() {
                    Integer con = (Integer) getCurrentStats("", "").get("con");
                    Integer maxHp = calcHpFromCon(con);
                    setPreference("int", "cache_max_hp", maxHp);
                }
            };

            cache.start();
        }
    }

    /**
     * Eight HP per point of con: con 12 gives 96. A null con throws on unboxing.
     */
    public Integer calcHpFromCon(Integer con) {
        Integer maxHP = con * 8;
        Logger.d(TAG, "calc max hp " + maxHP);
        return maxHP;
    }

    /**
     * hp outside 0..maxHp snaps to maxHp: (120, 96) and (-1, 96) both give 96, while (50, 96)
     * stays 50.
     */
    public Integer fixedHpFromMaxHp(Integer hp, Integer maxHp) {
        if (hp < 0 || hp > maxHp) {
            return maxHp;
        }

        return hp;
    }

    /**
     * True when the stored clan id equals the player's own user id. These checks compare clan ids
     * with user ids, so a clan is identified by its boss's id.
     */
    public boolean iAmBossOfOnlyMyClan() {
        Integer id = (Integer) getPreference("int", "user_id", 0);
        Integer clanId = (Integer) getPreference("int", "clan_id", 0);

        return id.equals(clanId);
    }

    /**
     * Invitable when the player does not lead the target's clan, the target does not lead the
     * player's clan, and the target is not the player.
     */
    public boolean isInvitable(Integer userId, Integer clanId) {
        Integer myId = (Integer) getPreference("int", "user_id", 0);
        Integer myClanId = (Integer) getPreference("int", "clan_id", 0);
        return (!myId.equals(clanId) && !userId.equals(myClanId) && !myId.equals(userId));
    }

    /**
     * Counts as a friend when the player leads the target's clan, the target leads the player's
     * clan, or both share a clan id.
     */
    public boolean isMyFriend(Integer userId, Integer clanId) {
        Integer myId = (Integer) getPreference("int", "user_id", 0);
        Integer myClanId = (Integer) getPreference("int", "clan_id", 0);
        return (myId.equals(clanId) || userId.equals(myClanId) || myClanId.equals(clanId));
    }

    /**
     * Owned when the structure's clan id is the player's id or the player's clan id.
     */
    public boolean isOurStructure(Integer structureClanId) {
        Integer myId = (Integer) getPreference("int", "user_id", 0);
        Integer myClanId = (Integer) getPreference("int", "clan_id", 0);
        return (myId.equals(structureClanId) || structureClanId.equals(myClanId));
    }

    /**
     * Level is floor(roundCoord((exp*1.25)^0.34)), with exp raised to at least 1. exp 100 gives
     * 125^0.34 ≈ 5.16, so level 5; exp 1 gives about 1.08, so level 1.
     */
    public int currentLevel(int exp) {
        if (exp <= 0) {
            exp = 1;
        }

        return Double.valueOf(Math.floor(Double.valueOf(roundCoord(Math.pow(exp * 1.25f, 0.34f))))).intValue();
    }

    /**
     * Rounds value*percent to four decimals before flooring. 100 at 0.29f is 28.99999917 in float
     * arithmetic, rounds to 29.0 and floors to 29 rather than 28.
     */
    public int percentuale(int value, float percent) {
        return Double.valueOf(Math.floor(Double.valueOf(roundCoord(value * percent)))).intValue();
    }

    /**
     * Experience needed for the next level is floor(roundCoord((level+1)^2.941176… * 0.8)). Level
     * 5 gives 6^2.9412 ≈ 194.4, times 0.8 ≈ 155.5, so 155.
     */
    public int nextLevel(int level) {
        return Double.valueOf(Math.floor(Double.valueOf(roundCoord(Math.pow(level + 1f, 2.941176414489746) * 0.800f)))).intValue();
    }

    /**
     * Replaces the class table: deletes every row, then inserts one per JSON object from its Code,
     * Str, Dex, Con and Mnd. A malformed entry throws JSONException after the delete, leaving only
     * the rows inserted before it.
     */
    public void storeClassInfo(JSONArray response) throws JSONException {
        ManagerProvider.deleteClass(this);

        for (int i = 0; i < response.length(); i++) {
            JSONObject class_info = response.getJSONObject(i);
            String resClazz = class_info.getString("Code");
            Integer classStr = class_info.getInt("Str");
            Integer classDex = class_info.getInt("Dex");
            Integer classCon = class_info.getInt("Con");
            Integer classMnd = class_info.getInt("Mnd");

            ContentValues values = new ContentValues();
            values.put("code", resClazz);
            values.put("str", classStr);
            values.put("dex", classDex);
            values.put("con", classCon);
            values.put("mnd", classMnd);

            ManagerProvider.insertClass(this, values);
        }

        Logger.d(TAG, "DB Saved classes");
    }


    /**
     * Same replace pattern for jobs, with the same partial-table result on a malformed entry.
     */
    public void storeJobInfo(JSONArray response) throws JSONException {
        ManagerProvider.deleteJob(this);

        for (int i = 0; i < response.length(); i++) {
            JSONObject job_info = response.getJSONObject(i);
            String resType = job_info.getString("Code");
            Integer typeStr = job_info.getInt("Str");
            Integer typeDex = job_info.getInt("Dex");
            Integer typeCon = job_info.getInt("Con");
            Integer typeMnd = job_info.getInt("Mnd");

            ContentValues values = new ContentValues();
            values.put("code", resType);
            values.put("str", typeStr);
            values.put("dex", typeDex);
            values.put("con", typeCon);
            values.put("mnd", typeMnd);

            ManagerProvider.insertJob(this, values);
        }

        Logger.d(TAG, "DB Saved jobs");
    }

    /**
     * Same replace pattern for skills, storing code, type, power and job.
     */
    public void storeSkillInfo(JSONArray response) throws JSONException {
        ManagerProvider.deleteSkill(this);

        for (int i = 0; i < response.length(); i++) {
            JSONObject skill_info = response.getJSONObject(i);
            String skillId = skill_info.getString("Code");
            String skillType = skill_info.getString("Type");
            Integer skillPow = skill_info.getInt("Pow");
            String skillJob = skill_info.getString("Job");

            ContentValues values = new ContentValues();
            values.put("code", skillId);
            values.put("type", skillType);
            values.put("pow", skillPow);
            values.put("job", skillJob);

            ManagerProvider.insertSkill(this, values);
        }

        Logger.d(TAG, "DB Saved skills");
    }

    /**
     * Same replace pattern for items. name_tx is the translated name when a string resource
     * matches the name lower-cased with spaces turned to underscores ("Heavy Gun" looks up
     * "heavy_gun"); otherwise it is the raw name. Price arrives as text and is parsed to a float.
     */
    public void storeItemInfo(JSONArray response) throws JSONException {
        ManagerProvider.deleteItem(this);
        Resources res = getResources();

        for (int i = 0; i < response.length(); i++) {
            JSONObject item_info = response.getJSONObject(i);

            String name = item_info.getString("Name");
            String name_tx = item_info.getString("Name");

            try {
                int itemId = res.getIdentifier(name_tx.replace(" ", "_").toLowerCase(), "string", getPackageName());
                if (itemId != 0) {
                    name_tx = getString(itemId);
                }
            } catch (Exception e) {
                // Do nothing
            }

            String type = item_info.getString("Type");
            Integer rank = item_info.getInt("Rank");
            Integer str = item_info.getInt("Str");
            Integer dex = item_info.getInt("Dex");
            Integer mnd = item_info.getInt("Mnd");
            Integer con = item_info.getInt("Con");
            Float price = Float.parseFloat(item_info.getString("Price"));

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("name_tx", name_tx);
            values.put("type", type);
            values.put("rank", rank);
            values.put("str", str);
            values.put("dex", dex);
            values.put("mnd", mnd);
            values.put("con", con);
            values.put("price", price);

            ManagerProvider.insertItem(this, values);
        }

        Logger.d(TAG, "DB Saved items");
    }

    /**
     * Same replace pattern for recipes, with the same name translation and nine material ids.
     */
    public void storeRecipeInfo(JSONArray response) throws JSONException {
        ManagerProvider.deleteRecipe(this);
        Resources res = getResources();

        for (int i = 0; i < response.length(); i++) {
            JSONObject item_info = response.getJSONObject(i);

            String name = item_info.getString("Name");
            String name_tx = item_info.getString("Name");

            try {
                int itemId = res.getIdentifier(name_tx.replace(" ", "_").toLowerCase(), "string", getPackageName());
                if (itemId != 0) {
                    name_tx = getString(itemId);
                }
            } catch (Exception e) {
                // Do nothing
            }

            String job = item_info.getString("Job");
            Integer level = item_info.getInt("Level");
            Integer mat1 = item_info.getInt("Mat1");
            Integer mat2 = item_info.getInt("Mat2");
            Integer mat3 = item_info.getInt("Mat3");
            Integer mat4 = item_info.getInt("Mat4");
            Integer mat5 = item_info.getInt("Mat5");
            Integer mat6 = item_info.getInt("Mat6");
            Integer mat7 = item_info.getInt("Mat7");
            Integer mat8 = item_info.getInt("Mat8");
            Integer mat9 = item_info.getInt("Mat9");

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("name_tx", name_tx);
            values.put("job", job);
            values.put("level", level);
            values.put("mat1", mat1);
            values.put("mat2", mat2);
            values.put("mat3", mat3);
            values.put("mat4", mat4);
            values.put("mat5", mat5);
            values.put("mat6", mat6);
            values.put("mat7", mat7);
            values.put("mat8", mat8);
            values.put("mat9", mat9);

            ManagerProvider.insertRecipe(this, values);
        }

        Logger.d(TAG, "DB Saved recipes");
    }

    /**
     * Always empties the member table first. A null array leaves it empty, and a malformed entry
     * is skipped without stopping the rest.
     */
    public void storeMemberInfo(JSONArray members) {
        ManagerProvider.deleteMember(this);

        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                try {
                    JSONObject member = members.getJSONObject(i);
                    Integer userID = member.getInt("UserID");
                    String userName = member.getString("Name");
                    String userClass = member.getString("Class");
                    String userJob = member.getString("Job");

                    ContentValues values = new ContentValues();
                    values.put("code", userID);
                    values.put("name", userName);
                    values.put("class", userClass);
                    values.put("job", userJob);

                    ManagerProvider.insertMember(this, values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.d(TAG, "DB Saved members");
    }

    /**
     * Same skip-on-error replacement for the zone table that checkZone queries.
     */
    public void storeZoneInfo(JSONArray zones) {
        ManagerProvider.deleteZone(this);

        if (zones != null) {
            for (int i = 0; i < zones.length(); i++) {
                try {
                    JSONObject zone = zones.getJSONObject(i);
                    String location = zone.getString("Location");
                    String adminArea = zone.getString("AdminArea");
                    String country = zone.getString("Country");

                    ContentValues values = new ContentValues();
                    values.put("location", location);
                    values.put("adminarea", adminArea);
                    values.put("country", country);

                    ManagerProvider.insertZone(this, values);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Logger.d(TAG, "DB Saved zone info");
    }

    public void deleteMailboxAllMessage() {
        ManagerProvider.deleteMailbox(this);
    }

    public void deleteMailboxMessage(String id) {
        ManagerProvider.deleteMailboxID(this, id);
    }

    public void deleteMailboxMessageFromIDAndType(String id, String type) {
        ManagerProvider.deleteMailboxFromIDAndType(this, id, type);
    }

    /**
     * Marks the message with this id as read by setting unread to 0.
     */
    public void setReadMailboxMessage(Integer id) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        ManagerProvider.updateMailbox(this, values, id);
    }

    /**
     * Revenue counts as available once more than a day has passed since the last one: 86401 s is
     * enabled, 86400 s is not.
     */
    public boolean isRevenueEnable() {
        Integer mLastDiffRevenue = (Integer) getPreference("int", "last_diff_revenue", 0);
        return (mLastDiffRevenue > ONE_DAY_SECONDS);
    }

    /**
     * Exact equality between the float money and the int maximum, so 9999.5 against 10000 is not
     * full.
     */
    public boolean isFullMoney() {
        Float mMoney = (Float) getPreference("float", "money", 0f);
        Integer mMaxMoney = (Integer) getPreference("int", "max_money", 0);
        return (mMoney.floatValue() == mMaxMoney.intValue());
    }

    /**
     * last_revenue is in seconds; widening to long before multiplying keeps values such as 1.7e9 ×
     * 1000 from overflowing an int.
     */
    public String getLastRevenueDateString() {
        Integer lastRevenue = (Integer) getPreference("int", "last_revenue", 0);
        return DateUtils.getFullFormattedDate(Revenge.this, (long) lastRevenue * Revenge.MILLISECONDS_PER_SECOND);
    }

    /**
     * Stores the latest revenue total and flags both the alarm reschedule and the capital
     * leaderboard submit for the pending replays.
     */
    public void saveLastRevenueData(Float tot) {
        setPreference("float", "revenue_money", tot);
        setPending("alarm_pending");
        setPending("leader3_pending");
    }

    /**
     * Cancels both scheduled services. The PendingIntents match those built by setAlarmHP and
     * setAlarmRevenue because the component, request code 0 and flags are the same.
     */
    public void clearAllAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentBroad1 = new Intent(this, HpStaIntentService.class);
        PendingIntent pendingIntentBroad1 = PendingIntent.getService(this, 0, intentBroad1, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intentBroad2 = new Intent(this, RevenueIntentService.class);
        PendingIntent pendingIntentBroad2 = PendingIntent.getService(this, 0, intentBroad2, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntentBroad1);
        alarmManager.cancel(pendingIntentBroad2);
    }

    /**
     * Schedules the revenue service daily at the time of day of the last revenue. It is skipped
     * when no revenue time is stored, or when current_alarm already holds that time and force is
     * false. If the last revenue was at 14:05:30 and it is now 16:00, today's 14:05:30 has passed,
     * so the first run is tomorrow at 14:05:30.
     */
    public void setAlarmRevenue(boolean force) {
        // Cleared first, so a pending alarm request is used up even when no alarm is set.
        clearPending("alarm_pending");
        Integer lastRevenue = (Integer) getPreference("int", "last_revenue", 0);

        if (lastRevenue > 0) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intentBroad = new Intent(this, RevenueIntentService.class);
            PendingIntent pendingIntentBroad = PendingIntent.getService(this, 0, intentBroad, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar lastRevenueCal = Calendar.getInstance();
            lastRevenueCal.setTimeInMillis((long) lastRevenue * MILLISECONDS_PER_SECOND);

            int hour = lastRevenueCal.get(Calendar.HOUR_OF_DAY);
            int minute = lastRevenueCal.get(Calendar.MINUTE);
            int seconds = lastRevenueCal.get(Calendar.SECOND);

            String prev = getPreference("string", "current_alarm", "").toString();
            // Not zero-padded, for example "14:5:30"; it is only compared for equality with the
            // stored value.
            String current = hour + ":" + minute + ":" + seconds;

            if (!prev.equals(current) || force) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, seconds);

                Calendar now = Calendar.getInstance();

                // Today Set time passed, start tomorrow
                if (calendar.compareTo(now) <= 0) {
                    calendar.add(Calendar.DATE, 1);
                }

                Logger.d(TAG, "Now " + now.getTime().toString());
                Logger.d(TAG, "Set revenue alarm " + calendar.getTime().toString());
                Logger.d(TAG, "Set revenue alarm check " + current);

                // Cancelling before setRepeating replaces any earlier schedule with this one.
                alarmManager.cancel(pendingIntentBroad);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentBroad);
                setPreference("string", "current_alarm", current);
            }
        }
    }

    /**
     * One-shot wake-up alarm one hour from now; the cancel replaces any earlier one.
     */
    public void setAlarmHP() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentBroad = new Intent(this, HpStaIntentService.class);
        PendingIntent pendingIntentBroad = PendingIntent.getService(this, 0, intentBroad, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR, 1);

        // Today Set time passed, start tomorrow
        if (next.compareTo(now) <= 0) {
            next.add(Calendar.DATE, 1);
        }

        Logger.d(TAG, "Now " + now.getTime().toString());
        Logger.d(TAG, "Set hp alarm " + next.getTime().toString());

        alarmManager.cancel(pendingIntentBroad);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntentBroad);
    }

    /**
     * Posts the user id with a single "Null" field encoded with the stored key, then decrypts the
     * reply. If BlockVersion and AppVersion parse, it stores them and then the rest of the
     * profile; a failure partway keeps the fields already stored. The listener always hears back,
     * receiving 0 and empty strings when nothing parsed.
     */
    public void requestProfileInfo() {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Null", "0");

        SimpleHttpRequest profileReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/profile/" + userID);
        profileReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                Integer blockVersion = 0;
                String appVersion = "";
                String name = "";
                String clanFull = "";

                // A null or "KO" reply skips parsing and is treated like no data.
                if (response != null && !response.equals("KO")) {
                    JSONObject json = null;
                    boolean parsed = false;

                    try {
                        String jsonStr = EncryptionUtils.decrypt(key, response);
                        json = new JSONObject(jsonStr);

                        blockVersion = json.getInt("BlockVersion");
                        appVersion = json.getString("AppVersion");
                        parsed = true;
                    } catch (Exception e) { }

                    // Parsing is split so the version fields are stored even when a later profile
                    // field is missing.
                    if (parsed) {
                        try {
                            setPreference("int", "block_version", blockVersion);
                            setPreference("string", "app_version", appVersion);

                            name = json.getString("Name");
                            String clanName = json.getString("ClanName");
                            clanFull = json.getString("ClanFullName");
                            Integer cColor = json.getInt("ClanColor");

                            Logger.d(TAG, "Update profile");

                            // An empty clan name becomes "1", the default icon number that
                            // drawMyLogoBitmapIfExists parses.
                            if (clanName == null || clanName.isEmpty()) {
                                clanName = "1";
                            }

                            // A zero color is stored as white, as drawLogoBitmapByRes also does
                            // for 0.
                            if (cColor == 0 ) {
                                cColor = Color.WHITE;
                            }

                            setPreference("string", "name", name);
                            setPreference("int", "clan_id", json.getInt("ClanID"));
                            setPreference("string", "clan_name", clanName);
                            setPreference("string", "clan_full_name", clanFull);
                            setPreference("int", "clan_color", cColor);
                            setPreference("int", "my_clan_id", json.getInt("MyClanID"));
                            setPreference("string", "my_clan_name", json.getString("MyClanName"));
                            setPreference("string", "my_clan_full_name", json.getString("MyClanFullName"));
                            setPreference("int", "my_clan_color", json.getInt("MyClanColor"));
                            setPreference("float", "money", Float.parseFloat(json.getString("Money")));
                            setPreference("int", "stamina", json.getInt("Stamina"));
                            setPreference("string", "class", json.getString("Class"));
                            setPreference("string", "job", json.getString("Job"));
                            setPreference("int", "exp", json.getInt("Exp"));
                            setPreference("int", "hp", json.getInt("Hp"));
                            setPreference("int", "win", json.getInt("Win"));
                            setPreference("int", "lose", json.getInt("Lose"));
                            setPreference("int", "last_revenue", json.getInt("LastRevenue"));
                            setPreference("int", "last_diff_revenue", json.getInt("LastDiffRevenue"));
                            setPreference("string", "jail", json.getString("Jail"));
                            setPreference("int", "max_money", json.getInt("MaxMoney"));
                            setPreference("int", "max_members", json.getInt("MaxMembers"));
                            setPreference("int", "max_items", json.getInt("MaxItems"));
                        } catch (Exception e) { }
                    }
                }

                if (onProfileUpdateListener != null) {
                    onProfileUpdateListener.onResponse(blockVersion, appVersion, name, clanFull);
                }

                // Once no activity is visible, polling and location updates stop; createPool and
                // initLocationManger must be called again to resume them.
                if (!Revenge.isActivityVisible()) {
                    destroyLocationManger();
                    destroyPool();
                }
            }

            @Override
            public void onFail() {
                if (onProfileUpdateListener != null) {
                    onProfileUpdateListener.onFail();
                }

                if (!Revenge.isActivityVisible()) {
                    destroyLocationManger();
                    destroyPool();
                }
            }
        });

        task.execute(profileReq);
    }

    /**
     * Sends a mailbox message built from data, adding AppID. Type must be an integer string, or
     * Integer.valueOf throws before the request. Every outcome hides the caller's activity
     * indicator when ctx is a BaseFragment or an AdmobActivity; other ctx types are left alone.
     */
    public void requestSendMessage(final Object ctx, final DataPack data, final int strResult, final boolean isOkResponse, final boolean finish, final boolean finishActivityParent) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();
        final Integer messageType = Integer.valueOf(data.get("Type"));

        SimpleHttpRequest emailReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/mailbox_create/" + userID);

        data.put("AppID", getAppId());

        emailReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("KO")) {
                    // "NOT_USER" means the recipient was rejected and gets its own toast; it does
                    // not count as success.
                    if (response.equals("NOT_USER")) {
                        if (ctx instanceof BaseFragment) {
                            ((BaseFragment) ctx).setActIndVisibility(false);
                        } else if (ctx instanceof AdmobActivity ) {
                            ((AdmobActivity) ctx).setActIndVisibility(false);
                       }
                        Toast.makeText(Revenge.this, getString(R.string.alert_not_user), Toast.LENGTH_SHORT).show();
                    } else {
                        if (ctx instanceof BaseFragment) {
                            ((BaseFragment) ctx).setActIndVisibility(false);
                        } else if (ctx instanceof AdmobActivity ) {
                            ((AdmobActivity) ctx).setActIndVisibility(false);
                       }

                        // With isOkResponse set, type 1 is logged as an invite and type 0 as a
                        // normal message, then strResult is shown.
                        if (isOkResponse) {
                            if (messageType.equals(1)) {
                                trackEvent("message", "send", "invite");
                            } else if (messageType.equals(0)) {
                                trackEvent("message", "send", "normal");
                            }

                            Toast.makeText(Revenge.this, getString(strResult), Toast.LENGTH_SHORT).show();

                            // The result is set before finish, so the parent activity receives
                            // RESULT_OK.
                            if (finishActivityParent && ctx instanceof AdmobActivity) {
                                Intent result = ((AdmobActivity) ctx).getIntent();
                                if (result != null) {
                                    ((AdmobActivity) ctx).setResult(Activity.RESULT_OK, result);
                                }
                            }

                            if (finish && ctx instanceof AdmobActivity) {
                                ((AdmobActivity) ctx).finish();
                            }
                        }
                    }
                } else {
                    if (ctx instanceof BaseFragment) {
                        ((BaseFragment) ctx).setActIndVisibility(false);
                    } else if (ctx instanceof AdmobActivity ) {
                        ((AdmobActivity) ctx).setActIndVisibility(false);
                   }
                    Toast.makeText(Revenge.this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (ctx instanceof BaseFragment) {
                    ((BaseFragment) ctx).setActIndVisibility(false);
                } else if (ctx instanceof AdmobActivity ) {
                    ((AdmobActivity) ctx).setActIndVisibility(false);
                }
                Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();

            }
        });

        task.execute(emailReq);
    }

    /**
     * Unix time in whole seconds.
     */
    private Long getTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Reports a money purchase with the sku, purchase token and timestamp; silent suppresses all
     * toasts. On a null or "KO" reply the message depends on code: empty gives the generic error,
     * non-empty a payment error. code must be non-null.
     */
    public void requestCreditUpdate(final String sku, final String code, final Float money, final boolean silent) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();

        data.put("Money", String.valueOf(money));
        data.put("Sku", sku);
        data.put("Token", code);
        data.put("Timestamp", getTimeStamp().toString());

        SimpleHttpRequest creditReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/credit_update/" + userID);
        creditReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!silent) {
                    if (response != null && !response.equals("KO")) {
                        Toast.makeText(Revenge.this, getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                    } else {
                        if (code.isEmpty()) {
                            Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Revenge.this, getString(R.string.alert_payment_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                if (!silent) {
                    Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        task.execute(creditReq);
    }


    /**
     * Same flow for stamina purchases, sending the amount as Stamina.
     */
    public void requestStaminaUpdate(final String sku, final String code, final Integer value, final boolean silent) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();

        data.put("Stamina", String.valueOf(value));
        data.put("Sku", sku);
        data.put("Token", code);
        data.put("Timestamp", getTimeStamp().toString());

        SimpleHttpRequest staReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/stamina_update/" + userID);
        staReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!silent) {
                    if (response != null && !response.equals("KO")) {
                        Toast.makeText(Revenge.this, getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                    } else {
                        if (code.isEmpty()) {
                            Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Revenge.this, getString(R.string.alert_payment_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                if (!silent) {
                    Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        task.execute(staReq);
    }

    /**
     * Same flow for HP purchases, sending the amount as Hp.
     */
    public void requestHpUpdate(final String sku, final String code, final Integer value, final boolean silent) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();

        data.put("Hp", String.valueOf(value));
        data.put("Sku", sku);
        data.put("Token", code);
        data.put("Timestamp", getTimeStamp().toString());

        SimpleHttpRequest staReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/hp_update/" + userID);
        staReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!silent) {
                    if (response != null && !response.equals("KO")) {
                        Toast.makeText(Revenge.this, getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                    } else {
                        if (code.isEmpty()) {
                            Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(Revenge.this, getString(R.string.alert_payment_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                if (!silent) {
                    Toast.makeText(Revenge.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        task.execute(staReq);
    }

    /**
     * Uploads place names, device id, model and OS (each cut to 45 characters), the root check
     * result and the signature hash, but only when a city and country are known. Any reply, even
     * "KO", clears upload_userdata_pending, while a network failure keeps it for
     * pendingDataPostProfile.
     */
    private void requestUploadUserData() {
        String currentCity = getCity();
        String currentAdminArea = getAdminArea();
        String currentCountry = getCountry();

        if(currentCity != null && !currentCity.isEmpty() && currentCountry != null && !currentCountry.isEmpty()) {
            Logger.d(TAG, "user data update!!!");

            SimpleHttpTask task = new SimpleHttpTask();
            final Integer userID = (Integer) getPreference("int", "user_id", 0);
            final String key = getPreference("string", "key", "").toString();
            final String deviceModel = getDeviceModel();
            final String deviceSystem = getDeviceSystem();

            // Longer strings are cut to their first 45 characters.
            String deviceModelParsed = (deviceModel.length() > 45) ? deviceModel.substring(0, 45) : deviceModel;
            String deviceSystemParsed = (deviceSystem.length() > 45) ? deviceSystem.substring(0, 45) : deviceSystem;

            DataPack data = new DataPack();

            data.put("Location", currentCity);
            data.put("AdminArea", currentAdminArea);
            data.put("Country", currentCountry);
            data.put("DeviceID", getDeviceID());
            data.put("DeviceModel", deviceModelParsed);
            data.put("DeviceSystem", deviceSystemParsed);
            data.put("DeviceRooted", isDeviceRooted() ? "ROOTED" : "");
            data.put("DeviceSign", getAppSign());

            SimpleHttpRequest userDataReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/user_data_update/" + userID);
            userDataReq.setParam("Data", data.getData(key));

            task.setOnResponseListener(new ITaskListener.OnResponseListener() {
                @Override
                public void onResponse(String response) {
                    clearPending("upload_userdata_pending");
                }

                @Override
                public void onFail() { }
            });

            task.execute(userDataReq);
        }
    }

    /**
     * Sends the stored push token with no response listener, so the outcome is not observed here.
     */
    public void requestUploadToken() {
        Logger.d(TAG, "user token update!!!");
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();
        final String token = getPreference("string", "token", "").toString();

        DataPack data = new DataPack();

        data.put("GCM", token);

        SimpleHttpRequest tokenReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/token_update/" + userID);
        tokenReq.setParam("Data", data.getData(key));

        task.execute(tokenReq);
    }

    /**
     * Needs a non-empty name or a non-zero id. The id is sent whenever it is non-null, otherwise
     * the name. Invites are Type 1 messages with an empty subject and body. With neither a name
     * nor an id, only the activity indicator is hidden.
     */
    public void requestClanInvite(Object ctx, String toName, Integer toId) {
        if ((toName != null && toName.length() > 0) || (toId != null && !toId.equals(0))) {
            DataPack data = new DataPack();

            if (toId != null) {
                data.put("ToID", toId.toString());
            } else {
                data.put("ToName", toName);
            }

            data.put("Type", String.valueOf(1));
            data.put("Subject", "");
            data.put("Message", "");

            requestSendMessage(ctx, data, R.string.alert_message_sent, true, false, false);
        } else {
            if (ctx instanceof BaseFragment) {
                ((BaseFragment) ctx).setActIndVisibility(false);
            } else if (ctx instanceof AdmobActivity) {
                ((AdmobActivity) ctx).setActIndVisibility(false);
            }
        }
    }

    /**
     * Same as requestClanInvite, except that the message body is "reverse".
     */
    public void requestReverseClanInvite(Object ctx, String toName, Integer toId) {
        if ((toName != null && toName.length() > 0) || (toId != null && !toId.equals(0))) {
            DataPack data = new DataPack();

            if (toId != null) {
                data.put("ToID", toId.toString());
            } else {
                data.put("ToName", toName);
            }

            data.put("Type", String.valueOf(1));
            data.put("Subject", "");
            data.put("Message", "reverse");

            requestSendMessage(ctx, data, R.string.alert_message_sent, true, false, false);
        } else {
            if (ctx instanceof BaseFragment) {
                ((BaseFragment) ctx).setActIndVisibility(false);
            } else if (ctx instanceof AdmobActivity) {
                ((AdmobActivity) ctx).setActIndVisibility(false);
            }
        }
    }


    /**
     * Fetches the clan member list. A good reply replaces the member table on a new thread. A
     * null, "KO" or undecodable reply empties the table on the callback's thread. A network
     * failure leaves the table as it was.
     */
    public void requestClanUserList() {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();

        data.put("Null", "0");

        SimpleHttpRequest clanUsersReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/clan_user_list/" + userID);
        clanUsersReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("KO")) {
                    try {
                        String jsonStr = EncryptionUtils.decrypt(key, response);
                        final JSONArray members = new JSONArray(jsonStr);
						
						// The table write runs off the callback thread, so it can finish after
						// onResponse returns.
						Thread storeThread = new Thread() {
                            @Override
                            public void run() {
                                storeMemberInfo(members);
                            }
                        };
                        storeThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        storeMemberInfo(null);
                    }
                } else {
                    storeMemberInfo(null);
                }
            }

            @Override
            public void onFail() { }
        });

        task.execute(clanUsersReq);
    }


    /**
     * Asks the server to grant a random stock item of the given quality; the reply is not read.
     */
    private void requestRandomItem(Integer quality) {
        SimpleHttpTask task = new SimpleHttpTask();
        final Integer userID = (Integer) getPreference("int", "user_id", 0);
        final String key = getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Quality", String.valueOf(quality));


        SimpleHttpRequest stockRandomReq = new SimpleHttpRequest("post", "https://" + getPreference("string", "server", "") + "/stock_random/" + userID);
        stockRandomReq.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onFail() { }
        });

        task.execute(stockRandomReq);
    }


    /**
     * GPS listener: on API 18 and later it records whether the location came from a mock provider,
     * then passes the location through the throttle in updateBestLocation.
     */
    private final LocationListener mLocationListener1 = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (!PmUtils.preJellyBeanMR2API18()) {
                boolean fakeGps = location.isFromMockProvider();
                setPreference("bool", "mock", fakeGps);
            }

            Logger.d(TAG, "Location UPDATE GPS " + location);
            updateBestLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };

    /**
     * Network listener: it does no mock check and otherwise follows the same path as the GPS
     * listener.
     */
    private final LocationListener mLocationListener2 = new LocationListener() {
        public void onLocationChanged(Location location) {
            Logger.d(TAG, "Location UPDATE WIFI " + location);
            updateBestLocation(location);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(String provider) {}
    };
}
