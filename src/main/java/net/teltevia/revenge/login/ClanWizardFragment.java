/*
 * Runs the clan step of the wizard: name and full-name fields, an optional sponsor field, and a
 * logo made from an icon number and a color. The icon number and color are kept as the "clan_name"
 * (number as text) and "clan_color" preferences. onCreateView seeds both with random values if
 * unset, draws the logo, and on a fresh start fills mListIcons with drawable ids on a background
 * thread. Tapping the logo offers an icon grid or a color picker, and each pick stores both
 * preferences and redraws. The next button checks the two names and passes the stored class and
 * job codes, plus the sponsor, to the activity's checkAccount.
 */
package net.teltevia.revenge.login;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;
import afzkl.development.colorpickerview.view.ColorPickerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.lanrelor.pmlib.ui.DialogUtils;
import net.lanrelor.pmlib.utils.MathUtils;

public class ClanWizardFragment extends Fragment {

    // debug
    private static final String TAG = "ClanWizardFragment";

    // ctrls
    private EditText mNameText;
    private EditText mClanFullNameText;
    private EditText mSponsorText;
    private ImageView mClanLogo;

    /**
     * Drawable ids for icon1 to icon1714 in order, so index i holds icon i+1. Filled by
     * mIconsThread and read only after waitForIcons.
     */
    private ArrayList<Integer> mListIcons;
    /**
     * Stays null when the list comes from saved state, so waitForIcons then returns at once.
     */
    private Thread mIconsThread;
    /**
     * Despite its name this holds an ARGB color int, not an index. mListItemIndex holds the
     * 1-based icon number.
     */
    private int mColorIndex;
    private int mListItemIndex;

