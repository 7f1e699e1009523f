/*
 * Fragment counterpart of AdmobActivity's loading overlay, without the ads. initFragment must
 * receive the fragment's inflated root view, from which it caches the overlay, logo layer and
 * progress bar and applies the user's logo. Each later call first checks that the fragment is
 * still attached, so calls made after it detaches change nothing.
 */
package net.teltevia.revenge.base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;

public class BaseFragment extends Fragment
{
	@SuppressWarnings("unused")
	private static final String TAG = "BaseFragment";
	
	private FrameLayout actInd;
	private FrameLayout actLogo;
	private ProgressBar actProgress;
	
	/**
	 * If the fragment is detached or myView is null, the fields stay null and every overlay helper
	 * becomes a no-op.
	 */
	protected void initFragment(View myView)
	{
		if (getActivity() != null && isAdded() && myView != null)
		{
			actInd = myView.findViewById(R.id.overLayer);
			if (actInd != null)
			{
				actLogo = actInd.findViewById(R.id.logoLayer);
				actProgress = actInd.findViewById(R.id.progress);
				refreshLogo();
			}
		}
	}

	public void refreshLogo()
	{
		// The logo is replaced only when the fragment is attached, the overlay exists and a bitmap
		// is available.
		if (getActivity() != null && isAdded() && actInd != null)
		{
			Revenge gEngine = (Revenge)getActivity().getApplicationContext();
			Bitmap bitmap = gEngine.drawMyLogoBitmapIfExists();
			if (bitmap != null)
			{
				ImageView mImg = actInd.findViewById(R.id.logo);
				if (mImg != null) mImg.setImageBitmap(bitmap);
			}
		}
	}

	public void setActIndVisibility(boolean isVisible)
    {
    	setActIndVisibility(isVisible, true);
    }

	public void setActIndVisibilityWithoutLogoAndProgress(boolean isVisible)
    {
    	setActIndVisibility(isVisible, false);
    }
	
	/**
	 * Shows or hides the overlay with the logo hidden and the progress bar kept visible.
	 */
	protected void setActIndVisibilityWithoutLogo(boolean isVisible)
    {
		if (getActivity() != null && isAdded())
		{
			if (actInd != null)
	    	{
				actInd.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	    		if (actLogo != null) actLogo.setVisibility(View.GONE);
	    		if (actProgress != null) actProgress.setVisibility(View.VISIBLE);
	    	}
		}
    }
	
	/**
	 * The logoAndProgress flag sets the logo and the progress bar together; isVisible sets only
	 * the overlay.
	 */
	public void setActIndVisibility(boolean isVisible, boolean logoAndProgress)
    {
		if (getActivity() != null && isAdded())
		{
			if (actInd != null)
	    	{
				actInd.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	    		if (actLogo != null) actLogo.setVisibility(logoAndProgress ? View.VISIBLE : View.GONE);
	    		if (actProgress != null) actProgress.setVisibility(logoAndProgress ? View.VISIBLE : View.GONE);
	    	}
		}
    }
}
