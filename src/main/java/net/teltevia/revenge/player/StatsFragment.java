/*
 * Shows the player's character sheet: name, level and experience bar, avatar, a race/job
 * description, four stat rows and two spinners for class and job. onCreateView binds the views,
 * restores or loads the spinner data and, after a delay, runs init(), which attaches the spinner
 * listeners and calls refresh(true). refresh builds the stat rows on a worker thread and posts the
 * view updates to the UI thread. Name, class and job changes are posted to the server's
 * profile_update endpoint. A class/job change finishes only when the engine's profile reload calls
 * poolOk or poolFail. Equipment bonuses arrive through updateStats and are cached in preferences.
 */
package net.teltevia.revenge.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import net.teltevia.revenge.Constants;
import net.teltevia.revenge.Logger;
import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;

public class StatsFragment extends Fragment {

	private TextView mNameText;
	private TextView mTextLVL;
	private TextView mTextEXP;
	private ProgressBar mProgressEXP;
	private Spinner mSpinnerClasses;
	private Spinner mSpinnerJobs;
	private ListView mListView;

	private ImageView mAvatar;
	private TextView mRaceJobDescr;
	/**
	 * Backs the stats ListView; once a refresh has run it holds four Stats rows in STR, DEX, MND,
	 * CON order, and updateStats reads them by index 0 to 3.
	 */
	private ArrayList<Parcelable> mDataSource;
	/**
	 * Maps each spinner label, used as the key, to the class value stored in the "class"
	 * preference; getKey does the reverse lookup. mJobs works the same way for jobs.
	 */
	private HashMap<String,String> mClasses;
	private HashMap<String,String> mJobs;
	/**
	 * The spinner entries, the keys of mClasses in the order gEngine supplies them. The spinner
	 * adapters wrap these lists directly.
	 */
	private ArrayList<String> mListClasses;
	private ArrayList<String> mListJobs;
	private View mRootView;
	/**
	 * Equipment bonuses added to the base stats. They are seeded from the cache_eq_* preferences
	 * and replaced by updateStats.
	 */
	private Integer mEqStr = 0;
	private Integer mEqDex = 0;
	private Integer mEqMnd = 0;
	private Integer mEqCon = 0;
	/**
	 * Max HP derived from the boosted CON through calcHpFromCon and cached as cache_max_hp.
	 */
	private Integer mMaxHp;
	/**
	 * Set by the refresh worker right after it posts its UI work. Until then poolOk and poolFail
	 * return at once, and a non-forced refresh skips the EXP redraw.
	 */
	private boolean alreadyInit = false;
	/**
	 * False until the first refresh UI pass finishes. Later passes recompute max HP and update the
	 * toolbar; poolOk and poolFail re-sync the spinners only once it is true.
	 */
	private boolean mFirst = false;
	/**
	 * Set when the server accepts a class/job change, so the activity indicator stays visible
	 * until poolOk or poolFail clears this flag after the profile reload.
	 */
	private boolean mChangeClassJobPending = false;
	private final static String TAG = "StatusFragment";

	public static StatsFragment newInstance(){
		StatsFragment s = new StatsFragment();
		return s;
	}

