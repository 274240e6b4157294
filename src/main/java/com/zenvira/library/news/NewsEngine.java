package com.zenvira.library.news;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvira.library.R;
import com.zenvira.library.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class implements a news service for Android applications that polls a webpage for news items in the form of a XML response.
 * The response is broadcast to the application as a Bundle containing the return parameters.
 */
public class NewsEngine {
	
	// Debug
	private static boolean DEBUG = false;
	
	public static final long HALFDAY_MILLIS = 43200000;
	public static final long DAY_MILLIS = 86400000;
	
	private Context mAppContext;
	private int mTextColor = Color.WHITE;
	private int mBackColor = 0;
	private int mShadowColor = Color.BLACK;
	private int mFontSize = 12;
	private int mStaticPadding = 10;
	private int mShadowOffset = -1;
	
	// News keys
	public final static String TAG = "NewsEngine";
	
	public static final String ACTION_RECEIVE_NEWS = "com.zenvira.whitenoise.ACTION_RECEIVE_NEWS";
	
	public static final String KEY_TYPE = "type";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_SCREENTIME = "screenTime";
	public static final String KEY_FADETIME = "fadeTime";
	public static final String KEY_BACKCOLOR = "backColor";
	public static final String KEY_TEXTCOLOR = "textColor";
	public static final String KEY_SHADOWCOLOR = "shadowColor";
	public static final String KEY_SHADOWOFFSET = "shadowOffset";
	public static final String KEY_UNIQUE = "unique";
	public static final String KEY_REFRESH = "resfresh";
	
	public static final String TYPE_STATIC = "static";
	public static final String TYPE_SCROLL = "scroll";
	public static final String TYPE_YESNO = "yesno";
	public static final String TYPE_OK = "ok";
	
	// Private members
	private Bundle mNewsBundle;
	private Timer mScreenTimer;
	private boolean mNeedsRequest;
	private int mRequestDelay;
	
	private int mReqNum = 0;
	private String mAppStore = "";
	private String mAppName = "";
	private String mAppVersion = "";
	
	private static class NewsHandler extends Handler {
		
		private WeakReference<Thread> mWorkerThread;
		private WeakReference<Context> mContext;
		public NewsHandler(Context context) {
			mContext = new WeakReference<Context>(context);
		}
		
	    @Override
	    public void handleMessage(Message msg) {

	        if( msg.arg1 < 0) {
	        	Log.d(TAG, "Failed to retrieve news.");
	        	
	        } else {
	        	Bundle news = (Bundle)msg.obj;
	        	Intent intent = new Intent(ACTION_RECEIVE_NEWS);
	        	intent.putExtra("newsBundle", news);
        		// The bundle travels under the extra name "newsBundle"; receivers must use that
        		// exact key.
        		LocalBroadcastManager.getInstance(mContext.get()).sendBroadcast(intent);
	        }
	        
	        // Joining is brief because the worker sends this message as its final step; it keeps
	        // finished threads from piling up.
	        try {
	        	if( mWorkerThread != null ) {
	        		Thread thread = mWorkerThread.get();
	        		if( thread != null ) {
	        			thread.join();
	        		}
	        		mWorkerThread.clear();
	        		mWorkerThread = null;
	        	}
	        	
	        } catch(InterruptedException e) {
	        	Log.e(TAG, "Joining news thread interrupted: " + e.getMessage());
	        }
	    }
	    
	    public void setThread(Thread thread) {
	    	mWorkerThread = new WeakReference<Thread>(thread);
	    }
	}

	
    private NewsHandler mNewsHandler;
    private Thread mWorkerThread;
    
