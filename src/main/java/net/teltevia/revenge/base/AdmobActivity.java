/*
 * Base activity that supplies a loading overlay and a banner ad to the screens that extend it.
 * initAdmob, called after the layout is set, finds the overlay parts, applies the user's logo and
 * loads an AdMob banner into the myAds container. If AdMob fails, the listener replaces that
 * banner with an AppLovin one in the same container. The visibility helpers toggle the overlay,
 * and onResume and onPause report to Revenge's static activity tracking.
 */
package net.teltevia.revenge.base;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;

public class AdmobActivity extends AppCompatActivity
{
	private static final String TAG = "AdmobActivity";
	
	/**
	 * These stay null until initAdmob runs, and also when the layout lacks the views; every helper
	 * checks for null, so on such screens the calls do nothing.
	 */
	private FrameLayout actInd;
	private FrameLayout actLogo;
	private ProgressBar actProgress;
	private FrameLayout mAdlayout;

	protected void initAdmob()
	{
		actInd = findViewById(R.id.overLayer);
		if (actInd != null)
		{
			actLogo = actInd.findViewById(R.id.logoLayer);
			actProgress = actInd.findViewById(R.id.progress);
			refreshLogo();
		}
		initAdmobReactive();
	}

	public void refreshLogo()
	{
		if (actInd != null)
		{
			Revenge gEngine = (Revenge)getApplicationContext();
			// The logo image changes only when a bitmap exists; otherwise the layout's default
			// image stays.
			Bitmap bitmap = gEngine.drawMyLogoBitmapIfExists();
			if (bitmap != null)
			{
				ImageView mImg = actInd.findViewById(R.id.logo);
				if (mImg != null) mImg.setImageBitmap(bitmap);
			}
		}
	}

	private void initAdmobReactive()
	{
		final Revenge gEngine = (Revenge)getApplicationContext();
		mAdlayout = findViewById(R.id.myAds);
		// The else branch runs when the layout has no myAds container.
		if (mAdlayout != null)
        {
			// Emptying the container first keeps repeated calls from stacking banners.
			mAdlayout.removeAllViews();
            Logger.d(TAG,"ADS ADMOB");
            AdView adView = new AdView(this);
            // Tablets get the larger leaderboard size and phones the standard banner; the AppLovin
            // fallback makes the same choice.
            if (gEngine.isTablet())
            {
				adView.setAdSize(AdSize.LEADERBOARD);
            }
            else
            {
				adView.setAdSize(AdSize.BANNER);
            }
			adView.setAdUnitId(getString(R.string.banner_id));
			adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    Logger.d(TAG,"ADS ADMOB SUCCESS");
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    Logger.d(TAG,"ADS ADMOB ERROR " + errorCode);
                    // fall back to AppLovin when AdMob has no ad
                    initApplovinReactive();
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClosed() {

                }
            });
            mAdlayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
        }
		else Logger.d(TAG,"Admob - Already Loaded");
	}

	/**
	 * Reached only from the AdMob failure listener, which exists only when mAdlayout was found, so
	 * mAdlayout is non-null here.
	 */
	private void initApplovinReactive()
	{
		// Removes the failed AdMob view so the AppLovin banner takes its place instead of sitting
		// beside it.
		mAdlayout.removeAllViews();
        Logger.d(TAG,"ADS APPLOVIN");
        final Revenge gEngine = (Revenge)getApplicationContext();
        AppLovinAdSize size;
        if (gEngine.isTablet())
        {
        	size = AppLovinAdSize.LEADER;
        }
        else
        {
        	size = AppLovinAdSize.BANNER;
        }
        AppLovinAdView adView = new AppLovinAdView(size, this);
        adView.setAdLoadListener(new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(AppLovinAd ad)
            {
            	Logger.d(TAG,"ADS APPLOVIN SUCCESS");
            }

			@Override
			public void failedToReceiveAd(int errorCode) 
			{
				Logger.d(TAG,"ADS APPLOVIN ERROR " + errorCode);
			}
        });
        mAdlayout.addView(adView);
        adView.loadNextAd();
	}

	/**
	 * True shows the overlay with both logo and progress, and false hides it all.
	 */
	public void setActIndVisibility(boolean isVisible)
    {
    	setActIndVisibility(isVisible, true);
    }
	
	public void setActIndVisibilityWithoutLogoAndProgress(boolean isVisible)
    {
    	setActIndVisibility(isVisible, false);
    }
	
	/**
	 * Only the overlay follows isVisible; the logo is always hidden and the progress bar always
	 * set visible inside it.
	 */
	public void setActIndVisibilityWithoutLogo(boolean isVisible)
    {    	
		if (actInd != null)
    	{
			actInd.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    		if (actLogo != null) actLogo.setVisibility(View.GONE);
    		if (actProgress != null) actProgress.setVisibility(View.VISIBLE);
    	}
    }
	
	protected void setActIndVisibility(boolean isVisible, boolean logoAndProgress)
    {
		if (actInd != null)
    	{
			actInd.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    		if (actLogo != null) actLogo.setVisibility(logoAndProgress ? View.VISIBLE : View.GONE);
    		if (actProgress != null) actProgress.setVisibility(logoAndProgress ? View.VISIBLE : View.GONE);
    	}
    }

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Keeps Revenge's static activity tracking in step with this activity's lifecycle.
		Revenge.activityResumed();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		Revenge.activityPaused();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
