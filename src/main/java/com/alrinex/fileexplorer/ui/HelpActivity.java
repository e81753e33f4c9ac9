/*
 * Shows a help web page in a WebView under an action bar with a back arrow. The page address comes
 * from the helpUrlExtra intent extra. If that extra is absent, the address is built from the
 * website base URL plus the help path that useMainHelp selects. A WebViewClient keeps link
 * navigation inside the same view and shows a loading spinner from page start until page finish.
 * Selecting an options item closes the activity.
 */
package com.alrinex.fileexplorer.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.files.FileUtils2;
import app.util.MediaTypes;
import com.alrinex.fileexplorer.R;

public class HelpActivity extends Activity {

	/**
	 * Callers put a URL under this key in the launch intent to override the default help page.
	 */
	public static String helpUrlExtra = "INTENT_EXTRA__HELP_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// The action bar can be null with themes that have none, and then the up-arrow setup is
		// skipped.
		if (getActionBar() != null){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setHomeAsUpIndicator(R.drawable.back);
		}

		WebView webView = (WebView)findViewById(R.id.help_webView);
		WebSettings settings = webView.getSettings();
		// Wide viewport with overview mode fits the page to the screen width, and pinch zoom stays
		// on while the on-screen zoom buttons are hidden.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		     	// Loading the URL here and returning true keeps every followed link inside this
		     	// activity.
		     	webView.loadUrl(url);
		     	return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				MediaTypes.logDebug("onPageStarted: "+url);
				ProgressBar indicator = (ProgressBar)findViewById(R.id.help_loading_indicator);
				if (indicator != null){
					if (indicator.getVisibility() != View.VISIBLE){
						indicator.setVisibility(View.VISIBLE);
						// Bringing the spinner to the front keeps it drawn above the WebView in
						// their shared parent.
						indicator.bringToFront();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				MediaTypes.logDebug("onPageFinished: "+url);
				ProgressBar indicator = (ProgressBar)findViewById(R.id.help_loading_indicator);
				if (indicator != null){
					if (indicator.getVisibility() != View.GONE){
						indicator.setVisibility(View.GONE);
					}
				}
			}
		});

		String url = getIntent().getStringExtra(helpUrlExtra);
		if (url == null){
			url = getHelpUrl();
		}

		webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Any item finishes the activity. The menu has no items, so the home button is the one
		// that arrives here.
		finish();

		return true;
	}

	private String getHelpUrl(){
		String baseUrl = FileUtils2.getWebsiteUrl(this);

		// Chooses between the main help page and the device-specific one
		if (useMainHelp()){
			return baseUrl + "/fileexplorer/androidhelp/help_main.php";
		}
		return baseUrl + "/fileexplorer/androidhelp/help_device.php";
	}

	/**
	 * This build is the main version of the app, so it shows the main help.
	 */
	private static boolean useMainHelp() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating items leaves the menu empty.
		return true;
	}

}
