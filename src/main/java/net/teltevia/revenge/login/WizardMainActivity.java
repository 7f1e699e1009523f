/*
 * Runs a two-page account-creation wizard, with a ViewPager showing two fragments and a row of
 * dots under it that follows the current page. The public checkAccount takes class, job and
 * sponsor and reads the name and clan full name fields from the pager's views. If both are filled
 * in, it stores starting player values as app preferences and posts an account request to the
 * server. The reply either finishes the wizard and opens MainActivity, or hides the loading
 * overlay and shows a toast. Back press sends the user to the home screen instead of closing the
 * wizard.
 */
package net.teltevia.revenge.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;

public class WizardMainActivity extends AppCompatActivity {

    private final static String TAG = "WizardMainActivity";

    /**
     * Overlay shown while the account request is in flight and hidden on every non-OK outcome;
     * onCreate must have set it before setActIndVisibility runs.
     */
    private FrameLayout actInd;
    private LinearLayout mDotViewPager;
    /**
     * Page list whose order fixes page positions; both the adapter count and the number of dots
     * come from its size, so it is filled before the adapter is set.
     */
    private final List<SamplePagerItem> mTabs = new ArrayList<SamplePagerItem>();
    private ViewPager mViewPager;
    private Toolbar mToolbar;

    /**
     * Installs the toolbar only if the layout has one, and turns off the up and home affordances.
     */
    private void initToolbar() {
        if( this.mToolbar != null ) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_main);

        this.mToolbar = (Toolbar)findViewById(R.id.toolbar);
        initToolbar();
        setTitle(getString(R.string.title_wizard));
        this.actInd = (FrameLayout) findViewById(R.id.overLayer);

        // Tag 0 makes createFragment return CharacterWizardFragment and tag 1 ClanWizardFragment;
        // the titles come from R.string.clan and R.string.stats respectively.
        mTabs.add(new SamplePagerItem(
                0,
                getString(R.string.clan),
                Revenge.getColor(this, R.color.red),
                0
        ));
        mTabs.add(new SamplePagerItem(
                1,
                getString(R.string.stats),
                Revenge.getColor(this, R.color.blue),
                0
        ));

        int total = mTabs.size();

