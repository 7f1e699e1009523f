/*
 * Represents one rectangular map cell of a territory game: it loads or creates the cell's row
 * through ManagerProvider, draws it as a ground overlay with an optional marker, and keeps the row
 * in sync with data passed in from outside. The constructor rounds the corner coordinates and
 * derives a digit-based cell value, then calls initData, which reads the row (or inserts defaults)
 * and calls draw. draw renders a bitmap on the calling thread and hands overlay and marker changes
 * to the UI thread, where mEnable is set once the overlay exists. updateData writes only changed
 * fields and redraws when a visible property changed. requestAddress fills the cell's address
 * fields from Geocoder on a background thread, persists them and reports them to the listener.
 */
package net.teltevia.revenge.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.database.ManagerProvider;
import net.lanrelor.pmlib.ui.ImageUtils;
import net.lanrelor.pmlib.utils.ColorUtils;

public class Cell{
    private static final String TAG = "Cell";
    public static final double LATITUDE = -0.001;
    public static final double LONGITUDE = 0.0014;

    /**
     * isLocked treats a last-action value at or below this threshold as locked, so 300 is locked
     * and 301 is not.
     */
    private static final double LOCK_SECONDS = 300;
    /**
     * Default last-action value for a newly inserted cell; it is one above LOCK_SECONDS, so a new
     * cell starts unlocked.
     */
    private static final int FREE_LOCK = 301;

    /**
     * Structure type codes compared against mStType when drawing; any other value, including the
     * default 0, draws no structure label or icon.
     */
    public static final int ST_TYPE_HQ = 1;
    public static final int ST_TYPE_B = 2;
    public static final int ST_TYPE_F = 3;

    /**
     * Cell value from calculateCellValue; it can range from -1 to 9, is shown in the cell's
     * top-left corner, and multiplies mCellPrice in getCellPrice.
     */
    private Integer mMulti;
    private Integer mUserId;
    private String mUserName;
    private String mMarkerName;
    private Integer mLastAction;
    private Integer mLastOpponent;
    private Integer mProtection;
    private Integer mColor;

    private Integer mStClanOwner;
    private Integer mStClanId;
    private Integer mStType;
    private Integer mStLevel;

    private Integer mClanId;
    private String mName;
    private String mFullName;

    /**
     * Overlay and marker are assigned and removed only inside runnables posted to the UI thread.
     */
    private GroundOverlay mGroundOverlay;
    private Marker mMarker;
    private boolean mHaveMarker;

    /**
     * Map bounds of the cell; used for overlay placement, contains() and the centre used by
     * isContainedInArea.
     */
    private LatLngBounds mNewarkBounds;
    private double mLat0;
    private double mLon0;
    private double mLat1;
    private double mLon1;
    /**
     * False while a redraw is pending; set to true after the overlay is added in draw, or directly
     * by updateData when no redraw is needed.
     */
    private boolean mEnable;
    private Integer mCellPrice;

    /**
     * Geocoded address parts filled by requestAddress; null for a new cell until geocoding
     * succeeds.
     */
    private String mAddress;
    private String mLocality;
    private String mAdminArea;
    private String mCountry;

    /**
     * Address parts supplied through updateData; the getServer* getters fall back to the geocoded
     * fields only when these are null.
     */
    private String mServerAddress;
    private String mServerLocality;
    private String mServerAdminArea;
    private String mServerCountry;

    private ICellListener.OnAddressListener onAddressListener;

    /**
     * With a null context nothing is set, so every field keeps its Java default and the object has
     * no bounds or data.
     */
    public Cell(Context ctx, GoogleMap map, int cellPrice, double lat0, double lon0, double lat1, double lon1, boolean haveMarker, String markerName)
    {
        if(ctx != null){
            mEnable = false;
            mHaveMarker = false;

            mLat0 = Revenge.roundCoord(lat0);
            mLon0 = Revenge.roundCoord(lon0);
            mLat1 = Revenge.roundCoord(lat1);
            mLon1 = Revenge.roundCoord(lon1);

            mMulti = calculateCellValue(mLat0, mLon0);

            mCellPrice = cellPrice;

            // LatLngBounds takes (southwest, northeast), so the corners passed are (lat1, lon0)
            // and (lat0, lon1); the call throws IllegalArgumentException if lat1 is above lat0.
            LatLng northEast = new LatLng(mLat1, mLon0);
            LatLng southWest = new LatLng(mLat0, mLon1);

            mNewarkBounds = new LatLngBounds(northEast, southWest);

            mHaveMarker = haveMarker;
            mMarkerName = markerName;

            // Must run after the coordinates are set, because initData looks up the database row
            // by mLat0/mLon0.
            initData(ctx, map);
        }
    }

