/*
 * Shows the game guide as a web page, in Italian or English depending on the device language.
 * onCreate sets up the toolbar with an up button and turns the activity indicator on before
 * loading the page. The WebView clients turn the indicator off when loading reaches 100% or an
 * error arrives, and on an error they also show a short toast.
 */
package net.teltevia.revenge.help;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import net.teltevia.revenge.Logger;
import net.teltevia.revenge.R;
import net.teltevia.revenge.Revenge;
import net.teltevia.revenge.base.AdmobActivity;
import net.lanrelor.pmlib.utils.PmUtils;

public class GuideActivity extends AdmobActivity {
	private static final String TAG = "GuideActivity";

	private Toolbar mToolbar;

	/**
	 * mToolbar must already be looked up; if the layout has no toolbar, nothing is set and no up
	 * button appears.
	 */
	private void initToolbar() {
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initToolbar();

		initAdmob();

		setTitle(getString(R.string.action_guide));

		final Revenge app = (Revenge) getApplicationContext();

		WebView webview;
		webview = (WebView) findViewById(R.id.webview);

		// The indicator turned on below is hidden only once progress reaches 100, that is, once
		// the page has fully loaded.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress >= 100) {
					setActIndVisibility(false);
				}
			}
		});

		// Below API 23 WebView calls the four-argument onReceivedError, and from API 23 it calls
		// the request/error form, so only the matching override is installed.
		if (PmUtils.preMAPI23()) {
			webview.setWebViewClient(new WebViewClient() {
				@SuppressWarnings("deprecation")
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					setActIndVisibility(false);

					Toast.makeText(GuideActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else {
			webview.setWebViewClient(new WebViewClient() {
				@TargetApi(Build.VERSION_CODES.M)
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					setActIndVisibility(false);

					Toast.makeText(GuideActivity.this, getString(R.string.alert_generic_error), Toast.LENGTH_SHORT).show();
				}
			});
		}

		// The indicator is turned on before loadUrl so it shows for the whole load; the clients
		// above turn it off.
		setActIndVisibility(true);

		String url;

		// Any ":8485" port suffix is stripped so the page is requested on the default HTTPS port.
		final String serverDomain = "game-server.example".replace(":8485", "");
		url = "https://" + serverDomain + "/rog/guide/";
		
		// Only language codes starting with "it" get index.html; "de" or "en" get index_en.html.
		String lang = Locale.getDefault().getLanguage().toLowerCase();

		if ( lang.startsWith("it") ) {
			url += "index.html";
		}
		else {
			url += "index_en.html";
		}

		Logger.d(TAG, "open url: " + url);

		// Caching is disabled so each visit fetches the current guide instead of a stored copy.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);

		webview.loadUrl(url);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		// This is the up arrow enabled in initToolbar, and it just finishes the activity.
		if (itemId == android.R.id.home) {
			finish();

			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}
}
