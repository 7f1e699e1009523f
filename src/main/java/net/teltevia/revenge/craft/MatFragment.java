/*
 * Lists the material rows passed in through its arguments in a vertical RecyclerView backed by
 * MatAdapter. CraftFragment creates it through newInstance and calls refresh after updating counts
 * so the adapter rebinds. It also calls poolOk, which shows the materials help overlay when this
 * page is the selected one.
 */
package net.teltevia.revenge.craft;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.building.factory.Mat;
import net.teltevia.revenge.building.factory.MatAdapter;
import net.teltevia.revenge.help.HelpManager;

public class MatFragment extends Fragment {
	private static final String TAG = "MatFragment";
	private View mRootView;
	
	private RecyclerView mListView;
	private ArrayList<Mat> mDataSource;
	
	/**
	 * The list is stored as a parcelable array under "mDataSource", the key that onCreateView
	 * reads back.
	 */
	public static MatFragment newInstance(ArrayList<Mat> dataSource) {
		MatFragment fragment = new MatFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("mDataSource", dataSource);
		fragment.setArguments(args);
		return fragment;
	}
	
	public MatFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_mat, container, false);
		
		if (isAdded()) {
			final Bundle arg = getArguments();
			if (arg != null) {
				// Without arguments, the fragment falls back to an empty list.
				mDataSource = arg.getParcelableArrayList("mDataSource");
			} else {
				mDataSource = new ArrayList<Mat>();
			}
			
	        mListView = (RecyclerView) mRootView.findViewById(R.id.listItem);
	        LinearLayoutManager lManager = new LinearLayoutManager(getActivity());
	        lManager.setOrientation(LinearLayoutManager.VERTICAL);
	        lManager.scrollToPosition(0);
	        mListView.setLayoutManager(lManager);
	        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's
	        // content changes.
	        mListView.setHasFixedSize(true);
	        mListView.setAdapter(initAdapter());
	        mListView.setItemAnimator(new DefaultItemAnimator());
		}
		return mRootView;
	}
    
    private MatAdapter initAdapter() {
		if (getActivity() != null && isAdded()) {
			return new MatAdapter(mDataSource);
		}
		return null;
    }
	
	/**
	 * Requires onCreateView to have run. It only rebinds rows; the data comes from the list bound
	 * when the view was created.
	 */
	public synchronized void refresh() {
		if (getActivity() != null && isAdded()) {
			mListView.getAdapter().notifyDataSetChanged();
		}
	}
	
	/** Progress ind. **/
	private void setActIndVisibility(boolean show) {
		if (getActivity() != null && isAdded()) {
			try {
				CraftFragment parent = (CraftFragment) getParentFragment();
				if (parent != null) {
					parent.setActIndVisibility(show);
				}
			} catch (Exception e) {
				//do nothing!
			}
		}
	}
	
	/** Pool result **/
	public void poolOk(boolean isTabSelected) {
		if (getActivity() != null && isAdded()) {
			if (isTabSelected) {
				// The root view is cast to FrameLayout for HelpManager, so the fragment_mat
				// layout's root must be a FrameLayout.
				HelpManager.helpMat(this, (FrameLayout) mRootView);
			}
		}
	}
	public void poolFail() {
	}
}
