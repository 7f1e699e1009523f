/*
 * Shows a list of Profile records as a vertical RecyclerView page. newInstance stores the list in
 * the fragment's arguments, which Android keeps when it recreates the fragment. onViewCreated
 * reads the list back and builds a ProfileAdapter from it.
 */
package net.teltevia.revenge.clan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.teltevia.revenge.R;

/**
 * The {@link Fragment} used by each individual pager item.
 */
public class ClanDetailFragment extends Fragment {

    /**
     * Create pages through this method rather than the constructor; without arguments,
     * onViewCreated falls back to an empty list.
     */
    public static ClanDetailFragment newInstance(ArrayList<Profile> data) {
        final Bundle args = new Bundle();
        args.putParcelableArrayList("mDataSource", data);
        final ClanDetailFragment fragment = new ClanDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        ArrayList<Profile> dataSource = new ArrayList<>();
        if (args != null)
            dataSource = args.getParcelableArrayList("mDataSource");

        RecyclerView recyclerView = view.findViewById(R.id.listData);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to the adapter's content do not alter the view's own
        // size, so it can skip a full layout pass when they happen.
        recyclerView.setHasFixedSize(true);
        ProfileAdapter adapter = new ProfileAdapter(dataSource);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
}
