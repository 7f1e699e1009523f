/*
 * Shows a clan bank building. On each resume it posts the stored coordinates to the server's bank
 * endpoint, decrypts the reply with the stored key, and fills in the start date, money, hit points
 * and hours until the next withdraw and assault. The level, clan name, clan id and coordinates
 * come from the launching intent, or from the saved state after recreation, and are set in
 * onCreate before any request is built. The work button appears only when the user id preference
 * matches the stored clan id. It posts a withdraw request to a second endpoint, and a success
 * reply triggers a fresh bank-info request so the displayed values update.
 */
package net.teltevia.revenge.building.bank;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.DateUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;
import net.lanrelor.pmlib.utils.MathUtils;

import org.json.JSONObject;

public class BankActivity extends AdmobActivity {

    private final static String TAG = "BankActivity";

    private Toolbar mToolbar;

    private TextView mTextStartDate;
    private TextView mTextMoney;
    private TextView mTextNextWithdraw;
    private TextView mTextNextAssault;
    private TextView mTextHp;
    private ProgressBar mProgressHp;
    private TextView mTextHelp;

    private Button mBtnWork;

    /**
     * Compared with the user id preference to decide whether the work button is shown and whether
     * a withdraw request may be sent at all.
     */
    private Integer mStClanId;
    /**
     * Coordinates sent with both requests; a zero in either one makes onResume show an error
     * instead of requesting.
     */
    private double mLat;
    private double mLon;

    private Integer mLevel;
    private String mClan;

    /**
     * Whether the work button has already been revealed with its slide-in animation; onCreate
     * resets it, so the animation plays at most once per activity instance.
     */
    private boolean mFirst = false;