    /**
     * Builds the lookup key "lat/lon" from the rounded coordinates; it returns an empty string
     * whenever either rounded coordinate is exactly zero.
     */
    public static String getKey(double lat, double lon){
        lat = Revenge.roundCoord(lat);
        lon = Revenge.roundCoord(lon);

        if(lat != 0 && lon != 0)
        {
            return lat + "/" + lon;
        }

        return "";
    }

    /**
     * Recursive digit sum: each step adds the last digit of s to the accumulator and drops it from
     * s; once s is 0, an accumulator above 9 is summed again. For example, (47, 0) becomes (4, 7),
     * then (0, 11), and 11 is reduced to 2. A negative start stays negative when the digits are
     * small: (11, -3) gives -1.
     */
    private static int sumDigits(int s, int digital){
        if (s == 0) {
            if (digital > 9) {
                return sumDigits(digital, 0);
            } else {
                return digital;
            }
        }
        return sumDigits(s / 10, digital + s % 10);
    }

    /**
     * Returns the digit at digitIndex counted from the right, so index 0 is the units digit and
     * index 1 is the tens digit.
     */
    private static int getDigit(int aNumber, int digitIndex) {
        String str = Integer.toString(aNumber);
        int end = str.length() - digitIndex;
        int begin = end - 1;
        int digit = 0;
        if (begin < 0) begin = 0;
        try {
            // If the number has too few digits, the substring is empty or out of range and the
            // exception leaves the digit at 0; for 7 and index 1 this yields 0.
            digit = Integer.parseInt(str.substring(begin, end));
        } catch (Exception ex) {
        }
        return digit;
    }

    /**
     * Derives the cell value from the combined coordinates: the parity of the tens and units
     * digits picks an offset, which is added to the digit sum and reduced to one digit.
     */
    private static int calculateCellValue(double lat0, double lon0){
        // For example, lat0 40.5 and lon0 -3.25 give 405000 - 32500 = 372500. The tens digit is 0,
        // which is even, so the offset stays 0, and the digit sum 17 reduces to 8.
        int number = (int)Math.abs((lat0 * 10000) + (lon0 * 10000));

        int adminLvl = getDigit(number, 1);
        int localLvl = getDigit(number, 0);

        int value = 0;
        // An odd tens digit with an odd units digit gives an offset of -3, and with an even units
        // digit an offset of 6. An even tens digit adds nothing.
        if(adminLvl % 2 != 0){
            if(localLvl % 2 != 0){
                value = -3;
            }else{
                value = 6;
            }
        }

        return sumDigits(number, value);
    }

    public void setOnAddressListener(ICellListener.OnAddressListener listener){
        onAddressListener = listener;
    }

    public void setMarkerData(boolean haveMarker, String markerName){
        mHaveMarker = haveMarker;
        mMarkerName = markerName;
    }

    /**
     * Loads the cell's stored state, or creates a default row if none exists, then draws the cell.
     * Cells outside latitudes -56 to 72 are neither loaded nor drawn.
     */
    private void initData(Context ctx, GoogleMap map){
        if(ctx != null){
            mEnable = false;

            // This early return leaves every state field null and mEnable false.
            if(mLat0 > 72 || mLat0 < -56) return;

            Cursor cursor = ManagerProvider.queryMap(ctx, mLat0, mLon0);

            // The row for this cell's corner is expected to be the first row; when the cursor is
            // empty, the else branch creates the row.
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                mUserId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                mUserName = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));

                mLastAction = cursor.getInt(cursor.getColumnIndexOrThrow("last_action"));
                mLastOpponent = cursor.getInt(cursor.getColumnIndexOrThrow("last_opponent"));
                mProtection = cursor.getInt(cursor.getColumnIndexOrThrow("protection"));

                mStClanOwner = cursor.getInt(cursor.getColumnIndexOrThrow("st_clan_owner"));
                mStClanId = cursor.getInt(cursor.getColumnIndexOrThrow("st_clan_id"));
                mStType = cursor.getInt(cursor.getColumnIndexOrThrow("st_type"));
                mStLevel = cursor.getInt(cursor.getColumnIndexOrThrow("st_level"));

                mClanId = cursor.getInt(cursor.getColumnIndexOrThrow("clan_id"));
                mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                mFullName = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
                mColor = cursor.getInt(cursor.getColumnIndexOrThrow("color"));

                mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                mLocality = cursor.getString(cursor.getColumnIndexOrThrow("locality"));
                mAdminArea = cursor.getString(cursor.getColumnIndexOrThrow("adminarea"));
                mCountry = cursor.getString(cursor.getColumnIndexOrThrow("country"));

