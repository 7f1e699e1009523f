package net.teltevia.revenge.map;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.Logger;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.fight.FightActivity;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.message.MessageWriteActivity;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is per instance except inDestroying, which is static and so shared by all instances
 * of this fragment.
 */
public class MapFragment extends BaseFragment {
    private static final String TAG = "MapFragment";
    private static final String ARG_SECTION_NUMBER = "section_number";

    // Cells cache by cell key
    private HashMap<String, Cell> mHashCells;
    /**
     * Rebuilt from menuActions each time a cell is selected; disableGUI closes, hides and empties
     * it.
     */
    private FloatingActionMenu mFabMenu;
    private ImageButton mTargetCenter;
    private ImageButton mRevenue;

    /**
     * Read once from the cell_price preference in onCreateView and passed to every new Cell that
     * the grid builds.
     */
    private Integer mCellPrice;

    /**
     * Marker data Structure
     * key = cell key
     * values = HashMap<Key, value> where Key = marker index, value = name
     */
    private HashMap<String, HashMap<String, String>> mMarkers;

    /**
     * Bounds for the cell data request: mLat0/mLon0 hold the origin corner of the first cell in
     * the last grid pass, and mLat1/mLon1 hold the origin corner of the last cell in that pass,
     * not its far corner. Only the grid worker thread writes them.
     */
    private double mLat0 = 0;
    private double mLon0 = 0;
    private double mLat1 = 0;
    private double mLon1 = 0;

    // Zoom value
    private static final float _ZOOM_MIN = 15.3f;
    /**
     * Default zooms are used when centering on a position. The minimum zooms decide whether the
     * grid is drawn at all. Tablet values are 0.4 higher, for example a minimum of 15.7 against
     * 15.3.
     */
    private static final float _ZOOM_DEFAULT = 15.8f;
    private static final float _ZOOM_MIN_TABLET = 15.7f;
    private static final float _ZOOM_DEFAULT_TABLET = 16.2f;

    /**
     * Period and first delay, in seconds, of the timer task in createPool: the first run comes
     * after 5 s, and each later run starts 10 s after the previous one ends, because the task is
     * scheduled with a fixed delay.
     */
    private static final long MAP_TIMER = 10;
    private static final long MAP_TIMER_DELAY = 5;

    /**
     * Set to true at the end of each grid pass and to false when a pass starts or the zoom is too
     * low. checkValidGrid requires it, so cell picking, menus and cell data requests wait until a
     * pass has finished.
     */
    private boolean isValidOverlay = false;
    /**
     * inCreating is set while the grid thread runs and inUpdating while the cell data thread runs.
     * Every start path refuses to run while either one is set, so the cache is never rebuilt and
     * filled with server data at the same time.
     */
    private boolean inCreating = false;
    private boolean inUpdating = false;
    /**
     * Set in onDestroy and cleared in onCreateView and onResume. Almost every callback, worker
     * loop and request checks it before it touches views or the map.
     */
    public static boolean inDestroying = false;

    /**
     * Set when a grid build is asked for while a build or data update runs. The finishing worker
     * thread or the next timer tick then starts the build again, and a new build clears the flag.
     */
    private boolean mMissedGridCreation = false;

    /**
     * Both are volatile because worker threads and HTTP callbacks write them while the UI thread
     * reads them. The startup indicator closes only when both are true, and whichever side becomes
     * true second calls closeActivity.
     */
    private volatile boolean haveZoneData = false;
    private volatile boolean haveFirstCenter = false;

    /**
     * Assigned in onMapReady and set to null in onDestroy. While it is null, most methods return
     * early.
     */
    private GoogleMap mMap;
    /**
     * Camera target from the previous idle event. finishMove rebuilds the grid only when the
     * rounded new target differs from it, and null forces a rebuild.
     */
    private LatLng prevCamPoint = null;
    /**
     * Single-thread timer from createPool. destroyPool shuts it down on pause, detach and destroy,
     * and onResume creates a new one when the map exists.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Small progress bar shown during grid builds and cell data updates, always changed through
     * setVisibleProgressBar.
     */
    private ProgressBar mActCreation;

    private TextView mClanText;
    private TextView mAddressText;
    private TextView mNameText;
    private TextView mZoomText;

    /**
     * The highlighted cell and its outline polygon. cellDeselect clears both together, and
     * cellSelect sets both together.
     */
    private Cell mCellSelected;
    private Polygon mCellSelectedGroundOverlay;

    private ImageButton mFind;
    /**
     * Labels of the current menu buttons. createActionButton picks each button's click handler by
     * matching the label text.
     */
    private ArrayList<String> mListActions;