	/**
	 * Saves the spinner data and stat rows so a recreated view restores them instead of reloading
	 * them from gEngine.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("mDataSource", mDataSource);
		outState.putStringArrayList("mListClasses", mListClasses);
		outState.putStringArrayList("mListJobs", mListJobs);
		outState.putSerializable("mClasses", (HashMap<String,String>)mClasses);
		outState.putSerializable("mJobs", (HashMap<String,String>)mJobs);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the views, seeds the cached values and fills the spinners, either from saved state or
	 * from a background load. It then schedules init() 500 ms later.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = inflater.inflate(R.layout.fragment_stats, container, false);

		// Do setup work
		if(isAdded()){
			final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
			mAvatar = (ImageView) mRootView.findViewById(R.id.avatar);
			mRaceJobDescr = (TextView) mRootView.findViewById(R.id.job_descr);
			mTextLVL = (TextView) mRootView.findViewById(R.id.textLVL);
			mTextEXP = (TextView) mRootView.findViewById(R.id.textEXP);
			mProgressEXP = (ProgressBar) mRootView.findViewById(R.id.progressEXP);
			mSpinnerClasses = (Spinner) mRootView.findViewById(R.id.classes);
			mSpinnerJobs = (Spinner) mRootView.findViewById(R.id.jobs);
			mListView = (ListView) mRootView.findViewById(R.id.listStatus);
			// Cached bonuses and max HP from earlier runs, so the first refresh already shows
			// boosted values before any updateStats call.
			mMaxHp = (Integer) gEngine.getPreference("int", "cache_max_hp", 0);
			mEqStr = (Integer) gEngine.getPreference("int", "cache_eq_str", 0);
			mEqDex = (Integer) gEngine.getPreference("int", "cache_eq_dex", 0);
			mEqMnd = (Integer) gEngine.getPreference("int", "cache_eq_mnd", 0);
			mEqCon = (Integer) gEngine.getPreference("int", "cache_eq_con", 0);

			// Placeholder shown until refresh writes "exp / next level".
			mTextEXP.setText("- / -");

			if(savedInstanceState != null){
				mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
				mClasses = (HashMap<String,String>) savedInstanceState.getSerializable("mClasses");
				mJobs = (HashMap<String,String>) savedInstanceState.getSerializable("mJobs");
				mListClasses = savedInstanceState.getStringArrayList("mListClasses");
				mListJobs = savedInstanceState.getStringArrayList("mListJobs");
			}else{
				mDataSource = new ArrayList<Parcelable>();
				mClasses = new HashMap<String,String>();
				mJobs = new HashMap<String,String>();
				mListClasses = new ArrayList<String>();
				mListJobs = new ArrayList<String>();
			}

			mNameText = (TextView) mRootView.findViewById(R.id.nameText);
			String name = gEngine.getPreference("string", "name", "").toString();
			mNameText.setText(name);

			FrameLayout edit = (FrameLayout) mRootView.findViewById(R.id.edit);

			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Asks for a new name; empty or null input is dropped, anything else goes to
					// requestProfileUpdate.
					DialogUtils.alertInputTextDialog((AppCompatActivity) getActivity(), getString(R.string.character_name), getString(R.string.title_descr_pg_name)+".", "", new DialogUtils.OnAlertDialogListener() {
						
						@Override
						public void onOk(String value) {
							if(value != null && value.length() > 0){
								requestProfileUpdate(value);
							}
						}
						
						@Override
						public void onCancel(String value) {
						}
					}).show();
				}
			});

			// The adapter shares the mDataSource list, so refresh's clear/addAll followed by
			// notifyDataSetChanged is enough to redraw the rows.
			StatsAdapter adapter = new StatsAdapter(getActivity(), android.R.layout.simple_list_item_1, mDataSource);
			// Assign adapter to ListView
			mListView.setAdapter(adapter); 

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Tapping a row shows that stat's description in a dialog.
					Stats s = (Stats) mDataSource.get(position);
					CustomDialog.alert((AppCompatActivity) getActivity(), getString(R.string.title_picciotti), s.getDescr()+"\n"+getString(R.string.value_descr)).show();
				}
			});

			ArrayAdapter<String> adapterNestedClasses = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mListClasses);
			adapterNestedClasses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerClasses.setAdapter(adapterNestedClasses);

			ArrayAdapter<String> adapterNestedJobs = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mListJobs);
			adapterNestedJobs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerJobs.setAdapter(adapterNestedJobs);
			
			// Stored class and job values, captured for the worker's runnable to pick the initial
			// spinner selections.
			final String c_race = (String) gEngine.getPreference("string", "class", "");
			final String c_job = (String) gEngine.getPreference("string", "job", "");

			// On a fresh start the data is loaded off the UI thread; the lists are filled, the
			// adapters notified and the selection set only on the UI thread.
			if(savedInstanceState == null){
				// getClassJobData runs off the UI thread. The maps and lists are filled only
				// inside runOnUiThread, because the spinner adapters read those lists.
				new Thread(){
					public void run() {
						final HashMap<String, Object> cJD = gEngine.getClassJobData();
						Activity act = getActivity();
						if(act == null) return;
						act.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mClasses.putAll((HashMap<String, String>) cJD.get("mClasses"));
								mJobs.putAll((HashMap<String, String>)cJD.get("mJobs"));
								mListClasses.addAll((ArrayList<String>)cJD.get("listClasses"));
								mListJobs.addAll((ArrayList<String>)cJD.get("listJobs"));
								ArrayAdapter<String> listaC = (ArrayAdapter<String>)mSpinnerClasses.getAdapter();
								ArrayAdapter<String> listaJ = (ArrayAdapter<String>)mSpinnerJobs.getAdapter();
								listaC.notifyDataSetChanged();
								listaJ.notifyDataSetChanged();
								// getKey turns the stored value back into its label, and
								// getPosition finds that label's index. For example, mClasses
								// {"Thief"->"thief"} with preference "thief" gives "Thief" and
								// then its index in the spinner.
								mSpinnerClasses.setSelection(listaC.getPosition(getKey(mClasses, c_race)));
								mSpinnerJobs.setSelection(listaJ.getPosition(getKey(mJobs, c_job)));
							}
						});
					}
				}.start();
			}else{
				ArrayAdapter<String> listaC = (ArrayAdapter<String>)mSpinnerClasses.getAdapter();
				ArrayAdapter<String> listaJ = (ArrayAdapter<String>)mSpinnerJobs.getAdapter();
				mSpinnerClasses.setSelection(listaC.getPosition(getKey(mClasses, c_race)));
				mSpinnerJobs.setSelection(listaJ.getPosition(getKey(mJobs, c_job)));
			}

			// The class spinner is disabled here and nothing in this class enables it, so users
			// change only the job; the class listener is still attached in init.
			mSpinnerClasses.setEnabled(false);

			// Listeners are attached only after this delay, so the selections made during setup
			// are in place before any onItemSelected callback can send a server update. init runs
			// only if the fragment is still attached.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(getActivity() != null){
						if(isAdded()) init();
					}
				}
			}, 500);
		}
		return mRootView;
	}
	
	/**
	 * Puts the spinners back on the class and job stored in preferences, after a rejected change
	 * or a profile reload. A spinner moves only when its stored label differs from its selected
	 * one. Any exception, such as no item being selected yet, is swallowed and the spinners are
	 * left as they are.
	 */
	private void reInitSpinner(){
		if(getActivity() == null || !isAdded()) return;
		Revenge gEngine = (Revenge)getActivity().getApplicationContext();
		try{
			String c_Class = (String) gEngine.getPreference("string", "class", "");
			String c_Job = (String) gEngine.getPreference("string", "job", "");
			c_Class = getKey(mClasses, c_Class);
			c_Job = getKey(mJobs, c_Job);
			String s_Class = mSpinnerClasses.getSelectedItem().toString();
			String s_Job = mSpinnerJobs.getSelectedItem().toString();
			if(c_Class != null  && !c_Class.equals(s_Class)){
				mSpinnerClasses.setSelection(mListClasses.indexOf(c_Class));
			}
			if(c_Job != null && !c_Job.equals(s_Job)){
				mSpinnerJobs.setSelection(mListJobs.indexOf(c_Job));
			}
		}catch(Exception exc){}
	}