        // Dot size is 8 converted through Revenge.getSizeInPixels, while the 6 margins below are
        // raw pixels.
        int dotSize = Revenge.getSizeInPixels(this, 8);
        mDotViewPager = (LinearLayout) findViewById(R.id.dot_pager);
        for (int i = 0; i < total; i++) {

            ImageView dot = new ImageView(this);
            dot.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(6, 0, 6, 0);
            layoutParams.width = dotSize;
            layoutParams.height = dotSize;

            dot.setLayoutParams(layoutParams);
            // Tag is page index plus 100, so page 1's dot has tag 101; the page listener looks
            // dots up with the same offset. Every dot starts filled until onPageScrolled first
            // runs.
            dot.setTag( i + 100 );

            mDotViewPager.addView(dot);
        }

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager()));

        // handler dot of the ViewPager
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // ViewPager passes the leftmost visible page as position. While swiping from page
                // 0 to 1, dot 0 stays filled until page 1 takes over that slot.
                int total = mTabs.size();
                for (int i = 0; i < total; i++) {
                    // fill the dot of the current page, empty the others
                    ImageView v = (ImageView) mDotViewPager.findViewWithTag(i + 100);
                    if (v != null) {
                        if (i != position) {
                            v.setBackgroundResource(R.drawable.circle_style_dark_gray_empty);
                        } else {
                            v.setBackgroundResource(R.drawable.circle_style_dark_gray_fill);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Finishing here goes through the finish override, which records back_main.
            case android.R.id.home:
                WizardMainActivity.this.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void setActIndVisibility(boolean visible) {
        if (visible) {
            actInd.setVisibility(View.VISIBLE);
        } else {
            actInd.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // forces home screen
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WizardMainActivity.this.startActivity(intent);
    }


    /**
     * Setting back_main before super.finish covers both ways out, the home option and mainActivity
     * after a successful reply.
     */
    @Override
    public void finish() {
        ((Revenge)getApplication()).setPreference("bool", "back_main", true);

        super.finish();
    }


    /**
     * Swaps in the stored logo bitmap only when both the logo view and a bitmap exist; otherwise
     * the current image stays.
     */
    private void resetLogoActInd() {
        ImageView act = (ImageView) WizardMainActivity.this.findViewById(R.id.logo);
        Bitmap bm = ((Revenge) getApplicationContext()).drawMyLogoBitmapIfExists();
        if( act != null && bm != null ) {
            act.setImageBitmap(bm);
        }
    }


    /**
     * Entry point for submitting the wizard; class, job and sponsor come from the caller, and name
     * and clan full name are read from the pager's current views.
     */
    public void checkAccount( final String charClass,
                              final String job,
                              final String sponsor
    ) {
        String name = "";
        String clanFullName = "";
        if(mViewPager != null) {
            // findViewById searches the pager's child views, so the fields are found only while
            // their fragment views are attached. If a field is missing the exception is swallowed;
            // if the name field is missing, both values stay empty, and if only the clan field is
            // missing, clan full name stays empty. Either way the check below fails.
            try {
                EditText nameV = (EditText) mViewPager.findViewById(R.id.nameText);
                EditText clanFullNameV = (EditText) mViewPager.findViewById(R.id.clanFullNameText);
                name = nameV.getText().toString();
                clanFullName = clanFullNameV.getText().toString();
            } catch(Exception e) {}
        }

        // Both fields must be non-empty; whitespace-only text still passes.
        if (!clanFullName.isEmpty() && !name.isEmpty() ) {

            Revenge app = (Revenge) getApplicationContext();

            // Clan id copies user_id; clan name defaults to "1" and clan color to white when
            // unset.
            Integer clanId = (Integer) app.getPreference("int", "user_id", 0);
            String initialClanName = app.getPreference("string", "clan_name", "1").toString();
            int initialClanColor = (int) app.getPreference("int", "clan_color", Color.WHITE);

            // The current server version is stored as block_version alongside the new profile.
            int blockVersion = app.getServerVersion();
            app.setPreference("int", "block_version", blockVersion);
            app.setPreference("string", "name", name);
            app.setPreference("int", "clan_id", clanId);
            app.setPreference("string", "clan_name", initialClanName);
            app.setPreference("string", "clan_full_name", clanFullName);
            app.setPreference("int", "clan_color", initialClanColor);
            // Starting values are written before the request is sent, so they remain even if the
            // server rejects it; a retry overwrites them.
            app.setPreference("float", "money", (float)100000);
            app.setPreference("int", "stamina", 40);
            app.setPreference("string", "class", charClass);
            app.setPreference("string", "job", job);
            app.setPreference("int", "exp", 1);
            app.setPreference("int", "hp", -1);
            app.setPreference("int", "last_revenue", 0);
            app.setPreference("int", "last_diff_revenue", 0);

            resetLogoActInd();

            requestAccount(
                    name,
                    charClass,
                    job,
                    initialClanName,
                    clanFullName,
                    initialClanColor,
                    sponsor
            );

        } else {
            Toast.makeText(WizardMainActivity.this, getString(R.string.alert_fields_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void requestAccount(
            String playerName,
            String playerClass,
            String playerJob,
            String playerClan,
            String playerClanName,
            int playerColor,
            String sponsorCode
    ) {

        // Each call makes a new task, so repeated taps send separate requests.
        final SimpleHttpTask task = new SimpleHttpTask();
        setActIndVisibility( true );

        final Revenge app = (Revenge) getApplicationContext();
        // The user id goes into the URL path and the stored key is passed to DataPack.getData to
        // build the Data parameter.
        final Integer userId = (Integer) app.getPreference("int", "user_id", 0);
        String key = app.getPreference("string", "key", "").toString();


        DataPack data = new DataPack();
        data.put("AppID", app.getAppId());

        data.put("Name", playerName);
        data.put("Class", playerClass);
        data.put("Job", playerJob);
        data.put("ClanName", playerClan);
        data.put("ClanFullName", playerClanName);
        // Color is sent as a signed decimal: the default Color.WHITE is the int -1, so "-1" is
        // sent.
        data.put("ClanColor", String.valueOf(playerColor));
        data.put("Sponsor", sponsorCode);

        String server = String.valueOf(app.getPreference("string", "server", ""));
        // For user id 5 the path is /account_create/5 on the stored server host.
        String entryPoint = "https://" + server  + "/account_create/" + userId;

        SimpleHttpRequest request = new SimpleHttpRequest(
                "post",
                entryPoint
        );
        request.setParam("Data", data.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(String data) {
                // Replies are matched exactly; only "OK" leaves the overlay up, because the
                // activity then finishes.
                if (data != null && data.equals("OK")) {
                    WizardMainActivity.this.mainActivity();
                } else
                if (data != null && data.equals("NAME_USED")) {
                    setActIndVisibility ( false);
                    Toast.makeText(WizardMainActivity.this, WizardMainActivity.this.getString(R.string.alert_name_used), Toast.LENGTH_SHORT).show();
                } else
                if (data != null && data.equals("CLAN_NAME_USED")) {
                    setActIndVisibility ( false);
                    Toast.makeText(WizardMainActivity.this, WizardMainActivity.this.getString(R.string.alert_clan_full_name_used), Toast.LENGTH_SHORT).show();
                } else {
                    setActIndVisibility ( false);
                    Toast.makeText(WizardMainActivity.this, WizardMainActivity.this.getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            // Transport failure gets the same generic error as an unknown reply.
            @Override
            public void onFail() {

                setActIndVisibility(false);
                Toast.makeText(WizardMainActivity.this, WizardMainActivity.this.getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();

            }
        });

        task.execute(request);
    }

    /**
     * Finishing first records back_main; the intent still starts from this activity's context.
     */
    private void mainActivity() {
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Reads mTabs at call time, so count, fragment and title all follow the list built in
     * onCreate.
     */
    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

        SampleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no fragment for the position, and builds
            // a new one from the page's tag.
            return mTabs.get(position).createFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }

    }

    /**
     * Inner class defining the data for each Tab in the sample.
     */
    static class SamplePagerItem {

        private final CharSequence mTitle;
        private final int mIndicatorColor;
        private final int mDividerColor;
        private final int mTag;

        SamplePagerItem(int tag, CharSequence title, int indicatorColor, int dividerColor) {
            mTag = tag;
            mTitle = title;
            mIndicatorColor = indicatorColor;
            mDividerColor = dividerColor;
        }

        /**
         * Any tag other than 0 yields ClanWizardFragment.
         */
        Fragment createFragment() {
            if( mTag == 0 ) {
                return CharacterWizardFragment.newInstance();
            } else {
                return ClanWizardFragment.newInstance();
            }
        }

        CharSequence getTitle() {
            return mTitle;
        }

        int getIndicatorColor() {
            return mIndicatorColor;
        }

        int getDividerColor() {
            return mDividerColor;
        }
    }

}