    public static ClanWizardFragment newInstance() {
        Bundle args = new Bundle();
        ClanWizardFragment fragment = new ClanWizardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Joins the loader before saving, so the bundle gets the whole icon list rather than a
        // partly filled one.
        waitForIcons();
        // Always call the superclass so it can save the view hierarchy state
        outState.putIntegerArrayList("mListIcons", mListIcons);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragView = inflater.inflate(R.layout.fragment_wizard_clan, container, false);

        // Find content views
        mNameText = (EditText) fragView.findViewById(R.id.nameText);
        mClanFullNameText = (EditText) fragView.findViewById(R.id.clanFullNameText);
        mSponsorText = (EditText) fragView.findViewById(R.id.sponsor);
        mClanLogo = (ImageView) fragView.findViewById(R.id.logoBtn);

        // Global app
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // restore preferences
        mNameText.setText(gEngine.getPreference("string", "name", "").toString());
        mClanFullNameText.setText(gEngine.getPreference("string", "clan_full_name", "").toString());

        // These random values are used only when no clan_name or clan_color is stored yet. Alpha
        // is fixed at 255, so the default color is opaque.
        int randomTxtPic = MathUtils.random(1, 1714);
        int randomColor = Color.argb(255, MathUtils.random(0, 255), MathUtils.random(0, 255), MathUtils.random(0, 255));

        String clan_name = gEngine.getPreference("string", "clan_name", String.valueOf(randomTxtPic)).toString();
        int clan_color = (int) gEngine.getPreference("int", "clan_color", randomColor);

        // save default, just in case
        gEngine.setPreference("string", "clan_name", clan_name);
        gEngine.setPreference("int", "clan_color", clan_color);

        // clan_name must parse as an int. This class only ever stores it through String.valueOf of
        // an int.
        mListItemIndex = Integer.parseInt(clan_name);
        mColorIndex = clan_color;

        // draw logo
        Bitmap logoBm = gEngine.drawLogoBig(mListItemIndex, mColorIndex);
        if (logoBm != null) {
            BitmapDrawable drw = new BitmapDrawable(getResources(), logoBm);
            mClanLogo.setImageDrawable(drw);
        }

        // init
        if (savedInstanceState != null) {
            // After recreation the saved list is reused and no loader thread starts.
            mListIcons = savedInstanceState.getIntegerArrayList("mListIcons");
        } else {
            mListIcons = new ArrayList<Integer>();

            // init list with icons
            mIconsThread = new Thread() {
                public void run() {

                    // getIdentifier returns 0 for a name it cannot find, and that 0 is still
                    // added, so each position keeps matching its icon number.
                    String pkg = getActivity().getPackageName();

                    for (int i = 1; i <= 1714; i++) {
                        int res = getResources().getIdentifier("icon" + i,
                                "drawable", pkg);
                        mListIcons.add(res);
                    }

                }
            };
            mIconsThread.start();
        }

        // onOk compares the chosen text with the logo title. Any other choice opens the color
        // picker.
        final ArrayList<String> listItems = new ArrayList<String>();
        listItems.add(getString(R.string.title_pick_logo));
        listItems.add(getString(R.string.title_pick_color));

        // set listener
        mClanLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Also saves both name fields to preferences before a dialog opens.
                onCloseKeyboard();

                // show code choice dialog
                DialogUtils.alertChoiceDialog((AppCompatActivity) getActivity(), getString(R.string.title_choices), listItems, new DialogUtils.OnAlertDialogListener() {
                    @Override
                    public void onOk(String value) {

                        if (value.equals(getString(R.string.title_pick_logo))) {

                            // show alert list icon
                            waitForIcons();
                            // Blocks the UI thread until the icon loader finishes, so the grid
                            // gets the full list.
                            DialogUtils.alertGridDrawableDialog((AppCompatActivity) getActivity(), getString(R.string.title_pick_logo), mListIcons, -1,  new DialogUtils.OnAlertDialogListener() {
                                @Override
                                public void onOk(String value) {

                                    // The grid reports a 0-based position. For example, value "0"
                                    // becomes icon number 1, which matches icon1.
                                    mListItemIndex = Integer.parseInt(value) + 1;

                                    // save default, just in case
                                    gEngine.setPreference("string", "clan_name", String.valueOf(mListItemIndex));
                                    // Both preferences are written together, so clan_name and
                                    // clan_color always describe the logo on screen.
                                    gEngine.setPreference("int", "clan_color", mColorIndex);

                                    // draw logo
                                    Bitmap logoBm = gEngine.drawLogoBig(mListItemIndex, mColorIndex);
                                    if (logoBm != null) {
                                        BitmapDrawable drw = new BitmapDrawable(getResources(), logoBm);
                                        mClanLogo.setImageDrawable(drw);
                                    }

                                }

                                @Override
                                public void onCancel(String value) {
                                    return;
                                }
                            }).show();

                        } else {

                            // show alert color picker
                            final ColorPickerDialog colorPickerDlg = new ColorPickerDialog(getActivity(), getString(R.string.title_pick_color), mColorIndex);
                            colorPickerDlg.setOnColorDialogListener(new ColorPickerView.OnColorDialogListener() {

                                @Override
                                public void onOk() {
                                    // Replaces the color but keeps the current icon number.
                                    mColorIndex = colorPickerDlg.getColor();

                                    // save default, just in case
                                    gEngine.setPreference("int", "clan_color", mColorIndex);
                                    gEngine.setPreference("string", "clan_name", String.valueOf(mListItemIndex));

                                    // draw logo
                                    Bitmap logoBm = gEngine.drawLogoBig(mListItemIndex, mColorIndex);
                                    if (logoBm != null) {
                                        BitmapDrawable drw = new BitmapDrawable(getResources(), logoBm);
                                        mClanLogo.setImageDrawable(drw);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    return;
                                }

                            });

                            // The picker starts from mColorIndex and offers no alpha control.
                            colorPickerDlg.setAlphaSliderVisible(false);

                            colorPickerDlg.show();

                        }

                    }

                    @Override
                    public void onCancel(String value) {
                        return;
                    }

                }).show();

            }

        });

        FloatingActionButton btnNext = (FloatingActionButton) fragView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Saves the typed names before they are validated.
                onCloseKeyboard();

                // check inputs
                String name = mNameText.getText().toString();
                String clan_full_name = mClanFullNameText.getText().toString();
                String sponsor = mSponsorText.getText().toString();

                // check param
                if (name.isEmpty()) {
                    // The name is checked first, then the full name. Each failure shows a toast
                    // and stops, while an empty sponsor is accepted.
                    Toast.makeText(getActivity(), getString(R.string.alert_fields_wiz2_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (clan_full_name.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.alert_fields_wiz1_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // get preferences
                String class_code = gEngine.getPreference("string", "class", "")
                        .toString();
                // The class and job codes are the preferences written by the character step. An
                // empty string is passed when none is stored.
                String job_code = gEngine.getPreference("string", "job", "")
                        .toString();

                // check identity
                ((WizardMainActivity) getActivity()).checkAccount(class_code, job_code, sponsor);

            }

        });

        // return content view
        return fragView;
    }

    /** The icon list is filled by a background thread: wait for it, so the list is read whole. */
    private void waitForIcons() {
        try {
            if (mIconsThread != null) mIconsThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers. In that case the icon list may still be
            // incomplete.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hides the soft keyboard for each name field and stores its text as the "clan_full_name" or
     * "name" preference. Typed values are kept even if the user never presses next.
     */
    private void onCloseKeyboard() {
        // Global app
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();

        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity() != null && isAdded() && imm != null && mClanFullNameText != null) {
            imm.hideSoftInputFromWindow(mClanFullNameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            gEngine.setPreference("string", "clan_full_name", mClanFullNameText.getText().toString());
        }

        // hide soft keyboard
        if (getActivity() != null && isAdded() && imm != null && mNameText != null) {
            imm.hideSoftInputFromWindow(mNameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            gEngine.setPreference("string", "name", mNameText.getText().toString());
        }
    }

}