	/**
	 * The application context is kept rather than the caller's, so the engine and its handler hold
	 * no Activity.
	 */
	public NewsEngine(Context context, String appStore) {
		mAppContext = context.getApplicationContext();
		mNewsHandler = new NewsHandler(mAppContext);
		
		// Pull the request number from storage
		SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
		// The counter persists across launches and starts at 1 on first run.
		mReqNum = prefs.getInt("NewsEngineRequest", 1);
		
		mAppStore = appStore;
		
		// Initialize application specific info
		mAppName = mAppContext.getPackageName();
		try {
			PackageInfo pinfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
			mAppVersion = pinfo.versionName;
			
		} catch(NameNotFoundException e) {
			Log.e(TAG, "News Engine unable to retrieve package information: " + e.getMessage());
		}
	}
	
	/**
	 * Runs the HTTP POST on a new thread and hands the outcome to mNewsHandler, which broadcasts
	 * it on the thread that created the engine.
	 */
	private void _requestNewsBackground(final String url) {
		
		// Without the INTERNET permission no thread starts and no message is ever sent, so
		// listeners receive nothing at all.
		if( mAppContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ) {
			Log.e(TAG, "Unable to execute http request: missing android.permission.INTERNET");
			return;
		}
		
		Runnable worker = new Runnable() {
			public void run() {
				Message msg = mNewsHandler.obtainMessage();
				
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				
				// Post the request and wait for the response
				try {
					HttpResponse response = client.execute(post);
					InputStream content = response.getEntity().getContent();
					// Written from the worker thread; reportNews reads this field later, so it
					// shows whatever the most recent successful request stored.
					mNewsBundle = parseResponseContent(content);
					
					// Did we receive any news?
					if( mNewsBundle == null ) {
						msg.arg1 = -1;
					} else {
						msg.arg1 = 0;
					}
					msg.obj = mNewsBundle;
					
					// Increment the request number
					if( msg.arg1 == 0 ) {
						mReqNum++;
						mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE).edit().putInt("NewsEngineRequest", mReqNum).apply();
					}
					
				} catch (ClientProtocolException e) {
					Log.e(TAG, "Failed to fetch news: " + e.getMessage());
					msg.arg1 = -1;
					msg.obj = null;
					
				} catch (IOException e) {
					Log.e(TAG, "Failed to fetch news: " + e.getMessage());
					msg.arg1 = -1;
					msg.obj = null;
				}
				
				// Send the message to the listener
				mNewsHandler.sendMessage(msg);
			}
		};
		