	/**
	 * Linear scan that returns the first key whose value equals the given one, or null when none
	 * matches. With duplicate values, the key HashMap iteration reaches first wins.
	 */
	private  String getKey(HashMap<String,String> mMap, String value) {
		for(String key:mMap.keySet()){
			String v = mMap.get(key);

			if(v.equals(value)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Each listener maps the picked label to its value and sends an update only when that value is
	 * non-empty and differs from the stored preference, so re-selecting the current entry sends
	 * nothing. The class listener keeps the stored job, and the job listener keeps the stored
	 * class. refresh(true) then forces the first full stat rebuild.
	 */
	private void init(){
		if(getActivity() == null || !isAdded()) return;
		// Code to run on GUI thread here
		final Revenge gEngine = ((Revenge)getActivity().getApplicationContext());
		mSpinnerClasses.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				String sClass = mClasses.get(mListClasses.get(position));
				String c_Class = (String) gEngine.getPreference("string", "class", "").toString();
				String c_Job = (String) gEngine.getPreference("string", "job", "").toString();
				if(!c_Class.equals(sClass) && !sClass.isEmpty()){
					Logger.d(TAG, sClass);
					requestClassJobUpdate(sClass, c_Job);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		mSpinnerJobs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				String sJob = mJobs.get(mListJobs.get(position));
				String c_Class = (String) gEngine.getPreference("string", "class", "").toString();
				String c_Job = (String) gEngine.getPreference("string", "job", "").toString();
				if(!c_Job.equals(sJob) && !sJob.isEmpty()){
					Logger.d(TAG, sJob);
					requestClassJobUpdate(c_Class, sJob);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		refresh(true);
	}

	/**
	 * Posts the new name together with the stored class and job to profile_update/<user_id> on the
	 * configured server; all three must be non-empty. The payload is the DataPack encoded with the
	 * stored "key" preference, sent as the "Data" parameter.
	 */
	private void requestProfileUpdate(final String name){
		if(getActivity() == null || !isAdded()) return;
		final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
		Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
		String key = gEngine.getPreference("string", "key", "").toString();
		final String c_class = gEngine.getPreference("string", "class", "").toString();
		final String c_job = gEngine.getPreference("string", "job", "").toString();
		if(!name.isEmpty() && !c_class.isEmpty() && !c_job.isEmpty()){
			setActIndVisibility(true);
			SimpleHttpTask shp = new SimpleHttpTask();
			DataPack dp = new DataPack();
			dp.put("Name", name);
			dp.put("Class", c_class);
			dp.put("Job", c_job);
			Object server = gEngine.getPreference("string", "server","");
			String url = "https://"+server+"/profile_update/"+userId;
			SimpleHttpRequest request = new SimpleHttpRequest("post", url);
			request.setParam("Data", dp.getData(key));
			shp.setOnResponseListener(new ITaskListener.OnResponseListener() {
				
				@Override
				public void onResponse(String response) {
					if(getActivity() == null || !isAdded()) return;
					setActIndVisibility(false);
					// A null response or "KO" is reported as the name already being taken;
					// otherwise the name is saved and the header and the MainActivity label are
					// updated.
					if(response == null || response.equals("KO")){
						Toast.makeText(getActivity(), getString(R.string.alert_name_used), Toast.LENGTH_SHORT).show();
						return;
					}else{
						gEngine.setPreference("string", "name", name);
						mNameText.setText(name);
						if(getActivity() instanceof MainActivity){
							((MainActivity)getActivity()).setNameUser(name);
						}
						Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFail() {
					if(getActivity() == null || !isAdded()) return;
					setActIndVisibility(false);
					Toast.makeText(getActivity(),getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			});
			shp.execute(request);
		}else{
			setActIndVisibility(false);
		}
	}

	/**
	 * Uses the same endpoint as the name update but sends the new class/job pair. On success the
	 * UI is not changed here: the pending flag is set and gEngine reloads the profile, which then
	 * arrives through poolOk or poolFail. On "KO", on failure or when a field is empty, the
	 * spinners revert through reInitSpinner once init has run, and an error toast is shown.
	 */
	private void requestClassJobUpdate(final String c_class, final String job){
		if(getActivity() == null || !isAdded()) return;
		final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
		Integer userId = (Integer) gEngine.getPreference("int", "user_id", 0);
		String key = gEngine.getPreference("string", "key", "").toString();
		String name = gEngine.getPreference("string", "name", "").toString();
		if(!name.isEmpty() && !c_class.isEmpty() && !job.isEmpty()){
			setActIndVisibility(true);
			SimpleHttpTask shp = new SimpleHttpTask();
			DataPack dp = new DataPack();
			dp.put("Class", c_class);
			dp.put("Job", job);
			dp.put("Name", name);
			Object server = gEngine.getPreference("string", "server","");
			String url = "https://"+server+"/profile_update/"+userId;
			SimpleHttpRequest request = new SimpleHttpRequest("post", url);
			request.setParam("Data", dp.getData(key));
			shp.setOnResponseListener(new ITaskListener.OnResponseListener() {

				@Override
				public void onResponse(String response) {
					if(response == null || response.equals("KO")){
						if(getActivity() == null || !isAdded()) return;
						if(alreadyInit) reInitSpinner();
						setActIndVisibility(false);
						Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
						return;
					}else{
						mChangeClassJobPending = true;
						gEngine.requestProfileInfo();
					}
				}

				@Override
				public void onFail() {
					if(getActivity() == null || !isAdded()) return;
					if(alreadyInit) reInitSpinner();
					setActIndVisibility(false);
					Toast.makeText(getActivity(),getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			});
			shp.execute(request);
		}else{
			if(alreadyInit) reInitSpinner();
			setActIndVisibility(false);
			Toast.makeText(getActivity(),getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * cache_class and cache_job record the pair the last full rebuild used. A non-forced call with
	 * an unchanged pair only redraws level and EXP from preferences, and only once alreadyInit is
	 * set. Any other call writes the new pair and rebuilds the rows and the avatar on a worker
	 * thread.
	 */
	private synchronized void refresh(final boolean force){
		final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
		final String c_race = (String) gEngine.getPreference("string", "class", "");
		final String c_job = (String) gEngine.getPreference("string", "job", "");
		final String str_c_race_cache = (String) gEngine.getPreference("string", "cache_class", "");
		final String str_c_job_cache = (String) gEngine.getPreference("string", "cache_job", "");
		final boolean c_race_cache = !c_race.equals(str_c_race_cache);
		final boolean c_job_cache = !c_job.equals(str_c_job_cache);
		Thread t;
		if(!force && !c_race_cache && !c_job_cache){
			if(alreadyInit){ 
				Integer exp = (Integer) gEngine.getPreference("int", "exp", 1);
				Integer lvl = gEngine.currentLevel(exp);
				Integer lvl_suc = gEngine.nextLevel(lvl);
				mTextEXP.setText(exp+" / "+lvl_suc);
				mProgressEXP.setMax(lvl_suc);
				mProgressEXP.setProgress(exp);
				mTextLVL.setText(getString(R.string.level)+" "+lvl);
			}
			return;
		}
		Logger.d(TAG, "Stats refresh "+c_race+" "+c_job);
		// The pair is cached before the worker starts, so a second non-forced call with the same
		// pair will not start another rebuild.
		gEngine.setPreference("string", "cache_class", c_race);
		gEngine.setPreference("string", "cache_job", c_job);
		t = new Thread() {
			public void run() {
				final HashMap mCurrentStats = gEngine.getCurrentStats("", "");
				final ArrayList<Parcelable> rows = new ArrayList<Parcelable>();
				
				Integer str = (Integer) mCurrentStats.get("str");
				Integer dex = (Integer) mCurrentStats.get("dex");
				Integer mnd = (Integer) mCurrentStats.get("mnd");
				final Integer con = (Integer) mCurrentStats.get("con");

				// Boosted value = base + equipment bonus; for example a base STR of 10 with mEqStr
				// 3 gives a row showing 10 and 13.
				final Integer newCON = con+mEqCon;
				final Integer newSTR = str+mEqStr;
				final Integer newDEX = dex+mEqDex;
				final Integer newMND = mnd+mEqMnd;
				
				rows.add(new Stats(1,"STR",str,newSTR,getString(R.string.str_descr)));
				rows.add(new Stats(2,"DEX",dex,newDEX,getString(R.string.dex_descr)));
				rows.add(new Stats(3,"MND",mnd,newMND,getString(R.string.mnd_descr)));
				rows.add(new Stats(4,"CON",con,newCON,getString(R.string.con_descr)));

				String resImg = gEngine.getMyAvatarRes("img", c_race, c_job);
				final Bitmap dImg = gEngine.drawAvatarBitmapByRes(resImg, true);
				
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isAdded() && getActivity() != null){
								// The first pass keeps the cached max HP and skips the toolbar
								// update; every later pass recomputes max HP from the new CON and
								// refreshes the toolbar.
								if(mFirst) {
									mMaxHp = gEngine.calcHpFromCon(newCON);
									gEngine.setPreference("int", "cache_max_hp", mMaxHp);
								}
								Integer exp = (Integer) mCurrentStats.get("exp");
								Integer lvl = gEngine.currentLevel(exp);
								Integer lvl_suc = gEngine.nextLevel(lvl);
								mTextEXP.setText(exp+" / "+lvl_suc);
								mProgressEXP.setMax(lvl_suc);
								mProgressEXP.setProgress(exp);
								mTextLVL.setText(getString(R.string.level)+" "+lvl);
								mDataSource.clear();
								mDataSource.addAll(rows);
								((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();

								if(dImg != null){
									mAvatar.setImageBitmap(dImg);
									Animation slideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.horizontal_left_in);
									mAvatar.startAnimation(slideAnim);
								}
								mRaceJobDescr.setText(raceJobDescr(c_race, c_job));
								if(mFirst && getActivity() instanceof MainActivity){
									((MainActivity)getActivity()).updateAvatarToolaBar();
									((MainActivity)getActivity()).updateLabelToolaBar();
								}
								mFirst = true;
								// A non-forced rebuild, as started from poolOk, also asks the
								// parent PlayerFragment to update the equipment with
								// refresh=false.
								if(!force) updateEquip(false);
							}
						}
					});
				}
				// Set on the worker thread once the UI work is posted, which can be before the
				// posted runnable has run.
				alreadyInit = true;
			}
		};
		t.start();
	}
	
	/**
	 * The description comes from the string resource named after the job plus "_descr", looked up
	 * in the app's own package.
	 */
	private String raceJobDescr(String race, String job){
		if(isAdded() && getActivity() != null){
			String packageName = getActivity().getPackageName();
			String id = job+"_descr";
			int did = getResources().getIdentifier(id, "string", packageName);
			String descr;
			descr = getString(did);
			if(descr != null) return descr;
		}
		return "";
	}

	/**
	 * Delegates to the parent PlayerFragment's indicator. If the parent is some other fragment,
	 * the cast exception is swallowed and nothing is shown.
	 */
	private void setActIndVisibility(boolean status){
		if(getActivity() != null && isAdded()){
        	try{
				PlayerFragment pf = (PlayerFragment) getParentFragment();
				if(pf != null) pf.setActIndVisibility(status);
        	}catch(Exception exc){}
		}
	}

	/**
	 * Applies equipment bonuses, but only when all four stat rows exist. When the weapon is
	 * "Bazooka", in any case, each bonus goes through gEngine.percentuale with factor mu =
	 * (SPECIAL_WEAPON1_P + 100) / 100. For example, a constant of 20 gives mu 1.2. The bonuses are
	 * kept in the fields and the preferences, so later refreshes and a recreated view apply them
	 * too.
	 */
	public synchronized void updateStats(Integer str, Integer dex, Integer mnd, Integer con, String weapon){
		if(getActivity() == null || !isAdded()) return;
		if(mDataSource == null || mDataSource.size() != 4) return;
		final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
		try{
			if(weapon.equalsIgnoreCase("Bazooka")){
				Float perc = Constants.SPECIAL_WEAPON1_P + 100.0F;
				Float mu = perc/100.0F;
				str = gEngine.percentuale(str, mu);
				dex = gEngine.percentuale(dex, mu);
				mnd = gEngine.percentuale(mnd, mu);
				con = gEngine.percentuale(con, mu);
			}
			mEqStr = str;
			mEqDex = dex;
			mEqMnd = mnd;
			mEqCon = con;
			gEngine.setPreference("int", "cache_eq_str", str);
			gEngine.setPreference("int", "cache_eq_dex", dex);
			gEngine.setPreference("int", "cache_eq_mnd", mnd);
			gEngine.setPreference("int", "cache_eq_con", con);
			int s = ((Stats)mDataSource.get(0)).getValue();
			int d = ((Stats)mDataSource.get(1)).getValue();
			int m = ((Stats)mDataSource.get(2)).getValue();
			// Total CON = row value + bonus. For example, 12 + 4 = 16, which then feeds
			// calcHpFromCon to give the new cached max HP.
			int c = ((Stats)mDataSource.get(3)).getValue()+con;
			((Stats)mDataSource.get(0)).setValue2(s+str);
			((Stats)mDataSource.get(1)).setValue2(d+dex);
			((Stats)mDataSource.get(2)).setValue2(m+mnd);
			((Stats)mDataSource.get(3)).setValue2(c);
			mMaxHp = gEngine.calcHpFromCon(c);
			gEngine.setPreference("int", "cache_max_hp", mMaxHp);
			((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();;
		}catch(Exception e){}
	}
	
	/**
	 * Forwards to the parent PlayerFragment; any failure, including a non-PlayerFragment parent,
	 * is swallowed.
	 */
	private synchronized void updateEquip(boolean refresh){
		if(getActivity() == null || !isAdded()) return;
       	try{
       		PlayerFragment pf = (PlayerFragment) getParentFragment();
       		if(pf != null) pf.updateEquip(refresh);
       	}catch(Exception exc){}
	}

	/**
	 * Handles a finished profile reload, once the first refresh has run: it re-syncs the spinners
	 * after the first pass and runs a non-forced refresh, which rebuilds only if class or job
	 * changed. It then hides the indicator left on by a class/job change. When ht is true, it
	 * shows the stats help overlay.
	 */
	public void poolOk(boolean ht) {
		if(getActivity() == null || !isAdded() || !alreadyInit) return;
		if(mFirst) reInitSpinner();
		refresh(false);
		if(mChangeClassJobPending){
			mChangeClassJobPending = false;
			setActIndVisibility(false);
			
		}
		if(ht) HelpManager.helpStat(this, (FrameLayout)mRootView);
	}

	/**
	 * Same as poolOk but without the refresh or the help overlay; the spinners fall back to the
	 * stored class and job.
	 */
	public void poolFail() {
		if(getActivity() == null || !isAdded() || !alreadyInit) return;
		if(mFirst) reInitSpinner();
		if(mChangeClassJobPending){
			mChangeClassJobPending = false;
			setActIndVisibility(false);
		}
	}

	public void didAppear() {
	}
	
}
