/*
 * Shows the player's craftable recipes in a vertical list and sends a craft request to the game
 * server when one is picked. The recipe list is passed in the fragment arguments by newInstance,
 * read back in onCreateView and handed to the adapter. initAdapter adds a click handler that
 * checks the player's level and the recipe's materials before asking for confirmation.
 * requestCraft then posts an encrypted data pack and turns the server's text reply into toasts or
 * dialogs. Refreshing and the progress indicator both go through the parent CraftFragment, so
 * those calls only take effect when this fragment is nested in one.
 */
package net.teltevia.revenge.craft;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.help.HelpManager;
import net.teltevia.revenge.utils.CustomDialog;
import net.teltevia.revenge.utils.DataPack;
import net.lanrelor.pmlib.net.http.ITaskListener;
import net.lanrelor.pmlib.net.http.SimpleHttpRequest;
import net.lanrelor.pmlib.net.http.SimpleHttpTask;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.ColorUtils;
import net.lanrelor.pmlib.utils.EncryptionUtils;

import org.json.JSONObject;

/**
 * Classe View Recupero Ricette.
 */
public class RecipeFragment extends Fragment {

	/**
	 * Debug TAG.
	 */
	private static final String TAG = "RecipeFragment";

	/**
	 * Istanza UI per la lista.
	 */
	private RecyclerView mListView;

	/**
	 * View radice del fragment.
	 */
	private View mRootView;

	/**
	 * Lista ricette.
	 */
	private ArrayList<Recipe> mDataSource;

	/**
	 * Istanza di RecipeFragment.
	 * 
	 * @param data lista ricette.
	 * @return RecipeFragment.
	 */
	public static RecipeFragment newInstance(ArrayList<Recipe> data) {
		RecipeFragment f = new RecipeFragment();
		Bundle args = new Bundle();
		// The key "mDataSource" must match the one onCreateView reads. Keeping the list in the
		// arguments Bundle lets it come back when the system re-creates the fragment.
		args.putParcelableArrayList("mDataSource", data);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Load view.
		mRootView = inflater.inflate(R.layout.fragment_recipe, container, false);
		
		// The block below needs getActivity() and resources, so it runs only while the fragment is
		// attached.
		if (isAdded()) {
			// Get arguments passed to Fragment.
			Bundle bundle = getArguments();
			if (bundle != null) {
				mDataSource = bundle.getParcelableArrayList("mDataSource");
			} else {
				// Default data source.
				mDataSource = new ArrayList<Recipe>();
			}

			// Get prefs preference.
			String name_job = (String) ((Revenge)getActivity().getApplicationContext()).getPreference("string", "job", "");
			int name_job_id = getResources().getIdentifier(name_job, "string", getActivity().getPackageName());
			// The job preference holds the name of a string resource. getIdentifier resolves that
			// name to an id, so the job's localized label can be shown.
			name_job = getString(name_job_id);

			// Set prof text.
			TextView txt = (TextView) mRootView.findViewById(R.id.prof);
			txt.setText(name_job.toLowerCase());

			// Prepare ListView.
			mListView = (RecyclerView) mRootView.findViewById(R.id.listItem);

			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			// The list starts scrolled to the first recipe.
			llm.scrollToPosition(0);
			
			mListView.setLayoutManager(llm);
			// Tells RecyclerView that adapter changes never change its own size, so it can skip a
			// full relayout.
			mListView.setHasFixedSize(true);
			// Create and set RecipeAdapter.
			mListView.setAdapter(initAdapter());
			mListView.setItemAnimator(new DefaultItemAnimator());
		}

		return mRootView;
	}