		mWorkerThread = new Thread(worker);
		mNewsHandler.setThread(mWorkerThread);
		mWorkerThread.start();
	}
	
	/**
	 * Helper to check if a private application document exists
	 */
	private boolean docExists(String documentname) {
		try {
			File doc = docFile(documentname);
			// A null file means the name escaped the files directory; it counts as not existing.
			return doc != null && doc.exists();
			
		} catch(IOException e) {
			Log.e(TAG, "Unable to check document: " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Helper to resolve a private application document inside the files directory
	 */
	private File docFile(String documentname) throws IOException {
		// Canonicalizing both paths resolves ".." segments and symlinks, so a server-supplied
		// unique key cannot name a file outside the files directory; such names yield null.
		File base = mAppContext.getFilesDir().getCanonicalFile();
		File doc = new File(base, documentname).getCanonicalFile();
		// The trailing separator stops a sibling such as "files2" from passing as inside "files",
		// and it also rejects the base directory itself.
		if( !doc.getPath().startsWith(base.getPath() + File.separator) ) {
			return null;
		}
		return doc;
	}
	
	/**
	 * Helper to touch a private application document 
	 */
	private void docTouch(String documentname) {
		try {
			File doc = docFile(documentname);
			if( doc == null ) {
				Log.e(TAG, "Unable to touch document: invalid name " + documentname);
				return;
			}
			doc.createNewFile();
			
		} catch(IOException e) {
			Log.e(TAG, "Unable to touch document: " + e.getMessage());
		}
	}
	
	/**
	 * Helper to read the result of the HTTP post and parse a news bundle
	 */
	private Bundle parseResponseContent(InputStream stream) {
		Bundle result = null;
		
		try {
			// Parse the response XML
			SAXParserFactory sax = SAXParserFactory.newInstance();
			// With namespaces off and prefixes on, startElement receives the raw tag in qName,
			// which is what NewsResponseHandler reads.
			sax.setFeature("http://xml.org/sax/features/namespaces", 
			          false);
			
			sax.setFeature("http://xml.org/sax/features/namespace-prefixes", 
			          true);
			SAXParser parser = sax.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			
			// Never load external entities referenced by the response
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			NewsResponseHandler handler = new NewsResponseHandler();
			reader.setContentHandler(handler);
			InputSource input = new InputSource(stream);
			reader.parse(input);
			
			// Grab the results
			result = handler.getNewsBundle();
			
		} catch(Exception e) {
			Log.w(TAG, "Exception while parsing news response: " + e.getMessage());
			result = null;
		}

		return result;
	}
	
	/**
	 * Helper to convert a color string into an integer
	 */
	public int getColor(String colorStr) {
		// Missing or short input yields opaque white; with three components such as "255,0,0", all
		// are ignored and white is returned.
		int r = 255;
		int g = 255;
		int b = 255;
		int a = 255;
		
		// Parse r,g,b,a string
		String[] tokens = colorStr.split(",");
		if (tokens.length >= 4) {
			r = Integer.valueOf(tokens[0]);
			g = Integer.valueOf(tokens[1]);
			b = Integer.valueOf(tokens[2]);
			a = Integer.valueOf(tokens[3]);
		}
		
		return Color.argb(a, r, g, b);
	}
	
	/**
	 * Call this method to report any news to the screen.
	 * For static news type, a text view must be provided that will display the news in a marquee.
	 * Dialogs will be displayed in a dialog fragment.
	 */
	public void reportNews(final FragmentActivity activity, final TextView textView) {
		
		// Cancel any existing screen timer
		if( mScreenTimer != null ) {
			mScreenTimer.cancel();
			mScreenTimer = null;
		}
		
		if( mNewsBundle == null ) return;

		// remember color defaults and override if necessary
		int textColor = mTextColor;
		int backColor = mBackColor;
		int shadowColor = mShadowColor;
		String colorStr = mNewsBundle.getString(KEY_TEXTCOLOR);
		// An empty string keeps the engine default; getColor returns white when fewer than four
		// parts are given.
		if( colorStr.length() > 0 ) textColor = this.getColor(colorStr);
		colorStr = mNewsBundle.getString(KEY_BACKCOLOR);
		if( colorStr.length() > 0 ) backColor = this.getColor(colorStr);
		colorStr = mNewsBundle.getString(KEY_SHADOWCOLOR);
		if( colorStr.length() > 0 ) shadowColor = this.getColor(colorStr);
		
		// Was a unique key set?
		String uniqueKey = mNewsBundle.getString(KEY_UNIQUE);
		// A unique key is recorded as an empty marker file; once it exists the same message is
		// never shown again on this install.
		if( uniqueKey != null && uniqueKey.length() > 0 ) {
			
			// Check if the key exists - if so this message should not be displayed again
			if( docExists(uniqueKey) ) {
				return;
			}
			
			// The marker is created before display, so a message that fails to show afterwards is
			// still treated as shown.
			docTouch(uniqueKey);
		}
		
		// New news has been found, report it.
		String type = mNewsBundle.getString(KEY_TYPE);
		if( type == null ) {
			return;
		}
		
		// Type dependent handling
		String message = mNewsBundle.getString(KEY_MESSAGE);
		if( message != null && message.length() > 0 ) {
			
			// Static news will be displayed using a textview that is cleared after the screen time
			if( type.equalsIgnoreCase(TYPE_STATIC) ) {
				if( textView == null ) {
					Log.w(TAG, "WARNING: News engine report static news, but view is null.");
					return;
				}
				final int screenTime = mNewsBundle.getInt(KEY_SCREENTIME);
				
				// Initialize 
				textView.setText(message);
				textView.setVisibility(View.VISIBLE);
				textView.setTextColor(textColor);
				textView.setShadowLayer(2, mShadowOffset, mShadowOffset, shadowColor);
				textView.setTextSize(mFontSize);
				textView.setBackgroundColor(backColor);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(0, 0, 0, mStaticPadding);
				textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// -1 repeats the marquee forever; setSelected(true) is needed for the marquee to
				// actually run.
				textView.setMarqueeRepeatLimit(-1);
				textView.setSingleLine(true);
				textView.setHorizontallyScrolling(true);
				textView.setMaxLines(1);
				textView.setSelected(true);
				
				// Create a cancel timer to remove the text after a while
				if( screenTime > 0 ) {
					TimerTask task = new TimerTask() {
						public void run() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									textView.setText("");
									textView.setVisibility(View.GONE);
								}
							});
						}
					};
					
					mScreenTimer = new Timer();
					// screenTime is in seconds; 5 schedules the clear after 5000 ms, and 0 or less
					// leaves the text up.
					mScreenTimer.schedule(task, screenTime * 1000);
				}
			}
			
			// Scroll news will be displayed using a textview that scrolls as marquee.
			else if( type.equalsIgnoreCase(TYPE_SCROLL) ) {
				if( textView == null ) {
					Log.w(TAG, "WARNING: News engine report scroll news, but view is null.");
					return;
				}
				final int screenTime = mNewsBundle.getInt(KEY_SCREENTIME);
				
				// Initialize 
				textView.setText(message);
				textView.setVisibility(View.VISIBLE);
				textView.setTextColor(textColor);
				textView.setShadowLayer(2, mShadowOffset, mShadowOffset, shadowColor);
				textView.setTextSize(mFontSize);
				textView.setBackgroundColor(backColor);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(0, 0, 0, mStaticPadding);
				textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				textView.setMarqueeRepeatLimit(-1);
				textView.setSingleLine(true);
				textView.setHorizontallyScrolling(true);
				textView.setMaxLines(1);
				textView.setSelected(true);
				
				// Create a cancel timer to remove the text after a while
				if( screenTime > 0 ) {
					TimerTask task = new TimerTask() {
						public void run() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									textView.setText("");
									textView.setVisibility(View.GONE);
								}
							});
						}
					};
					
					// This timer is not stored in mScreenTimer, so a later reportNews cannot
					// cancel it and it may still clear newer text.
					Timer timer = new Timer();
					timer.schedule(task, screenTime * 1000);
				}
			}
			
			// Dialog type news based will be show in a dialog fragment
			else if( type.equalsIgnoreCase(TYPE_YESNO) || type.equalsIgnoreCase(TYPE_OK) ) {
				
				// Get our refresh key
				if( mNewsBundle.containsKey(KEY_REFRESH) ) {
					String refresh = mNewsBundle.getString(KEY_REFRESH);
					if( refresh.length() > 0 ) {
						mNeedsRequest = true;
						mRequestDelay = Integer.valueOf(refresh);
					}
				}
				
				// Create a new dialog
				NewsDialogFragment dialog = new NewsDialogFragment();
				dialog.mEngine = this;
				// The fragment reads its title, message, type and url from these arguments in
				// onCreateDialog.
				dialog.setArguments(mNewsBundle);
				dialog.show(activity.getSupportFragmentManager(), NewsDialogFragment.TAG);
			}
		}
	}
	
	/**
	 * Static, so the fragment manager adds it and the system can recreate it. The engine that showed
	 * it holds the refresh state; a dialog that the system recreated has no engine and schedules no
	 * refresh.
	 */
	public static class NewsDialogFragment extends DialogFragment {
		public final static String TAG = "NewsDialogFragment";
		
		private NewsEngine mEngine;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Get argument data
			final String title = getArguments().getString(KEY_TITLE);
			String message = getArguments().getString(KEY_MESSAGE);
			String type = getArguments().getString(KEY_TYPE);
			final String url = getArguments().getString(KEY_URL);
			
			// Create our dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(title);
			
			// Set optional attributes
			if( title == null || title.length() <= 0 ) {
				alert.setTitle("Latest News");
			}
			alert.setMessage(message);
			
			// Set dialog specific attributes
			if( type.equalsIgnoreCase(TYPE_OK) ) {
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Do our refresh key
						if( mEngine != null && mEngine.mNeedsRequest ) {
							mEngine.mNeedsRequest = false;
							
							TimerTask task = new TimerTask() {
								public void run() {
									mEngine.requestNews();
								}
							};
							
							Timer timer = new Timer();
							// One-shot re-request: mNeedsRequest is cleared first so only the
							// first button press schedules a request.
							timer.schedule(task, mEngine.mRequestDelay * 1000);
						}
					}
				});
				
			} else if( type.equalsIgnoreCase(TYPE_YESNO) ) {
				alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						if( url.length() > 0 ) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// The application context has no task of its own, so NEW_TASK is
							// required to start an activity from it.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().getApplicationContext().startActivity(i);
						}
						
						// Do our refresh key
						if( mEngine != null && mEngine.mNeedsRequest ) {
							mEngine.mNeedsRequest = false;
							
							TimerTask task = new TimerTask() {
								public void run() {
									mEngine.requestNews();
								}
							};
							
							Timer timer = new Timer();
							timer.schedule(task, mEngine.mRequestDelay * 1000);
						}
					}
				});
				
				alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Do our refresh key
						if( mEngine != null && mEngine.mNeedsRequest ) {
							mEngine.mNeedsRequest = false;
							
							TimerTask task = new TimerTask() {
								public void run() {
									mEngine.requestNews();
								}
							};
							
							Timer timer = new Timer();
							timer.schedule(task, mEngine.mRequestDelay * 1000);
						}
					}
				});
			}
			
			return alert.create();
		}
		
		@Override
	    public void show(FragmentManager manager, String tag) {
	        try {
	            super.show(manager, tag);
	        } catch (IllegalStateException e) {
	            Log.e(TAG, "IllegalStateException showing NewsDialog: " + e.getMessage());
	        }
	    }

	    @Override
	    public int show(FragmentTransaction transaction, String tag) {
	        try {
	            return super.show(transaction, tag);
	        } catch (IllegalStateException e) {
	            Log.e(TAG, "IllegalStateException showing NewsDialog: " + e.getMessage());
	            return 0;
	        }
	    }
	}
	
	/**
	 * Requests news from the news server.
	 */
	public void requestNews() {
		// Parameter values are URL encoded, so spaces or '&' do not change the query.
		String url = "https://www.news.example/android/news.php";
		
		// Build the request string
		url += "?app=" + Uri.encode(mAppName);
		url += "&ver=" + Uri.encode(mAppVersion);
		url += "&req=" + mReqNum;
		url += "&store=" + Uri.encode(mAppStore);
		
		// Testing only
		if (DEBUG) {
			url = "https://www.news.example/android/news.php?app=scroll&ver=1&req=1&store=google";
		}
		
		Log.d(TAG, "Requesting news with url = " + url);
		
		// Start the request
		_requestNewsBackground(url);
		
		// Remember the request time
		if (!DEBUG) {
			Calendar calendar = Calendar.getInstance();
			mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE).edit()
					.putLong("last_news_request", calendar.getTimeInMillis()).apply();
		}
	}
	
	/**
	 * Returns true if the application should request news from the news server, based on stored
	 * time of the last request
	 */
	public boolean shouldRequestNews() {
		boolean requestNews = true;
		
		if (DEBUG) {
			return requestNews;
		}
		
		// Get last news request time
		SharedPreferences prefs = mAppContext.getSharedPreferences("newsEngine", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		long prevTime = prefs.getLong("last_news_request", 0);
		
		// If half-day interval hasn't elapsed yet, don't request news
		long diff = calendar.getTimeInMillis() - prevTime;
		if (diff < HALFDAY_MILLIS) {
			requestNews = false;
		}
		
		return requestNews;
	}
}