    /**
     * Installs the toolbar as action bar only when the layout provided one; the resulting home
     * arrow is handled in onOptionsItemSelected by finishing.
     */
    private void initToolbar() {
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Saves the launch values under their field names so onCreate can restore them after
     * recreation without relying on the intent extras.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putInt("mLevel", mLevel);
        savedInstanceState.putString("mClan", mClan);
        savedInstanceState.putInt("mStClanId", mStClanId);
        savedInstanceState.putDouble("mLat", mLat);
        savedInstanceState.putDouble("mLon", mLon);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar();
        initAdmob();

        final Revenge app = (Revenge) getApplicationContext();

        // The saved bundle wins over the intent extras. A missing int or double key reads back as
        // 0, which for the coordinates sends onResume to its error branch.
        if (savedInstanceState != null) {
            mLevel = savedInstanceState.getInt("mLevel");
            mClan = savedInstanceState.getString("mClan");
            mStClanId = savedInstanceState.getInt("mStClanId");
            mLat = savedInstanceState.getDouble("mLat");
            mLon = savedInstanceState.getDouble("mLon");
        } else {
            Bundle extras = getIntent().getExtras();
            mLevel = extras.getInt("level");
            mClan = extras.getString("clan");
            mStClanId = extras.getInt("st_clan_id");
            mLat = extras.getDouble("lat");
            mLon = extras.getDouble("lon");
        }

        mTextStartDate = (TextView) findViewById(R.id.textStartDate);
        mTextMoney = (TextView) findViewById(R.id.textMoney);
        mTextNextWithdraw = (TextView) findViewById(R.id.textNextWithdraw);
        mTextNextAssault = (TextView) findViewById(R.id.textNextAssault);
        mTextHp = (TextView) findViewById(R.id.textHp);
        mProgressHp = (ProgressBar) findViewById(R.id.buildingHp);
        mTextHelp = (TextView) findViewById(R.id.textHelp);

        mBtnWork = (Button) findViewById(R.id.btnWork);

        // The button stays hidden and disabled until a bank-info response confirms the user may
        // withdraw.
        mFirst = false;
        mBtnWork.setVisibility(View.GONE);
        mBtnWork.setEnabled(false);
        mBtnWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWithdraw();
            }
        });

        setTitle(getString(R.string.bank_short) + " Lv. " + mLevel + " - " + mClan);
        // The activity indicator is shown right away; the delayed request started in onResume, or
        // its error path, turns it off.
        setActIndVisibility(true);

    }

    /**
     * Builds a POST to the bank endpoint for the current user, with the coordinates packed using
     * the stored key, then updates the views from the listener. showActInd is handed to the
     * two-argument indicator call, and each response path ends by hiding the indicator.
     */
    private synchronized void requestBankInfo(final boolean showActInd, double lat, double lon) {

        SimpleHttpTask task = new SimpleHttpTask();

        setActIndVisibility(true, showActInd);

        final Revenge app = (Revenge) getApplicationContext();
        final Integer user_id = (Integer) app.getPreference("int", "user_id", 0);
        final String key = app.getPreference("string", "key", "").toString();

        DataPack dataPack = new DataPack();
        dataPack.put("Lat", String.valueOf(lat));
        dataPack.put("Lon", String.valueOf(lon));

        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + app.getPreference("string", "server", "") + "/bank/" + user_id);
        request.setParam("Data", dataPack.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(String response) {

                // A null reply or the literal KO counts as failure. Anything else must decrypt to
                // JSON holding every field read below; otherwise the catch shows the generic
                // error.
                if (response != null && !response.equals("KO")) {

                    try {

                        final String ret = EncryptionUtils.decrypt(key, response);

                        final JSONObject jObject = new JSONObject(ret);

                        final String startDate = jObject.getString("StartDate");

                        final Float money = Float.valueOf(jObject.getString("Money"));

                        Integer hp = jObject.getInt("Hp");
                        Integer hpMax = jObject.getInt("MaxHp");

                        mProgressHp.setMax(hpMax);
                        mProgressHp.setProgress(hp);
                        mTextHp.setText(hp + " / " + hpMax);

                        Integer lastWithdraw = jObject.getInt("LastWithdraw");
                        Integer lastAction = jObject.getInt("LastAction");

                        Logger.d(TAG, "test last wd " + lastWithdraw);

                        // LastWithdraw and LastAction are treated as seconds and turned into whole
                        // hours left of a 24-hour wait using integer division: 7200 gives 24 - 2 =
                        // 22, 3599 gives 24 - 0 = 24, and 90000 gives 24 - 25 = -1, which is
                        // clamped to 0 below.
                        Integer hours_withdraw = 24 - lastWithdraw/3600;
                        Integer hours_assault = 24 - lastAction/3600;

                        if(hours_withdraw < 0)
                            hours_withdraw = 0;

                        if(hours_assault < 0)
                            hours_assault = 0;

                        mTextNextWithdraw.setText("- " + hours_withdraw.toString() + "h");
                        mTextNextAssault.setText("- " + hours_assault.toString() + "h");

                        // An empty start date shows a dash. Otherwise the parsed local date is
                        // formatted in full, and the raw string is shown when parsing returns
                        // null. An exception while formatting leaves the previous text in place
                        // without stopping the rest of the update.
                        if (startDate.isEmpty()) {
                            mTextStartDate.setText("-");
                        } else {
                            try {

                                Date sDate = DateUtils.getLocalDate(startDate);

                                String fullDate;

                                if(sDate != null)
                                    fullDate = DateUtils.getFullFormattedDate(BankActivity.this, sDate.getTime());
                                else
                                    fullDate = startDate;


                                mTextStartDate.setText(fullDate);
                            } catch (Exception e) {

                            }
                        }

                        // The currency formatter's "$ " prefix is stripped so only the number is
                        // shown.
                        mTextMoney.setText(MathUtils.formatUSACurrency(money).replace("$ ", ""));

                        // Compares int values rather than the Integer objects, because == on boxed
                        // values compares references.
                        if(user_id.intValue() == mStClanId.intValue()) {

                            // The slide-in animation runs only on the first matching response;
                            // later refreshes just keep the button visible.
                            if(!mFirst) {
                                mFirst = true;

                                Animation anim = AnimationUtils.loadAnimation(BankActivity.this, R.anim.vertical_bottom_in);
                                anim.setDuration(500);
                                mBtnWork.startAnimation(anim);
                                mBtnWork.setVisibility(View.VISIBLE);
                            } else {
                                mBtnWork.setVisibility(View.VISIBLE);
                            }
                            mBtnWork.setEnabled(true);
                        }
                        mTextHelp.setVisibility(View.VISIBLE);

                        setActIndVisibility(false);

                    } catch (Exception e) {
                        e.printStackTrace();

                        setActIndVisibility(false);
                        Toast.makeText(BankActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                    }


                } else {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(BankActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);

    }

    /**
     * Checks two conditions locally before any network call: the user id must match the stored
     * clan id, and the app must not report full money. Either failure shows a toast and returns
     * before the indicator is shown.
     */
    private void requestWithdraw() {

        final Revenge app = (Revenge) getApplicationContext();
        final Integer user_id = (Integer) app.getPreference("int", "user_id", 0);

        if(mStClanId.intValue() != user_id.intValue()) {
            Toast.makeText(this, getString(R.string.alert_st_clan), Toast.LENGTH_SHORT).show();
            return;
        }

        if(app.isFullMoney()) {
            Toast.makeText(this, getString(R.string.alert_full_money), Toast.LENGTH_SHORT).show();
            return;
        }

        setActIndVisibility(true);

        SimpleHttpTask task = new SimpleHttpTask();

        final String key = app.getPreference("string", "key", "").toString();

        DataPack dataPack = new DataPack();
        dataPack.put("Lat", String.valueOf(mLat));
        dataPack.put("Lon", String.valueOf(mLon));

        SimpleHttpRequest request = new SimpleHttpRequest("post", "https://" + app.getPreference("string", "server", "") + "/bank_withdraw/" + user_id);
        request.setParam("Data", dataPack.getData(key));

        task.setOnResponseListener(new ITaskListener.OnResponseListener() {

            @Override
            public void onResponse(String response) {

                // Withdraw replies are plain status strings, not decrypted JSON. NOT_TIME,
                // NOT_ST_STATUS and NOT_STRUCT each map to their own alert, OK refreshes, and
                // anything else, including null, gives the operation error.
                if (response != null && response.equals("NOT_TIME")) {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_bank_time_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_ST_STATUS")) {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_bank_money_error), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("NOT_STRUCT")) {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_not_structure), Toast.LENGTH_SHORT).show();
                } else if (response != null && response.equals("OK")) {

                    // The indicator is not hidden here because refresh starts a bank-info request
                    // whose listener hides it when that request finishes.
                    refresh(true);
                    Toast.makeText(BankActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();

                } else {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_op_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                setActIndVisibility(false);
                Toast.makeText(BankActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
            }
        });

        task.execute(request);
    }

    /**
     * Reuses the stored coordinates; called from onResume and after a successful withdraw.
     */
    public synchronized void refresh(boolean showActInd) {
        requestBankInfo(showActInd, mLat, mLon);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request runs 500 ms after resume through a Handler on the thread running onResume. A
        // zero latitude or longitude skips the request and shows the generic error instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(mLat != 0 && mLon != 0) {
                    refresh(true);
                } else {
                    setActIndVisibility(false);
                    Toast.makeText(BankActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);

    }

    /**
     * The toolbar's home arrow closes the screen; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
