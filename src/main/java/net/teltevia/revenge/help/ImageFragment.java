/*
 * Displays one page of the help guide: a picture downloaded by name and its caption, both revealed
 * with a fade once the picture arrives. Page data comes only from the arguments bundle built by
 * newInstance. On the last page a next button records that the help for this tag has been opened
 * and asks MainActivity to navigate to that tag's item.
 */
package net.teltevia.revenge.help;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.teltevia.revenge.MainActivity;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.BaseFragment;
import net.teltevia.revenge.utils.FontTextView;

public class ImageFragment extends BaseFragment {

    private static final String TAG = "ImageFragment";
    /**
     * Navigation item id for this guide; 0 when no arguments were supplied.
     */
    private Integer mTag;

    /**
     * Packs the page data into the arguments bundle, which onCreateView reads back under the same
     * keys.
     */
    public static ImageFragment newInstance(Integer tag, String imageUrl, String descr, boolean isLast) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putInt("tag", tag);
        args.putString("image", imageUrl);
        args.putString("image", imageUrl);
        args.putString("descr", descr);
        args.putBoolean("last", isLast);
        fragment.setArguments(args);
        return fragment;
    }

    public ImageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_image, container, false);
        // A detached fragment returns the bare layout without loading anything.
        if (!isAdded()) {
            return view;
        }
        final Revenge gEngine = (Revenge) getActivity().getApplicationContext();
        initFragment(view);
        String helpImage = null;
        String imageDescr = null;
        boolean isLast = false;
        Bundle b = getArguments();
        if (b != null) {
            // Missing keys in a present bundle give 0, null and false through the Bundle getters.
            mTag = b.getInt("tag");
            helpImage = b.getString("image");
            imageDescr = b.getString("descr");
            isLast = b.getBoolean("last");
        } else {
            mTag = 0;
        }
        final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // Image and caption stay hidden until the download succeeds, so the caption never shows
        // without its picture.
        imageView.setVisibility(View.GONE);

        final FontTextView textView = (FontTextView) view.findViewById(R.id.imageDescr);
        textView.setVisibility(View.GONE);
        if (imageDescr != null)
            textView.setText(imageDescr);

        // The activity indicator is cleared only on a successful download; with no image name or a
        // failed download it stays on.
        setActIndVisibility(true);
        if (helpImage != null) {
            final String hi = helpImage;
            // Network access runs on a worker thread; the UI changes are posted back through
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    try {
                        is = new URL(
                                "https://" + "guide-host.example".replace(":8485", "") +
                                        "/rog/guide/images/" + hi + ".png").openConnection().getInputStream();
                        // decodeStream returns null for data it cannot decode, which is treated
                        // the same as a missing activity: nothing is shown.
                        final Bitmap bmp = BitmapFactory.decodeStream(is);
                        final Activity activity = getActivity();
                        // A null activity means the fragment has been detached, so there is no UI
                        // thread to post to.
                        if (bmp != null && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bmp);
                                    Animation anim = AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fade);
                                    imageView.startAnimation(anim);
                                    imageView.setVisibility(View.VISIBLE);
                                    anim = AnimationUtils.loadAnimation(textView.getContext(), R.anim.fade);
                                    textView.startAnimation(anim);
                                    textView.setVisibility(View.VISIBLE);
                                    setActIndVisibility(false);
                                }
                            });
                        }
                    } catch (IOException e) {
                        // Failures are only logged; the indicator stays visible and the image
                        // stays hidden.
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether decoding succeeded or threw.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                }
            }).start();
        }

        final FloatingActionButton btnNext = (FloatingActionButton) view.findViewById(R.id.btnNext);
        // Only the last page gets a visible button with a click handler.
        if (isLast) {
            btnNext.setVisibility(View.VISIBLE);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores 1 under a key per tag, e.g. "count_help_opened_7", then casts the
                    // host to MainActivity to select that drawer item.
                    gEngine.setPreference("int", "count_help_opened_" + String.valueOf(mTag), 1);
                    ((MainActivity) getActivity()).onNavigationDrawerItemSelected(mTag, true);
                }
            });
        }
        return view;
    }
}