    /**
     * Utility factory pattern
     */
    public static MapFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle so the framework can rebuild the
        // fragment with it.
        MapFragment fragment = new MapFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only this flag is saved. The grid, the selection and the markers are all rebuilt from
        // scratch in onCreateView.
        outState.putBoolean("haveZoneData", haveZoneData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is returned even when the fragment is not added; the views and listeners
        // are set up only inside the check below.
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // All setup below needs the host activity and the application object. A fragment that is
        // not added gets the bare inflated layout with no listeners.
        if (isAdded()) {
            // The application object holds preferences, session values and helper calls, and later
            // listeners capture it.
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            initFragment(rootView);

            // View
            mFabMenu = (FloatingActionMenu) rootView.findViewById(R.id.actionMenu);
            mActCreation = (ProgressBar) rootView.findViewById(R.id.actCreation);

            // Info
            mTargetCenter = (ImageButton) rootView.findViewById(R.id.target);
            mRevenue = (ImageButton) rootView.findViewById(R.id.revenue);
            mFind = (ImageButton) rootView.findViewById(R.id.find);

            // Text
            mClanText = (TextView) rootView.findViewById(R.id.clanText);
            mAddressText = (TextView) rootView.findViewById(R.id.addressText);
            mNameText = (TextView) rootView.findViewById(R.id.nameText);
            mZoomText = (TextView) rootView.findViewById(R.id.zoomText);

            // Init value
            mCellPrice = (Integer) gEngine.getPreference("int", "cell_price", 0);
            mHashCells = new HashMap<String, Cell>();

            // Load marker
            mMarkers = new HashMap<String, HashMap<String, String>>();
            // Five bookmark slots, indexes 0 to 4, are kept in preferences. Each non-empty
            // bmarker_posN becomes an entry keyed by that position with the inner map {N: name}.
            // For example, slot 2 holding position key K and name "Home" gives mMarkers.get(K) =
            // {"2": "Home"}.
            for (int i = 0; i < 5; i++) {
                String pos = gEngine.getPreference("string", "bmarker_pos" + i, "").toString();
                String name = gEngine.getPreference("string", "bmarker_name" + i, "").toString();
                // An empty position marks a free slot, which is what removeMarker writes back. If
                // two slots hold the same position, the later slot replaces the earlier one in the
                // map.
                if (!pos.isEmpty()) {
                    HashMap<String, String> v = new HashMap<String, String>();
                    v.put(String.valueOf(i), name);
                    mMarkers.put(pos, v);
                }
            }

            // Reset state
            mMissedGridCreation = false;
            // The same fragment instance can get a new view, so every flag is reset here.
            // inDestroying is static and is cleared here as well.
            isValidOverlay = false;
            inCreating = false;
            inUpdating = false;
            inDestroying = false;
            // The zoom warning text is also used for the centering wait message. centerByLocation
            // puts this text back after the first centering.
            mZoomText.setText(getString(R.string.zoom_error));
            prevCamPoint = null;
            haveFirstCenter = false;

            haveZoneData = false;
            // haveZoneData survives recreation through onSaveInstanceState. On a restore, the
            // startup indicator is not shown here, and requestZoneInfo runs again only when no zone
            // data had arrived.
            if (savedInstanceState != null) {
                haveZoneData = savedInstanceState.getBoolean("haveZoneData");
            }

            // Set onClick
            mTargetCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed without animation before each button acts, so it does not
                    // stay open over a camera move or a new screen.
                    mFabMenu.close(false);

                    // Ignored until the first centering is done, because the map, the saved
                    // position and the button state are settled only then. The saved city and
                    // country are cleared before the camera moves to the device location.
                    if (!haveFirstCenter || inDestroying) {
                        return;
                    }

                    // Reset city data
                    gEngine.saveCityAndCountryPos("", "", "");

                    // Center map
                    centerByLocation(true, true);
                }
            });
            // Revenue collection needs no grid or map state, only a fragment that is not being
            // destroyed.
            mRevenue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    if (inDestroying) {
                        return;
                    }

                    requestRevenue();
                }
            });
            mFind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFabMenu.close(false);
                    // Search opens only after the first centering and at a zoom where the grid can
                    // be drawn. checkValidZoom also requires the map to exist.
                    if (!haveFirstCenter || inDestroying || !checkValidZoom()) {
                        return;
                    }

                    Intent intent = new Intent(getActivity(), MapSearchActivity.class);
                    startActivity(intent);
                }
            });

            // Register profile update
            gEngine.setOnProfileUpdateListener(MapFragment.this, new IProfileUpdate.OnProfileUpdateListener() {
                @Override
                public void onResponse(Integer states, String appId, String userId, String deviceId) {
                    // The profile callback can arrive after the fragment has left its activity,
                    // and it returns early then.
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    // Manage pool
                    PoolManager.manage(MapFragment.this, false);

                    // Check last revenue
                    if (!inDestroying) {
                        // checkRevenue returns early until the first centering, so the revenue
                        // button keeps its state until then.
                        checkRevenue(false);

                        // Check Help Gui
                        HelpManager.helpCity(MapFragment.this, (FrameLayout) rootView);
                    }
                }

                @Override
                public void onFail() {

                }
            });

            // Start map operation! action indicator
            if (savedInstanceState == null) {
                // On a fresh start the blocking indicator stays until both zone data and the first
                // centering have arrived. On a restore it is not shown.
                setActIndVisibilityWithoutLogo(true);
            }

            // A Handler created here, on the thread running onCreateView, posts map setup 500 ms
            // later. The check inside covers a fragment removed during that gap.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }

                    // Setup map
                    setupMap();

                    // Request user data
                    if (savedInstanceState == null || !haveZoneData) {
                        requestZoneInfo();
                    }
                }
            }, 500);

        }
        return rootView;
    }

    /**
     * Toggles a bookmark on a cell. A bookmark already stored at the cell's key is removed at once
     * with no prompt. Otherwise the first free slot out of five gets a name typed by the user.
     * When all five slots hold a position, a toast says the list is full.
     */
    private void dialogMarker(final Cell cell) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (cell == null) {
            return;
        }

        // The key comes from the cell's origin corner, which is the same key the grid uses for
        // mHashCells, so marker lookups and cell lookups match.
        final String key_cell = Cell.getKey(cell.getLat0(), cell.getLon0());
        String marker = getMarker(key_cell);
        if (marker != null && !marker.isEmpty()) {
            removeMarker(key_cell);
            return;
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        // Slots are scanned from 0 upward in the stored preferences, not in mMarkers. The first
        // empty slot is taken, and the method returns after opening a single dialog for it.
        for (int index = 0; index < 5; index++) {
            String pos = gEngine.getPreference("string", "bmarker_pos" + index, "").toString();
            if (!pos.isEmpty()) {
                continue;
            }

            // The slot index is copied into a final string so the dialog listener can capture it.
            final String i = String.valueOf(index);
            DialogUtils.alertInputTextDialog((AppCompatActivity) getActivity(), getString(R.string.add_marker), getString(R.string.message_marker), "", new DialogUtils.OnAlertDialogListener() {
                @Override
                public void onOk(String result) {
                    // An empty name is rejected with a toast, and nothing is stored.
                    if (result.length() > 0) {
                        addMarker(i, key_cell, cell.getLocality(), cell.getAdminArea(), cell.getCountry(), result);
                    } else {
                        Toast.makeText(getActivity(), R.string.alert_field_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancel(String result) {
                }
            }).show();

            return;
        }

        Toast.makeText(getActivity(), getString(R.string.action_full_marker), Toast.LENGTH_SHORT).show();
    }

    /**
     * Records a bookmark in memory and in five preference entries for its slot, then draws it on
     * the cell if that cell is in the cache. A cell that is off screen gets its marker when the
     * grid creates it again, because the grid reads getMarker for each new cell.
     */
    private void addMarker(String index, String pos, String location, String area, String country, String name) {
        if (getActivity() == null || !isAdded() || inDestroying || mMarkers == null) {
            return;
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        HashMap<String, String> v = new HashMap<String, String>();
        v.put(index, name);
        // This replaces any earlier entry for the same position key, so one position holds one
        // bookmark in memory.
        mMarkers.put(pos, v);
        gEngine.setPreference("string", "bmarker_pos" + index, pos);
        gEngine.setPreference("string", "bmarker_name" + index, name);
        gEngine.setPreference("string", "bmarker_location" + index, location);
        gEngine.setPreference("string", "bmarker_adminarea" + index, area);
        gEngine.setPreference("string", "bmarker_country" + index, country);

        if (mHashCells == null) {
            return;
        }

        // Draw new marker
        Cell cell = mHashCells.get(pos);
        // Cells that are not cached are off screen, and the grid pass picks up their marker when
        // it creates them.
        if (cell != null) {
            cell.setMarkerData(true, name);
            cell.drawMarker(getActivity(), mMap);
        }
    }

    /**
     * Frees the slot that holds a position. It removes the position from mMarkers, blanks all five
     * preferences of that slot so dialogMarker and onCreateView treat the slot as free, and clears
     * the drawn marker if the cell is cached.
     */
    private void removeMarker(String pos) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (mMarkers == null || mMarkers.size() <= 0) {
            return;
        }

        HashMap<String, String> v = mMarkers.get(pos);
        if (v == null) {
            return;
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        // Each inner map holds a single entry, written by onCreateView or addMarker, so its first
        // key is the slot index.
        String index = (String) v.keySet().toArray()[0];
        mMarkers.remove(pos);
        gEngine.setPreference("string", "bmarker_pos" + index, "");
        gEngine.setPreference("string", "bmarker_name" + index, "");
        gEngine.setPreference("string", "bmarker_location" + index, "");
        gEngine.setPreference("string", "bmarker_adminarea" + index, "");
        gEngine.setPreference("string", "bmarker_country" + index, "");

        if (mHashCells == null) {
            return;
        }

        // Remove old marker
        Cell cell = mHashCells.get(pos);
        if (cell != null) {
            cell.setMarkerData(false, "");
            cell.clearMarker(getActivity());
        }
    }

    /**
     * Returns the bookmark name stored for a position key. It returns null when nothing is stored
     * or the fragment cannot be used. Callers treat null and an empty name the same way, as no
     * bookmark.
     */
    private String getMarker(String pos) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return null;
        }

        if (mMarkers == null || mMarkers.size() <= 0) {
            return null;
        }

        HashMap<String, String> v = mMarkers.get(pos);
        if (v == null) {
            return null;
        }

        String index = (String) v.keySet().toArray()[0];
        return v.get(index);
    }

    /**
     * Fetches this user's zone list from clan_cell_info and hands it to the application object.
     * Every outcome sets haveZoneData, whether a good reply, a decrypt or JSON failure, KO, or a
     * network failure, so the startup indicator can close even with no zones loaded. On any
     * failure storeZoneInfo receives null.
     */
    private void requestZoneInfo() {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        SimpleHttpTask request = new SimpleHttpTask();
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Null", "0");

        // The host comes from the server preference, and the user id is appended to the path.
        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/clan_cell_info/" + id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                // KO is a plain failure word. Any other non-null reply is decrypted and parsed as
                // a JSON array.
                if (output != null && !output.equals("KO")) {
                    try {
                        String decrypt = EncryptionUtils.decrypt(key, output);
                        final JSONArray zones = new JSONArray(decrypt);
                        // Storing runs on its own thread. closeActivity is then called from that
                        // thread, and it posts the actual view change to the UI thread.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                gEngine.storeZoneInfo(zones);

                                haveZoneData = true;
                                if (haveFirstCenter) {
                                    closeActivity();
                                }
                            }
                        };
                        thread.start();
                    } catch (Exception ex) {
                        gEngine.storeZoneInfo(null);

                        haveZoneData = true;
                        if (haveFirstCenter) {
                            closeActivity();
                        }
                    }
                } else {
                    gEngine.storeZoneInfo(null);

                    haveZoneData = true;
                    if (haveFirstCenter) {
                        closeActivity();
                    }
                }
            }

            @Override
            public void onFail() {
                gEngine.storeZoneInfo(null);
                if (isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.alert_map_error), Toast.LENGTH_SHORT).show();
                }
                haveZoneData = true;
                if (haveFirstCenter) {
                    closeActivity();
                }
            }
        });

        request.execute(manager);
    }

    /**
     * Adds a new map fragment into R.id.map with tilt, rotation, compass, zoom buttons and the map
     * toolbar turned off, then configures the map once it is ready. Because replace is used, a
     * second call swaps in a fresh map fragment.
     */
    private void setupMap() {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        GoogleMapOptions options = new GoogleMapOptions();
        options.tiltGesturesEnabled(false);
        options.compassEnabled(false);
        options.rotateGesturesEnabled(false);
        options.zoomControlsEnabled(false);
        options.mapToolbarEnabled(false);
        // Ties the map's lifecycle to the fragment's view instead of the fragment itself.
        options.useViewLifecycleInFragment(true);

        final SupportMapFragment mapFrag = SupportMapFragment.newInstance(options);
        // The fragment is tagged "mapf" in the activity's fragment manager. commit runs later, and
        // getMapAsync hands over the map once it is ready.
        ft.replace(R.id.map, mapFrag, "mapf").commit();

        mapFrag.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                if (mMap == null) {
                    return;
                }

                // Init map
                Logger.d(TAG, "Init map");
                mMap.setBuildingsEnabled(false);
                mMap.setIndoorEnabled(false);
                mMap.setTrafficEnabled(false);

                // Apply custom style
                try {
                    // A style that fails to load or parse is only logged, and the map shows its
                    // default look.
                    boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_json));
                    if (!success) {
                        Log.e(TAG, "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "Can't find style. Error: ", e);
                }

                final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

                // Create listener onMarkerClick
                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the click, so the map's default marker handling
                        // does not run. A tap on a marker is treated like a tap on the cell
                        // beneath it.
                        cellSelect(pickCell(marker.getPosition()), false);
                        return true;
                    }
                });

                // Create listener onMapClick
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // pickCell returns null off the grid or while the grid is not ready, and
                        // cellSelect ignores null, so such taps do nothing.
                        cellSelect(pickCell(point), false);
                    }
                });

                // Create listener onMapLongClick
                mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng point) {
                        // A long press passes true, which selects the cell and starts the lock and
                        // attack flow after the address lookup, or at once if the cell is already
                        // selected.
                        cellSelect(pickCell(point), true);
                    }
                });

                // Create listener onCameraIdle
                mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (inDestroying) {
                            return;
                        }

                        // The camera position is saved only after the first centering and at a
                        // zoom where the grid is drawn. The startup camera and zoomed-out views
                        // are therefore never stored as the last map position.
                        if (haveFirstCenter && checkValidZoom()) {
                            CameraPosition camPos = mMap.getCameraPosition();
                            gEngine.saveMapPosition(camPos.target, mMap.getCameraPosition().zoom);
                        }

                        // finishMove also runs when zoomed out, so __createGroundOverlay can clear
                        // the grid and show the zoom warning.
                        finishMove();
                    }
                });

                // Center by location
                centerByLocation(false, false);

                // Create pool
                createPool();
            }
        });
    }

    /**
     * Compares the previous and new targets after Revenge.roundCoord, so moves smaller than its
     * rounding step count as no change. prevCamPoint must be non-null, which finishMove checks
     * before calling.
     */
    private boolean cameraIsChanged(LatLng p1) {
        double p0_lat = Revenge.roundCoord(prevCamPoint.latitude);
        double p0_lon = Revenge.roundCoord(prevCamPoint.longitude);
        double p1_lat = Revenge.roundCoord(p1.latitude);
        double p1_lon = Revenge.roundCoord(p1.longitude);

        return (p0_lat != p1_lat || p0_lon != p1_lon);
    }

    /**
     * Runs on every camera idle event. On the first call, or when the rounded target has moved, it
     * clears the selection and queues a grid build. The target is stored in either case, so each
     * comparison is against the previous idle point, not the point of the last build.
     */
    private void finishMove() {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (mMap == null || inDestroying) {
            return;
        }

        LatLng point = mMap.getCameraPosition().target;

        if (prevCamPoint == null || cameraIsChanged(point)) {
            if (!inDestroying) {
                // The selection is cleared first so the menu and outline never refer to a cell
                // that the rebuild might drop from the cache.
                cellDeselect();
                runSafeCreateGroundOverlay();
            }
        }

        prevCamPoint = point;
    }

    /**
     * Shows or hides the revenue button. true always hides it, which is how a successful
     * collection calls it. false shows the button when the application reports that revenue can be
     * collected.
     */
    private void checkRevenue(boolean isDone) {
        if (getActivity() == null || !isAdded() || inDestroying || !haveFirstCenter) {
            return;
        }

        if (isDone) {
            mRevenue.setVisibility(View.GONE);
        } else {
            Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            if (gEngine.isRevenueEnable()) {
                mRevenue.setVisibility(View.VISIBLE);
            } else {
                mRevenue.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts refreshGUI to the UI thread. manageResponseCell calls it from its worker thread when
     * the selected cell's data has changed.
     */
    private void runSafeRefreshGUI(final boolean isLongClick) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshGUI(isLongClick);
            }
        });
    }

    /**
     * Rebuilds the info panel and menu for mCellSelected. It clears everything first; for an
     * enabled cell it then fills the clan, name and address from server data, rebuilds the menu,
     * and starts a reverse address lookup whose callback may improve the text and menu.
     * isLongClick carries a pending attack: requestCellLock runs after the lookup answers or
     * fails.
     */
    private void refreshGUI(final boolean isLongClick) {
        Logger.d(TAG, "Refresh gui");

        // Disable GUI
        disableGUI();

        // The views are cleared before this check, so a detached fragment or an empty selection
        // leaves the panel blank rather than showing old text.
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (mCellSelected == null) {
            return;
        }

        // Defyning variables
        if (mCellSelected.isEnable()) {
            // Only enabled cells get text, a menu and an address lookup. A disabled cell leaves
            // the panel cleared.
            final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

            // Update Clan string
            String clan = "";
            // The server clan name comes first. An unowned cell with a value of 4 or more gets a
            // clan name from the application instead. For example, user id 0 with value 5 calls
            // getCPUClanFullName(5), while value 3 leaves the clan blank.
            if (!mCellSelected.getClanFullName().isEmpty()) {
                clan = mCellSelected.getClanFullName();
            } else if (mCellSelected.getUserId() == 0 && mCellSelected.getCellValue() >= 4) {
                clan = gEngine.getCPUClanFullName(mCellSelected.getCellValue());
            }

            if (!clan.isEmpty()) {
                mClanText.setText(clan);
            }

            // Update user name
            String name = "";
            // Structures show their type and level; type 2 at level 3 gives the bank string
            // followed by " Lv. 3", and other type numbers leave the name blank. Other cells show
            // the owner's name or, when unowned with a value of 4 or more, a boss name from the
            // application.
            if (mCellSelected.isStructure()) {
                Integer level = mCellSelected.getStructureLevel();
                if (mCellSelected.getStructureType() == 1) {
                    name = getString(R.string.hq);
                    name += " Lv. " + level;
                } else if (mCellSelected.getStructureType() == 2) {
                    name = getString(R.string.bank);
                    name += " Lv. " + level;
                } else if (mCellSelected.getStructureType() == 3) {
                    name = getString(R.string.factory);
                    name += " Lv. " + level;
                }
            } else {
                if (!mCellSelected.getUserName().isEmpty()) {
                    name = mCellSelected.getUserName();
                } else if (mCellSelected.getUserId() == 0 && mCellSelected.getCellValue() >= 4) {
                    name = gEngine.getCPUBossName(mCellSelected.getCellValue());
                }
            }

            if (!name.isEmpty()) {
                mNameText.setText(name);
            }

            // Get address info
            String address = "";
            // The address is "street - locality", or the locality alone when no street is known.
            if (!mCellSelected.getServerAddress().isEmpty()) {
                address = mCellSelected.getServerAddress() + " - " + mCellSelected.getServerLocality();
            } else {
                address = mCellSelected.getServerLocality();
            }

            // Get address info - ver2
            if (mCellSelected.getServerAdminArea() != null &&
                    !mCellSelected.getServerAdminArea().isEmpty() && address.length() < 45) {
                // The admin area is added only while the text is shorter than 45 characters. A
                // 44-character address gets " - area" added, and a 45-character one does not.
                address += " - " + mCellSelected.getServerAdminArea();
            }

            // Set address info
            if (!mNameText.getText().toString().isEmpty() &&
                    (address == null || address.isEmpty())) {
                // When a name is shown but no address is known, three question marks fill the
                // address so the panel still appears. The panel views are shown only when the
                // address is non-empty.
                address = "???"; // Fake address
            }

            // The clan and name views become visible only inside this branch, so with no address
            // text all three views stay hidden.
            if (mAddressText != null && address.length() > 0) {
                mAddressText.setText(address);
                mAddressText.setVisibility(View.VISIBLE);

                if (mClanText.getText().length() > 0) {
                    mClanText.setVisibility(View.VISIBLE);
                }

                if (mNameText.getText().length() > 0) {
                    mNameText.setVisibility(View.VISIBLE);
                }
            }

            // Update City & Country
            gEngine.saveCityAndCountryPos(mCellSelected.getServerLocality(), mCellSelected.getServerAdminArea(), mCellSelected.getServerCountry());

            // Update menu button
            mListActions = menuActions();
            // For a valid grid and an enabled cell, menuActions always ends with the marker and
            // copy actions, so the menu appears. An empty list leaves the menu hidden as
            // disableGUI left it.
            if (mFabMenu != null && mListActions.size() > 0) {
                mFabMenu.removeAllMenuButtons();
                // Null labels are skipped. Each other label becomes one mini button, and
                // createActionButton picks its handler from the text.
                for (String action : mListActions) {
                    if (action != null) {
                        createActionButton(action);
                    }
                }
                mFabMenu.setVisibility(View.VISIBLE);
            }

            // Set result callback
            final Cell addressCell = mCellSelected;
            // addressCell records the selection at this moment so onFail can tell whether the user
            // picked another cell before the lookup failed.
            mCellSelected.setOnAddressListener(new ICellListener.OnAddressListener() {
                @Override
                public void onResponse(final String address, final String city, final String state, final String country, final double lat, final double lon) {
                    // The reply can come on another thread after the selection has changed. It is
                    // dropped unless the selected cell is still enabled and its origin equals the
                    // looked-up coordinates exactly.
                    if (getActivity() == null || !isAdded() || inDestroying || mCellSelected == null) {
                        return;
                    }

                    // Check request have valid GeoLocation
                    if (!mCellSelected.isEnable() || mCellSelected.getLat0() != lat || mCellSelected.getLon0() != lon) {
                        return;
                    }

                    // View updates and the pending attack run on the UI thread. The checks are
                    // repeated because the fragment or the selection can change before the
                    // Runnable runs.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null || !isAdded() || inDestroying || mCellSelected == null) {
                                return;
                            }

                            // Update Address data and disable callback
                            if (address != null && !address.isEmpty() && city != null && !city.isEmpty() && country != null && !country.isEmpty()) {
                                // The lookup result is used only when street, city and country are
                                // all present. A partial result keeps the server text but still
                                // removes the listener and starts any pending attack.
                                String newAddress = address + " - " + city;

                                // Get address info - ver2
                                if (state != null && !state.isEmpty() && newAddress.length() < 45) {
                                    newAddress += " - " + state;
                                }

                                // Set address info
                                if (mAddressText != null && newAddress.length() > 0) {
                                    mAddressText.setText(newAddress);
                                    mAddressText.setVisibility(View.VISIBLE);

                                    if (mClanText.getText().length() > 0) {
                                        mClanText.setVisibility(View.VISIBLE);
                                    }

                                    if (mNameText.getText().length() > 0) {
                                        mNameText.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Update City & Country
                                gEngine.saveCityAndCountryPos(city, state, country);

                                // Update menu button
                                mListActions = menuActions();
                                if (mFabMenu != null && mListActions.size() > 0) {
                                    mFabMenu.removeAllMenuButtons();
                                    for (String action : mListActions) {
                                        if (action != null) {
                                            createActionButton(action);
                                        }
                                    }
                                    mFabMenu.setVisibility(View.VISIBLE);
                                }

                                // Remove callback
                                if (mCellSelected != null) {
                                    // Removing the listener stops a later lookup on this cell from
                                    // repeating this update or starting a second attack.
                                    mCellSelected.setOnAddressListener(null);
                                }

                                // Start attack on long click
                                if (isLongClick) {
                                    // mCellSelected is read when the Runnable runs, so the attack
                                    // targets the cell selected at that point, and requestCellLock
                                    // returns early on null.
                                    requestCellLock(mCellSelected);
                                }

                                return;
                            }

                            // Remove callback
                            if (mCellSelected != null) {
                                mCellSelected.setOnAddressListener(null);
                            }

                            // Start attack on long click
                            if (isLongClick) {
                                requestCellLock(mCellSelected);
                            }
                        }
                    });
                }

                @Override
                public void onFail() {
                    // Start attack on long click
                    if (isLongClick && addressCell == mCellSelected) {
                        requestCellLock(mCellSelected);
                    }
                }
            });

            // Force reverse geolocation cache
            mCellSelected.requestAddress(getActivity(), mCellSelected.getLat0(), mCellSelected.getLon0());
        }
    }

    /**
     * Clears and hides the three info texts, closes, hides and empties the menu, and empties
     * mListActions. It works with no selection, and refreshGUI and cellDeselect both call it
     * first.
     */
    private void disableGUI() {
        // Reset info texts and menu button
        if (getActivity() != null) {
            if (mAddressText != null) {
                mAddressText.setText("");
                mAddressText.setVisibility(View.GONE);
            }

            if (mClanText != null) {
                mClanText.setText("");
                mClanText.setVisibility(View.GONE);
            }
            if (mNameText != null) {
                mNameText.setText("");
                mNameText.setVisibility(View.GONE);
            }

            if (mFabMenu != null) {
                mFabMenu.close(false);
                mFabMenu.setVisibility(View.GONE);
                mFabMenu.removeAllMenuButtons();
            }
        }

        // The list is emptied in place. refreshGUI replaces it with a new list from menuActions.
        if (mListActions != null) {
            mListActions.clear();
        }
    }

    /**
     * Adds one mini button labelled text and attaches a handler chosen by comparing text with the
     * action strings. Fixed labels must match exactly, upgrade labels are matched by prefix
     * because the next level is appended, and work and marker labels are matched by containment. A
     * label that matches none of these gets a button with no click handler.
     */
    private void createActionButton(String text) {
        if (!isAdded()) {
            return;
        }

        // Create tmp btn
        FloatingActionButton fab = new FloatingActionButton(getActivity());
        fab.setLabelText(text);
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        fab.setColorNormalResId(R.color.help);
        fab.setColorPressedResId(R.color.help);
        fab.setColorRippleResId(R.color.colorPrimaryDark);
        fab.setShadowColorResource(R.color.dark_gray2);
        fab.setImageResource(R.drawable.ic_brightness_1_white_48dp);
        // The button is added before its listener is set. Every handler reads mCellSelected when
        // clicked, not the cell selected when the button was made, and skips the action when it is
        // null.
        mFabMenu.addMenuButton(fab);

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Set Listener
        if (text.equals(getString(R.string.action_copy_clip))) {
            // Copy coordinates to clipboard
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        // Copies the cell's origin corner as "lat,lon", joined by a comma.
                        gEngine.copyOnClip(mCellSelected.getLat0() + "," + mCellSelected.getLon0());
                        Toast.makeText(getActivity(), getString(R.string.copy_clip), Toast.LENGTH_SHORT).show();
                    }

                    mFabMenu.close(false);
                }
            });
        } else if (text.equals(getString(R.string.action_attack)) || text.equals(getString(R.string.action_resume))) {
            // On structures, only type 2 gets an attack handler. Any other structure type gets a
            // button that does nothing when tapped.
            if (mCellSelected.isStructure()) {
                // Only banks can be attacked
                if (mCellSelected.getStructureType() == 2) {
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCellSelected != null) {
                                requestStructureAttack(mCellSelected);
                            }

                            mFabMenu.close(false);
                        }
                    });
                }
            } else {
                // By default just attack
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCellSelected != null) {
                            requestCellLock(mCellSelected);
                        }

                        mFabMenu.close(false);
                    }
                });
            }
        } else if (text.equals(getString(R.string.action_send_message))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        Intent intent = new Intent(getActivity(), MessageWriteActivity.class);
                        // Messages go to the owner's user id and name. The boss variant below
                        // sends to the clan id, with the clan name after a prefix.
                        intent.putExtra("ToID", mCellSelected.getUserId());
                        intent.putExtra("ToName", mCellSelected.getUserName());
                        startActivity(intent);
                    }

                    mFabMenu.close(false);
                }
            });
        } else if (text.equals(getString(R.string.action_send_message_to_boss))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        Intent intent = new Intent(getActivity(), MessageWriteActivity.class);
                        intent.putExtra("ToID", mCellSelected.getClanId());
                        intent.putExtra("ToName", getString(R.string.to_clan_boss) + " " + mCellSelected.getClanFullName());
                        startActivity(intent);
                    }

                    mFabMenu.close(false);
                }
            });
        } else if (text.equals(getString(R.string.action_invite_clan))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        setActIndVisibilityWithoutLogo(true);
                        gEngine.requestClanInvite(MapFragment.this, null, mCellSelected.getUserId());
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.equals(getString(R.string.action_reverse_invite_clan))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        setActIndVisibilityWithoutLogo(true);
                        gEngine.requestReverseClanInvite(MapFragment.this, null, mCellSelected.getUserId());
                    }

                    mFabMenu.close(false);
                }
            });
        } else if (text.equals(getString(R.string.action_build))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage action
                    if (mCellSelected != null) {
                        dialogListStructure(mCellSelected);
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.startsWith(getString(R.string.action_upgrade_build1))) {
            // Upgrade labels end with the target level, as menuActions builds them, so a prefix
            // match is needed. All three types open the same dialog, which reads the price rule
            // from the cell's structure type.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage action
                    if (mCellSelected != null) {
                        dialogUpgradeStruncture(mCellSelected);
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.startsWith(getString(R.string.action_upgrade_build2))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage action
                    if (mCellSelected != null) {
                        dialogUpgradeStruncture(mCellSelected);
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.startsWith(getString(R.string.action_upgrade_build3))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage action
                    if (mCellSelected != null) {
                        dialogUpgradeStruncture(mCellSelected);
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.equals(getString(R.string.info))) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        gEngine.dialogInfo((AppCompatActivity) getActivity(), mCellSelected.getUserId(), mCellSelected.getClanId(), false);
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.contains(getString(R.string.action_work_build1)) || text.contains(getString(R.string.action_work_build2)) || text.contains(getString(R.string.action_work_build3))) {
            // Work labels open the structure screen with the structure clan id, the clan name, the
            // type, the level and the origin corner.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCellSelected != null) {
                        gEngine.openStructure(getActivity(), mCellSelected.getStClanId(), mCellSelected.getClanFullName(), mCellSelected.getStructureType(), mCellSelected.getStructureLevel(), mCellSelected.getLat0(), mCellSelected.getLon0());
                    }

                    mFabMenu.close(false);
                }
            });

        } else if (text.contains(getString(R.string.action_marker))) {
            // The marker button toggles. dialogMarker removes an existing bookmark or asks for a
            // name for a new one.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Manage action
                    if (mCellSelected != null) {
                        dialogMarker(mCellSelected);
                    }

                    mFabMenu.close(false);
                }
            });

        }
    }

    /**
     * Builds the ordered action labels for the selected cell from ownership, structure and zone
     * rules, always ending with marker and copy. It returns an empty list when the grid is not
     * ready, the zoom is too low, or no enabled cell is selected. For example, an unowned
     * non-structure cell in an allowed zone, not locked, not protected and not a friend's, gives
     * [attack, marker, copy].
     */
    private ArrayList<String> menuActions() {
        ArrayList<String> listActions = new ArrayList<String>();

        if (!checkValidGridAndZoom() || mCellSelected == null || !mCellSelected.isEnable()) {
            return listActions;
        }

        // getActivity is non-null here because checkValidGridAndZoom already required it.
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

        // Attack is offered only in a zone the application allows, for a cell that is not locked,
        // not protected, not the player's own, and not a friend's.
        if (gEngine.checkZone(mCellSelected.getServerLocality(), mCellSelected.getServerAdminArea(), mCellSelected.getServerCountry(),
                mCellSelected.getLocality(), mCellSelected.getAdminArea(), mCellSelected.getCountry())) {
            // Attack block
            if (!mCellSelected.isLocked() && !mCellSelected.isProtected() && mCellSelected.getUserId().intValue() != user_id.intValue() && !gEngine.isMyFriend(mCellSelected.getUserId(), mCellSelected.getClanId())) {
                listActions.add(getString(R.string.action_attack));
            }
        }

        // For an owned cell, build is offered when the owner id or the clan id equals the player's
        // id, the cell has no structure, and it is not locked.
        if (mCellSelected.getUserId() != 0) { // Owned cell
            if ((mCellSelected.getUserId().intValue() == user_id.intValue() || mCellSelected.getClanId().intValue() == user_id.intValue()) && !mCellSelected.isStructure() && !mCellSelected.isLocked()) {
                listActions.add(getString(R.string.action_build));
            }

            // Messaging, clan invites and info are offered only for cells owned by another
            // positive user id. The boss message is added only when the clan id differs from both
            // the player's id and the owner's id.
            if (mCellSelected.getUserId() > 0 && !mCellSelected.getUserId().equals(user_id)) {
                listActions.add(getString(R.string.action_send_message));

                if (!mCellSelected.getClanId().equals(user_id) && !mCellSelected.getClanId().equals(mCellSelected.getUserId())) {
                    listActions.add(getString(R.string.action_send_message_to_boss));
                }

                if (gEngine.isInvitable(mCellSelected.getUserId(), mCellSelected.getClanId())) {
                    listActions.add(getString(R.string.action_invite_clan));
                    listActions.add(getString(R.string.action_reverse_invite_clan));
                }

                listActions.add(getString(R.string.info));
            }
        } else { // Cell without user
            // Unowned cells offer actions only for structures, chosen by type. Type 1 offers work
            // when the application counts it as ours, and upgrade to its own clan. Type 2 always
            // offers work, offers attack when it is neither own nor a friend's, and offers upgrade
            // to its own clan. Type 3 always offers work and offers upgrade to its own clan.
            // Upgrade labels carry level + 1, so level 4 ends in 5.
            if (mCellSelected.isStructure()) {
                if (mCellSelected.getStructureType() == 1) {
                    if (gEngine.isOurStructure(mCellSelected.getStClanId())) {
                        listActions.add(getString(R.string.action_work_build1));
                    }
                    if (mCellSelected.getStClanId().intValue() == user_id.intValue()) {
                        listActions.add(getString(R.string.action_upgrade_build1) + " " + (mCellSelected.getStructureLevel() + 1));
                    }
                } else if (mCellSelected.getStructureType() == 2) {
                    listActions.add(getString(R.string.action_work_build2));
                    if (mCellSelected.getStClanId().intValue() != user_id.intValue() && !gEngine.isMyFriend(mCellSelected.getStClanId(), mCellSelected.getStClanId())) {
                        listActions.add(getString(R.string.action_attack));
                    }
                    if (mCellSelected.getStClanId().intValue() == user_id.intValue()) {
                        listActions.add(getString(R.string.action_upgrade_build2) + " " + (mCellSelected.getStructureLevel() + 1));
                    }
                } else if (mCellSelected.getStructureType() == 3) {
                    listActions.add(getString(R.string.action_work_build3));
                    if (mCellSelected.getStClanId().intValue() == user_id.intValue()) {
                        listActions.add(getString(R.string.action_upgrade_build3) + " " + (mCellSelected.getStructureLevel() + 1));
                    }
                }
            }
        }

        // Default action
        listActions.add(getString(R.string.action_marker));
        listActions.add(getString(R.string.action_copy_clip));

        return listActions;
    }

    /**
     * Entry point for grid builds from any thread. It posts __createGroundOverlay to the UI
     * thread, where the map projection is read. finishMove, the timer, and the end of each worker
     * thread call it.
     */
    private synchronized void runSafeCreateGroundOverlay() {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        // Create grid
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                __createGroundOverlay();
            }
        });
    }

    /**
     * Works out which grid cells cover the screen, creates the missing Cell objects, and drops
     * cached cells that are now off screen. The projection is read on the UI thread, and a worker
     * thread runs the cell loop; inCreating covers the whole pass, and isValidOverlay becomes true
     * at its end. Below the minimum zoom it clears the map and cache instead and shows the zoom
     * warning.
     */
    private synchronized void __createGroundOverlay() {
        if (getActivity() == null || !isAdded() || mMap == null || mHashCells == null || inCreating || inUpdating || inDestroying) {
            // A build requested while another build or a data update runs is not queued. The flag
            // makes the finishing thread or the next timer tick start it again.
            if (inCreating || inUpdating) {
                Logger.d(TAG, "Miss grid!");
                mMissedGridCreation = true;
            }
            return;
        }

        // When zoomed out, the map, cache and selection are cleared and the grid is marked not
        // ready, so taps and cell requests stop. The search and revenue buttons give way to the
        // zoom warning.
        if (!checkValidZoom()) {
            clearGroundOverlay();
            isValidOverlay = false;
            inCreating = false;
            setVisibleProgressBar(false);
            mFind.setVisibility(View.GONE);
            mRevenue.setVisibility(View.GONE);
            mZoomText.setVisibility(View.VISIBLE);
            return;
        }

        // State is set before the thread starts, so another call in the meantime sees inCreating
        // and is recorded as missed.
        setVisibleProgressBar(true);
        inCreating = true;
        isValidOverlay = false;
        mMissedGridCreation = false;
        mZoomText.setVisibility(View.GONE);
        mFind.setVisibility(View.VISIBLE);

        // Defyning variables
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Take full view by screen
        final LatLng nearPoint = mMap.getProjection().fromScreenLocation(new Point(0, 0));
        // The screen corners come from the top-left pixel (0,0) for nearPoint and from the display
        // size for farPoint. Both are read here, on the UI thread, so the worker thread only uses
        // the resulting coordinates.
        final Point displaySize = gEngine.getDisplaySize((AppCompatActivity) getActivity());
        final LatLng farPoint = mMap.getProjection().fromScreenLocation(new Point(displaySize.x, displaySize.y));

        // Create request grid
        Thread task = new Thread() {
            @Override
            public void run() {
                Logger.d(TAG, "Create grid");

                // Defyning variables (cell size: -0.001 lat, 0.0014 lon)
                double startLatPos = nearPoint.latitude - (nearPoint.latitude % Math.abs(-0.001));
                // Snaps the top-left latitude onto the 0.001 lattice and steps one row outward.
                // Java's % keeps the sign of the dividend, so 20.0004 leaves 0.0004, gives 20.000,
                // and then 20.001 after subtracting -0.001. Rows then go south in steps of 0.001.
                // For a negative latitude the snap moves toward zero, which is also north.
                startLatPos = startLatPos - (-0.001);

                double startLonPos = nearPoint.longitude - (nearPoint.longitude % Math.abs(0.0014));
                // Longitude snaps the same way and then steps one column west. For 10.0005, the
                // remainder is 10.0005 - 7143 × 0.0014 = 0.0003, giving 10.0002 and then a start
                // of 9.9988. For -10.0005 the snap gives -10.0002 and the step gives -10.0016,
                // still west of the corner.
                startLonPos = startLonPos - 0.0014;

                double subLat = Math.abs(farPoint.latitude - nearPoint.latitude);
                double subLon = Math.abs(farPoint.longitude - nearPoint.longitude);

                // The counts cover the visible span plus padding for the snap and for partly
                // visible edge cells. A span of 0.0065 latitude and 0.0080 longitude gives
                // (int)(6.5 + 2) = 8 rows and (int)(5.714 + 3) = 8 columns, so 64 cells.
                int numRow = (int) ((subLat / Math.abs(-0.001)) + 2); // ( + 2) add two missing row
                int numCol = (int) ((subLon / Math.abs(0.0014)) + 3); // ( + 3) add three missing column
                int numCell = (numRow * numCol);

                // Create cell by screen
                int incX = 0;
                // Keys of every cell on screen in this pass, used after the loop to remove cached
                // cells that are not among them.
                ArrayList<String> screenIDs = new ArrayList<String>();
                for (int i = 0; i < numCell; i++) {
                    // Cells are visited row by row: incX counts rows and i % numCol gives the
                    // column. With 8 columns, i = 8 starts row 1 and i = 17 is row 2, column 1.
                    if (i != 0 && i % numCol == 0) {
                        incX++;
                    }

                    // Defyning variables
                    double lat0 = (incX * -0.001) + startLatPos;
                    // Each cell runs from its origin (lat0, lon0) 0.001 south and 0.0014 east.
                    // From a start of 20.001, 9.9988, row 2 column 1 has its origin at 19.999,
                    // 10.0002.
                    double lon0 = ((i % numCol) * 0.0014) + startLonPos;
                    double lat1 = lat0 + -0.001;
                    double lon1 = lon0 + 0.0014;

                    String id = Cell.getKey(lat0, lon0); // Cell (Lat0, Lon0) id
                    // A cell with an empty key is neither tracked nor cached, so the cleanup pass
                    // below may also drop it.
                    if (!id.isEmpty()) {
                        // Save key id
                        screenIDs.add(id);

                        // Search id into cache
                        if (getActivity() == null || !isAdded() || mHashCells == null || mMap == null || inDestroying) {
                            // Leaving early stops cell creation when the fragment or map goes
                            // away. The cleanup is skipped by its own check, but the state flags
                            // below are still reset.
                            break;
                        }

                        // Only new keys create a Cell, so cells kept from the last pass keep the
                        // data already loaded into them. A new cell gets its bookmark name from
                        // getMarker.
                        if (!mHashCells.containsKey(id)) {
                            // Check marker
                            boolean isMarker = false;
                            String titleMarker = "";
                            String marker = getMarker(id);
                            if (marker != null && !marker.isEmpty()) {
                                isMarker = true;
                                titleMarker = marker;
                            }

                            // Create new cell block
                            Cell tmpCell = new Cell(getActivity(), mMap, mCellPrice, lat0, lon0, lat1, lon1,isMarker,titleMarker);
                            // The Cell is built on this worker thread and receives the map. It is
                            // cached only if the fragment is still usable afterwards.
                            if (getActivity() != null && isAdded() && mHashCells != null && mMap != null && !inDestroying) {
                                mHashCells.put(id, tmpCell);
                            }
                        }
                    }

                    // Save last grid value
                    if (i == 0) {
                        // Cell 0 sets the start bounds, and every cell overwrites the end bounds.
                        // An 8 by 8 pass from 20.001, 9.9988 ends with 19.994, 10.0086, the origin
                        // of the bottom-right cell.
                        mLat0 = lat0;
                        mLon0 = lon0;
                    }

                    mLat1 = lat0;
                    mLon1 = lon0;
                }

                // Clear cache cell
                if (getActivity() != null && isAdded() && mHashCells != null && mMap != null && !inDestroying) {
                    // Removal holds the cache's own lock, which clearGroundOverlay also takes.
                    // Each off-screen cell is cleared from the map before its entry is removed
                    // through the iterator.
                    synchronized (mHashCells) {
                        Iterator<Map.Entry<String, Cell>> it = mHashCells.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Cell> pair = it.next();
                            String key = pair.getKey();

                            if (!key.isEmpty()) {
                                if (getActivity() != null && isAdded() && mHashCells != null && mMap != null && !inDestroying) {
                                    if (!screenIDs.contains(key)) {
                                        pair.getValue().clear(getActivity());
                                        it.remove();
                                    }
                                }
                            }

                            if (inDestroying || !isAdded() || getActivity() == null || mMap == null) {
                                break;
                            }
                        }

                        Logger.d(TAG, "Cell cache count " + mHashCells.size());
                    }
                }

                // Clear data
                screenIDs.clear();

                // Set new state
                isValidOverlay = true;
                // inCreating is cleared on the worker thread, so the UI thread, the timer and HTTP
                // callbacks see the grid as ready from here on. A build missed during this pass is
                // started now.
                inCreating = false;
                setVisibleProgressBar(false);

                // Re-process when missed grid request
                if (mMissedGridCreation) {
                    runSafeCreateGroundOverlay();
                }
            }
        };
        task.start();
    }

    /**
     * Deselects, empties the cell cache and clears everything drawn on the map, including
     * bookmarks and the selection outline. It runs when the zoom drops below the minimum and in
     * onDestroy.
     */
    private synchronized void clearGroundOverlay() {
        if (getActivity() == null || mMap == null) {
            return;
        }

        // cellDeselect runs first, while the outline still exists, so it removes the outline and
        // clears the reference before map.clear drops every shape.
        cellDeselect();

        Logger.d(TAG, "clear grid");

        if (mHashCells != null) {
            synchronized (mHashCells) {
                mHashCells.clear();
            }
        }
        mMap.clear();
    }

    /**
     * Posts a cell data request to the UI thread. After the first centering, the timer calls it on
     * every tick that has no missed grid build.
     */
    private synchronized void runSafeRequestGridInfo() {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                __requestGridInfo();
            }
        });
    }

    /**
     * Asks the cell endpoint for data on the rectangle between the first and last cell origins of
     * the last grid pass, and hands a usable reply to manageResponseCell. It is skipped while the
     * grid is not ready, the zoom is too low, or a build or update runs. The same check is
     * repeated when the reply arrives, since the grid may have been rebuilt in the meantime.
     */
    private synchronized void __requestGridInfo() {
        if (!checkValidGridAndZoom() || inCreating || inUpdating || inDestroying) {
            return;
        }

        // Start action indicator
        setVisibleProgressBar(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        // getActivity is non-null here because checkValidGridAndZoom already required it.
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
        String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Lat0", String.valueOf(mLat0));
        data.put("Lon0", String.valueOf(mLon0));
        data.put("Lat1", String.valueOf(mLat1));
        data.put("Lon1", String.valueOf(mLon1));
        Logger.d(TAG, "Coord: " + mLat0 + " , " + mLon0 + " - " + mLat1 + " , " + mLon1);

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/cell/" + id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                // A late reply, arriving after the zoom dropped or a new build started, is dropped
                // and the progress bar is hidden, since its cells may no longer match the cache.
                if (output != null && !output.equals("KO")) {
                    if (!checkValidGridAndZoom() || inCreating || inUpdating || inDestroying) {
                        setVisibleProgressBar(false);
                        return;
                    }

                    manageResponseCell(output);
                } else {
                    setVisibleProgressBar(false);
                }
            }

            @Override
            public void onFail() {
                setVisibleProgressBar(false);
            }
        });

        request.execute(manager);
    }

    /**
     * Applies a cell data reply to the cached cells on a worker thread. inUpdating is set before
     * the thread starts and cleared at its end, and it blocks grid builds. A build asked for
     * meanwhile is recorded and started once the update ends.
     */
    private synchronized void manageResponseCell(final String output) {
        if (!checkValidGridAndZoom() || inCreating || inUpdating || inDestroying) {
            return;
        }

        // Process request
        inUpdating = true;

        // Create processing request thread
        Thread task = new Thread() {
            @Override
            public void run() {
                try {
                    // An exception anywhere in the block, such as a missing JSON field, ends
                    // processing of the remaining entries. It is printed, and the state reset
                    // below still runs.
                    Revenge gEngine = (Revenge) getActivity().getApplicationContext();
                    String key = gEngine.getPreference("string", "key", "").toString();

                    String decrypt = EncryptionUtils.decrypt(key, output);
                    JSONArray response = new JSONArray(decrypt);
                    int responseSize = response.length();

                    Logger.d(TAG, "Process request grid info: " + responseSize);

                    // Each entry names a cell by its origin Lat and Lon. Every field is required,
                    // because getInt, getDouble and getString throw when a field is missing.
                    for (int i = 0; i < responseSize; i++) {
                        JSONObject jsonObject = response.getJSONObject(i);

                        // Defyning variables
                        double lat = jsonObject.getDouble("Lat");
                        double lon = jsonObject.getDouble("Lon");

                        // Defyning variables
                        Integer userId = jsonObject.getInt("UserID");
                        String userName = jsonObject.getString("UserName");
                        Integer lastAction = jsonObject.getInt("LastAction");
                        Integer lastOpponent = jsonObject.getInt("LastOpponent");
                        Integer protection = jsonObject.getInt("Protection");

                        // Defyning variables
                        Integer stClanOwner = jsonObject.getInt("StClanOwner");
                        Integer stClanId = jsonObject.getInt("StClanID");
                        Integer stType = jsonObject.getInt("StType");
                        Integer stLevel = jsonObject.getInt("StLevel");

                        // Defyning variables
                        Integer clanId = jsonObject.getInt("ClanID");
                        String name = jsonObject.getString("Name");
                        String fullName = jsonObject.getString("FullName");
                        Integer color = jsonObject.getInt("Color");

                        String address = jsonObject.getString("Address");
                        String locality = jsonObject.getString("Location");
                        String adminArea = jsonObject.getString("AdminArea");
                        String country = jsonObject.getString("Country");

                        // Get cell by id
                        Cell responseCell = null;
                        // The entry's coordinates go through Cell.getKey, so they must produce the
                        // same key as the grid's lat0 and lon0 for the cell to be found. Entries
                        // for cells that are not cached are ignored.
                        String id = Cell.getKey(lat, lon);
                        if (!id.isEmpty() && mHashCells != null && !inCreating && !inDestroying) {
                            responseCell = mHashCells.get(id);
                        }

                        if (getActivity() != null && isAdded() && mMap != null && mHashCells != null && !inDestroying && responseCell != null) {
                            // updateData reports whether the shown data changed. Only then, and
                            // only for the selected cell, is the panel refreshed on the UI thread.
                            boolean needRefresh = responseCell.updateData(getActivity(), mMap, userId, userName, lastAction, lastOpponent, protection, stClanOwner, stClanId, stType, stLevel, clanId, name, fullName, color, address, locality, adminArea, country);
                            if (needRefresh && mCellSelected != null && responseCell == mCellSelected) {
                                runSafeRefreshGUI(false);
                            }
                        }

                        if (inDestroying || !isAdded() || getActivity() == null || mMap == null) {
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Restore state
                inUpdating = false;
                setVisibleProgressBar(false);

                // Re-process when missed grid request
                if (mMissedGridCreation) {
                    runSafeCreateGroundOverlay();
                }
            }
        };

        // Run request
        task.start();
    }

    /**
     * Scans the cached cells one by one for the first enabled cell that contains the point. It
     * returns null when none matches or the grid is not ready, and a disabled cell can never be
     * picked.
     */
    private Cell pickCell(LatLng latLng) {
        if (!checkValidGridAndZoom() || inDestroying) {
            return null;
        }

        for (Cell cell : mHashCells.values()) {
            if (cell != null && cell.isEnable() && cell.contains(latLng)) {
                return cell;
            }
        }

        return null;
    }

    /**
     * Handles a tap on a cell. Tapping the selected cell again deselects it, and a long press on
     * it starts the lock and attack flow at once. Tapping another cell moves the outline and
     * selection to it and refreshes the panel with isLongClick, so a long press there also attacks
     * after the address lookup.
     */
    private void cellSelect(Cell cell, boolean isLongClick) {
        if (getActivity() == null || !isAdded() || inDestroying || mMap == null || cell == null) {
            return;
        }

        if (cell == mCellSelected && !isLongClick) {
            cellDeselect();
        } else if (cell != mCellSelected) {
            // Deselect old cell
            cellDeselect();

            // Screen size
            int SIZE = 7;
            // The outline is 7 pixels wide on phones and 4 on tablets.
            Revenge gEngine = (Revenge) getActivity().getApplicationContext();
            if (gEngine.isTablet()) {
                SIZE = 4;
            }

            // The outline is a closed ring through the four corners, with zIndex 1 so it is drawn
            // above shapes at the default zIndex of 0.
            mCellSelectedGroundOverlay = mMap.addPolygon(new PolygonOptions()
                    .add(new LatLng(cell.getLat0(), cell.getLon0()),
                            new LatLng(cell.getLat0(), cell.getLon1()),
                            new LatLng(cell.getLat1(), cell.getLon1()),
                            new LatLng(cell.getLat1(), cell.getLon0()),
                            new LatLng(cell.getLat0(), cell.getLon0())).strokeColor(Color.DKGRAY).strokeWidth(SIZE).zIndex(1));

            // Set new cell
            mCellSelected = cell;

            Logger.d(TAG, "cell info db " + cell.getAddress() + " - " + cell.getLocality() + " - " + cell.getAdminArea() + " - " + cell.getCountry());
            Logger.d(TAG, "cell info db server " + cell.getAddress() + " - " + cell.getServerLocality() + " - " + cell.getServerAdminArea() + " - " + cell.getServerCountry());

            // Enable GUI
            runSafeRefreshGUI(isLongClick);
        } else {
            requestCellLock(cell);
        }
    }

    /**
     * Clears the panel, removes the outline polygon, and forgets the selection. It also works when
     * nothing is selected.
     */
    private void cellDeselect() {
        disableGUI();

        if (getActivity() != null && mMap != null && mCellSelectedGroundOverlay != null) {
            // Remove old overlay
            mCellSelectedGroundOverlay.remove();
            mCellSelectedGroundOverlay = null;
        }

        mCellSelected = null;
    }

    /**
     * Opens the fight replay with the decrypted result and the cell value. It is started from the
     * host activity with request code 8000, so any result goes to that activity.
     */
    private void fightActivity(Integer multi, String output) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Intent intent = new Intent(getActivity(), FightActivity.class);
        intent.putExtra("output", output);
        intent.putExtra("multi", multi);
        getActivity().startActivityForResult(intent, 8000);
    }

    /**
     * Collects revenue from the revenue endpoint. On a reply that decrypts and has a numeric
     * Revenue field, it hides the revenue button, stores the amount through the application, and
     * shows it formatted as currency. A parse failure, KO or network failure shows an error toast.
     */
    private void requestRevenue() {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        final Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Null", "0");

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/revenue/" + id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                // Replies that arrive after detach or during destruction are ignored without
                // touching any view.
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                if (output != null && !output.equals("KO")) {
                    try {
                        // Process request
                        String decrypt = EncryptionUtils.decrypt(key, output);
                        JSONObject response = new JSONObject(decrypt);

                        // Defyning variables
                        String tmpRevenue = response.getString("Revenue");
                        Float revenue = Float.parseFloat(tmpRevenue);

                        // Hide revenue button
                        checkRevenue(true);

                        // Save last revenue data
                        gEngine.saveLastRevenueData(revenue);

                        // Show dialog
                        CustomDialog.alert((AppCompatActivity) getActivity(), getString(R.string.title_picciotti), getString(R.string.message_revenue, MathUtils.formatUSACurrency(revenue))).show();
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Checks locally whether the cell can be attacked, then asks cell_lock to reserve it.
     * Structures open the structure screen instead, unless it is a type 1 structure that is not
     * ours, which does nothing. The server's plain-text answer decides what happens next: OK goes
     * on to requestCellAttack, SALE offers to buy the cell at its price, and other words map to
     * specific toasts.
     */
    private void requestCellLock(final Cell cell) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

        if (cell.isStructure()) {
            if (!gEngine.isOurStructure(mCellSelected.getStClanId())) {
                if (mCellSelected.getStructureType() != 1) {
                    gEngine.openStructure(getActivity(), cell.getStClanId(), cell.getClanFullName(), cell.getStructureType(), cell.getStructureLevel(), cell.getLat0(), cell.getLon0());
                }
            } else {
                gEngine.openStructure(getActivity(), cell.getStClanId(), cell.getClanFullName(), cell.getStructureType(), cell.getStructureLevel(), cell.getLat0(), cell.getLon0());
            }

            return;
        }

        // Locality and country come from the cell's own address fields when those are non-empty,
        // and from the server fields otherwise. Both must be non-empty to go on.
        String location = cell.getServerLocality();
        String country = cell.getServerCountry();

        if (cell.getLocality() != null && !cell.getLocality().isEmpty()) {
            location = cell.getLocality();
        }

        if (cell.getCountry() != null && !cell.getCountry().isEmpty()) {
            country = cell.getCountry();
        }

        if (location == null || location.isEmpty() || country == null || country.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The order of checks decides which toast appears: own or friend's cell, locked,
        // protected, then health and stamina, then zone. Health and stamina only matter for cells
        // with a value of 4 or more, so with 0 stamina a value 3 cell passes while a value 4 cell
        // stops.
        if (cell.getUserId().intValue() == user_id.intValue() || gEngine.isMyFriend(cell.getUserId(), cell.getClanId())) {
            Toast.makeText(getActivity(), getString(R.string.alert_your_cell), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.isLocked()) {
            Toast.makeText(getActivity(), getString(R.string.alert_cell_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.isProtected()) {
            Toast.makeText(getActivity(), getString(R.string.alert_protection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check User HP
        if ((Integer) gEngine.getPreference("int", "hp", 0) == 0 && cell.getCellValue() >= 4) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_hp), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check User Stamina
        if ((Integer) gEngine.getPreference("int", "stamina", 0) <= 0 && cell.getCellValue() >= 4) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_stamina), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check block zone
        if (!gEngine.checkZone(cell.getServerLocality(), cell.getServerAdminArea(), cell.getServerCountry(),
                cell.getLocality(), cell.getAdminArea(), cell.getCountry())) {
            Toast.makeText(getActivity(), getString(R.string.alert_cell_not_attack), Toast.LENGTH_SHORT).show();
            return;
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        // The lock names the cell by owner id and origin corner. The player's id goes in the path.
        data.put("CellUserID", String.valueOf(cell.getUserId()));
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/cell_lock/" + user_id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                // The lock reply is plain text, not encrypted. Only OK goes on to the attack, and
                // SALE opens a yes or no purchase dialog at the cell's price.
                if (output != null && output.equals("OK")) {
                    requestCellAttack(cell);
                } else if (output != null && output.equals("SALE")) {
                    CustomDialog.alertYesNo((AppCompatActivity) getActivity(), getString(R.string.title_picciotti),
                            getString(R.string.message_zone_buy, MathUtils.formatUSACurrency(Float.valueOf(cell.getCellPrice()))),
                            new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String string) {
                                    requestCellBuy(cell);
                                }

                                @Override
                                public void onCancel(String string) {
                                }
                            }).show();
                } else if (output != null && output.equals("NOT_HP_STA")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_cant_attack_check_status), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_CLAN")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_your_cell), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("BUSY")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_cell_busy), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_PROTECT")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_protection), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_REFRESH")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_wait_refresh), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Sends the attack on a locked cell to cell_attack with street, locality, admin area and
     * country. Each value comes from the cell's own field when non-empty, and otherwise from the
     * server field. Locality and country must end up non-empty. Any reply other than KO is passed,
     * still encrypted, to fightResultAlert.
     */
    private void requestCellAttack(final Cell cell) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        // Defyning variables
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Check zone
        String address = cell.getServerAddress();
        String locality = cell.getServerLocality();
        String adminArea = cell.getServerAdminArea();
        String country = cell.getServerCountry();

        // Populate param
        if (cell.getAddress() != null && !cell.getAddress().isEmpty()) {
            address = cell.getAddress();
        }

        if (cell.getLocality() != null && !cell.getLocality().isEmpty()) {
            locality = cell.getLocality();
        }

        if (cell.getAdminArea() != null && !cell.getAdminArea().isEmpty()) {
            adminArea = cell.getAdminArea();
        }

        if (cell.getCountry() != null && !cell.getCountry().isEmpty()) {
            country = cell.getCountry();
        }

        if (locality == null || locality.isEmpty() || country == null || country.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        // The app id and the origin corner identify the attack, followed by the address fields
        // worked out above.
        data.put("AppID", gEngine.getAppId());
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));
        data.put("Address", address);
        data.put("Location", locality);
        data.put("AdminArea", adminArea);
        data.put("Country", country);

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/cell_attack/" + id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                if (output != null && !output.equals("KO")) {
                    fightResultAlert(cell, output);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Attacks a bank structure through bank_attack. Only type 2 structures get past the first
     * check, and the rest mirrors the cell attack: address fields, own or friend check, health,
     * stamina and zone checks, then a request whose reply goes to fightResultAlert.
     */
    private void requestStructureAttack(final Cell cell) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

        if (!cell.isStructure() || cell.getStructureType() != 2) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_structure), Toast.LENGTH_SHORT).show();
            return;
        }

        // Init var
        String location = cell.getServerLocality();
        String adminArea = cell.getServerAdminArea();
        String country = cell.getServerCountry();
        String newAddress = cell.getServerAddress();
        String newLocation = null;
        String newAdminArea = null;
        String newCountry = null;

        // Check null or empty param
        if (cell.getAddress() != null && !cell.getAddress().isEmpty()) {
            // The address fields are worked out in two steps, first into the new* variables and
            // then over the server values. The result is the cell's own value when non-empty, and
            // the server value otherwise.
            newAddress = cell.getAddress();
        }

        if (cell.getLocality() != null && !cell.getLocality().isEmpty()) {
            newLocation = cell.getLocality();
        }

        if (cell.getAdminArea() != null && !cell.getAdminArea().isEmpty()) {
            newAdminArea = cell.getAdminArea();
        }

        if (cell.getCountry() != null && !cell.getCountry().isEmpty()) {
            newCountry = cell.getCountry();
        }

        // Select param
        if (newLocation != null && !newLocation.isEmpty()) {
            location = newLocation;
        }

        if (newAdminArea != null && !newAdminArea.isEmpty()) {
            adminArea = newAdminArea;
        }

        if (newCountry != null && !newCountry.isEmpty()) {
            country = newCountry;
        }

        // Check geo params
        if (location == null || location.isEmpty() || country == null || country.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.getStClanId().intValue() == user_id.intValue() || gEngine.isMyFriend(cell.getStClanId(), cell.getStClanId())) {
            Toast.makeText(getActivity(), getString(R.string.alert_your_struct), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check User HP
        if ((Integer) gEngine.getPreference("int", "hp", 0) == 0) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_hp), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check User Stamina
        if ((Integer) gEngine.getPreference("int", "stamina", 0) <= 0) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_stamina), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check block zone
        if (!gEngine.checkZone(cell.getServerLocality(), cell.getServerAdminArea(), cell.getServerCountry(),
                cell.getLocality(), cell.getAdminArea(), cell.getCountry())) {
            Toast.makeText(getActivity(), getString(R.string.alert_cell_not_attack), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only type 2 maps to an endpoint, and the empty-path return stops any other type before a
        // request is sent.
        String path = "";
        if (cell.getStructureType() == 2) {
            path = "/bank_attack/";
        }

        if (path.length() <= 0) {
            return;
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("AppID", gEngine.getAppId());
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));
        data.put("Address", newAddress);
        data.put("Location", location);
        data.put("AdminArea", adminArea);
        data.put("Country", country);

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + path + user_id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                // The error words are checked first because any other non-KO reply, these words
                // included, would be handed to fightResultAlert as an encrypted fight result.
                if (output != null && output.equals("NOT_TIME")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_st_time_error), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_ST_STATUS")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_st_status_error), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_STRUCT")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_not_structure), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_STATUS")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_cant_attack_check_status), Toast.LENGTH_SHORT).show();
                } else if (output != null && !output.equals("KO")) {
                    fightResultAlert(cell, output);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Decrypts a fight reply, records win counts and pending rewards in the application, and shows
     * the result dialog. OK adds a toast in one case, and the other button opens the fight replay
     * with the decrypted data. On any decrypt or JSON error the exception is printed and no dialog
     * appears, but the health alarm and the reward3 flag have already been set.
     */
    private void fightResultAlert(final Cell cell, final String output) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Update hp alarm
        gEngine.setAlarmHP();

        // Manage reward3
        if (!gEngine.isDone(getString(R.string.gs_reward3))) {
            gEngine.setPending("reward3_pending");
        }

        // Manage result
        try {
            String decrypt = EncryptionUtils.decrypt(gEngine.getPreference("string", "key", "").toString(), output);
            JSONObject response = new JSONObject(decrypt);
            boolean win = response.getBoolean("Win");
            String res = null;

            if (win) {
                res = getString(R.string.win);
                Logger.d(TAG, "WIN");

                // Save victory data
                String win_key = "win_count_" + gEngine.getBuildVersion();
                // Wins are counted per build version under the key "win_count_" plus the version.
                // The count starts from the stored value, or 0 when none is stored, plus one.
                gEngine.setPreference("int", win_key, (Integer) gEngine.getPreference("int", win_key, 0) + 1);

                // Manage leader victory
                gEngine.setPending("leader1_pending");
            } else {
                res = getString(R.string.lose);
                Logger.d(TAG, "LOSE");

                // Manage leader lose
                gEngine.setPending("leader2_pending");
            }

            // Get data
            Integer exper = response.getInt("Exp");
            Float money = Float.parseFloat(response.getString("Money"));
            Integer att_gp = response.getInt("AttGP");
            Integer def_gp = response.getInt("DefGP");

            boolean isLevelUp = response.getBoolean("LevelUP");
            Integer item_reward = response.getInt("LevelGift");

            // Defyning variables
            Integer st_hp = response.getInt("StHp");
            Integer st_max_hp = response.getInt("StMaxHp");
            Float st_money = Float.parseFloat(response.getString("StMoney"));
            boolean st_esito = response.getBoolean("StEsito");

            // Defyning variables
            JSONObject defProfile = response.getJSONObject("DefProfile");
            Integer def_id = defProfile.getInt("UserID");
            String class_name = defProfile.getString("Class");
            String job_name = defProfile.getString("Job");

            // Clear price
            String price_exp = null;
            String price_money = null;
            String price_item_reward = null;

            // Clear aggression points
            String aggression_attack = null;
            String aggression_def = null;

            // CPU Fight
            boolean enableAgression = true;
            // A defender id of 0 turns off aggression points. On a loss it also picks the sugg_npc
            // hint instead of the sugg hint.
            if (def_id == 0) {
                enableAgression = false;
            }

            // Check victory
            if (win) {
                // On a win the dialog shows experience, money and, on a level-up, the item reward.
                // On a loss experience and money stay null.
                price_exp = exper.toString();
                price_money = MathUtils.formatUSACurrency(money);
                if (isLevelUp) {
                    price_item_reward = getString(R.string.item_reward, String.valueOf(item_reward));
                }

                if (enableAgression) {
                    aggression_attack = att_gp.toString();
                    aggression_def = def_gp.toString();
                }
            } else {
                // Check agression
                if (enableAgression) {
                    aggression_attack = att_gp.toString();
                    aggression_def = def_gp.toString();

                    price_item_reward = getString(R.string.sugg);
                } else {
                    price_item_reward = getString(R.string.sugg_npc);
                }
            }

            // Dialog force select
            final String finalRes = res;
            final String finalPrice_exp = price_exp;
            final String finalPrice_money = price_money;
            final String finalAggression_attack = aggression_attack;
            final String finalAggression_def = aggression_def;
            final String finalPrice_item = price_item_reward;

            // Show dialog result
            CustomDialog.alertFight((AppCompatActivity) getActivity(), finalRes, finalPrice_exp, finalPrice_money, finalAggression_attack,
                    finalAggression_def, finalPrice_item, win, isLevelUp, st_hp, st_max_hp, st_money, st_esito, class_name, job_name, new DialogUtils.OnAlertDialogListener() {
                        // OK shows the wait toast only after a win whose reply has StMaxHp of 0.
                        @Override
                        public void onOk(String s) {
                            // Info post fight
                            if (win && st_max_hp == 0) {
                                Toast.makeText(getActivity(), getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The other button opens the replay with the cell value and the decrypted
                        // JSON, which the listener captures from the enclosing try block.
                        @Override
                        public void onCancel(String string) {
                            // User want to see fight
                            fightActivity(cell.getCellValue(), decrypt);
                        }
                    }).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Buys an empty cell through cell_buy after the lock answers SALE. The cell must have its own
     * street, locality and country, no structure, no owner and a value under 4, and the stored
     * money must cover its price.
     */
    private void requestCellBuy(final Cell cell) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Check address info
        if (cell.getAddress() == null || cell.getAddress().isEmpty() ||
                cell.getLocality() == null || cell.getLocality().isEmpty() ||
                cell.getCountry() == null || cell.getCountry().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.isStructure()) {
            Toast.makeText(getActivity(), getString(R.string.alert_already_structure), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.getUserId() != 0 || cell.getCellValue() >= 4) {
            Toast.makeText(getActivity(), getString(R.string.alert_cell_purchased), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check User Money
        Float money = (Float) gEngine.getPreference("float", "money", 0f);
        // Money must be positive and at least the price. With money 500 and price 600 the money
        // toast appears, while money 600 passes because 600 - 600 = 0 is not below 0.
        if (money <= 0f || (money - cell.getCellPrice()) < 0) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            return;
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));
        data.put("Address", cell.getAddress());
        data.put("Location", cell.getLocality());
        data.put("AdminArea", cell.getAdminArea());
        data.put("Country", cell.getCountry());

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/cell_buy/" + id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                // The buy reply is plain text. OK only shows a wait toast; nothing here changes
                // the cell or the stored money.
                if (output != null && output.equals("OK")) {
                    Toast.makeText(getActivity(), getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_MONEY")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_EMPTY")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_cell_purchased), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Offers the three structure kinds and maps the chosen label to type 1, 2 or 3 for
     * dialogCreateStruncture. The choice applies to mCellSelected at that moment, not to the cell
     * passed in.
     */
    private void dialogListStructure(final Cell cell) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (cell == null) {
            return;
        }

        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.hq));
        items.add(getString(R.string.bank));
        items.add(getString(R.string.factory));

        DialogUtils.alertChoiceDialog((AppCompatActivity) getActivity(), getString(R.string.action_build), items, new DialogUtils.OnAlertDialogListener() {
            @Override
            public void onOk(String result) {
                if (result.equals(getString(R.string.hq))) {
                    if (mCellSelected != null) {
                        dialogCreateStruncture(mCellSelected, 1);
                    }
                } else if (result.equals(getString(R.string.bank))) {
                    if (mCellSelected != null) {
                        dialogCreateStruncture(mCellSelected, 2);
                    }
                } else if (result.equals(getString(R.string.factory))) {
                    if (mCellSelected != null) {
                        dialogCreateStruncture(mCellSelected, 3);
                    }
                }
            }

            @Override
            public void onCancel(String result) {
            }
        }).show();
    }

    /**
     * Confirms a new structure. For types 2 and 3 it shows building_price formatted as currency,
     * and type 1 uses a message without a price. The type's help text goes on a new line, and yes
     * calls requestStructureCreate with the lower-case type name, which later toasts use.
     */
    private void dialogCreateStruncture(final Cell cell, final Integer st_type) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (cell == null) {
            return;
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer price = (Integer) gEngine.getPreference("int", "building_price", 0);
        Float tmpPrice = (float) price;

        // Defyning variables
        String st_string_type = "";
        String helpGui = "";

        // Set value
        if (st_type.equals(1)) {
            st_string_type = getString(R.string.hq).toLowerCase();
            helpGui = getString(R.string.hq_help);
        } else if (st_type.equals(2)) {
            st_string_type = getString(R.string.bank).toLowerCase();
            helpGui = getString(R.string.bank_help);
        } else if (st_type.equals(3)) {
            st_string_type = getString(R.string.factory).toLowerCase();
            helpGui = getString(R.string.factory_help);
        }

        // Check creation
        String message = getString(R.string.message_structure, st_string_type, cell.getLocality(), MathUtils.formatUSACurrency(tmpPrice));
        if (st_type.equals(1)) {
            message = getString(R.string.message_structure_hq, st_string_type, cell.getLocality());
        }
        final String tmp_string_type = st_string_type;

        // Add help
        message += "\n" + helpGui;

        // Create dialog
        CustomDialog.alertYesNo((AppCompatActivity) getActivity(), getString(R.string.title_picciotti),
                message, new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String s) {
                        requestStructureCreate(cell, tmp_string_type, st_type);
                    }

                    @Override
                    public void onCancel(String s) {
                    }
                }).show();
    }

    /**
     * Works out the upgrade price from the current level L and the building price P, shows it with
     * the player's money and the next level, and on yes calls requestStructureUpgrade with that
     * price. Type 1 costs L×L×P + 2000000, and types 2 and 3 cost L×(L+1)×P + 2000000 - P. For L =
     * 3 and P = 10000, type 1 costs 2090000 and type 2 costs 2110000. Any other type keeps a price
     * of 0.
     */
    private void dialogUpgradeStruncture(final Cell cell) {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        if (cell == null) {
            return;
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // Defyning variables
        Float money = (Float) gEngine.getPreference("float", "money", 0f);
        Integer building_price = (Integer) gEngine.getPreference("int", "building_price", 0);
        Float tmpPrice = (float) building_price;

        Integer level = cell.getStructureLevel();
        Float upgrade_price = 0f;
        String helpGui = "";

        // Set upgrade price
        if (cell.getStructureType() == 1) {
            upgrade_price = level * level * tmpPrice + 2000000f;
            helpGui = getString(R.string.hq_help);
        } else if (cell.getStructureType() == 2) {
            upgrade_price = level * (level + 1) * tmpPrice + 2000000f - tmpPrice;
            helpGui = getString(R.string.bank_help);
        } else if (cell.getStructureType() == 3) {
            upgrade_price = level * (level + 1) * tmpPrice + 2000000f - tmpPrice;
            helpGui = getString(R.string.factory_help);
        }

        // Check creation
        String message = getString(R.string.message_upgrade_build, MathUtils.formatUSACurrency(money), String.valueOf((level + 1)), MathUtils.formatUSACurrency(upgrade_price)) ;

        // Add help
        message += "\n" + helpGui;

        // Create dialog
        final Float tmp_price = upgrade_price;
        CustomDialog.alertYesNo((AppCompatActivity) getActivity(), getString(R.string.title_picciotti),
                message, new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String s) {
                        requestStructureUpgrade(cell, tmp_price);
                    }

                    @Override
                    public void onCancel(String s) {
                    }
                }).show();
    }

    /**
     * Checks and sends a structure build to structure_create. The cell needs a locality and a
     * country, no structure, an owner, an owner or clan id equal to the player's, and no lock.
     * Types other than 1 also need money of at least building_price. Server words map to toasts,
     * and OK tracks the event and marks a pending reward for types 2 and 3.
     */
    private void requestStructureCreate(final Cell cell, final String string_type, final Integer st_type) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

        // Init var
        String location = cell.getServerLocality();
        String country = cell.getServerCountry();

        // Check null or empty param
        if (cell.getLocality() != null && !cell.getLocality().isEmpty()) {
            location = cell.getLocality();
        }

        if (cell.getCountry() != null && !cell.getCountry().isEmpty()) {
            country = cell.getCountry();
        }

        // Check geo params
        if (location == null || location.isEmpty() || country == null || country.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.isStructure()) {
            Toast.makeText(getActivity(), getString(R.string.alert_already_structure), Toast.LENGTH_SHORT).show();
            return;
        }

        // A user id of 0 means no owner and is refused even when the clan id matches.
        if (cell.getUserId() == 0 || (cell.getClanId().intValue() != user_id.intValue() && cell.getUserId().intValue() != user_id.intValue())) {
            Toast.makeText(getActivity(), getString(R.string.alert_st_clan_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.isLocked()) {
            Toast.makeText(getActivity(), getString(R.string.alert_st_cell_busy), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check money
        if (st_type != 1) {
            // Type 1 skips the money check, which matches its confirmation message that shows no
            // price.
            Float money = (Float) gEngine.getPreference("float", "money", 0f);
            Integer price = (Integer) gEngine.getPreference("int", "building_price", 0);

            if (money <= 0f || (money - price) < 0) {
                Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        final String key = gEngine.getPreference("string", "key", "").toString();

        DataPack data = new DataPack();
        data.put("Type", String.valueOf(st_type));
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/structure_create/" + user_id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                if (output != null && output.equals("OK")) {
                    gEngine.trackEvent("map", "build", String.valueOf(st_type));

                    // Manage reward7, reward8
                    if (st_type == 2) {
                        if (!gEngine.isDone(getString(R.string.gs_reward7))) {
                            gEngine.setPending("reward7_pending");
                        }
                    } else if (st_type == 3) {
                        if (!gEngine.isDone(getString(R.string.gs_reward8))) {
                            gEngine.setPending("reward8_pending");
                        }
                    }

                    Toast.makeText(getActivity(), getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_MONEY")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_CLAN")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_st_clan_error), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_CREATE")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_already_created, string_type), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_NUM")) {
                    if (st_type.equals(1)) {
                        Toast.makeText(getActivity(), getString(R.string.alert_hq_created), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.alert_num_created, string_type), Toast.LENGTH_SHORT).show();
                    }
                } else if (output != null && output.equals("NOT_HQ")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_not_hq), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Sends an upgrade to structure_upgrade after checking locality and country, that the cell is
     * a structure, that its structure clan id is the player's, and that the money covers the price
     * from the dialog. The request carries the current level, not the new one.
     */
    private void requestStructureUpgrade(final Cell cell, final Float price) {
        if (cell == null || getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        // Defyning variables
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);

        // Init var
        String location = cell.getServerLocality();
        String country = cell.getServerCountry();

        // Check null or empty param
        if (cell.getLocality() != null && !cell.getLocality().isEmpty()) {
            location = cell.getLocality();
        }

        if (cell.getCountry() != null && !cell.getCountry().isEmpty()) {
            country = cell.getCountry();
        }

        // Check geo params
        if (location == null || location.isEmpty() || country == null || country.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.alert_geo_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!cell.isStructure()) {
            Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
            return;
        }

        if (cell.getStClanId().intValue() != user_id.intValue()) {
            Toast.makeText(getActivity(), getString(R.string.alert_st_clan), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check money
        Float money = (Float) gEngine.getPreference("float", "money", 0f);
        if (money <= 0f || (money - price) < 0) {
            Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
            return;
        }

        // Start action indicator
        setActIndVisibilityWithoutLogo(true);

        // Defyning variables
        SimpleHttpTask request = new SimpleHttpTask();
        final String key = gEngine.getPreference("string", "key", "").toString();
        final Integer level = cell.getStructureLevel();
        final Integer type = cell.getStructureType();

        DataPack data = new DataPack();
        data.put("Level", String.valueOf(level));
        data.put("Lat", String.valueOf(cell.getLat0()));
        data.put("Lon", String.valueOf(cell.getLon0()));

        SimpleHttpRequest manager = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/structure_upgrade/" + user_id);
        manager.setParam("Data", data.getData(key));

        request.setOnResponseListener(new ITaskListener.OnResponseListener() {
            @Override
            public void onResponse(String output) {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                if (output != null && output.equals("OK")) {
                    gEngine.trackEvent("map", "build_upgrade", String.valueOf(type));

                    // Manage reward9, reward10, reward11
                    if (level + 1 >= 10) {
                        // Reward levels are checked on the new level and add up: an upgrade from
                        // 19 to 20 passes 10, 15 and 20, so each of the three rewards for this
                        // type that is not done yet is marked pending.
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward9))) {
                                gEngine.setPending("reward9_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward10))) {
                                gEngine.setPending("reward10_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward11))) {
                                gEngine.setPending("reward11_pending");
                            }
                        }
                    }

                    if (level + 1 >= 15) {
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward12))) {
                                gEngine.setPending("reward12_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward13))) {
                                gEngine.setPending("reward13_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward14))) {
                                gEngine.setPending("reward14_pending");
                            }
                        }
                    }

                    if (level + 1 >= 20) {
                        if (type == 1) {
                            if (!gEngine.isDone(getString(R.string.gs_reward15))) {
                                gEngine.setPending("reward15_pending");
                            }
                        } else if (type == 2) {
                            if (!gEngine.isDone(getString(R.string.gs_reward16))) {
                                gEngine.setPending("reward16_pending");
                            }
                        } else if (type == 3) {
                            if (!gEngine.isDone(getString(R.string.gs_reward17))) {
                                gEngine.setPending("reward17_pending");
                            }
                        }
                    }

                    Toast.makeText(getActivity(), getString(R.string.done_wait), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_MONEY")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_not_money), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_CLAN")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_st_clan_error), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_REFRESH")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_wait_refresh), Toast.LENGTH_SHORT).show();
                } else if (output != null && output.equals("NOT_HQ")) {
                    Toast.makeText(getActivity(), getString(R.string.alert_hq_level), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                if (!isAdded() || inDestroying) {
                    return;
                }

                // Hide action indicator
                setActIndVisibility(false);

                Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        request.execute(manager);
    }

    /**
     * Zoom at or above which the grid is drawn and cells can be used: 15.7 on tablets, 15.3
     * otherwise.
     */
    private float getMinZoom() {
        // Check tablet
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        if (gEngine.isTablet()) {
            return _ZOOM_MIN_TABLET;
        } else {
            return _ZOOM_MIN;
        }
    }

    /**
     * Zoom used when centering on a position: 16.2 on tablets, 15.8 otherwise.
     */
    private float getDefaultZoom() {
        // Check tablet
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        if (gEngine.isTablet()) {
            return _ZOOM_DEFAULT_TABLET;
        } else {
            return _ZOOM_DEFAULT;
        }
    }

    /**
     * Moves the camera to a position stored in user_pos_lat and user_pos_lon, then clears both so
     * the position is used once. onResume calls it 600 ms after resuming. A value that does not
     * parse stays 0.
     */
    public void centerByUserLocation(boolean animate) {
        if (getActivity() == null || !isAdded() || mMap == null || inDestroying || !haveFirstCenter) {
            return;
        }

        // Get last map lat, and lon if exist
        double lat = 0, lon = 0;
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        String lastSearchLat = (String)gEngine.getPreference("string", "user_pos_lat", "");
        String lastSearchLon = (String)gEngine.getPreference("string", "user_pos_lon", "");

        if (!lastSearchLat.isEmpty() && !lastSearchLon.isEmpty()) {
            try {
                lat = Double.parseDouble(lastSearchLat);
            } catch (Exception ex) {}

            try {
                lon = Double.parseDouble(lastSearchLon);
            } catch (Exception ex) {}

            // Zero in either coordinate is treated as no position. The camera stays where it is,
            // but the stored pair is still cleared.
            if (lat != 0 && lon != 0) {
                Logger.d(TAG, "Center user pos " + lat + " , " + lon);

                // Move camera to user point
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), getDefaultZoom());
                if (animate) {
                    mMap.animateCamera(center);
                } else {
                    mMap.moveCamera(center);
                }
            }

            // Reset data
            gEngine.setPreference("string", "user_pos_lat", "");
            gEngine.setPreference("string", "user_pos_lon", "");
        }
    }

    /**
     * Moves the camera at startup and when the target button is pressed. Before the first
     * centering it shows the blocking indicator and a wait text. byLocation picks the device
     * location at the default zoom, otherwise the last saved map position and zoom is used, and a
     * stored user_pos pair overrides either choice. Afterwards it sets haveFirstCenter, shows the
     * buttons, and closes the indicator if zone data has arrived.
     */
    private void centerByLocation(boolean byLocation, boolean animate) {
        if (getActivity() == null || !isAdded() || mMap == null || inDestroying) {
            return;
        }

        if (!haveFirstCenter) {
            // Start map operation! action indicator
            setActIndVisibilityWithoutLogo(true);

            // Set start message
            mZoomText.setText(getString(R.string.center_wait));
        }

        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        // Once centered, a call with byLocation false does nothing, so the timer's repeated calls
        // stop after the first success.
        if (byLocation || !haveFirstCenter) {
            if (getActivity() == null || !isAdded() || mMap == null || inDestroying) {
                return;
            }

            // Defyning variables
            double lat;
            double lon;
            float zoom;

            if (byLocation) { // If you want center by user location
                lat = gEngine.getLat();
                lon = gEngine.getLon();
                zoom = getDefaultZoom();
            } else { // Default map center
                lat = gEngine.getMapLat();
                lon = gEngine.getMapLon();
                zoom = gEngine.getMapZoom(getDefaultZoom());
            }

            // Get last map lat, and lon if exist
            String lastSearchLat = (String)gEngine.getPreference("string", "user_pos_lat", "");
            String lastSearchLon = (String)gEngine.getPreference("string", "user_pos_lon", "");

            if (!lastSearchLat.isEmpty() && !lastSearchLon.isEmpty()) {
                // A stored pair replaces the chosen position but keeps the chosen zoom.
                lat = Double.parseDouble(lastSearchLat);
                lon = Double.parseDouble(lastSearchLon);
            }

            Logger.d(TAG, "Center map " + lat + " , " + lon);

            // Move camera
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom);
            if (animate) {
                mMap.animateCamera(center);
            } else {
                mMap.moveCamera(center);
            }

            // Restore state in
            mZoomText.setVisibility(View.GONE);
            mZoomText.setText(getString(R.string.zoom_error));
            mTargetCenter.setVisibility(View.VISIBLE);
            mFind.setVisibility(View.VISIBLE);
            haveFirstCenter = true;

            // Close activity start indicator
            if (haveZoneData) {
                // If the zone data arrives later, requestZoneInfo closes the indicator instead,
                // since it checks haveFirstCenter.
                closeActivity();
            }

            // Reset data
            gEngine.setPreference("string", "user_pos_lat", "");
            gEngine.setPreference("string", "user_pos_lon", "");
        }
    }

    /**
     * Hides the blocking indicator on the UI thread. Zone loading and first centering both call
     * it, and the one that finishes second actually closes it.
     */
    private synchronized void closeActivity() {
        if (getActivity() == null || !isAdded() || inDestroying) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Close activity
                setActIndVisibility(false);
            }
        });
    }

    /**
     * Starts the repeating map task unless one is already running. Each tick retries the first
     * centering until it succeeds. After that it either restarts a missed grid build or requests
     * cell data, so with nothing missed the cell data refreshes 10 s after each tick ends.
     */
    private void createPool() {
        // destroyPool shuts the scheduler down but keeps the reference, so this check lets
        // onResume create a new one.
        if (scheduler != null && scheduler.isShutdown()) {
            scheduler = null;
        }

        if (scheduler == null) {
            Logger.d(TAG, "create pool map");

            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "pool " + Thread.currentThread());

                    // IMPORTANT: when accesing google map, call code from UI thread
                    if (getActivity() == null || !isAdded() || mMap == null || inDestroying) {
                        return;
                    }

                    // If center by location
                    if (!haveFirstCenter) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                centerByLocation(false, false);
                            }
                        });
                    } else {
                        if (mMissedGridCreation) {
                            runSafeCreateGroundOverlay();
                        } else {
                            runSafeRequestGridInfo();
                        }
                    }
                }
            }, MAP_TIMER_DELAY, MAP_TIMER, TimeUnit.SECONDS);
        }
    }

    /**
     * shutdownNow interrupts a tick in progress and drops pending ones. The field keeps the
     * stopped scheduler until createPool replaces it.
     */
    private void destroyPool() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * True when a finished grid exists and no build is running, with the fragment attached and
     * both the map and the cache present.
     */
    private boolean checkValidGrid() {
        return (getActivity() != null && isAdded() && isValidOverlay && !inCreating && !inDestroying && mMap != null && mHashCells != null);
    }

    /**
     * The grid check comes first because the zoom read needs mMap, which checkValidGrid confirms
     * is non-null.
     */
    private boolean checkValidGridAndZoom() {
        return checkValidGrid() && mMap.getCameraPosition().zoom >= getMinZoom();
    }

    /**
     * Zoom check without the grid state, used before a grid exists, for example to decide between
     * building a grid and showing the zoom warning, or before opening search.
     */
    private boolean checkValidZoom() {
        return (getActivity() != null && isAdded() && !inDestroying && mMap != null && mMap.getCameraPosition().zoom >= getMinZoom());
    }

    /**
     * Shows or hides the small progress bar from any thread by posting to the UI thread. A request
     * to show it is ignored while a cell is selected, and a request to hide it is always posted.
     */
    private void setVisibleProgressBar(final Boolean value) {
        if (getActivity() == null) {
            return;
        }

        if (mCellSelected != null && value) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || mActCreation == null) {
                    return;
                }

                mActCreation.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The timer stops on pause, and onResume creates it again when the map exists.
     */
    @Override
    public void onPause() {
        // destroy pool
        destroyPool();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Manage pool
        PoolManager.manage(this, true);
        // inDestroying is static, so resuming clears a flag that an earlier destroy left set.
        inDestroying = false;

        // Start pool if google map exist
        if (mMap != null) {
            // Center by user location, not map prev position
            if (haveFirstCenter) {
                // When the map is already centered, a stored user_pos position is applied with
                // animation 600 ms later, instead of the previous map position.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        // Center by user location
                        centerByUserLocation(true);
                    }
                }, 600);
            }

            // The timer is created again only when the map exists. On the first start, onMapReady
            // calls createPool instead.
            createPool();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so every callback and worker thread still running treats the fragment as
        // going away and returns early.
        inDestroying = true;

        // Remove progress
        setVisibleProgressBar(false);

        // destroy pool
        destroyPool();

        // Unregister profile callback listener
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        // Removes the profile listener registered in onCreateView.
        gEngine.clearOnProfileUpdateListener(MapFragment.this);

        // Clear google map
        Logger.d(TAG, "clear map");
        // Clears the cache and all map shapes before mMap is set to null, because
        // clearGroundOverlay needs the map.
        clearGroundOverlay();

        prevCamPoint = null;
        if (mListActions != null) {
            mListActions.clear();
            mListActions = null;
        }
        mMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only logs the event and reports it through the application.
        super.onLowMemory();

        Logger.w(TAG, "low memory");
        Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        gEngine.trackEvent("map", "low memory", "");
    }

    /**
     * Hides the progress bar and stops the timer once more. Both calls still work when repeated
     * after onPause or onDestroy.
     */
    @Override
    public void onDetach() {
        // Remove progress
        setVisibleProgressBar(false);

        // destroy pool
        destroyPool();

        super.onDetach();
    }
}
