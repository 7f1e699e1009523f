/*
 * Shows a two-slot team editor that puts the player's stats, plus cached equipment bonuses, beside
 * totals that also add the stats of joined team members. The player can fill or clear each slot
 * from the clan roster and save the team to the server. After the view is built, a 500 ms delay
 * runs init, which wires the list adapter and starts a chain: setCurrentStats fills the base
 * stats, requestClanUserList refreshes the roster, requestTeamInfo fetches the saved team, and
 * manageResponse writes it into the slots and totals. Each request sends a DataPack encrypted with
 * the stored "key" preference, and each reply is decrypted with the same key. mChanged links
 * editing to saving: edits set it, a fully parsed reply clears it, and the save button sends
 * nothing while it is false.
 */
package net.teltevia.revenge.team;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;

import net.teltevia.revenge.IProfileUpdate;
import net.teltevia.revenge.PoolManager;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.clan.Profile;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamFragment extends BaseFragment {

	private final static String TAG = "TeamFragment";

	private final static String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Position the list scrolls to when the layout manager is set up; 0 shows the first slot.
	 */
	private final int indexStart = 0;

	private TextView mBaseHpText;
	private TextView mBaseStrText;
	private TextView mBaseDexText;
	private TextView mBaseMndText;
	private TextView mBaseConText;

	private TextView mExtraHpText;
	private TextView mExtraStrText;
	private TextView mExtraDexText;
	private TextView mExtraMndText;
	private TextView mExtraConText;

	/**
	 * True when the slots may differ from the server's last reply, and the save button only sends
	 * while it is true. clearLabel and each view creation set it; only a fully parsed team reply
	 * in manageResponse clears it.
	 */
	private boolean mChanged = true;
	
	private RecyclerView mListView;
	/**
	 * The two team slots, index 0 for the first member and 1 for the second, which
	 * requestTeamUpdate and manageResponse read directly. Empty slots hold id 0. The MemberAdapter
	 * shares this list, so in-place edits only need a notify call.
	 */
	private ArrayList<Team> mDataSource;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static TeamFragment newInstance(int sectionNumber) {
		TeamFragment fragment = new TeamFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Slots are saved as a parcelable list so chosen members, including unsaved edits, survive
		// recreation and are read back in onCreateView.
		outState.putParcelableArrayList("mDataSource", mDataSource);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_team, container, false);
		
		// All setup needs the host activity; when the fragment is not attached, the bare inflated
		// layout is returned.
		if (isAdded()) {
			final Revenge gEngine =(Revenge) getActivity().getApplicationContext();
	
			initFragment(rootView);
			
			mChanged  = true;
	
			mBaseHpText = (TextView) rootView.findViewById(R.id.baseHp);
			mBaseStrText = (TextView) rootView.findViewById(R.id.baseStr);
			mBaseDexText = (TextView) rootView.findViewById(R.id.baseDex);
			mBaseMndText = (TextView) rootView.findViewById(R.id.baseMnd);
			mBaseConText = (TextView) rootView.findViewById(R.id.baseCon);
	
			mExtraHpText = (TextView) rootView.findViewById(R.id.extraHp);
			mExtraStrText = (TextView) rootView.findViewById(R.id.extraStr);
			mExtraDexText = (TextView) rootView.findViewById(R.id.extraDex);
			mExtraMndText = (TextView) rootView.findViewById(R.id.extraMnd);
			mExtraConText = (TextView) rootView.findViewById(R.id.extraCon);
	
			// On recreation the saved slots are reused. Otherwise two placeholder slots are built
			// and reset through setValuesItemToSlot, so each shows the select_member label with
			// zero stats.
			if (savedInstanceState != null) {
				mDataSource = savedInstanceState.getParcelableArrayList("mDataSource");
			} else {
				mDataSource = new ArrayList<Team>();
	
				Team t1 = new Team(0, "", "", "", "", 0, 0, 0, 0);
				Team t2 = new Team(0, "", "", "", "", 0, 0, 0, 0);
				
				setValuesItemToSlot(null, t1, false, "");
				setValuesItemToSlot(null, t2, false, "");
				
				mDataSource.add(t1);
				mDataSource.add(t2);
			}
	
			mListView = (RecyclerView) rootView.findViewById(R.id.list);
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			llm.scrollToPosition(indexStart);
			mListView.setLayoutManager(llm);
			mListView.setHasFixedSize(true);
	
			FloatingActionButton save = (FloatingActionButton) rootView.findViewById(R.id.btnSave);
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saving is skipped while nothing has changed since the last successful server
					// reply.
					if (mChanged)
						requestTeamUpdate();
				}
			});
			
			Animation vert = AnimationUtils.loadAnimation(getActivity(), 
					R.anim.vertical_bottom_in);
			save.startAnimation(vert);
			
			// Registered with this fragment as owner and removed in onDestroy. Each profile update
			// re-runs the pool manager and the help overlay, but only while the fragment is still
			// attached.
			gEngine.setOnProfileUpdateListener(
					this, new IProfileUpdate.OnProfileUpdateListener() {
						@Override
						public void onResponse(Integer id, String name, String race, String descr) {
							if (!isAdded() || getActivity() == null)
								return;

							PoolManager.manage(TeamFragment.this, false);
							HelpManager.helpTeam(TeamFragment.this, (FrameLayout) rootView);
						}
						@Override
						public void onFail() {}
					});
	
			// The indicator stays on until the request chain started by init ends, whether it
			// succeeds or fails.
			setActIndVisibility(true);
			
			// init runs after 500 ms. Attachment is checked again because the fragment may have
			// been detached during the wait.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null || ! isAdded())
						return;

					init();
				}			
			}, 500);
		}
		return rootView;
	}
	
	private void init() {
		if (getActivity() == null || ! isAdded())
			return;
		
		final Revenge gEngine =(Revenge) getActivity().getApplicationContext();

		// The adapter holds the same list object as mDataSource, so the slot edits below change
		// the shown items in place.
		final MemberAdapter arrayAdapter = new MemberAdapter(mDataSource);
		arrayAdapter.setOnAdapterClickListener(new MemberAdapter.OnAdapterClickListener() {
			@Override
			public void onItemLongClick(View view, final int position) {
				final Team slot = mDataSource.get(position);
				
				// A long press clears only a filled slot. The cleared slot shows the click_save
				// hint, and the totals become "?" because they no longer match the server.
				if (! slot.getId().equals(0)) {
					setValuesItemToSlot(
							null, slot, false,
							getString(R.string.click_save));
					arrayAdapter.notifyItemChanged(position);
					clearLabel();
				}
			}

			@Override
			public void onItemClick(View view, final int position) {
				
				final Team slot = mDataSource.get(position);
				
				final ArrayList<Parcelable> listItemsData = new ArrayList<Parcelable>();
				
				// Candidates are the clan members held by the application, minus the player and
				// anyone already in a slot, as decided by isInTeam.
				for (Parcelable p : gEngine.getMemberData()) {
					Profile m = (Profile) p;
					if (! isInTeam(m.getId())) {
						listItemsData.add(p);						
					}
				}
				
				// When no candidate is left, a hint dialog is shown instead of an empty choice
				// list.
				if (listItemsData.size() > 0) {
					final AlertDialog alertDialog = CustomDialog.
							alertMemberChoiceDialog((AppCompatActivity) getActivity(), 
									getString(R.string.title_choices), listItemsData);
		
					alertDialog.show();
		
					// Looked up after show(), once the dialog's content has been created.
					ListView lv = (ListView) alertDialog.findViewById(R.id.listView);
		
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View arg1, int which, long arg3) {
							Profile user = (Profile) listItemsData.get(which);
							// The chosen member starts with zero stats and the click_save hint.
							// Real stats arrive only after saving, when manageResponse rebuilds
							// both slots from the server reply.
							Team selected = new Team(
									user.getId(), user.getName(), getString(R.string.click_save),
									user.getRace(), user.getDescr(), 0, 0, 0, 0);
							setValuesItemToSlot(selected, slot, false, "");
							arrayAdapter.notifyItemChanged(position);
							clearLabel();
							alertDialog.dismiss();					
						}
					});
				} else {
					CustomDialog.alert(
							(AppCompatActivity) getActivity(), 
									getString(R.string.title_picciotti), getString(R.string.sugg_team)).show();
				}
			}
		});

		mListView.setAdapter(arrayAdapter);
		mListView.setItemAnimator(new DefaultItemAnimator());

		// Started only after the adapter is attached, because manageResponse notifies mListView's
		// adapter at the end of the chain.
		setCurrentStats();
	}
	
	/**
	 * Marks the totals as unknown and flags unsaved changes, so the save button will send.
	 */
	private void clearLabel() {
		mExtraHpText.setText("?");
		mExtraStrText.setText("?");
		mExtraDexText.setText("?");
		mExtraMndText.setText("?");
		mExtraConText.setText("?");
		mChanged = true;
	}
	
	/**
	 * Reads the player's stats on a worker thread, then adds the cached equipment bonuses on the
	 * UI thread. For example, con 10 with cache_eq_con 2 shows 12, and 12 is passed to
	 * calcHpFromCon for the HP cell.
	 */
	private void setCurrentStats() {
		if (getActivity() == null || ! isAdded())
			return;

		final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
		new Thread() {
			public void run() {
				// The map must hold str, dex, mnd and con entries, because each one is unboxed in
				// the sums below.
				final HashMap<String, Integer> stats = (HashMap) gEngine.getCurrentStats("", "");

				final Activity activity = getActivity();
				// The fragment can detach while the worker runs, so attachment is checked again
				// here and inside the UI-thread task.
				if (activity == null || ! isAdded())
					return;
				
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() == null || ! isAdded())
							return;
						
						int bonusStr = (Integer) gEngine.getPreference("int", "cache_eq_str", 0);
						int bonusDex = (Integer) gEngine.getPreference("int", "cache_eq_dex", 0);
						int bonusMnd = (Integer) gEngine.getPreference("int", "cache_eq_mnd", 0);
						int bonusCon = (Integer) gEngine.getPreference("int", "cache_eq_con", 0);
						
						int totHp = gEngine.calcHpFromCon(stats.get("con") + bonusCon);
						
						mBaseHpText.setText(String.valueOf(totHp));
						mBaseStrText.setText(String.valueOf(stats.get("str") + bonusStr));
						mBaseDexText.setText(String.valueOf(stats.get("dex") + bonusDex));
						mBaseMndText.setText(String.valueOf(stats.get("mnd") + bonusMnd));
						mBaseConText.setText(String.valueOf(stats.get("con") + bonusCon));

						// The totals show "-" until the team reply arrives and setTeamStats
						// replaces them.
						mExtraHpText.setText("-");
						mExtraStrText.setText("-");
						mExtraDexText.setText("-");
						mExtraMndText.setText("-");
						mExtraConText.setText("-");
						// Requested only now, so a fast reply's totals are not overwritten by these "-".
						requestClanUserList();
					}
				});
			}
		}.start();
	}	

	/**
	 * Builds the totals from the text of the base cells, which already include equipment bonuses,
	 * plus the team sums stored by manageResponse. Example: base str 12 and team_str 5 give 17. A
	 * non-numeric base cell throws, which the try block in manageResponse turns into the error
	 * toast.
	 */
	private void setTeamStats() {
		if (getActivity() == null || ! isAdded())
			return;

		final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

		Integer str = Integer.parseInt(mBaseStrText.getText().toString());
		Integer dex = Integer.parseInt(mBaseDexText.getText().toString());
		Integer mnd = Integer.parseInt(mBaseMndText.getText().toString());
		Integer con = Integer.parseInt(mBaseConText.getText().toString());

		Integer teamStr = (Integer) gEngine.getPreference("int", "team_str", 0);
		Integer teamDex = (Integer) gEngine.getPreference("int", "team_dex", 0);
		Integer teamMnd = (Integer) gEngine.getPreference("int", "team_mnd", 0);
		Integer teamCon = (Integer) gEngine.getPreference("int", "team_con", 0);
		
		int totHp = gEngine.calcHpFromCon(con + teamCon);

		mExtraHpText.setText(String.valueOf(totHp));
		mExtraStrText.setText(String.valueOf(str + teamStr));
		mExtraDexText.setText(String.valueOf(dex + teamDex));
		mExtraMndText.setText(String.valueOf(mnd + teamMnd));
		mExtraConText.setText(String.valueOf(con + teamCon));
	}
	
	/**
	 * The player's own id counts as in the team, so the player is never offered as a candidate.
	 * Empty slots hold id 0, so an id of 0 also returns true.
	 */
	private boolean isInTeam(Integer id) {
		if (id.equals((Integer) ((Revenge) getActivity().getApplicationContext())
				.getPreference("int", "user_id", 0)))
			return true;
		
		for (Parcelable p : mDataSource) {
			Team t = (Team) p;
			if (t.getId().equals(id))
				return true;
		}
		return false;
	}
	
	/**
	 * Scans the application's member list by id. It is used only when a server slot is copied with
	 * checkClan set.
	 */
	private boolean inClan(Integer id) {
        for (Parcelable p : ((Revenge) getActivity().getApplicationContext()).getMemberData()) {
            Profile m = (Profile) p;
            if (m.getId().equals(id)) {
                return true;
            }
        }
		return false;
	}
	
	/**
	 * Copies every field of s into the existing slot object t, so the adapter keeps the same item.
	 * When s is null, has an id of 0 or less, or checkClan is set and s is not in the roster, t is
	 * reset instead: id 0, the select_member name, the given descr, anon race and job, zero stats
	 * and joined 0.
	 */
	private void setValuesItemToSlot(Team s, Team t,
			boolean checkClan, String descr) {
		if (s == null || s.getId() <= 0 || 
				(checkClan && ! inClan(s.getId()))) {
			t.setId(0);
			t.setName(getString(R.string.select_member));
			t.setDescr(descr);
			t.setRace("anon");
			t.setJob("anon");
			t.setStr(0);
			t.setDex(0);
			t.setMnd(0);
			t.setCon(0);
			t.setJoined(0);
		} else {
			t.setId(s.getId());
			t.setName(s.getName());
			t.setDescr(s.getDescr());
			t.setRace(s.getRace());
			t.setJob(s.getJob());
			t.setStr(s.getStr());
			t.setDex(s.getDex());
			t.setMnd(s.getMnd());
			t.setCon(s.getCon());
			t.setJoined(s.getJoined());
		}
	}
	
	/**
	 * Posts the two slot ids to team_update, sending an empty slot as 0. Example: slots holding
	 * member 57 and nothing give Member1 "57" and Member2 "0". Any reply other than KO is parsed
	 * like a team fetch, so the server's version replaces the local slots.
	 */
	private void requestTeamUpdate() {
		if (getActivity() == null || ! isAdded())
			return;

		setActIndVisibility(true);

	    SimpleHttpTask task = new SimpleHttpTask();
	    final Revenge gEngine = ((Revenge) getActivity().getApplicationContext());
		Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
		final String key = gEngine.getPreference("string", "key", "").toString();
	
		Integer m1 = 0, m2 = 0;
		
		// With fewer than two slots, both ids stay 0.
		if (mDataSource.size() > 1) {
			Team t1 = mDataSource.get(0);
			Team t2 = mDataSource.get(1);
			
			if (t1.getId() > 0)
				m1 = t1.getId();
			if (t2.getId() > 0)
				m2 = t2.getId();
		}
				
		DataPack data = new DataPack();
		data.put("Member1", m1.toString());
		data.put("Member2", m2.toString());

		final String url = "https://" + 
				gEngine.getPreference("string", "server", "") + "/team_update/" + id;
        SimpleHttpRequest task_data = new SimpleHttpRequest("post", url);
        // DataPack encrypts the payload with the stored key, the same key used later to decrypt
        // the reply.
        task_data.setParam("Data", data.getData(key));
        
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				if (! isAdded())
					return;

				if (result != null && !result.equals("KO")) {
					manageResponse(result);
					// mChanged is false here only if manageResponse parsed the reply fully, so
					// "done" appears only on success. A parse failure shows its own error toast.
					if (! mChanged)
						Toast.makeText(getActivity(), 
								getString(R.string.done), Toast.LENGTH_SHORT).show();
				} else {
					setActIndVisibility(false);
					Toast.makeText(getActivity(),
							getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
				}
			}

			@Override
			public void onFail() {
				if (! isAdded())
					return;

				setActIndVisibility(false);
				Toast.makeText(getActivity(),
						getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
			}
        
        });
        
        task.execute(task_data);
	}
	
	/**
	 * Refreshes the clan roster before the team is fetched, so the candidate lists and the clan
	 * check in manageResponse see current members. A decrypted JSON array is stored on a worker
	 * thread, and that thread then calls requestTeamInfo. A KO or unreadable reply stores null and
	 * stops the chain with the indicator hidden.
	 */
	private void requestClanUserList() {
		if (getActivity() == null || ! isAdded())
			return;

	    final Revenge gEngine = ((Revenge) getActivity().getApplicationContext());

	    SimpleHttpTask task = new SimpleHttpTask();
	    Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
		final String key = gEngine.getPreference("string", "key", "").toString();
	
		DataPack data = new DataPack();
		// The endpoint needs no fields, but a dummy entry is still packed and encrypted as the
		// payload.
		data.put("Null", "0");

		final String url = "https://" + 
				gEngine.getPreference("string", "server", "") + "/clan_user_list/" + id;
        SimpleHttpRequest task_data = new SimpleHttpRequest("post", url);
        task_data.setParam("Data", data.getData(key));
        
        task.setOnResponseListener(new ITaskListener.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				if (! isAdded())
					return;
				
				if (result != null && !result.equals("KO")) {

					try {
						String resp = EncryptionUtils.decrypt(key, result);
	        			final JSONArray js_arr = new JSONArray(resp);

						new Thread() {
							public void run() {
			    				gEngine.storeMemberInfo(js_arr);
			    				requestTeamInfo();
							}
						}.start();
					} catch (Exception e) {
						e.printStackTrace();
						gEngine.storeMemberInfo(null);						
						setActIndVisibility(false);
					}
				} else {
					gEngine.storeMemberInfo(null);						
					setActIndVisibility(false);
				}
			}

			@Override
			public void onFail() {
				if (! isAdded())
					return;

				setActIndVisibility(false);
				Toast.makeText(getActivity(),
						getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
			}
        
        });
        
        task.execute(task_data);
	}
	
	
	/**
	 * Last step of the load chain: fetches this user's saved team and passes any non-KO reply to
	 * manageResponse.
	 */
	private void requestTeamInfo() {
		if (getActivity() == null || ! isAdded())
			return;

		SimpleHttpTask task = new SimpleHttpTask();
		final Revenge gEngine = ((Revenge) getActivity().getApplicationContext());
		Integer id = (Integer) gEngine.getPreference("int", "user_id", 0);
		String key = gEngine.getPreference("string", "key", "").toString();
	
		DataPack data = new DataPack();
		data.put("Null", "0");

		final String url = "https://" + 
				gEngine.getPreference("string", "server", "") + "/team/" + id;
		SimpleHttpRequest task_data = new SimpleHttpRequest("post", url);
		task_data.setParam("Data", data.getData(key));
		
		task.setOnResponseListener(new ITaskListener.OnResponseListener() {
			@Override
			public void onResponse(String result) {
				if (! isAdded())
					return;
				
				if (result != null && !result.equals("KO")) {
					manageResponse(result);
				} else {
					setActIndVisibility(false);
					Toast.makeText(getActivity(),
							getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
				}
			}

			@Override
			public void onFail() {
				if (! isAdded())
					return;

				setActIndVisibility(false);
				Toast.makeText(getActivity(),
						getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
			}
		});

		task.execute(task_data);
	}

	/**
	 * Decrypts the reply and reads two member records whose keys end in 1 and 2. A record with a
	 * member id of 0 or less becomes a placeholder. Both records are then copied into the existing
	 * slots, and a member no longer in the roster is cleared.
	 */
	private void manageResponse(String result) {
		if (getActivity() == null || ! isAdded())
			return;

		boolean error = false;
		
		try {
			final Revenge gEngine = ((Revenge) getActivity().getApplicationContext());
			String resp = EncryptionUtils.decrypt(gEngine.getPreference("string", "key", "").toString(), result);
			JSONObject json_data = new JSONObject(resp);
			Team t1, t2;
			Integer n1 = json_data.getInt("Member1");
			String s1 = json_data.getString("Name1");
			String c1 = json_data.getString("Class1");
			String j1 = json_data.getString("Job1");
			Integer r1 = json_data.getInt("Str1");
			Integer d1 = json_data.getInt("Dex1");
			Integer m1 = json_data.getInt("Mnd1");
			Integer o1 = json_data.getInt("Con1");				
			boolean k1 = json_data.getBoolean("Joined1");
			if (n1 > 0)
				t1 = new Team(n1, s1, getString(R.string.supp), c1, j1, r1, m1, d1, o1);
			else {
				t1 = new Team(0, "", "", "", "", 0, 0, 0, 0);
				setValuesItemToSlot(null, t1, false, "");
			}
			// The joined flag is stored as 1 or 0, and below it also decides whether this member's
			// stats count toward the totals.
			t1.setJoined(k1 ? 1 : 0);
			
			Integer n2 = json_data.getInt("Member2");
			String s2 = json_data.getString("Name2");
			String c2 = json_data.getString("Class2");
			String j2 = json_data.getString("Job2");
			Integer r2 = json_data.getInt("Str2");
			Integer d2 = json_data.getInt("Dex2");
			Integer m2 = json_data.getInt("Mnd2");
			Integer o2 = json_data.getInt("Con2");				
			boolean k2 = json_data.getBoolean("Joined2");
			if (n2 > 0)
				t2 = new Team(n2, s2, getString(R.string.supp), c2, j2, r2, m2, d2, o2);
			else {
				t2 = new Team(0, "", "", "", "", 0, 0, 0, 0);
				setValuesItemToSlot(null, t2, false, "");
			}
			t2.setJoined(k2 ? 1 : 0);
			
			// Both slots must exist; a shorter list throws and ends in the error toast below.
			Team slot1 = mDataSource.get(0);
			Team slot2 = mDataSource.get(1);
	
			setValuesItemToSlot(t1, slot1, true, "");
			setValuesItemToSlot(t2, slot2, true, "");
	
			mListView.getAdapter().notifyDataSetChanged();
	
			// Only joined members add to the team sums. Example: member 1 joined with str 5 and
			// member 2 not joined with str 7 give team_str 5. The sums use the reply's values even
			// when the clan check cleared that slot.
			int team_str = 0;
			int team_dex = 0;
			int team_mnd = 0;
			int team_con = 0;
	
			if (k1) {
				team_str += r1;
				team_dex += d1;
				team_mnd += m1;
				team_con += o1;
			}
			
			if (k2) {
				team_str += r2;
				team_dex += d2;
				team_mnd += m2;
				team_con += o2;
			}
	
			// Stored as preferences, where setTeamStats reads them back.
			gEngine.setPreference("int", "team_str", team_str);
			gEngine.setPreference("int", "team_dex", team_dex);
			gEngine.setPreference("int", "team_mnd", team_mnd);
			gEngine.setPreference("int", "team_con", team_con);
	
			setTeamStats();	
			setActIndVisibility(false);
			// Reached only when every step succeeded, so after any failure the save button stays
			// active.
			mChanged = false;
		} catch (Exception e) {
			error = true;
		}
		// Any failure, whether in decryption, a missing JSON key or a non-numeric stat cell, ends
		// here with the indicator hidden and a generic error.
		if (error) {
			setActIndVisibility(false);
			Toast.makeText(getActivity(),
					getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();		
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // PoolManager is called with true on resume; the profile update listener calls it with
	    // false.
	    PoolManager.manage(this, true);
	}

	@Override
	public void onDestroy() {
		((Revenge) getActivity().getApplicationContext()).clearOnProfileUpdateListener(this);
		super.onDestroy();
	}
}