	/**
	 * Inizializzza RecipeAdapter ed eventi.
	 * 
	 * @return RecipeAdapter.
	 */
	private RecipeAdapter initAdapter() {

		// The same guard as onCreateView; without an activity there are no resources to build
		// drawables from.
		if (getActivity() != null && isAdded()) {
			final Revenge gEngine = (Revenge)getActivity().getApplicationContext();
			final RecipeAdapter adp = new RecipeAdapter(mDataSource);
			// Set drawable.
			int draw = 1;
			// Fills the nine material slots, numbered 1 to 9. Slot i takes its tint from the color
			// resource "mat"+i and its image from "mat_item"+i; for i = 3 that is color mat3 and
			// image mat_item3, stored with setMat1(3, ...).
			for (int i=draw; i<=9; i++) {
				if (i > 0) {
					int rid = getResources().getIdentifier("mat" + i, "color", getActivity().getPackageName());
					// The color resource is read as a hex string and made fully opaque with alpha
					// 255.
					int colore = ColorUtils.adjustAlphaFromHex(getResources().getString(rid), 255);
					Bitmap b = gEngine.drawItemSmallForRow("mat_item" + i, colore);
					// When no bitmap can be drawn for a slot, that slot is left without a
					// drawable.
					if(b != null) {
						adp.setMat1(i, new BitmapDrawable(getResources(), b));
					}
				}
			}
			adp.setOnAdapterClickListener(new RecipeAdapter.OnAdapterClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// Experience defaults to 1 when not yet stored; currentLevel turns it into a
					// level.
					Integer iLv = (Integer)gEngine.getPreference("int", "exp", 1);

					int lv = gEngine.currentLevel(iLv);

					// The adapter was built on this same list, so the clicked position indexes the
					// same recipe.
					final Recipe recipe = (Recipe) mDataSource.get(position);
					// The checks run in order: too low a level, then missing materials (enabled ==
					// 0), then confirmation. A level-4 player tapping a level-5 recipe gets the
					// level alert with "5".
					if (lv < recipe.getLevel()) {
						// Alert Level not enabled.
						CustomDialog.alert((AppCompatActivity)getActivity(), getString(R.string.title_picciotti), getString(R.string.alert_level, String.valueOf(recipe.getLevel()))).show();
					} else {
						if (recipe.getEnabled() == 0) {
							CustomDialog.alert((AppCompatActivity)getActivity(), getString(R.string.title_picciotti), getString(R.string.alert_mat)).show();
						} else {
							CustomDialog.alertYesNo((AppCompatActivity)getActivity(), getString(R.string.title_picciotti), getString(R.string.message_craft), new DialogUtils.OnAlertDialogListener() {

								@Override
								public void onOk(String msg) {
									// Only confirming sends the request; cancelling does nothing.
									requestCraft(recipe.getName());
								}

								@Override
								public void onCancel(String msg) {
								}
							}).show();
						}
					}
				}

				@Override
				public void onItemLongClick(View v, int position) { }
			});
			return adp;
		}
		return null;
	}

	/**
	 * Richiede la creazione di un nuovo item.
	 * 
	 * @param p nome ricetta.
	 */
	private void requestCraft(String p) {
		if (getActivity() != null && isAdded()) {
			// Prepare task and request.
			SimpleHttpTask task = new SimpleHttpTask();
	
			// Show progress dialog.
			setActIndVisibility(true);

			// Get values to pass in POST data.
			final Revenge gEngine = (Revenge)getActivity().getApplicationContext();

			// Analytics event track.
			gEngine.trackEvent("recipe", "craft", "");

			// The key seals the outgoing data pack and also decrypts the success reply.
			final Integer user_id = (Integer) gEngine.getPreference("int", "user_id", 0);
			final String key = gEngine.getPreference("string", "key", "").toString();

			// Create data pack.
			DataPack dp = new DataPack();
			// The payload carries only the recipe name.
			dp.put("ItemName", p);

			// Create request.
			SimpleHttpRequest shr = new SimpleHttpRequest("post", "https://" + gEngine.getPreference("string", "server", "") + "/craft/" + user_id);
			// Add parameters to POST request.
			shr.setParam("Data", dp.getData(key));

			// Replies are plain status words matched exactly. KO and NOT_CREATE, like success,
			// reload the lists through the parent. NOT_STOCK, NOT_STATUS and NOT_MAT only hide the
			// progress indicator and show a toast.
			task.setOnResponseListener(new ITaskListener.OnResponseListener() {

				@Override
				public void onResponse(String result) {
					// The reply can arrive after the fragment has left its activity; UI calls are
					// skipped then.
					if (getActivity() != null && isAdded()) {
						if (result != null && result.equals("KO")) {
							refreshAll();
							Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
						} else if (result != null && result.equals("NOT_CREATE")) {
							refreshAll();
							CustomDialog.alertNotice((AppCompatActivity)getActivity(), getString(R.string.title_picciotti),
									getString(R.string.alert_not_create), getString(R.string.message_item_not_create),
									false, null).show();
						} else if (result != null && result.equals("NOT_STOCK")) {
							setActIndVisibility(false);
							Toast.makeText(getActivity(), getString(R.string.alert_inv_full_error), Toast.LENGTH_SHORT).show();
						} else if (result != null && result.equals("NOT_STATUS")) {
							setActIndVisibility(false);
							Toast.makeText(getActivity(), getString(R.string.alert_level_gen), Toast.LENGTH_SHORT).show();
						} else if (result != null && result.equals("NOT_MAT")) {
							setActIndVisibility(false);
							Toast.makeText(getActivity(), getString(R.string.alert_mat), Toast.LENGTH_SHORT).show();
						} else {
							// Any reply that is not one of the status words is treated as the
							// encrypted JSON result.
							refreshAll();
							try {
								final String decrypted = EncryptionUtils.decrypt(key, result);
								JSONObject json = new JSONObject(decrypted);
								// getInt and getBoolean throw when Exp, LevelUP or LevelGift is
								// missing. That exception, like a failed decrypt, lands in the
								// catch below.
								Integer exp = json.getInt("Exp");
								Boolean lv = json.getBoolean("LevelUP");
								Integer pg = json.getInt("LevelGift");

								String message = "";
								// On a level-up the message includes the gift count; LevelGift 3
								// formats craft_item_reward with "3".
								if (lv) {
									// Level UP!.
									message = getString(R.string.craft_item_reward, String.valueOf(pg));
								} else {
									message = getString(R.string.message_item_create);
								}

								// While the reward named by gs_reward18 is not done, each
								// successful craft records "reward18_pending".
								if (! gEngine.isDone(getString(R.string.gs_reward18))) {
									gEngine.setPending("reward18_pending");
								}

								// Show dialog.
								CustomDialog.alertNotice((AppCompatActivity)getActivity(), getString(R.string.title_picciotti),
										getString(R.string.alert_create), message, true, lv,
										true, exp, null).show();
							} catch (Exception e) {
								// A reply that cannot be decrypted or parsed shows only the
								// generic error.
								Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}

				@Override
				public void onFail() {
					if (getActivity() != null && isAdded()) {
						// A transport failure leaves the lists as they are and only hides the
						// indicator.
						setActIndVisibility(false);
						// Show alert.
						Toast.makeText(getActivity(), getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The outcome comes back through the listener set above.
			task.execute(shr);
		}
	}

	/**
	 * Aggiorna l'altra lista.
	 */
	private void refreshAll() {
		// Refresh sister list.
		if (getActivity() != null && isAdded()) {
			// If the parent is missing or is not a CraftFragment, the cast fails and the exception
			// is swallowed, so nothing is refreshed.
			try {
				((CraftFragment)getParentFragment()).refresh();
			} catch (Exception e) { }
		}
	}

	/**
	 * Esegue il refresh della lista.
	 */
	public synchronized void refresh() {
		if (getActivity() != null && isAdded()) {
			// Rebinds every row from mDataSource without reloading the list itself.
			mListView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Imposta la visibilita' dell'ActionBar Indicator.
	 * 
	 * @param v true: visibile, false: invisibile.
	 */
	private void setActIndVisibility(boolean v) {
		if (getActivity() != null && isAdded()) {
			// Like refreshAll, this silently does nothing when the parent is not a CraftFragment.
			try {
				((CraftFragment)getParentFragment()).setActIndVisibility(v);
			} catch (Exception e) { }
		}
	}

	public void poolOk(boolean v) {
		if (getActivity() != null && isAdded()) {
			// The help overlay needs the root of fragment_recipe to be a FrameLayout, or the cast
			// throws.
			if (v) {
				// Show help.
				HelpManager.helpRecipe(this, (FrameLayout)mRootView);
			}
		}
	}
	/**
	 * A failure needs no action here.
	 */
	public void poolFail() { }
}