                mServerAddress = cursor.getString(cursor.getColumnIndexOrThrow("server_address"));
                mServerLocality = cursor.getString(cursor.getColumnIndexOrThrow("server_locality"));
                mServerAdminArea = cursor.getString(cursor.getColumnIndexOrThrow("server_adminarea"));
                mServerCountry = cursor.getString(cursor.getColumnIndexOrThrow("server_country"));

            }else{
                mUserId = 0;
                mUserName = "";

                // The default last action of 301 and protection of 0 make a new cell unlocked and
                // unprotected, and user id 0 marks it as unowned when it is drawn.
                mLastAction = FREE_LOCK;
                mLastOpponent = 0;
                mProtection = 0;

                mStClanOwner = 0;
                mStClanId = 0;
                mStType = 0;
                mStLevel = 0;

                mClanId = 0;
                mName = "";
                mFullName = "";
                mColor = Color.WHITE;

                // Geocoded fields stay null and are not inserted, so requestAddress sees them as
                // missing and geocodes the cell.
                mAddress = null;
                mLocality = null;
                mAdminArea = null;
                mCountry = null;

                // Server address parts are empty strings, not null, so the getServer* getters
                // return "" for a new cell instead of falling back to the geocoded values.
                mServerAddress = "";
                mServerLocality = "";
                mServerAdminArea = "";
                mServerCountry = "";

                ContentValues values = new ContentValues();
                values.put("lat", mLat0);
                values.put("lon", mLon0);

                values.put("user_id", mUserId);
                values.put("user_name", mUserName);

                values.put("last_action", mLastAction);
                values.put("last_opponent", mLastOpponent);
                values.put("protection", mProtection);

                values.put("st_clan_owner", mStClanOwner);
                values.put("st_clan_id", mStClanId);
                values.put("st_type", mStType);
                values.put("st_level", mStLevel);

                values.put("clan_id", mClanId);
                values.put("name", mName);
                values.put("full_name", mFullName);
                values.put("color", mColor);

                values.put("server_address", mServerAddress);
                values.put("server_locality", mServerLocality);
                values.put("server_adminarea", mServerAdminArea);
                values.put("server_country", mServerCountry);

                ManagerProvider.insertMap(ctx, values);
            }

            cursor.close();

            // The row is closed before drawing; draw then renders from the fields just loaded or
            // defaulted.
            draw(ctx, map);
        }
    }

    /**
     * Updates each field that differs from the value passed in and collects the changes in one
     * ContentValues. It returns true when a change flagged isChange occurred, and redraws when a
     * visible property changed. The Integer arguments are unboxed with intValue, so they must not
     * be null.
     */
    public boolean updateData(Context ctx, GoogleMap map, Integer userId, String userName, Integer lastAction,
                              Integer lastOpponent, Integer protection, Integer stClanOwner,
                              Integer stClanId, Integer stType, Integer stLevel, Integer clanId,
                              String name, String fullName, Integer color, String serverAddress,
                              String serverLocality, String serverAdminArea, String serverCountry){
        boolean isChange = false;

        if(ctx != null) {
            // Marks the cell as not ready until this update finishes, either by a redraw or by the
            // else branch at the end.
            mEnable = false;

            boolean isNeedRedraw = false;

            ContentValues values = new ContentValues();

            if(mUserId.intValue() != userId.intValue()) {
                mUserId = userId;
                values.put("user_id", mUserId);

                isChange = true;
            }

            if (!mUserName.equals(userName)) {
                mUserName = userName;
                values.put("user_name", mUserName);

                isChange = true;
                isNeedRedraw = true;
            }

            if (mStClanOwner.intValue() != stClanOwner.intValue()) {
                mStClanOwner = stClanOwner;
                values.put("st_clan_owner", mStClanOwner);

                isChange = true;
                isNeedRedraw = true;
            }

            // Structure clan id, and type just below, are persisted when they change but set
            // neither flag, so changing them alone returns false and does not redraw.
            if (mStClanId.intValue() != stClanId.intValue()) {
                mStClanId = stClanId;
                values.put("st_clan_id", mStClanId);
            }

            if (mStType.intValue() != stType.intValue()) {
                mStType = stType;
                values.put("st_type", mStType);
            }

            if (mStLevel.intValue() != stLevel.intValue()) {
                mStLevel = stLevel;
                values.put("st_level", mStLevel);

                isChange = true;
            }

            if (mClanId.intValue() != clanId.intValue()) {
                mClanId = clanId;
                values.put("clan_id", mClanId);

                isChange = true;
            }

            // Logo name and colour set only isNeedRedraw, so changing them redraws the cell but
            // does not count toward the return value.
            if(!mName.equals(name)) {
                mName = name;
                values.put("name", mName);

                isNeedRedraw = true;
            }

            if(!mFullName.equals(fullName)) {
                mFullName = fullName;
                values.put("full_name", mFullName);

                isChange = true;
            }

            if(mColor.intValue() != color.intValue()) {
                mColor = color;
                values.put("color", mColor);

                isNeedRedraw = true;
            }

            // The stored side may be null, for example from an old row, and a null counts as
            // changed.
            if(mServerAddress == null || !mServerAddress.equals(serverAddress)) {
                mServerAddress = serverAddress;
                values.put("server_address", mServerAddress);

                isChange = true;
            }

            if(mServerLocality == null || !mServerLocality.equals(serverLocality)) {
                mServerLocality = serverLocality;
                values.put("server_locality", mServerLocality);

                isChange = true;
            }

            if(mServerAdminArea == null || !mServerAdminArea.equals(serverAdminArea)) {
                mServerAdminArea = serverAdminArea;
                values.put("server_adminarea", mServerAdminArea);

                isChange = true;
            }

            if(mServerCountry == null || !mServerCountry.equals(serverCountry)) {
                mServerCountry = serverCountry;
                values.put("server_country", mServerCountry);

                isChange = true;
            }

            // update dynamic data
            boolean oldIsLocked = isLocked();
            // The lock and protection states are captured before the new values are applied, so
            // the checks below can detect a state flip rather than a change of the raw number.
            boolean oldIsProtected = isProtected();

            if(mLastOpponent.intValue() != lastOpponent.intValue()) {
                mLastOpponent = lastOpponent;
                values.put("last_opponent", mLastOpponent);
            }

            // The new last action, and the new protection below, are kept in memory only, unless
            // the derived state flips; then the if blocks below persist them.
            if(mLastAction.intValue() != lastAction.intValue()) {
                mLastAction = lastAction;
            }

            if(mProtection.intValue() != protection.intValue()) {
                mProtection = protection;
            }

            // For example, a last action moving from 301 to 120 locks the cell, so the value is
            // written and the cell redrawn, while a move from 120 to 90 stays locked and is not
            // written.
            if(oldIsLocked != isLocked()){
                values.put("last_action", mLastAction);

                isChange = true;
                isNeedRedraw = true;
            }

            if(oldIsProtected != isProtected()){
                values.put("protection", mProtection);

                isChange = true;
                isNeedRedraw = true;
            }

            // The database is written only when some field actually changed.
            if(values.size() > 0){
                Logger.d(TAG, "Update cell "+mUserId);
                ManagerProvider.updateMap(ctx, values, mLat0, mLon0);
            }

            // draw sets mEnable back to true on the UI thread after the overlay is added; without
            // a redraw the cell is ready immediately.
            if(isNeedRedraw) {
                draw(ctx, map);
            }else{
                mEnable = true;
            }
        }

        return isChange;
    }

    /**
     * Unboxes mLastAction, so it throws if initData returned early and left the field null.
     */
    public Boolean isLocked(){
        return mLastAction <= LOCK_SECONDS;
    }

    public Boolean isProtected(){
        return mProtection > 0;
    }

    /**
     * The marker is removed on the UI thread, and the inDestroying flag is checked again there
     * because it may change before the runnable runs.
     */
    public synchronized void clearMarker(Context ctx){
        if(mMarker != null && ctx != null && !MapFragment.inDestroying) {
            // The context must be an AppCompatActivity, or this cast throws ClassCastException;
            // the same holds in drawMarker, clear and draw.
            AppCompatActivity activity = (AppCompatActivity)ctx;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mMarker != null && !MapFragment.inDestroying) {
                        mMarker.remove();
                        mMarker = null;
                    }
                }
            });
        }
    }

    /**
     * Places a titled marker at the cell centre when the cell has a non-empty marker name,
     * replacing any existing marker.
     */
    public synchronized void drawMarker(final Context ctx, final GoogleMap map) {
        if(mHaveMarker && mMarkerName != null && !mMarkerName.isEmpty() && ctx != null && !MapFragment.inDestroying){
            AppCompatActivity activity = (AppCompatActivity)ctx;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mHaveMarker && mMarkerName != null && !mMarkerName.isEmpty() && !MapFragment.inDestroying) {
                        // This runs on the UI thread, where runOnUiThread executes at once, so the
                        // old marker is gone before the new one is added.
                        clearMarker(ctx);

                        // Midpoint of the cell, e.g. corners 40.5/40.499 give a latitude of
                        // 40.4995.
                        LatLng latLng = new LatLng(mLat0 + (mLat1 - mLat0) / 2, mLon0 + (mLon1 - mLon0) / 2);
                        mMarker = map.addMarker(new MarkerOptions().position(latLng).title(mMarkerName));

                        Logger.d(TAG, "Add marker");
                    }
                }
            });
        }
    }

    /**
     * Sets mEnable false straight away, then removes the marker and overlay on the UI thread.
     */
    public synchronized void clear(final Context ctx){
        if(ctx != null && !MapFragment.inDestroying) {
            mEnable = false;

            AppCompatActivity activity = (AppCompatActivity)ctx;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!MapFragment.inDestroying) {
                        clearMarker(ctx);

                        if (mGroundOverlay != null) {
                            mGroundOverlay.remove();
                            mGroundOverlay = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the cell bitmap on the calling thread, then swaps it in on the UI thread: it clears
     * the old overlay and marker, adds the new overlay, marks the cell enabled and re-adds the
     * marker.
     */
    private synchronized void draw(final Context ctx, final GoogleMap map){
        if(ctx != null && !MapFragment.inDestroying){
            final Bitmap bitmap = drawCustomResToBitmap(ctx);
            if(bitmap != null) {
                final GroundOverlayOptions newarkMap = new GroundOverlayOptions()
                            .positionFromBounds(mNewarkBounds);

                newarkMap.image(BitmapDescriptorFactory.fromBitmap(bitmap)).zIndex(0);

                AppCompatActivity activity = (AppCompatActivity)ctx;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!MapFragment.inDestroying) {
                            // clear runs at once on the UI thread and sets mEnable false, so it
                            // has to come before the new overlay is added and before mEnable is
                            // set to true, or it would remove the new overlay or leave the cell
                            // disabled.
                            clear(ctx);

                            mGroundOverlay = map.addGroundOverlay(newarkMap);

                            mEnable = true;

                            drawMarker(ctx, map);
                        }

                        // The bitmap is recycled even when destruction skipped the overlay, so it
                        // is freed in both cases.
                        bitmap.recycle();
                    }
                });
            }
        }
    }

    /**
     * Renders the square cell image in one of four styles: a structure, a locked cell ("FIGHT"),
     * an owned cell, or a free cell coloured by its value. It returns null only when the context
     * is null or the map is being destroyed.
     */
    private Bitmap drawCustomResToBitmap(Context ctx) {
        Bitmap bitmap = null;

        if(ctx != null && !MapFragment.inDestroying) {
            Revenge revenge = (Revenge)ctx.getApplicationContext();

            int cellSize = Revenge.getDensity(ctx, 0);

            // Text offset and size tweak chosen by bitmap size: 96 px uses 0, 144 px uses 4, and
            // any other size uses -2. Text sizes then become 18+modX or 12+modX.
            int modX = 0;
            if (cellSize == 96) {
                modX = 0;
            } else if (cellSize == 144) {
                modX = 4;
            } else {
                modX = -2;
            }

            bitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Structure cells take precedence over the lock, ownership and value styles.
            if (mStClanOwner > 0) {
                String alias = "";
                String logo = "";
                if (mStType == ST_TYPE_HQ) {
                    logo = ctx.getString(R.string.hq_short).toUpperCase();
                    alias = "hq";
                } else if (mStType == ST_TYPE_B) {
                    logo = ctx.getString(R.string.bank_short).toUpperCase();
                    alias = "bank";
                } else if (mStType == ST_TYPE_F) {
                    logo = ctx.getString(R.string.factory_short).toUpperCase();
                    alias = "factory";
                }

                // The %06X format prints an opaque ARGB int in full, so Color.LTGRAY becomes
                // "#FFCCCCCC", while a colour with no alpha byte such as 0x336699 becomes
                // "#336699".
                paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.LTGRAY), 70));
                canvas.drawRect(new Rect(1, 1, bitmap.getWidth() - 1, bitmap.getWidth() - 1), paint);

                if (!alias.isEmpty()) {
                    paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", mColor), 70));

                    int width = bitmap.getWidth() / 2;
                    RectF rectf = new RectF();
                    // The oval is centred at (1,1), and the 0 to 90 degree sweep fills the quarter
                    // from 3 to 6 o'clock, so a clan-coloured wedge covers the bitmap's top-left
                    // corner.
                    rectf.set(-width + 2, -width + 2,
                            width,
                            width
                    );
                    canvas.drawArc(rectf, 0, 90, true, paint);

                    int iconSize = (bitmap.getWidth() / 3);
                    // The clan logo is looked up as "icon" plus mName and drawn in the wedge; at
                    // 96 px it is scaled to 24 px and placed at (4,4).
                    Bitmap iconBitmap = revenge.getCachedBitmap("icon" + getLogo());
                    if (iconBitmap != null) {
                        iconBitmap = ImageUtils.scaleRatioBitmap(iconBitmap, iconSize - 8, iconSize - 8);
                        canvas.drawBitmap(iconBitmap, 4, 4, paint);
                    }

                    // At 96 px the structure icon is 48 px at offset 24, so it is drawn at
                    // (24,16), and the label baseline sits at y 86.
                    int st_icon_size = (int) (bitmap.getWidth() - (bitmap.getWidth() / 2f));
                    int st_icon_offset = (int) ((bitmap.getWidth() - st_icon_size) / 2);

                    paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.BLACK), 90));
                    Bitmap stBitmap = revenge.getCachedBitmap(alias);
                    if (stBitmap != null) {
                        stBitmap = ImageUtils.scaleRatioBitmap(stBitmap, st_icon_size, st_icon_size);
                        canvas.drawBitmap(stBitmap, st_icon_offset, st_icon_offset - 8, paint);
                    }

                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(18 + modX);
                    paint.setTextAlign(Paint.Align.CENTER);

                    canvas.drawText(logo, width, bitmap.getWidth() - 10 - modX, paint);
                }
            } else {
                // A locked cell shows the fight icon on grey: at 96 px the icon is (int)(96 -
                // 43.6) = 52 px at offset 22, drawn at (22,13).
                if (isLocked()) {
                    paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.LTGRAY), 70));
                    canvas.drawRect(new Rect(1, 1, bitmap.getWidth() - 1, bitmap.getWidth() - 1), paint);

                    int iconSize = (int) (bitmap.getWidth() - (bitmap.getWidth() / 2.2f));
                    int iconOffset = (int) ((bitmap.getWidth() - iconSize) / 2);

                    paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.BLACK), 90));
                    Bitmap iconBitmap = revenge.getCachedBitmap("ic_fight");
                    if (iconBitmap != null) {
                        iconBitmap = ImageUtils.scaleRatioBitmap(iconBitmap, iconSize, iconSize);
                        canvas.drawBitmap(iconBitmap, iconOffset, iconOffset - 9, paint);
                    }

                    paint.setColor(Color.DKGRAY);
                    paint.setTextSize(18 + modX);
                    paint.setTextAlign(Paint.Align.CENTER);

                    canvas.drawText("FIGHT", bitmap.getWidth() / 2, bitmap.getWidth() - 10 - modX, paint);
                } else {
                    // A non-zero user id means the cell is owned and is shown in its clan colour;
                    // a negative id draws the colour but skips the user-name text below.
                    if (mUserId != 0) {
                        paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", mColor), 70));
                        canvas.drawRect(new Rect(1, 1, bitmap.getWidth() - 1, bitmap.getWidth() - 1), paint);

                        int iconSize = (int) (bitmap.getWidth() - (bitmap.getWidth() / 2.2f));
                        int iconOffset = (int) ((bitmap.getWidth() - iconSize) / 2);

                        Bitmap iconBitmap = revenge.getCachedBitmap("icon" + getLogo());
                        if (iconBitmap != null) {
                            iconBitmap = ImageUtils.scaleRatioBitmap(iconBitmap, iconSize, iconSize);
                            canvas.drawBitmap(iconBitmap, iconOffset, iconOffset, paint);
                        }

                        if (isProtected()) {
                            // At 96 px the shield is (int)(96 - 76.8) = 19 px, drawn at (71,71) in
                            // the bottom-right corner.
                            int piconSize = (int) (bitmap.getWidth() - (bitmap.getWidth() / 1.25f));
                            int offsetY = bitmap.getHeight() - piconSize - 6 - modX;

                            paint.setColor(ColorUtils.adjustAlphaFromHex(String.format("#%06X", Color.BLACK), 80));
                            Bitmap shieldBitmap = revenge.getCachedBitmap("shield");
                            if (shieldBitmap != null) {
                                shieldBitmap = ImageUtils.scaleRatioBitmap(shieldBitmap, piconSize, piconSize);
                                canvas.drawBitmap(shieldBitmap, offsetY, offsetY, paint);
                            }
                        }

                        paint.setColor(Color.DKGRAY);
                        paint.setTextSize(12 + modX);
                        canvas.drawText(String.valueOf(mMulti), modX + 6, modX + 15, paint);

                        // The first three letters of the owner's name, upper-cased, are
                        // right-aligned in the top-right corner, opposite the cell value.
                        if (mUserId > 0) {
                            String str = mUserName;
                            if (str.length() > 3) {
                                str = str.substring(0, 3);
                            }
                            str = str.toUpperCase();

                            paint.setTextSize(12 + modX);
                            paint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(str, bitmap.getWidth() - 6 - modX, modX + 15, paint);
                        }
                    } else {
                        // A free cell's tint and icon depend on its value, with 4 and 5 sharing
                        // one entry; the icon string is the suffix of the bitmap cache key.
                        String icon = "";
                        String color = "";
                        if (mMulti == 4) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_1));
                            icon = "1521";
                        } else if (mMulti == 5) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_1));
                            icon = "1521";
                        } else if (mMulti == 6) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_2));
                            icon = "1173";
                        } else if (mMulti == 7) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_3));
                            icon = "1426";
                        } else if (mMulti == 8) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_4));
                            icon = "1049";
                        } else if (mMulti == 9) {
                            color = "#" + Integer.toHexString(Revenge.getColor(ctx, R.color.clan_5));
                            icon = "1519";
                        } else {
                            // Values outside 4 to 9 (for example -1 or 3) get a white tint and no
                            // icon.
                            color = "#FFFFFFFF";
                        }

                        paint.setColor(ColorUtils.adjustAlphaFromHex(color, 70));
                        canvas.drawRect(new Rect(1, 1, bitmap.getWidth() - 1, bitmap.getWidth() - 1), paint);

                        if (!icon.isEmpty()) {
                            int iconSize = (int) (bitmap.getWidth() - (bitmap.getWidth() / 2.2f));
                            int iconOffset = (int) ((bitmap.getWidth() - iconSize) / 2);

                            Bitmap iconBitmap = revenge.getCachedBitmap("icon" + icon);
                            if (iconBitmap != null) {
                                iconBitmap = ImageUtils.scaleRatioBitmap(iconBitmap, iconSize, iconSize);
                                canvas.drawBitmap(iconBitmap, iconOffset, iconOffset, paint);
                            }
                        }

                        paint.setColor(Color.DKGRAY);
                        paint.setTextSize(12 + modX);
                        canvas.drawText(String.valueOf(mMulti), modX + 6, modX + 15, paint);
                    }
                }
            }
        }

        return bitmap;
    }

    public boolean isEnable(){
        return mEnable;
    }

    private LatLngBounds getBounds(){
        return mNewarkBounds;
    }

    public boolean contains(LatLng latlng){
        return mNewarkBounds.contains(latlng);
    }

    /**
     * Tests only the distance from the cell centre to the circle centre, so a cell whose centre is
     * inside the radius counts even if its corners lie outside.
     */
    public boolean isContainedInArea(Circle area)
    {
        LatLng center = getBounds().getCenter();
        LatLng centerArea = area.getCenter();

        float results[] = new float[1];
        Location.distanceBetween(
                center.latitude,
                center.longitude,
                centerArea.latitude,
                centerArea.longitude,
                results);

        return results[0] <= area.getRadius();
    }

    public int getCellValue(){
        return mMulti;
    }

    /**
     * Integer product returned as float; e.g. value 8 with price 100 gives 800.0, and a value of
     * -1 gives a negative price.
     */
    public float getCellPrice(){
        return getCellValue() * mCellPrice;
    }

    public double getLat0(){
        return mLat0;
    }

    public double getLon0(){
        return mLon0;
    }

    public double getLat1(){
        return mLat1;
    }

    public double getLon1(){
        return mLon1;
    }

    public Integer getUserId(){
        return mUserId;
    }

    public String getUserName(){
        return mUserName;
    }

    /**
     * Same test that picks the structure style in drawCustomResToBitmap.
     */
    public boolean isStructure(){
        return mStClanOwner > 0;
    }

    public Integer getStructureType(){
        return mStType;
    }

    public Integer getStructureLevel(){
        return mStLevel;
    }

    public Integer getClanId(){
        return mClanId;
    }

    public Integer getStClanId(){
        return mStClanId;
    }

    public Integer getLastAction(){
        return mLastAction;
    }

    public Integer getLastOpponent(){
        return mLastOpponent;
    }

    /**
     * Returns the clan name field, which drawing uses as the suffix of the "icon" bitmap cache
     * key.
     */
    public String getLogo(){
        return mName;
    }

    public String getClanFullName(){
        return mFullName;
    }

    public Integer getClanColor(){
        return mColor;
    }

    public String getAddress(){
        return mAddress;
    }

    public String getLocality(){
        return mLocality;
    }

    public String getAdminArea(){
        return mAdminArea;
    }

    public String getCountry(){
        return mCountry;
    }

    /**
     * Each getServer* getter returns the server value, or the geocoded value when the server value
     * is null.
     */
    public String getServerAddress(){
        if(mServerAddress != null){
            return mServerAddress;
        }

        return getAddress();
    }

    public String getServerLocality(){
        if(mServerLocality != null){
            return mServerLocality;
        }

        return getLocality();
    }

    public String getServerAdminArea(){
        if(mServerAdminArea != null){
            return mServerAdminArea;
        }

        return getAdminArea();
    }

    public String getServerCountry(){
        if(mServerCountry != null){
            return mServerCountry;
        }

        return getCountry();
    }

    /**
     * Decides whether geocoding is needed; if so it runs it on a new thread, otherwise it reports
     * the current values at once. The listener receives the lat/lon passed in, not the cell's own
     * coordinates, and in the threaded case it is called from that background thread.
     */
    public void requestAddress(final Context ctx, final double lat, final double lon){
        if(ctx != null && !MapFragment.inDestroying){
            boolean needRequest = false;

            // Free, non-structure cells re-geocode only when an address part is missing or empty.
            if(mUserId == 0 && !isStructure())
            {
                Logger.d(TAG, "no cell server");
                if(mAddress == null || mAddress.isEmpty() || mLocality == null || mLocality.isEmpty()
                        || mAdminArea == null || mAdminArea.isEmpty() || mCountry == null || mCountry.isEmpty()){
                    needRequest = true;
                }
            }else {
                Logger.d(TAG, "cell server");
                // Owned or structure cells also re-geocode when a server locality, admin area or
                // country differs from the geocoded one; the earlier null checks make the equals
                // calls safe.
                if(mAddress == null || mAddress.isEmpty() || mLocality == null || mLocality.isEmpty()
                        || mAdminArea == null || mAdminArea.isEmpty() || mCountry == null || mCountry.isEmpty()
                        || (mServerLocality != null && !mLocality.equals(mServerLocality))
                        || (mServerAdminArea != null && !mAdminArea.equals(mServerAdminArea))
                        || (mServerCountry != null && !mCountry.equals(mServerCountry))){
                    needRequest = true;
                }
            }

            if(needRequest){
                Thread thread = new Thread()
                {
                    @Override
                    public void run() {
                        final ArrayList<LatLng> points = new ArrayList<>();
                        // Points are tried in order: the centre first, then the four corners,
                        // until one yields a full address.
                        points.add(new LatLng((mLat0 + mLat1) / 2, (mLon0 + mLon1) / 2));
                        points.add(new LatLng(mLat0, mLon0));
                        points.add(new LatLng(mLat0, mLon1));
                        points.add(new LatLng(mLat1, mLon0));
                        points.add(new LatLng(mLat1, mLon1));

                        // Results are requested in English, up to 10 per point.
                        final Geocoder geo = new Geocoder(ctx, Locale.ENGLISH);

                        boolean complete = false;

                        for(int i = 0; i < points.size(); i++) {
                            LatLng point = points.get(i);

                            Logger.d(TAG, "Request geo new point");

                            try {
                                List<Address> addresses = geo.getFromLocation(point.latitude, point.longitude, 10);

                                if(addresses != null) {
                                    // The first result's first address line, cut at its first
                                    // comma, replaces mAddress on every point tried. An empty
                                    // result list makes get(0) throw, the catch absorbs it, and
                                    // the next point is tried.
                                    if (addresses.get(0) != null && addresses.get(0).getAddressLine(0) != null) {
                                        String data = addresses.get(0).getAddressLine(0);
                                        if(data.contains(",")){
                                            String[] datas = data.split(",");
                                            mAddress = datas[0];
                                        }else{
                                            mAddress = data;
                                        }
                                    }

                                    // Results are scanned from last to first, and each part is
                                    // filled only while it is still null, so parts already set are
                                    // kept.
                                    for (int j = addresses.size() - 1; j >= 0; j--) {
                                        Address Address = addresses.get(j);

                                        Logger.d(TAG, "loop address");
                                        if (mLocality == null) {
                                            mLocality = Address.getLocality();

                                            if(mAddress == null){
                                                String data = Address.getAddressLine(0);
                                                if(data.contains(",")){
                                                    String[] datas = data.split(",");
                                                    mAddress = datas[0];
                                                }else{
                                                    mAddress = data;
                                                }
                                            }
                                        }

                                        if (mAdminArea == null) {
                                            mAdminArea = Address.getAdminArea();
                                        }

                                        if (mCountry == null) {
                                            mCountry = Address.getCountryName();
                                        }

                                        Logger.d(TAG, "cell info " + mAddress + " - " + mLocality + " - " + mAdminArea + " - " + mCountry);

                                        // Once all four parts are non-empty they are written to
                                        // the row and both loops stop.
                                        if (mAddress != null && mLocality != null && mAdminArea != null && mCountry != null && !mAddress.isEmpty() && !mLocality.isEmpty() && !mAdminArea.isEmpty() && !mCountry.isEmpty()) {
                                            ContentValues values = new ContentValues();
                                            values.put("address", mAddress);
                                            values.put("locality", mLocality);
                                            values.put("adminarea", mAdminArea);
                                            values.put("country", mCountry);

                                            ManagerProvider.updateMap(ctx, values, mLat0, mLon0);

                                            complete = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Stops trying further points once all four parts are non-null, even
                            // if some are empty.
                            if (mAddress != null && mLocality != null && mAdminArea != null && mCountry != null) {
                                break;
                            }
                        }

                        // Fallback: if no point gave an admin area but address, locality and
                        // country are present, the admin area is stored as an empty string.
                        if(!complete && mAddress != null && mLocality != null && mCountry != null && !mAddress.isEmpty() && !mLocality.isEmpty() && !mCountry.isEmpty()){
                            mAdminArea = "";

                            ContentValues values = new ContentValues();
                            values.put("address", mAddress);
                            values.put("locality", mLocality);
                            values.put("adminarea", mAdminArea);
                            values.put("country", mCountry);

                            ManagerProvider.updateMap(ctx, values, mLat0, mLon0);
                        }

                        // Reports whatever was found, including null or partial values when every
                        // point failed.
                        if(onAddressListener != null){
                            onAddressListener.onResponse(mAddress, mLocality, mAdminArea, mCountry, lat, lon);
                        }
                    }
                };
                thread.start();
            }else if(onAddressListener != null){
                onAddressListener.onResponse(mAddress, mLocality, mAdminArea, mCountry, lat, lon);
            }
        }else if(onAddressListener != null){
            onAddressListener.onResponse(mAddress, mLocality, mAdminArea, mCountry, lat, lon);
        }
    }
}
