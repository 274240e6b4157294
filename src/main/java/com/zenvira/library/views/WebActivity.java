/*
 * Shows one web page in a toolbar activity, reading the link, referer, title and an app user-agent
 * string from the launching intent. onCreate hides the WebView behind a loading view and installs
 * a client that reveals the page and fills a missing title when the first page finishes. After
 * that first load, link navigations reported to shouldOverrideUrlLoading go to an external
 * ACTION_VIEW intent. Titles from the intent, the page or the fallback string replace one another
 * only when non-empty, because setTitle ignores null and empty values. The options menu handles Up
 * and a plain-text share of the title and link.
 */
package com.zenvira.library.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvira.library.Log;
import com.zenvira.library.R;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {

	public static final String TAG = "WebActivity";

	public static final String EXTRA_WEB_LINK = "webLink";
	public static final String EXTRA_REFERER = "referer";
	public static final String EXTRA_NAME = "name";
    public static final String EXTRA_USER_AGENT = "userAgent";

	/**
	 * onCreate overwrites this with the intent extra, which may be null; a null or empty value
	 * means no Referer header is sent.
	 */
	private String _referer = "https://www.vendor.example/white-noise/";
    private String _appUserAgent;
    private String _webLink;
	private WebView _webView;
	private CharSequence _title;

    private static final String HEADER_REFERER = "Referer";

    /**
     * The layout may lack a loadingView, in which case this does nothing.
     */
    private void hideLoadingView() {
    	LoadingView loadingView = findViewById(R.id.loadingView);
    	if (loadingView != null) {
			loadingView.stopAnimating();
			loadingView.hide();
		}
	}

	/**
	 * The message is shown in either mode; progress only chooses whether the animation runs.
	 */
	private void showLoadingView(String message, boolean progress) {
    	LoadingView loadingView = findViewById(R.id.loadingView);
    	if (loadingView != null) {
    		if (progress) {
    			loadingView.startAnimating();
			} else {
    			loadingView.stopAnimating();
			}
    		loadingView.setText(message);
			loadingView.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		WebViewClient client = new WebViewClient() {

			// Starts false for each client and becomes true after the first onPageFinished; it
			// decides whether shouldOverrideUrlLoading keeps navigation in the WebView.
			private boolean _pageLoaded;

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The WebView stays invisible from onCreate until this first finish, so a
				// half-rendered page is never shown.
				_webView.setVisibility(View.VISIBLE);
				hideLoadingView();
				// A page title is used only when the intent supplied none; the overridden setTitle
				// skips it if the page has no title either.
				if (_title == null || _title.length() == 0) {
					CharSequence t = view.getTitle();
					_title = t;
					setTitle(_title);
				}
				_pageLoaded = true;
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				// Returning false keeps the default handling of a gone renderer, which ends the
				// app process.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					return false;
				}
				super.onRenderProcessGone(view, detail);
				// Detaching and destroying the crashed view lets the activity keep running after
				// returning true.
				if (view != null) {
					((ViewGroup)view.getParent()).removeView(view);
					view.destroy();
				}
				// Always return true
				return true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Once the first page has loaded, further links open externally
				if (_pageLoaded) {
					// With no app able to open the URI, startActivity throws; the error is logged,
					// and returning true still keeps the WebView from loading the link.
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception ex) {
						Log.e(TAG, "Failed to open link externally: " + ex.getMessage());
					}
					return true;
				}
				// Before the first page has finished, redirects and links load inside the WebView.
				return false;
			}
		};

		_webView = findViewById(R.id.webView);
		_webView.setWebViewClient(client);

		// The loading view covers the screen until onPageFinished hides it.
		showLoadingView(getString(R.string.loading), true);
		_webView.setVisibility(View.INVISIBLE);

		Intent intent = getIntent();
		_webLink = intent.getStringExtra(EXTRA_WEB_LINK);
		_referer = intent.getStringExtra(EXTRA_REFERER);
        _appUserAgent = intent.getStringExtra(EXTRA_USER_AGENT);
		// A CharSequence extra is tried first, then a String extra under the same key.
		_title = intent.getCharSequenceExtra(EXTRA_NAME);
		if (_title == null) {
			_title = intent.getStringExtra(EXTRA_NAME);
		}

		// Without a link, a fixed vendor page and title are loaded instead, so _webLink is never
		// empty once onCreate has run.
		if (_webLink == null || _webLink.length() == 0) {
			_title = "VENDOR";
			_webLink = "https://www.vendor.example/";
		}

		// Only a non-empty referer adds a header; otherwise the map stays empty and loadUrl sends
		// no extra headers.
		Map<String, String> additionalHeaders = new HashMap<>();
		if (_referer != null && _referer.length() > 0) {
			additionalHeaders.put(HEADER_REFERER, _referer);
		}

        WebSettings settings = _webView.getSettings();
		// A null settings object or user agent is treated as an empty string so the checks below
		// need no null handling.
		String userAgentString = settings != null ? settings.getUserAgentString() : null;
        if (userAgentString == null) {
        	userAgentString = "";
		}

        // With a default agent "A" and app string "B" the result is "A B"; an empty default gives
        // just "B", with no leading space.
        boolean needsLengthBeforeSpace = userAgentString.length() > 0;
		// Skips appending when the app string is already present or none was given, so it never appears twice.
		boolean agentContainsAppString = _appUserAgent == null || userAgentString.contains(_appUserAgent);
        if (!agentContainsAppString) {
            if (needsLengthBeforeSpace) {
                userAgentString += " ";
            }
            userAgentString += _appUserAgent;
            _webView.getSettings().setUserAgentString(userAgentString);
        }

		// Loading starts before the title is set; onPageFinished may later replace an empty title
		// with the page's.
		_webView.loadUrl(_webLink, additionalHeaders);

		// The local copy lets the fallback label show without storing it in _title, so
		// onPageFinished can still fill _title from the page.
		CharSequence title = _title;
		if (title == null || title.length() == 0) {
			title = getString(R.string.web_info);
		}
		setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.web_share, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up closes this activity rather than navigating to a parent.
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.shareItem) {
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
				// The text is the title, a space and the link; a null title is formatted as
				// "null".
				sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", _title, _webLink));
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)));
			} catch (Exception ex) {
				Log.e(TAG, "Failed to share url: " + ex.getMessage());
			}
		}
		// The share branch also falls through to here, so its result comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The share action is hidden whenever there is no link to send.
		boolean hasUrl = (_webLink != null && _webLink.length() > 0);
		MenuItem shareItem = menu.findItem(R.id.shareItem);
		if (shareItem != null) {
			shareItem.setVisible(hasUrl);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Null or empty titles are ignored, keeping whatever title was shown before.
		if (title != null && title.length() > 0) {
			super.setTitle(title);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(title);
			}
		}
	}
}
