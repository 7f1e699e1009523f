package net.teltevia.revenge.building.factory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.lanrelor.pmlib.utils.DateUtils;

/**
 * The factory's work page: level, opening date, last access, number of accesses, whether the
 * factory is active (Enabled: its shop open) and the server's note. FactoryActivity fills it
 * from the /factory reply through refresh; it makes no request of its own.
 */
public class FactoryFragment1 extends Fragment {

    private TextView mTextLevel;
    private TextView mTextStartDate;
    private TextView mTextLastAccess;
    private TextView mTextNumAccess;
    private TextView mTextDescr;
    private ImageView mImgState;

    public FactoryFragment1() {

    }

    public static FactoryFragment1 newInstance(double lat, double lon, Integer level, Integer stClanId) {

        Bundle args = new Bundle();
        args.putDouble("lat", lat);
        args.putDouble("lon", lon);
        // putInt unboxes level and stClanId, so null ids throw here.
        args.putInt("level", level);
        args.putInt("st_clan_id", stClanId);

        FactoryFragment1 fragment = new FactoryFragment1();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_factory1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTextLevel = (TextView) view.findViewById(R.id.textLevel);
        mTextStartDate = (TextView) view.findViewById(R.id.textStartDate);
        mTextLastAccess = (TextView) view.findViewById(R.id.textLastAccess);
        mTextNumAccess = (TextView) view.findViewById(R.id.textNumAccess);
        mTextDescr = (TextView) view.findViewById(R.id.textDescr);
        mImgState = (ImageView) view.findViewById(R.id.imgState);

        // Until the first reply only the level passed by the activity is known.
        Bundle args = getArguments();
        if (args != null) {
            mTextLevel.setText(String.valueOf(args.getInt("level")));
        }
        mImgState.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the values of the /factory reply. Skipped while the page has no view.
     */
    public synchronized void refresh(Integer level, String startDate, String lastAccessDate, Integer numAccess, boolean enabled, String descr) {

        if (getActivity() != null && isAdded() && getView() != null) {

            mTextLevel.setText(String.valueOf(level));
            mTextStartDate.setText(formatDate(startDate));
            mTextLastAccess.setText(formatDate(lastAccessDate));
            mTextNumAccess.setText(String.valueOf(numAccess));

            // Blue thumb up while the factory is active, red thumb down otherwise, as on the
            // reward and team rows. Padding goes after the background, which can replace it.
            int p = Revenge.getSizeInPixels(getActivity(), 6);
            if (enabled) {
                mImgState.setBackgroundResource(R.drawable.circle_style_blue);
                mImgState.setImageResource(R.drawable.ic_thumb_up_white_48dp);
            } else {
                mImgState.setBackgroundResource(R.drawable.circle_style_red);
                mImgState.setImageResource(R.drawable.ic_thumb_down_white_48dp);
            }
            mImgState.setPadding(p, p, p, p);
            mImgState.setVisibility(View.VISIBLE);

            if (descr != null && !descr.isEmpty()) {
                mTextDescr.setText(descr);
                mTextDescr.setVisibility(View.VISIBLE);
            } else {
                mTextDescr.setText("");
                mTextDescr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty server date shows "-"; one that can't be read is shown as it came.
     */
    private String formatDate(String serverDate) {

        if (serverDate == null || serverDate.isEmpty()) {
            return "-";
        }
        Date date = DateUtils.getLocalDate(serverDate);
        if (date != null) {
            return DateUtils.getFullFormattedDate(getActivity(), date.getTime());
        }
        return serverDate;
    }
}
