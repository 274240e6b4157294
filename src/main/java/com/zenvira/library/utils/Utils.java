package com.zenvira.library.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.R;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.views.WebActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {
	private static final String LOG_TAG = "Utils";

	// / <summary>
	// / Preference key for the 24 hour time setting.
	// / </summary>
	public static String PREFERENCE_TIME24HOUR = "time24Hour";

	// / <summary>
	// / Adds the string part of a found parameter to the builder. This method
	// wont pad parameters.
	// / </summary>
	// / <param name="part">The string part that will be adde to the string
	// builder if valid.</param>
	// / <param name="builder">The destination string builder to append the
	// data.</param>
	public static void addParam(String part, StringBuilder builder) {
		addParam(part, ",", builder);
	}

	// / <summary>
	// / URL decodes the string. If an exception occurs the original string is
	// returned.
	// / </summary>
	// / <param name="str">The string to decode.</param>
	// / <returns>Returns the decoded string or the original if an exception
	// occurred.</returns>
	public static String URLDecode(String str) {
		String decoded = str;

		try {
			// A malformed percent escape throws IllegalArgumentException, and the input is then
			// returned as is.
			decoded = URLDecoder.decode(str, "UTF-8");
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to decode: " + str + ": " + e.getMessage());
		}

		return decoded;
	}

	// / <summary>
	// / URL encodes the string if possible. If an exception occurs the original
	// string is returned.
	// / </summary>
	// / <param name="str">The string to encode.</param>
	// / <returns>Returns the encoded string or the original if an exception
	// occurred.</returns>
	public static String URLEncode(String str) {
		String encoded = str;

		try {
			encoded = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to encode " + str + ": " + e.getMessage());
		}

		return encoded;
	}

	// / <summary>
	// / Helper method to add a param to an input string builder. If the builder
	// already has content, the separator is appended before the new string.
	// / </summary>
	// / <param name="part">String to add to the builder object.</param>
	// / <param name="seperator">The separator to split different parameters with. Default is a comma (.</param>
	// / <param name="builder">Builder to add the new param string to.</param>
	public static void addParam(String part, String separator,
			StringBuilder builder) {
		// A null builder or an empty part is a silent no-op. No separator is added before the
		// first part.
		if (builder == null || part == null || part.length() == 0)
			return; // Nowhere to add it to and nothing to add.

		if (separator == null || separator.length() == 0)
			separator = ",";

		if (builder.length() > 0)
			builder.append(separator);
		builder.append(part);
	}

	// / <summary>
	// / Returns the disk space available on the phone.
	// / </summary>
	private static String buildDiskSpaceString() {
		File path = Environment.getDataDirectory();
		// A StatFs on an unavailable external path throws, and the exception propagates to
		// sendProblemReport's catch.
		File path2 = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		StatFs stat2 = new StatFs(path2.getPath());

		// Block size times available blocks gives free bytes. The int-returning getters can
		// overflow on large volumes.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		long blockSize2 = stat2.getBlockSize();
		long availableBlocks2 = stat2.getAvailableBlocks();

		CoreApp app = CoreApp.getApp();
		String internalStr = android.text.format.Formatter.formatFileSize(app,
				availableBlocks * blockSize);

		String externalStr = android.text.format.Formatter.formatFileSize(app,
				availableBlocks2 * blockSize2);

		String output = "Internal= " + internalStr + " External= "
				+ externalStr;
		return output;
	}

	// / <summary>
	// / Function to build the required initial string with setup data points.
	// / </summary>
	// / <param name="context">A non-null context required to lool up
	// information.</param>
	// / <param name="storeTag">A store tag included in the output.</param>
	// / <returns>A non-null data string with setup information.</returns>
	public static String buildInitString(Context context, String storeTag) {
		String str = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// labelRes is 0 when the label is a plain string rather than a resource. getString(0)
			// then throws and the method returns "".
			String name = context.getString(info.applicationInfo.labelRes);
			String version = info.versionName;
			String androidVersion = android.os.Build.VERSION.RELEASE;
			String deviceModel = android.os.Build.MODEL;

			if (storeTag == null || storeTag.length() == 0)
				storeTag = "Unknown"; // Ensure valid output.

			boolean sdCard = isExternalStorageAvailable();

			DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			String resolution = metrics.widthPixels + "x"
					+ metrics.heightPixels;
			int dpi = metrics.densityDpi;
			float ppi = metrics.density;

			boolean isRestricted = isBackgroundRestricted(context);
			boolean allowsClearTextNetwork = true;
			// NetworkSecurityPolicy exists only from API 23. Older devices are reported as
			// allowing cleartext.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				allowsClearTextNetwork = NetworkSecurityPolicy.getInstance()
						.isCleartextTrafficPermitted();

			// Locale.US keeps the %f density and %d dpi output stable in logs whatever the device
			// locale.
			str = String
					.format(Locale.US,
							"Init %s %s flavor: %s device: %s android: %s SDCard: %b screen: %s dpi: %d (%f) "
									+ "Network-ClearText: %b Background-Restricted: %b",
							name, version, storeTag, deviceModel,
							androidVersion, sdCard, resolution, dpi, ppi,
							allowsClearTextNetwork, isRestricted);
		} catch (Exception e) {
			Log.e("Utils", "Failed to retrieve package info: "
					+ e.getMessage());
		}

		return str;
	}

	// / <summary>
	// / Returns the permissions of the phone that are important.
	// / </summary>
	private static String buildPermissionsString() {
		boolean record = PermissionUtils.hasPermission(CoreApp.getApp(),
				Manifest.permission.RECORD_AUDIO);
		boolean dnd = PermissionUtils.hasDNDPermission(CoreApp.getApp());

		boolean location = PermissionUtils.hasPermission(CoreApp.getApp(),
				Manifest.permission.ACCESS_COARSE_LOCATION);
		location |= PermissionUtils.hasPermission(CoreApp.getApp(),
				Manifest.permission.ACCESS_FINE_LOCATION);

		String output = String.format(Locale.US,
				"{ Record: %b, Location: %b, DND: %b }", record, location, dnd);
		return output;
	}

	// / <summary>
	// / Builds a string containing the shared preference settings for the app.
	// / </summary>
	private static String buildSettingsString() {
		Context context = CoreApp.getApp();
		StringBuilder builder = new StringBuilder();

		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(context), 0);
		Map<String, ?> settings = prefs.getAll();
		// Values print via toString, so a Set preference appears in bracket form.
		for (String key : settings.keySet()) {
			Object obj = settings.get(key);
			if (builder.length() > 0)
				builder.append(" ");
			String entry = String.format(Locale.US, "%s=%s", key, obj);
			builder.append(entry);
		}

		return builder.toString();
	}

	// / <summary>
	// / Builds a string dump of a bundle.
	// / </summary>
	public static String bundleToString(Bundle bundle) {
		if (bundle == null)
			return "(null)";

		StringBuilder builder = new StringBuilder();
		builder.append("{");

		// The builder already holds "{", so a space is added before every entry, including the
		// first.
		for (String key : bundle.keySet()) {
			if (builder.length() > 0)
				builder.append(" ");
			Object obj = bundle.get(key);
			String entry = String
					.format(Locale.US, "%s=%s", key, String.valueOf(obj));
			builder.append(entry);
		}

		// An empty bundle yields "{ }".
		builder.append(" }");
		return builder.toString();
	}

	// / <summary>
	// / Function to determine if the phone is able to make phone calls.
	// / </summary>
	// / <param name="context">A non-null context required to lookup phone
	// system features.</param>
	// / <returns>True if the phone can make phone calls, false otherwise.</returns>
	@SuppressWarnings("deprecation")
	public static boolean canMakePhoneCalls(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager != null
				&& telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// / <summary>
	// / Function to determine if the system can open the provided uri.
	// / </summary>
	// / <param name="context">Non-null context required to lookup data.</param>
	// / <param name="url">Non-null url to check if resolvable.</param>
	// / <returns>Returns true if the system can open the url, false if a good
	// app to open this link cannot be found.</returns>
	public static boolean canOpenUri(Context context, String url) {
		boolean ok = false;

		// Uri.parse throws on a null url and does not return null, so the null check does not
		// catch that case.
		Uri uri = Uri.parse(url);
		if (uri != null) {
			Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);

			List<ResolveInfo> list = context.getPackageManager()
					.queryIntentActivities(appIntent, 0);

			if (list != null && list.size() > 0)
				ok = true;
		}

		return ok;
	}

	// / <summary>
	// / Capitalizes the first letter in a string.
	// / </summary>
	// / <param name="input">Non-null string to capitalize.</param>
	// / <returns>Returns the original string with the first string capitalized,
	// or an empty string on error.</returns>
	public static String capitalizeString(String input) {
		String output = "";

		// Null or empty input gives "" rather than throwing.
		if (input != null && input.length() != 0) {
			char a = input.charAt(0);
			char b = Character.toUpperCase(a);

			String str = input.substring(1);
			output = b + str;
		}

		return output;
	}

	// / <summary>
	// / A function to capitalize the first letter of each word in an input
	// string.
	// / </summary>
	// / <param name="input">A non-null input string to capitalize each word
	// of.</param>
	// / <returns>A non-null output string with the first letter of each word
	// capitalized.</returns>
	public static String capitalizeWords(String input) {
		// Splitting on single spaces keeps empty words for repeated spaces. Rejoining with one
		// space removes the extra spaces. A null input throws.
		String[] words = input.split(" ");
		StringBuilder builder = new StringBuilder();

		for (String word : words) {
			String capital = capitalizeString(word);
			if (builder.length() > 0)
				builder.append(" ");
			builder.append(capital);
		}

		return builder.toString();
	}

	// / <summary>
	// / Copies the source file at src to the destination file path specified
	// by dst.
	// / </summary>
	// / <param name="src">The path to the source file.</param>
	// / <param name="dst">The path to the destination file.</param>
	// / <returns>true if the file was copied successfully, false if there were
	// any errors.</returns>
	public static boolean copyFile(String src, String dst) throws IOException {
		if (src == null || src.length() == 0 || dst == null
				|| dst.length() == 0) {
			Log.e("Utils", "Failed to copy file because of bad params");
			return false;
		}

		Log.d("Utils", "Copying file " + src + " to " + dst);

		// The streams are closed only on success. An I/O exception leaves both open and propagates
		// to the caller.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		// read returns -1 at end of stream. A 0 return also stops the loop, but that cannot happen
		// with a non-empty buffer.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}

		in.close();
		out.close();

		return true;
	}

	// / <summary>
	// / Copies an input stream to the destination location specified by dst.
	// / </summary>
	// / <param name="in">Non-null input stream to read data from.</param>
	// / <param name="dst">Non-null destination file path to write data to.</param>
	public static boolean copyStream(InputStream in, String dst)
			throws IOException {
		// Every failure, including null arguments, is logged and reported as false rather than
		// thrown.
		try {
			if (in == null)
				throw new Exception("Input stream is null");
			if (dst == null || dst.length() == 0)
				throw new Exception("Dst string is null");

			Log.d("Utils", "Copying stream to " + dst);

			// The output stream is not closed if read or write throws. The input stream always
			// stays open, since the caller owns it.
			OutputStream out = new FileOutputStream(dst);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.close();

			return true;
		} catch (Exception e) {
			Log.e("Utils", "Failed to copy stream: " + e.getMessage());
		}

		return false;
	}

	// / <summary>
	// / Function to dump the contents of the data directory into a string.
	// / </summary>
	// / <param name="context">Non-null context required to lookup
	// information.</param>
	// / <returns>Returns a non-null string with the contents of the data
	// directory.</returns>
	public static String dumpDataDirectory(Context context) {
		String path = getDataDir(context);
		// The internal files dir is the fallback when the external data dir is missing or the path
		// is empty.
		if (!fileExists(path))
			path = context.getFilesDir().getAbsolutePath();

		return dumpDirectory(path);
	}

	// / <summary>
	// / Recursively dumps a path string and all its children.
	// / </summary>
	// / <param name="path">Non-null string path.</param>
	// / <returns>Returns a non-null string of the contents of the directory.</returns>
	public static String dumpDirectory(String path) {
		StringBuilder builder = new StringBuilder();
		dumpDirectoryRecursive(path, 0, builder);

		return builder.toString();
	}

	// / <summary>
	// / Recursively dumps a directory path.
	// / </summary>
	// / <param name="path">Non-null string path.</param>
	// / <param name="tabCount">An integer controlling how much space to indent
	// the output.</param>
	// / <param name="builder">Non-null string builder to write data to.</param>
	private static void dumpDirectoryRecursive(String path, int tabCount,
			StringBuilder builder) {
		for (int i = 0; i < tabCount; ++i)
			builder.append("\t");

		File file = new File(path);
		String filePath = file.getName();
		if (filePath != null && filePath.length() > 0)
			builder.append(filePath + "\n");

		// list returns null for plain files, and that ends the recursion. A symlinked directory
		// loop would recurse without end.
		String[] files = file.list();
		if (files != null && files.length > 0) {
			for (String internalPath : files) {
				String childPath = String.format("%s/%s", path, internalPath);
				dumpDirectoryRecursive(childPath, tabCount + 1, builder);
			}
		}
	}

	// / <summary>
	// / Copies the source file at src to the destination file path specified
	// by dst.
	// / </summary>
	// / <param name="src">The path to the source file.</param>
	// / <param name="dst">The path to the destination file.</param>
	// / <returns>true if the file was copied successfully, false if there were
	// any errors.</returns>
	public static boolean fileCopy(String src, String dst) {
		try {
			if (src == null || src.length() == 0 || dst == null || dst.length() == 0)
				throw new Exception("Invalid src or dst path provided");

			return copyFile(src, dst);
		} catch (Exception e) {
			Log.e("Utils", "Failed to copy file: " + e.getMessage());
		}

		return false;
	}

	// / <summary>
	// / Returns true if the file at the specified path exists, false if it does
	// not
	// / or there is some other issue such as a bad path.
	// / </summary>
	// / <param name="path">The path of the file to check the existence of
	// (.</param>
	public static boolean fileExists(String path) {
		if (path == null || path.length() == 0) {
			Log.e("Utils", "Invalid path provided.");
			return false;
		}

		File file = new File(path);
		return file.exists();
	}

	// / <summary>
	// / Moves the source file at src to the new destination specified by dst.
	// / </summary>
	// / <param name="src">The path to the source file.</param>
	// / <param name="dst">The path to the destination file.</param>
	// / <returns>true if the file was moved successfully, false if there were
	// any errors.</returns>
	public static boolean fileMove(String src, String dst) {
		if (src == null || src.length() == 0 || dst == null
				|| dst.length() == 0) {
			Log.e("Utils", "Invalid src or dst path provided.");
			return false;
		}

		File srcFile = new File(src);
		File dstFile = new File(dst);

		// renameTo fails across filesystems, for example internal to external storage. It returns
		// false and copies nothing.
		return srcFile.renameTo(dstFile);
	}

	public static InputStream fileOpen(String path) {
		InputStream inputStream = null;

		try {
			if (path == null || path.length() == 0)
				throw new Exception("File path is null");

			File file = new File(path);
			if (!file.exists())
				throw new Exception("File does not exist: " + path);

			inputStream = new FileInputStream(file);
		} catch (Exception e) {
			Log.e("Utils", "Failed to open file: " + e.getMessage());
		}

		return inputStream;
	}

	// / <summary>
	// / Removes a file or directory at the specified path.
	// / </summary>
	// / <param name="path">Fully qualified path to a file or directory path.</param>
	// / <returns>Returns true on success, false on failure.</returns>
	public static boolean fileRemove(String path) {
		if (path == null || path.length() == 0) {
			Log.e("Utils", "Invalid src path provided.");
			return false;
		}

		File srcFile = new File(path);
		// Appending the current milliseconds produces a name unlikely to clash. If the rename
		// fails, delete targets the renamed path, which does not exist, so the method returns
		// false and the original file stays.
		File dstFile = new File(path + System.currentTimeMillis());
		// Rename to a unique name before deleting.
		srcFile.renameTo(dstFile);
		return dstFile.delete();
	}

	// / <summary>
	// / Removes the directory at the specified path as well as any contained
	// files.
	// / </summary>
	// / <param name="path">A non-null path to a directory to remove.</param>
	// / <returns>Returns true on success, false on failure.</returns>
	public static boolean fileRemoveDirectory(String path) {
		if (path == null || path.length() == 0)
			return false;

		File srcDir = new File(path);
		// The isDirectory check already requires that the path exists. A null or empty path, or a
		// non-directory, returns false without deleting anything.
		if (!srcDir.isDirectory() || !srcDir.exists())
			return false;

		File[] files = srcDir.listFiles();
		// listFiles can return null on an I/O error even for a directory, and that would throw
		// here.
		for (int i = 0; i < files.length; ++i) {
			File obj = files[i];
			if (obj.isDirectory()) {
				boolean result = fileRemoveDirectory(obj.getAbsolutePath());
				Log.d("Utils", "Removing sub directory: "
						+ obj.getAbsolutePath() + " result: " + result);
			} else {
				boolean result = obj.delete();
				Log.d("Utils",
						"Removing file: " + obj.getAbsolutePath() + " result: "
								+ result);
			}
		}

		// The directory can only be deleted once empty, so a child that failed to delete makes
		// this return false.
		return srcDir.delete();
	}

	// / <summary>
	// / Converts a float into a string with comma (,) separators.
	// / </summary>
	// / <param name="startValue">The float value to parse as the value.</param>
	// / <returns>Non-null string output of the number with commas (,)
	// separators.</returns>
	public static String floatToStringWithCommas(float startValue,
			int decimalPlaces) {
		// The default-locale formatter uses that locale's grouping separator, which is not always
		// a comma. The value is rounded to decimalPlaces using half-even rounding.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(decimalPlaces);
		return format.format(startValue);
	}

	// / <summary>
	// / Creates a random uppercase UUID string.
	// / </summary>
	public static String genUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid.toUpperCase();
	}

	public static String getAPKPath(Context context) {
		String path = "";

		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(
					context.getPackageName(), 0);
			path = info.sourceDir;
		} catch (Exception e) {
			Log.e("Utils", "Failed to find APK path: " + e.getMessage());
		}

		return path;
	}

	public static DisplayMetrics getActivityDisplayMetrics(Activity lActivity) {
		DisplayMetrics metrics = null;

		try {
			Display display = lActivity.getWindowManager().getDefaultDisplay();
			metrics = new DisplayMetrics();
			display.getMetrics(metrics);
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup display metrics: "
					+ e.getMessage());
		}

		return metrics;
	}

	// / <summary>
	// / Returns the memory allocated by the process in Megabytes (Mb).
	// / </summary>
	// / <returns>Allocated memory of the process in Megabytes (Mb)</returns>
	public static int getAllocatedMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free, converted to whole MB by integer division, so any
		// remainder under 1 MB is dropped.
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024);
	}

	// / <summary>
	// / Returns the memory allowed by the process in Megabytes (Mb).
	// / </summary>
	// / <returns>Allowed memory of the process in Megabytes (Mb)</returns>
	public static int getAllowedMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

	// / <summary>
	// / Helper method to get the application app icon bitmap.
	// / </summary>
	// / <param name="context">A non-null context used to lookup data.</param>
	// / <returns>Returns a non-null bitmap on success or null on failure.</returns>
	public static Bitmap getAppIcon(Context context) {
		Bitmap bitmap = null;

		try {
			if (context == null)
				throw new Exception("Context is null");

			Drawable drawable;
			int resId = context.getResources().getIdentifier("ic_launcher",
					"mipmap", context.getPackageName());
			// A mipmap named ic_launcher is used if present. Otherwise the installed application
			// icon is loaded.
			if (resId == 0) {
				PackageManager pm = context.getPackageManager();
				PackageInfo info = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				drawable = info.applicationInfo.loadIcon(pm);
			} else {
				drawable = ContextCompat.getDrawable(context, resId);
			}

			bitmap = ImageUtils.drawableToBitmap(drawable);
		} catch (Exception e) {
			Log.e("Utils", "Failed to get app icon: " + e.getMessage());
		}

		return bitmap;
	}

	// / <summary>
	// / Returns the application info url for this device.
	// / </summary>
	public static String getAppInfoUrl(Context context) {
		String link = "http://www.vendor.example/android/whitenoise.php?android&name=White%20Noise";

		if (context == null)
			return link;

		try {
			// A non-empty string resource overrides the built-in link. An empty resource keeps the
			// built-in one.
			String url = context.getString(R.string.app_info_google);
			if (url.length() != 0)
				link = url;
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to lookup app info url: " + e.getMessage());
		}

		return link;
	}

	// / <summary>
	// / Returns the application name for this device.
	// / </summary>
	// / <param name="context">A non-null context used to lookup application
	// information.</param>
	public static String getAppName(Context context) {
		String appName = "";

		try {
			if (context == null)
				throw new Exception("Context is null");

			appName = context.getString(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
		} catch (Exception e) {
			Log.e("Utils", "Failed to get app name: " + e.getMessage());
		}

		return appName;
	}

	// / <summary>
	// / Returns the application sharing url.
	// / </summary>
	public static String getAppSharingUrl(Context context) {
		String link = "http://app.vendor.example/whitenoisefree/";

		if (context == null)
			return link;

		try {
			// A non-empty string resource overrides the built-in link. An empty resource keeps the
			// built-in one.
			String url = context.getString(R.string.app_sharing_url);
			if (url.length() != 0)
				link = url;
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to lookup sharing url: " + e.getMessage());
		}

		return link;
	}

	// / <summary>
	// / Returns a tag that represents the app version for example
	// / full, lite, pro, baby.
	// / </summary>
	public static String getAppTag(Context context) {
		String tag = "";

		// The checks run in pro, full, lite, baby order. An unknown package gives "".
		if (isProVersion(context))
			tag = "pro";
		else if (isFullVersion(context))
			tag = "full";
		else if (isFreeVersion(context))
			tag = "lite";
		else if (isBabyVersion(context))
			tag = "baby";

		return tag;
	}

	public static String getAppURL(Context context) {
		if (context == null)
			return "";

		String appName = getShareAppName(context);
		appName = appName.toLowerCase(Locale.US);
		return String.format("http://app.vendor.example/%s", appName);
	}

	// / <summary>
	// / Returns the application upgrade url.
	// / </summary>
	public static String getAppUpgradeUrl(Context context) {
		String link = "http://app.vendor.example/whitenoise/";

		if (context == null)
			return link;

		try {
			// A non-empty string resource overrides the built-in link. An empty resource keeps the
			// built-in one.
			String url = context.getString(R.string.app_upgrade_url_google);
			if (url.length() != 0)
				link = url;
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to lookup sharing url: " + e.getMessage());
		}

		return link;
	}

	// / <summary>
	// / Returns the version string for this version of the app.
	// / </summary>
	// / <param name="context">A non-null context used to lookup application
	// version.</param>
	public static String getAppVersion(Context context) {
		String version = "";

		try {
			if (context == null)
				throw new Exception("Context is null");
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("Utils", "Failed to find app version: " + e.getMessage());
		}

		return version;
	}

	// / <summary>
	// / Returns the version code for this version of the app.
	// / </summary>
	// / <param name="context">A non-null context used to lookup application
	// version.</param>
	public static int getAppVersionCode(Context context) {
		// Returns -1 when the version cannot be read. versionCode is the int-only field, so larger
		// long version codes are truncated.
		int version = -1;

		try {
			if (context == null)
				throw new Exception("Context is null");
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e("Utils", "Failed to find app version: " + e.getMessage());
		}

		return version;
	}

	// / <summary>
	// / Returns a path string to the temp/cache dir of the application,
	// / choosing whichever of the internal and external cache dirs has more
	// free space.
	// / The returned string will include a trailing slash.
	// / </summary>
	@TargetApi(9)
	public static String getCacheDir(Context context) {
		String path = "";

		try {
			if (context == null)
				throw new Exception("Null context provided");

			File dir = context.getCacheDir(); // Internal storage cache
												// directory.
			File externalDir = context.getExternalCacheDir(); // External
																// storage cache
																// directory, may
																// be null.
			if (externalDir != null) {
				// Whichever cache dir has more free space wins, so results can switch between
				// internal and external storage from one call to the next. Files cached earlier
				// may not be found in the returned path.
				long dirSize = dir.getFreeSpace();
				long externalDirSize = externalDir.getFreeSpace();
				if (externalDirSize > dirSize) {
					dir = externalDir;
				}
			}

			// freeSpace is computed but never read.
			long freeSpace = dir.getFreeSpace();
			path = dir.getAbsolutePath() + File.separator;
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to get cache directory: " + e.getMessage());
		}

		return path;
	}

	// / <summary>
	// / Returns a cache directory with optional subdir and filename
	// / </summary>
	// / <param name="storageDir">A non-null context to access the storage
	// directory.</param>
	// / <param name="subdir">A nullable subdir to append to the path if
	// desired.</param>
	// / <param name="filename">A nullable filename to append to the path.</param>
	// / <returns>Returns a non-null output string directory/filename.</returns>
	@TargetApi(9)
	public static String getCacheDirWithFile(Context context, String subdir,
			String filename) {
		String path = getCacheDir(context);
		// An empty base path is returned unchanged, so callers must check for "" before appending.
		if (path == null || path.length() <= 0)
			return path;

		// The base path from getCacheDir already ends in a separator, but this guard keeps the
		// join correct if that changes.
		if (path.charAt(path.length() - 1) != File.separatorChar)
			path += File.separatorChar;

		if (subdir != null && subdir.length() > 0) {
			if (subdir.charAt(subdir.length() - 1) != File.separatorChar)
				subdir += File.separatorChar;

			path += subdir;

			File dirObj = new File(path);
			if (!dirObj.exists()) {
				// mkdirs will create the entire path even if it doesn't exist
				// yet.
				boolean result = dirObj.mkdirs();
				Log.d("Utils", "Create directory at path: " + path
						+ " result: " + result);
			}
		}

		// The file name is appended without a separator check. With no sub-directory it goes right
		// after the base path's trailing slash.
		if (filename != null) {
			path += filename;
		}

		return path;
	}

	public final static String getContentFilename(Context context, String uri) {
		if (context == null || uri == null)
			return null;
		return getContentFilename(context, Uri.parse(uri));
	}

	// / <summary>
	// / Helper method to format the current date into an ISO-like format.
	// / </summary>
	public static String getCreationDate() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.US);
		return dateFormat.format(date);
	}

	// / <summary>
	// / Returns the current languageid of this phone.
	// / </summary>
	public static String getCurrentLanguageId() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();

		return (lang == null ? "" : lang).toLowerCase();
	}

	// / <summary>
	// / Returns the default data directory for the application where data can
	// be stored.
	// / The returned path does not include a trailing slash.
	// / </summary>
	public static String getDataDir(Context context) {
		try {
			if (context == null)
				throw new Exception("Null context provided");

			// External files dir is preferred and may be null when storage is unmounted. The
			// internal files dir is then used.
			File dataDir = context.getExternalFilesDir(null);
			if (dataDir == null)
				dataDir = context.getFilesDir();

			return dataDir.getAbsolutePath();
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to get data directory: " + e.getMessage());
		}

		return "";
	}

	// / <summary>
	// / Returns the data directory path with the file name appended.
	// / </summary>
	// / <param name="context">A non-null context used to access application
	// contents.</param>
	// / <param name="filename">A non-null file name.</param>
	public static String getDataDirWithFile(Context context, String filename) {
		try {
			if (context == null)
				throw new Exception("Null context provided");
			if (filename == null || filename.length() == 0)
				throw new Exception("Null filename provided");

			String dataDir = getDataDir(context);
			String path = dataDir + File.separator + filename;

			return path;
		} catch (Exception e) {
			Log.e(
					"Utils",
					"Failed to get data directory with file: "
							+ e.getMessage());
		}

		return "";
	}

	// / <summary>
	// / Attempts to return a shared directory with a sub dir provided by
	// subdir.
	// / If the directory doesn't exist it will attempt to create it.
	// / </summary>
	// / <param name="context">A non-null context to access storage dirs.</param>
	// / <param name="subdir">A non-null sub dir to append to the base shared
	// path.</param>
	public static String getDataSharedDirWithSubDir(Context context,
			String subdir) {
		try {
			String path = getDataDirWithFile(context, "shared");
			// getDataDirWithFile returns "" on failure, and charAt(-1) then throws. The catch
			// turns this into "".
			if (path.charAt(path.length() - 1) != File.separatorChar)
				path += File.separatorChar;
			if (subdir != null && subdir.length() > 0) {
				path += subdir;
				// The sub-directory always ends with a separator, so callers can append file names
				// directly.
				if (path.charAt(path.length() - 1) != File.separatorChar)
					path += File.separatorChar;
			}

			File file = new File(path);
			if (!file.exists()) {
				// mkdirs failing only logs a warning, and the path is still returned even though
				// it may not exist.
				if (!file.mkdirs())
					Log.w("Utils", "Failed to make dirs for path: " + path);
			}

			return path;
		} catch (Exception e) {
			Log.e("Utils", "Failed to get shared dir: " + e.getMessage());
		}

		return "";
	}

	// / <summary>
	// / Returns the shared preferences object to use for this application.
	// / </summary>
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		if (context == null) {
			Log.e("Utils",
					"Failed to get shared prefs because of null context");
			return null;
		}

		return context.getSharedPreferences(getPrefsName(context),
				Context.MODE_PRIVATE);
	}

	// / <summary>
	// / Returns an id for the device: the android id, the serial, or a random
	// UUID as fallback.
	// / </summary>
	public static String getDeviceId(Context context) {
		try {
			// Query for android id
			String deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// ANDROID_ID is tried first, then Build.SERIAL. Only a non-empty value is accepted.
			if (deviceId != null && deviceId.length() > 0)
				return deviceId;

			// Query for serial string
			deviceId = Build.SERIAL;
			// Build.SERIAL is typically the string "unknown" on restricted newer devices, and that
			// non-empty value would be returned as the id.
			if (deviceId != null && deviceId.length() > 0)
				return deviceId;
		} catch (Exception e) {
			Log.e("Utils", "Error fetching device id: " + e.getMessage());
		}

		// Fall back to a random uuid.
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.toUpperCase();
		return uuid;
	}

	// / <summary>
	// / Helper method to return information about the current device.
	// / </summary>
	public static String getDeviceInformationAsString() {
		String output = Build.MANUFACTURER + " " + Build.MODEL + " "
				+ Build.PRODUCT;
		return output;
	}

	// / <summary>
	// / Returns the memory free by the process in Megabytes (Mb).
	// / </summary>
	// / <returns>Free memory of the process in Megabytes (Mb)</returns>
	public static int getFreeMemory() {
		Runtime runtime = Runtime.getRuntime();
		long allocatedMemSize = runtime.totalMemory() - runtime.freeMemory();
		// Free memory counts the heap the VM could still grow into, not just the unused part of
		// the current heap.
		long presumableFreeMemory = runtime.maxMemory() - allocatedMemSize;
		return (int) (presumableFreeMemory / 1024 / 1024);
	}

	// / <summary>
	// / Returns the available free space at the specified path.
	// / </summary>
	// / <param name="path">A full path of an existing directory.</param>
	// / <returns>Returns the number of bytes free or 0 if the path was not
	// valid.</returns>
	@TargetApi(9)
	public static long getFreeSpaceAtPath(String path) {
		long freeSpace = 0;

		if (path != null && path.length() != 0) {
			File file = new File(path);
			if (file.isDirectory()) {
				freeSpace = file.getFreeSpace();
			}
		}

		return freeSpace;
	}

	// / <summary>
	// / Returns the GMT date object.
	// / </summary>
	public static Date getGMTDate() {
		// A Calendar's zone does not change the Date instant, so this is simply the current time.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return cal.getTime();
	}

	// / <summary>
	// / Returns the GMT date object string.
	// / </summary>
	public static String getGMTDateString() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date date = cal.getTime();

		// The formatter is given GMT explicitly, because Date has no zone and the 'Z' suffix must
		// match UTC output.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
				Locale.US);
		formatter.setTimeZone((TimeZone.getTimeZone("GMT")));

		return formatter.format(date);
	}

	// / <summary>
	// / Returns the version code of the app if installed or -1 if not
	// installed.
	// / </summary>
	public static int getInstalledVersion(Context context, String appName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					appName, 0);
			// -1 means not installed or lookup failed, so any versionNumber of 0 or more then
			// reports false in isInstalledAtLeastVersion.
			return info.versionCode;
		} catch (Exception e) {
		} 

		return -1;
	}

	// / <summary>
	// / Helper method that builds the main Launch intent for the calling
	// context.
	// / This method can fail and return null if the intent could for some
	// reason not be found.
	// / </summary>
	// / <param name="context">A non-null context used to build the intent
	// object.</param>
	// / <returns>Returns a valid intent on success or null on failure.</returns>
	public static Intent getLauncherIntent(Context context) {
		if (context == null)
			return null;

		Intent intent = null;

		try {
			intent = context.getPackageManager().getLaunchIntentForPackage(
					context.getPackageName());
			// These flags bring an existing task's launcher activity to the front instead of
			// stacking a new copy.
			if (intent != null)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to find launcher intent: " + e.getMessage());
		}

		return intent;
	}

	// / <summary>
	// / Convenience method to return a pending intent for the main launch
	// activity. This method will return
	// / null on failure.
	// / </summary>
	// / <param name="context">A non-null context used to lookup package
	// data.</param>
	// / <returns>Returns null on failure or a valid pending intent object to
	// use to launch the main activity.</returns>
	@Deprecated
	public static PendingIntent getLauncherPendingIntent(Context context) {
		PendingIntent pendingIntent = null;

		Intent intent = getLauncherIntent(context);
		if (intent == null)
			return null;

		// Request code 0 with FLAG_UPDATE_CURRENT means every call shares and updates the same
		// PendingIntent.
		pendingIntent = PendingIntentCompat.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	// / <summary>
	// / Function to read current layout orientation of the device.
	// / </summary>
	// / <param name="context">Non-null context required for reading layout
	// info.</param>
	// / <returns>Returns the orientation value of the current configuration,
	// or 0 if the context is null.</returns>
	public static int getLayoutOrientation(Context context) {
		if (context == null)
			return Surface.ROTATION_0;

		// This returns a Configuration orientation value, while the null case returns
		// Surface.ROTATION_0. Both happen to be 0 but belong to different constant sets.
		return context.getResources().getConfiguration().orientation;
	}

	// / <summary>
	// / Takes a non-null string and converts it to an md5 hash string.
	// / </summary>
	// / <param name="stringData">The non-null string to convert into an md5
	// hash.</param>
	// / <returns>A non-null md5 hash string.</returns>
	public static String getMD5Hash(String stringData) {
		String hashString = "";

		try {
			if (stringData == null)
				throw new Exception("Null string provided");

			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(stringData.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();

			// Each byte is masked with 0xFF because Java bytes are signed. Without the mask, a
			// byte such as 0xF0 would widen to a negative int and add sign bits to the hex output.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0x0100
						+ (messageDigest[i] & 0x00FF)).substring(1, 3));
			hashString = hexString.toString();
		} catch (Exception e) {
			Log.e("Utils", "Failed to get md5 hash: " + e.getMessage());
		}

		return hashString;
	}

	// / <summary>
	// / Returns the main activity class name of this application from the
	// provided context.
	// / </summary>
	// / <param name="context">Non-null context to use to access main package
	// data.</param>
	// / <returns>Returns a non-null main activity class name string.</returns>
	public static String getMainActivityClassName(Context context) {
		if (context == null)
			return "";

		String mainPackageName = getMainPackageName(context);
		// The default class is "<main package>.MainActivity". A non-empty main_activity string
		// resource replaces the part after the package.
		String mainActivityClassName = mainPackageName + ".MainActivity";

		try {
			Resources resources = context.getResources();

			StringBuilder builder = new StringBuilder();
			int resourceId = resources.getIdentifier("main_activity", "string",
					context.getPackageName());
			if (resourceId != 0) {
				String classSubPath = resources.getString(resourceId);
				// An empty resource keeps the default name rather than building "package.".
				if (classSubPath.length() == 0)
					return mainActivityClassName;

				builder.append(mainPackageName);
				builder.append(".");
				builder.append(classSubPath);
				mainActivityClassName = builder.toString();
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to find MainActivity class: " + e.getMessage());
			
			return mainActivityClassName;
		}

		return mainActivityClassName;
	}

	// / <summary>
	// / Returns the main package name of this application from the provided
	// context.
	// / </summary>
	// / <param name="context">Non-null context to use to access main package
	// data.</param>
	// / <returns>Returns a non-null main activity package name string.</returns>
	public static String getMainPackageName(Context context) {
		if (context == null)
			return "";

		String mainPackageName = context.getPackageName();

		try {
			Resources resources = context.getResources();

			int resourceId = resources.getIdentifier("main_package", "string",
					context.getPackageName());
			// A string resource named main_package overrides the runtime package name. An empty
			// one falls back to the real package name.
			if (resourceId != 0) {
				mainPackageName = resources.getString(resourceId);
				if (mainPackageName.length() == 0)
					return context.getPackageName();
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to find package name: " + e.getMessage());
			
			return context.getPackageName();
		}

		return mainPackageName;
	}

	// / <summary>
	// / Returns the appropriate market url to open for the device that we are
	// on.
	// / </summary>
	public static String getMarketAppUrl() {
		return "http://app.vendor.example/whitenoisemarket/?google";
	}

	public static Intent getMarketIntent(Context context, String url) {
		Uri uri = Uri.parse(getMarketUri());
		if (url != null && url.length() != 0)
			uri = Uri.parse(url);
		return getMarketIntent(context, uri);
	}

	// / <summary>
	// / Returns the package name of the market app.
	// / </summary>
	public static String getMarketPackageName() {
		return "com.zenvira.whitenoise.market";
	}

	// / <summary>
	// / Returns the short URI of the market app.
	// / </summary>
	public static String getMarketShortUri() {
		return "whitenoisemarket:///";
	}

	// / <summary>
	// / Returns the URI of the market app.
	// / </summary>
	public static String getMarketUri() {
		return "com.zenvira.whitenoisemarket:///";
	}

	private static Uri getMarketUriFromUrl(String url) {
		Uri uri = Uri.parse(getMarketUri());
		if (url == null || url.length() == 0)
			return uri;

		// Only the last "/" segment is used. Its part before "?" becomes the sound name with
		// spaces turned into dashes, and its text after the last "id=" becomes the id. For
		// example, "x/rain drops?id=42" gives the market URI ending "sound/rain-drops?id=42".
		String arr[] = url.split("/");
		if (arr == null || arr.length == 0)
			return uri;

		String tail = arr[arr.length - 1];
		String id = "";

		// The check is "> 0", not ">= 0", so a tail that begins with "id=" yields an empty id.
		int len = tail.lastIndexOf("id=");
		if (len > 0) // Found
		{
			id = tail.substring(len + 3);
		}

		arr = tail.split("\\?");
		String name = "";
		if (arr != null && arr.length > 0)
			name = arr[0];

		name = name.replace(" ", "-");
		uri = Uri.parse(String.format("%s%s/%s?id=%s", getMarketUri(), "sound",
				name, id));
		return uri;
	}

	// / <summary>
	// / Returns the URL of the market web site.
	// / </summary>
	public static String getMarketUrl() {
		return "https://soundstore.example/";
	}

	/**
	 * Returns the maximum amount of memory allowed by the process in Megabytes
	 * (Mb).
	 * 
	 * @return Max allowed memory of the process in Megabytes (Mb)
	 */
	public static int getMaxAllowedMemory() {
		Runtime runtime = Runtime.getRuntime();
		return (int) (runtime.maxMemory() / 1024 / 1024);
	}

	// / <summary>
	// / Returns the native library directory for the application, or an empty
	// string on failure.
	// / </summary>
	public static String getNativeLibDir(Context context) {
		String dataDir = "";
		try {
			if (context == null) {
				throw new IllegalArgumentException(
						"Context must not be null.");
			}

			dataDir = context.getApplicationInfo().nativeLibraryDir;

			if (dataDir == null)
				dataDir = "";
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup native lib dir: " + e.getMessage());
			dataDir = "";
		}

		return dataDir;
	}

	// / <summary>
	// / Helper to get an application info object for a package name if
	// possible.
	// / </summary>
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageInfo info = null;

		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			info = null;
		}

		return info;
	}

	// / <summary>
	// / Converts a font size in em's (density independent) to pixels using the
	// provided context.
	// / </summary>
	public static float getPixelFontSizeForDensitySize(Context context, float em) {
		if (context == null)
			return em;

		// SP scaling includes the user's font-size preference as well as screen density.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float fontSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, em, metrics);
		return fontSize;
	}

	// / <summary>
	// / Helper method to compute the actual pixels of a density specific size.
	// / </summary>
	// / <param name="context">A non-null context used to lookup the device
	// screen density.</param>
	// / <param name="dips">The number of density specific dips to compute.</param>
	// / <returns>Returns the calculated pixels for the provided density
	// independent pixels.</returns>
	public static float getPixelsForDensity(Context context, float dips) {
		if (context == null)
			return dips;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// One dip equals one pixel at 160 dpi. For example, 10 dip at density 2.0 gives 20 px.
		float calculatedPixels = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dips, metrics);
		return calculatedPixels;
	}

	// / <summary>
	// / Returns the preferred data directory: the external files directory if
	// it has
	// / more free space than the internal files directory, otherwise the
	// internal one.
	// / 
	// / The returned path will include the trailing slash.
	// / </summary>
	public static String getPreferredDataDir(Context context) {
		try {
			if (context == null)
				throw new Exception("Null context provided");

			File dir = context.getFilesDir();
			File externalDir = context.getExternalFilesDir(null);
			if (externalDir != null) {
				long dirSize = dir.getFreeSpace();
				long externalDirSize = externalDir.getFreeSpace();
				if (externalDirSize > dirSize) {
					dir = externalDir;
				}
			}

			// freeSpace is computed but never read.
			long freeSpace = dir.getFreeSpace();
			String path = dir.getAbsolutePath() + File.separator;
			return path;
		} catch (Exception e) {
			Log.e("Utils", "Failed to get preferred data directory: " + e.getMessage());
		}

		return "";
	}

	// / <summary>
	// / Attempts to return a preferred data directory for the app with a file, only adds the file
	// / path string to the end of the computed data directory.
	// / </summary>
	// / <param name="context">A non-null context used to access application information.</param>
	// / <param name="subdir">A non-null expected sub dir to contain the filename.</param>
	// / <param name="filename">A non-null file name.</param>
	public static String getPreferredDataDirWithFile(Context context, String subdir, String filename) {
		String path = getPreferredDataDir(context);
		if (path == null || path.length() <= 0)
			return path;

		if (path.charAt(path.length() - 1) != File.separatorChar)
			path += File.separatorChar;

		if (subdir != null && subdir.length() > 0) {
			if (subdir.charAt(subdir.length() - 1) != File.separatorChar)
				subdir += File.separatorChar;

			path += subdir;

			File dirObj = new File(path);
			if (!dirObj.exists()) {
				// mkdirs will create the entire path even if it doesn't exist
				// yet.
				boolean result = dirObj.mkdirs();
				Log.d("Utils", "Create directory at path: " + path + " result: " + result);
			}
		}

		// The file name is appended without a separator check. With no sub-directory it goes right
		// after the base path's trailing slash.
		if (filename != null) {
			path += filename;
		}

		return path;
	}

	// / <summary>
	// / Returns the prefs name for storing the shared prefs data.
	// / </summary>
	public static String getPrefsName(Context context) {
		String name = getAppName(context);
		// Spaces are removed so the preference file name stays the same as the one is24HourTime
		// reads. Changing this orphans saved settings.
		name = name.replace(" ", "");
		return name;
	}

	// / <summary>
	// / Returns the rating url for this app.
	// / </summary>
	public static String getRatingURL(Context context) {
		String url = "";

		if (context == null)
			return "http://app.vendor.example/whitenoise";

		try {
			String appName = getAppName(context);
			if (appName == null || appName.length() == 0)
				return "http://app.vendor.example/whitenoise";

			url = String.format(Locale.US, "http://app.vendor.example/%s/?google",
					appName.replace(" ", "").toLowerCase(Locale.US));
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup rating url: " + e.getMessage());
			return "http://app.vendor.example/whitenoise";
		}

		return url;
	}

	// / <summary>
	// / Retrieves display metrics for the resource manager.
	// / </summary>
	// / <param name="context">A non-null context used to access the phones
	// display.</param>
	// / <returns>A valid display metric on success or null if failure.</returns>
	public static DisplayMetrics getResourceDisplayMetrics(Context context) {
		DisplayMetrics metrics = null;

		try {
			Resources resources = context.getResources();
			metrics = resources.getDisplayMetrics();
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup screen size: " + e.getMessage());
		}

		return metrics;
	}

	// / <summary>
	// / Returns an integer id for the resource from the provided context.
	// / </summary>
	// / <param name="context">A non-null context to lookup resources on.</param>
	// / <param name="name">A non-null resource name to search for.</param>
	// / <param name="resType">A non-null resource type to search for. (ie:
	// string, mipmap, etc).</param>
	// / <returns>Returns the resource id on success or 0 if not found or on
	// failure.</returns>
	public static int getResourceIdentifier(Context context, String name, String resType) {
		int resourceId = 0;

		try {
			Resources resources = context.getResources();
			String pkgName = context.getPackageName();
			resourceId = resources.getIdentifier(name, resType, pkgName);
		} catch (Exception e) {
			Log.e("Utils", "Failed to find resource id: " + e.getMessage());
		}

		return resourceId;
	}

	// / <summary>
	// / Computes the SDK build version using Build.VERSION.SDK, but parsed into
	// an int.
	// / </summary>
	public static int getSDKInt() {
		// Build.VERSION.SDK is a string, and a non-numeric value would throw NumberFormatException
		// out of this method.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	// / <summary>
	// / Lookup the current pixel density of the screen.
	// / </summary>
	// / <param name="context">A non-null context used to lookup the devices
	// screen density.</param>
	// / <returns>Returns the screen density.</returns>
	public static float getScreenDensity(Context context) {
		float density = 1.0f;

		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			density = metrics.density;
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup screen density: " + e.getMessage());
		}

		return density;
	}

	// / <summary>
	// / Returns the screen density in DPI.
	// / </summary>
	public static int getScreenDpi(Context context) {
		// The fallback 160 is the mdpi baseline, the same density that getScreenDensity's fallback
		// of 1.0 describes.
		int dpi = DisplayMetrics.DENSITY_DEFAULT; // Default mdpi dpi

		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			dpi = metrics.densityDpi;
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup screen density: " + e.getMessage());
		}

		return dpi;
	}

	// / <summary>
	// / Returns the screen size of the device.
	// / </summary>
	public static Point getScreenSize(Context context) {
		Point point = null;

		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			point = new Point(metrics.widthPixels, metrics.heightPixels);
		} catch (Exception e) {
			// On failure a (0, 0) point is returned rather than null.
			Log.e("Utils", "Failed to lookup screen size: " + e.getMessage());
			point = new Point(0, 0);
		}

		return point;
	}

	// / <summary>
	// / Function to attempt to compute screen size in pixels taking into
	// account device api level best effort.
	// / </summary>
	// / <param name="context">A non-null context required to perform actions.</param>
	// / <returns>Returns a point object with the width and height in
	// pixels.</returns>
	@SuppressWarnings("deprecation")
	@Deprecated
	public static Point getScreenSizeCompat(Context context) {
		WindowManager windowMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();

		try {
			// Reflection looks up a Display.getPoint(Point) method. If it is missing or throws,
			// the deprecated getWidth and getHeight values are used.
			Method m = Display.class.getMethod("getPoint", Point.class);
			Point screenSize = new Point();
			m.invoke(display, screenSize);
			return screenSize;
		} catch (Exception e) {
		}

		// Fall back on older deprecated methods.
		return new Point(display.getWidth(), display.getHeight());
	}

	// / <summary>
	// / Convenience method to return the application shortened name in
	// lowercase.
	// / </summary>
	// / <param name="context">A non-null context used to retrieve app name
	// data.</param>
	// / <returns>Returns a formatted string with a special character before the
	// shortened app name.</returns>
	public static String getShareAppName(Context context) {
		if (context == null)
			return "@WhiteNoise";

		StringBuilder strBuilder = new StringBuilder();
		String appName = getAppName(context);
		// The full app name is lowercased but keeps its spaces. getAppURL then puts this
		// "@"-prefixed name straight into the URL path without encoding.
		String shortName = appName.toLowerCase(Locale.US);
		strBuilder.append("@");
		strBuilder.append(shortName);
		String shareName = strBuilder.toString();
		return shareName;
	}

	public static String getStringByName(Context context, String lookupName) {
		return getStringByName(context, lookupName, "");
	}

	public static String getStringForTrimMemoryLevel(int level) {
		String result;
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			result = "RUNNING MODERATE";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			result = "RUNNING LOW";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			result = "RUNNING CRITICAL";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
			result = "UI HIDDEN";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
			result = "MODERATE";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
			result = "BACKGROUND";
			break;
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			result = "COMPLETE";
			break;
		default:
			result = "UNKNOWN";
			break;
		}
		return result;
	}

	// / <summary>
	// / Helper that creates a time description with short or long words.
	// / </summary>
	// / <param name="context">A non-null context to lookup resources on.</param>
	// / <param name="startValue">The start value of the time.</param>
	// / <param name="shortDescription">The true if we should show short descriptors or false for long form descriptions in the label.</param>
	// / <returns>A label representing the time string.</returns>
	public static String getTimeDescription(Context context, long startValue, boolean shortDescription) {
		if (shortDescription)
			return getTimeShortDescription(context, startValue, true);
		else
			return getTimeFullDescription(context, startValue, true);
	}

	// / <summary>
	// / Helper that returns a full time description string for the provided long time value.
	// / The string parsed will include as many time description as possible.
	// / </summary>
	// / <param name="context">A non-null context to lookup resources on.</param>
	// / <param name="startValue">The start value of the time.</param>
	// / <param name="shortDescription">The true if we should show short descriptors or false for long form descriptions in the label.</param>
	// / <returns>A label representing the time string.</returns>
	public static String getTimeFullDescription(Context context, long startValue, boolean shortDescription) {
		if (context == null)
			return "";

		// Years is a float fraction of startValue taken as minutes, not a whole count. 525600
		// minutes gives exactly 1.0, while 600000 gives about 1.14, which is formatted with no
		// decimals as "1".
		float years = (float) startValue / 60.0f / 24.0f / 365f;
		// Days is the integer day count modulo 365, so it holds only the remainder after whole
		// years. For 527040 minutes (366 days) this gives 1 day alongside 1 year.
		float days = (float) (startValue / 60 / 24) % 365;
		// Hours and minutes are also remainders. 1500 minutes gives 1 day, 1 hour and 0 minutes,
		// and 0 minutes is shown only when startValue itself is 0.
		float hours = (startValue / 60) % 24;
		// The cast to int comes before the modulo, so values above Integer.MAX_VALUE wrap first
		// and the minutes part no longer matches startValue.
		int minutes = ((int) startValue) % 60;

		String yearDescription = context.getString(shortDescription ? (years == 1 ? R.string.yr : R.string.yrs) : (years == 1 ? R.string.year : R.string.years));
		String dayDescription = context.getString(days == 1 ? R.string.day : R.string.days);
		String hourDescription = context.getString(shortDescription ? (hours == 1 ? R.string.hr : R.string.hrs) : (hours == 1 ? R.string.hour : R.string.hours));
		String minDescription = context.getString(shortDescription ? (minutes == 1 ? R.string.min : R.string.mins) : (minutes == 1 ? R.string.minute : R.string.minutes));

		StringBuilder str = new StringBuilder();

		if (years >= 1) {
			// Start with years.
			String value = floatToStringWithCommas(years, 0);
			str.append(String.format("%1$s %2$s", value, yearDescription));
		}

		if (days >= 1) {
			String value = floatToStringWithCommas(days, 0);
			if (str.length() > 0)
				str.append(" ");
			str.append(String.format("%1$s %2$s", value, dayDescription));
		}

		if (hours >= 1) {
			String value = floatToStringWithCommas(hours, 0);
			if (str.length() > 0)
				str.append(" ");
			str.append(String.format("%1$s %2$s", value, hourDescription));
		}

		// When startValue is 0 every unit test fails, so "0 min" is forced here to avoid returning
		// an empty string.
		if (minutes >= 1 || startValue == 0) {
			String value = floatToStringWithCommas(minutes, 0);
			if (str.length() > 0)
				str.append(" ");
			str.append(String.format("%1$s %2$s", value, minDescription));
		}

		return str.toString();
	}

	// / <summary>
	// / Helper that creates a time description with short or long words.
	// / </summary>
	// / <param name="context">A non-null context to lookup resources on.</param>
	// / <param name="startValue">The start value of the time.</param>
	// / <param name="shortDescription">The true if we should show short descriptors or false for long form descriptions in the label.</param>
	// / <returns>A label representing the time string.</returns>
	public static String getTimeShortDescription(Context context, long startValue, boolean shortDescription) {
		return getTimeShortDescription(context, startValue, shortDescription, 2, 0);
	}

	// / <summary>
	// / Helper that creates a time description with short or long words.
	// / </summary>
	// / <param name="context">A non-null context to lookup resources on.</param>
	// / <param name="startValue">The start value of the time.</param>
	// / <param name="shortDescription">The true if we should show short descriptors or false for long form descriptions in the label.</param>
	// / <param name="decimalPlaces">A count of desired decimal places to show in the label.</param>
	// / <param name="minOptions">A minimum option for the label. 0 = allow everything, 1 = allow only days and minutes, 2 = allow only hours and minutes</param>
	// / <returns>A label representing the time string.</returns>
	public static String getTimeShortDescription(Context context, long startValue, boolean shortDescription, int decimalPlaces, int minOptions) {
		if (context == null)
			return "";

		// Every unit is derived as a fraction of minutes: 90 minutes gives 1.5 hours, shown as
		// "1.5 hrs" with the default two decimal places.
		float value = (float) startValue;
		float hours = value / 60f;
		float days = hours / 24f;
		float years = days / 365f;

		// Singular word forms are chosen only on exact float equality with 1, so 1.5 years is
		// labelled with the plural word.
		String yearDescription = context.getString(shortDescription ? (years == 1 ? R.string.yr : R.string.yrs) : (years == 1 ? R.string.year : R.string.years));
		String dayDescription = context.getString(days == 1 ? R.string.day : R.string.days);
		String hourDescription = context.getString(shortDescription ? (hours == 1 ? R.string.hr : R.string.hrs) : (hours == 1 ? R.string.hour : R.string.hours));
		// The singular minute word is chosen only when the raw minute count is exactly 1. A larger
		// unit chosen below replaces this word with its own.
		String minDescription = context.getString(shortDescription ? (value == 1 ? R.string.min : R.string.mins) : (value == 1 ? R.string.minute : R.string.minutes));

		// The first larger unit whose value is at least 1 and that minOptions allows wins.
		// minOptions 0 allows all units, 1 skips years and hours, and 2 skips years and days; any
		// other value always reports minutes.
		if (minOptions == 0 && years >= 1) {
			value = years;
			minDescription = yearDescription;
		} else if ((minOptions == 0 || minOptions == 1) && days >= 1) {
			value = days;
			minDescription = dayDescription;
		} else if ((minOptions == 0 || minOptions == 2) && hours >= 1) {
			value = hours;
			minDescription = hourDescription;
		}

		String valueDescription = floatToStringWithCommas(value, decimalPlaces);
		return String.format("%1$s %2$s", valueDescription, minDescription);
	}

	public static String getTitleCase(String input) {
		StringBuilder titleCase = new StringBuilder();
		boolean nextTitleCase = true;
		for (char c : input.toCharArray()) {
			if (Character.isSpaceChar(c)) {
				nextTitleCase = true;
			} else if (nextTitleCase) {
				c = Character.toTitleCase(c);
				nextTitleCase = false;
			}
			titleCase.append(c);
		}
		return titleCase.toString();
	}

	// / <summary>
	// / Returns the current version of this app.
	// / </summary>
	public static String getVersionString(Context context) {
		// Unlike getAppVersion, this returns null rather than "" on failure.
		String version = null;

		try {
			if (context == null)
				throw new Exception("Context is null");

			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Utils", "Unable to read version string because name not found.");			
		} catch (Exception e) {
			Log.e("Utils",
					"Unable to read version string: " + e.getMessage());
		}

		return version;
	}

	// / <summary>
	// / Returns the appropriate market url to open the free version on the
	// platform we are on.
	// / </summary>
	public static String getWhiteNoiseFreeAppUrl() {
		String url = "http://app.vendor.example/whitenoiselite/?google";
		return url;
	}

	// / <summary>
	// / Returns the appropriate market url to open the full version on the
	// platform we are on.
	// / </summary>
	public static String getWhiteNoiseFullAppUrl() {
		String url = "http://app.vendor.example/whitenoise/?google";
		return url;
	}

	// / <summary>
	// / Returns the appropriate market url to open the pro version on the
	// platform we are on.
	// / </summary>
	public static String getWhiteNoiseProAppUrl() {
		String url = "http://app.vendor.example/whitenoisepro/?google";
		return url;
	}

	public static void grantUriPermissionToInstalledApps(Context context,
			Uri uri, final int permFlags) {
		if (context == null || uri == null)
			return;

		PackageManager pm = context.getPackageManager();
		// The value 0x80 is the PackageManager GET_META_DATA flag. Read permission is granted to
		// every installed package, not just the receiver of the intent.
		List<ApplicationInfo> apps = pm.getInstalledApplications(0x00000080);
		for (ApplicationInfo info : apps) {
			context.grantUriPermission(info.packageName, uri, permFlags);
		}
	}

	// / <summary>
	// / Helper function to determine if the device we are running on has a
	// microphone.
	// / </summary>
	// / <param name="context">A non-null context object used to look up device
	// hardware features.</param>
	// / <returns>True if the device has a microphone, false otherwise.</returns>
	public static boolean hasDeviceMicrophone(Context context) {
		if (context == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	// / <summary>
	// / Logs the application and device setup information.
	// / </summary>
	// / <param name="context">The non-null context of the caller.</param>
	// / <param name="storeTag">Not used; the "google" store tag is always logged.</param>
	public static void init(Context context, String storeTag) {
		try {
			// The store tag argument is ignored here and "google" is always passed.
			String output = buildInitString(context, "google");
			Log.i(Utils.LOG_TAG, output);
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to retrieve package info: " + e.getMessage());
		}
	}

	public static boolean is24HourTime(Context context) {
		boolean bIs24HourTime = false;
		if (context == null)
			return bIs24HourTime;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					getAppName(context).replace(" ", ""), 0);
			// An explicit app setting wins over the device setting, even when it is stored as
			// false.
			if (settings.contains(PREFERENCE_TIME24HOUR)) {
				bIs24HourTime = settings.getBoolean(PREFERENCE_TIME24HOUR,
						false);
			} else {
				bIs24HourTime = isDevice24HourTime(context);
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to look up 24 hour time setting: " + e.getMessage());
			bIs24HourTime = false;
		}

		return bIs24HourTime;
	}

	public static boolean isAmazon() {
		return false;
	}

	// / <summary>
	// / Returns true if the installed app is any free version.
	// / </summary>
	public static boolean isAnyFreeVersion(Context context) {
		return isFreeVersion(context) || isBabyVersion(context);
	}

	// / <summary>
	// / Returns true if the installed app is the baby version, otherwise false.
	// / </summary>
	public static boolean isBabyVersion(Context context) {
		try {
			String packageName = context.getPackageName();
			if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.baby"))
				return true;
		} catch (Exception e) {
			Log.e("Utils", "Error reading application info: " + e.getMessage());
		}

		return false;
	}

	// / <summary>
	// / Returns true if the device is capable and restricting this application
	// for battery optimization.
	// / </summary>
	// / <param name="context">A non-null context to access capabilities with.</param>
	// / <returns>True if the application has background process restrictions.</returns>
	@TargetApi(Build.VERSION_CODES.P)
	public static boolean isBackgroundRestricted(Context context) {
		boolean restricted = false;

		try {
			SharedPreferences prefs = getDefaultSharedPreferences(context);
			// A debug preference can force the restricted result on every API level.
			if (prefs != null && prefs.getBoolean("service_background_restriction", false)) {
				Log.d("Utils", "Simulating background restriction enabled.");
				return true;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (context == null)
					return false;
				ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
				if (am != null) {
					restricted = am.isBackgroundRestricted();
				}
			}
		} catch (Exception e) {
			Log.e("Utils", "Failed to look up background restrictions: " + e.getMessage());
			restricted = false;
		}

		return restricted;
	}

	public static boolean isConnectedOrConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean isDevice24HourTime(Context context) {
		boolean is24hr = false;
		if (context == null)
			return is24hr;

		try {
			String format = Settings.System.getString(
					context.getContentResolver(),
					Settings.System.TIME_12_24);
			if (format == null || format.length() == 0)
				return false;

			// Settings stores "12" or "24". Any other number means false, and non-numeric text
			// throws and is caught as false.
			int val = Integer.valueOf(format);
			if (val == 24)
				is24hr = true;
			else
				is24hr = false;
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to look up device time setting: " + e.getMessage());
			is24hr = false;
		}

		return is24hr;
	}

	// / <summary>
	// / Helper method to check if the external storage is mounted and available to us.
	// / </summary>
	public static boolean isExternalStorageAvailable() {
		boolean result = false;

		try {
			String state = Environment.getExternalStorageState();
			// Read-only media counts as unavailable, because only the exact MEDIA_MOUNTED state
			// passes.
			result = state.equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			Log.e("Utils", "Failed to retrieve if external storage is mounted: " + e.getMessage());
		}

		return result;
	}

	// / <summary>
	// / Returns true if the installed app is the lite version, otherwise false.
	// / </summary>
	public static boolean isFreeVersion(Context context) {
		boolean isLite = false;

		try {
			String packageName = context.getPackageName();
			if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.lite")|| packageName.equalsIgnoreCase("com.zenvira.whitenoise.free"))
			{
				isLite = true;
			}
		} catch (Exception e) {
			isLite = false;
			Log.e("Utils", "Error reading application info: " + e.getMessage());
		}

		return isLite;
	}

	// / <summary>
	// / Returns true if the installed app is the full version, otherwise false.
	// / </summary>
	public static boolean isFullVersion(Context context) {
		try {
			String packageName = context.getPackageName();
			if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.full"))
				return true;
		} catch (Exception e) {
			Log.e("Utils", "Error reading application info: " + e.getMessage());
		}

		return false;
	}

	public static boolean isGoogle() {
		return true;
	}

	// / <summary>
	// / Returns true if the provided app is already installed.
	// / </summary>
	public static boolean isInstalled(Context context, String packageName) {
		boolean installed = false;

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			// A package that exists always has a non-negative version code, so this reduces to
			// whether the lookup succeeded.
			installed = info.versionCode >= 0;
		} catch (Exception e) {
			installed = false;
		}

		return installed;
	}

	// / <summary>
	// / Returns true if the version of the installed application is at least
	// some minimum version.
	// / </summary>
	public static boolean isInstalledAtLeastVersion(Context context,
			String app, int versionNumber) {
		int installedVersion = getInstalledVersion(context, app);
		return installedVersion >= versionNumber;
	}

	// / <summary>
	// / Determines if the market app is installed on this device.
	// / </summary>
	public static boolean isMarketInstalled(Context context) {
		return isInstalled(context, getMarketPackageName());
	}

	/**
	 * Utility function to determine if the provided activity is in a multi
	 * windowing mode.
	 * 
	 * @param activity
	 *            The non-null activity to check against.
	 * @return Returns true if the activity is in multi window mode, false
	 *         otherwise.
	 */
	public static boolean isMultiWindowMode(final Activity activity) {
		if (activity == null)
			return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return activity.isInMultiWindowMode();
		}

		return false;
	}

	// / <summary>
	// / Function to query for the current online status of the phone.
	// / </summary>
	// / <param name="context">A non-null context to check network status against.</param>
	// / <returns>True if the device has an available network to communicate with.</returns>
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Unlike isConnectedOrConnecting, a network that is still connecting counts as offline
		// here.
		return info != null && info.isConnected();
	}

	// / <summary>
	// / Returns true if the installed app is the pro version, otherwise false.
	// / </summary>
	public static boolean isProVersion(Context context) {
		try {
			String packageName = context.getPackageName();
			if (packageName.equalsIgnoreCase("com.zenvira.whitenoise.pro"))
				return true;
		} catch (Exception e) {
			Log.e("Utils", "Error reading application info: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Helper function to detect if the screen width is at least some value.
	 * 
	 * @param context
	 *            A non-null context to lookup resources on.
	 * @param dps
	 *            The density specific dps required by the caller.
	 * @return Returns true if the screen is at least the require number of
	 *         density specific dps, false otherwise.
	 */
	public static boolean isScreenWidthAtLeast(Context context, float dps) {
		if (context == null)
			return false;

		Resources res = context.getResources();
		DisplayMetrics info = res.getDisplayMetrics();
		// Width in dp is pixels divided by the density scale. For example, 1080 px at density
		// 2.625 is about 411 dp.
		float deviceWidth = ((float) info.widthPixels) / info.density;
		return deviceWidth >= dps;
	}

	// / <summary>
	// / Helper method to determine if we have a valid email address.
	// / </summary>
	// / <param name="val">A non-null string value to parse as an email.</param>
	// / <returns>Returns true if the email address is valid, false otherwise.</returns>
	public static boolean isValidEmail(String val) {
		if (val == null || val.length() == 0)
			return false;

		return android.util.Patterns.EMAIL_ADDRESS.matcher(val).matches();
	}

	// / <summary>
	// / Returns true if the baby version of White Noise is installed.
	// / </summary>
	public static boolean isWhiteNoiseBabyInstalled(Context context) {
		return isInstalled(context, "com.zenvira.whitenoise.baby");
	}

	// / <summary>
	// / Returns true if the free version of White Noise is installed.
	// / </summary>
	public static boolean isWhiteNoiseFreeInstalled(Context context) {
		return isInstalled(context, "com.zenvira.whitenoise.lite");
	}

	// / <summary>
	// / Returns true if the full version of White Noise is installed.
	// / </summary>
	public static boolean isWhiteNoiseFullInstalled(Context context) {
		return isInstalled(context, "com.zenvira.whitenoise.full");
	}

	// / <summary>
	// / Returns true if the pro version of White Noise is installed.
	// / </summary>
	public static boolean isWhiteNoiseProInstalled(Context context) {
		return isInstalled(context, "com.zenvira.whitenoise.pro");
	}

	// / <summary>
	// / Convenience method that dumps the data directory to the log file.
	// / </summary>
	// / <param name="context">A non-null context required to lookup data dir path.</param>
	public static void logDataDirectory(Context context) {
		Log.d("Utils", dumpDataDirectory(context));
	}

	// / <summary>
	// / Helper that generates a memory usage description for all memory types.
	// / </summary>
	public static void logMemory(Context context) {
		int maxMem = getMaxAllowedMemory();
		int allowedMem = getAllowedMemory(context);
		int totalMem = getAllocatedMemory();
		String totalMemoryAsString = String.format(Locale.US, "Free Mem: %d Mb "
				+ "Allocated Mem: %d Mb " + "Allowed Mem: %d Mb "
				+ "Max Mem: %d Mb", getFreeMemory(), totalMem, allowedMem,
				maxMem);
		Log.d("Utils", totalMemoryAsString);
	}

	// / <summary>
	// / Convenience method to convert a long primitive into a string with comma
	// (,) separators.
	// / </summary>
	// / <param name="startValue">The long value to parse as the value.</param>
	// / <returns>Non-null string output of the number with commas (,)
	// separators.</returns>
	public static String longToStringWithCommas(long startValue) {
		// The cast relies on the default-locale NumberFormat being a DecimalFormat. Grouping uses
		// the locale's separator.
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
		format.setDecimalSeparatorAlwaysShown(false);
		return format.format(startValue);
	}

	// / <summary>
	// / Helper method to return a mutable copy of a drawable.
	// / </summary>
	// / <param name="originalDrawable">The original drawable to copy to a mutable version.</param>
	// / <returns>Returns a mutable copy, or the original drawable if no copy could be made.</returns>
	public static Drawable mutableCopy(Drawable originalDrawable) {
		if (originalDrawable == null)
			return originalDrawable;

		try {
			Drawable.ConstantState state = originalDrawable.getConstantState();
			if (state == null)
				return originalDrawable;

			Drawable newDrawable = state.newDrawable();
			// mutate makes the copy's state separate, so tint or alpha changes do not spread to
			// other drawables made from the same resource.
			return newDrawable.mutate();
		} catch (Exception e) {
			Log.e("Utils", "Failed to create mutable copy of drawable: "
					+ e.getMessage());
		}

		return originalDrawable;
	}

	// / <summary>
	// / Notifies an action and optional data to the applications local intent.
	// This method is able to be used by
	// / any frameworks that need to send data between a caller launched in a
	// different context.
	// / </summary>
	// / <param name="context">A non-null context used to send broadcasts.</param>
	// / <param name="actionName">A non-null action name to use to send to
	// listeners. The same name should be used by receivers.</param>
	// / <param name="bundle">A nullable bundle object to include with the
	// action intent sent out.</param>
	public static void notifyApp(Context context, String actionName,
			Bundle bundle) {
		if (context == null || actionName == null || actionName.length() == 0) {
			Log.e("Utils", "Invalid params for notifyApp.");
			return;
		}

		// Send intent over intent channels to receivers.
		Intent intent = new Intent(actionName);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		// Use local broadcaster to send.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// / <summary>
	// / Function to open the market app or fall back
	// on the web if not available.
	// / </summary>
	// / <param name="context">A non-null context used to open markets with.</param>
	// / <param name="id">A nullable market id, may be empty string to open root
	// page.</param>
	public static void openMarket(Context context, String id) {
		boolean opened = openMarketApp(context, id);
		if (opened)
			return; // Market opened.

		// No market launched, fall back to web link.
		openMarketWeb(context, id);
	}

	// / <summary>
	// / Opens the market app if it is installed.
	// / </summary>
	// / <param name="context">A non-null context used to open markets with.</param>
	// / <param name="id">A nullable market id, may be null to open root page.</param>
	public static boolean openMarketApp(Context context, String id) {
		// This returns false without an exception when the market is missing, so openMarket falls
		// through to the web link.
		if (!isMarketInstalled(context))
			return false;

		try {
			Uri uriLocation = null;
			if (id != null && id.length() > 0) {
				uriLocation = getMarketUriFromUrl(id);
			}

			// A null uriLocation makes getMarketIntent use the market root URI.
			Intent intent = getMarketIntent(context, uriLocation);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e("Utils", "Failed to open market app: " + e.getMessage());
		}

		return false;
	}

	// / <summary>
	// / Opens the market app and shows the download page for the
	// specified item.
	// / If opening the market app fails, it will fall back to the web
	// page.
	// / </summary>
	// / <param name="context">A non-null context to open an intent in.</param>
	// / <param name="url">
	// / A non-null url tag that represents the item to be opened in the
	// Market.
	// / </param>
	public static void openMarketDownload(Context context, String url) {
		try {
			// If the market app is not installed, nothing opens and there is no web fallback. The
			// fallback runs only when an exception is thrown.
			if (isMarketInstalled(context)) {
				Uri uri = Uri.parse(getMarketUri() + "download/" + url);
				Intent intent = getMarketIntent(context, uri);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to open market app: " + e.getMessage());

			// Fall back to opening
			openURL(context, getMarketUrl());
		}
	}

	// / <summary>
	// / Opens the market app and presents the login page.
	// / If opening the market app fails, it will fall back to the web
	// page.
	// / </summary>
	// / <param name="context">A non-null context to open an intent in.</param>
	// / <param name="showPermission">Passed to the market app as the showPermission extra.</param>
	public static void openMarketLogin(Context context, boolean showPermission) {
		try {
			if (isMarketInstalled(context)) {
				Uri uri = Uri.parse(getMarketUri() + "login");
				Intent intent = getMarketIntent(context, uri);
				intent.putExtra("showPermission", showPermission);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to open market app: " + e.getMessage());

			// Fall back to opening
			openURL(context, getMarketUrl());
		}
	}

	// / <summary>
	// / Opens the market app and presents the permission/options page.
	// / If opening the market app fails, it will fall back to the web
	// page.
	// / </summary>
	// / <param name="context">A non-null context to open an intent in.</param>
	public static void openMarketPermission(Context context) {
		try {
			if (isMarketInstalled(context)) {
				Uri uri = Uri.parse(getMarketUri() + "permission");
				Intent intent = getMarketIntent(context, uri);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to open market app: " + e.getMessage());

			// Fall back to opening
			openURL(context, getMarketUrl());
		}
	}

	// / <summary>
	// / Opens the market app and shows the upload share page for the
	// specified files.
	// / If opening the market app fails, it will fall back to the web
	// page.
	// / </summary>
	// / <param name="context">A non-null context to open an intent in.</param>
	// / <param name="token">A non-null share token.</param>
	// / <param name="files">A non-null list of one or more files to upload.</param>
	public static void openMarketShare(Context context, String token, List<String> files) {
		try {
			if (isMarketInstalled(context)) {
				// Sharing with no files returns without the web fallback. A null list throws and
				// goes to the fallback instead.
				if (files.size() == 0) {
					Log.e("Utils", "Failed to share files for Market upload.");
					return;
				}

				Uri uri = Uri.parse(getMarketUri() + "share/" + token);
				Intent intent = getMarketIntent(context, uri);

				final String fileProvider = context.getPackageName() + ".fileprovider";

				final String uriKey = "uploadFiles";
				final String[] filesUriList = new String[files.size()];
				for (int i = 0; i < files.size(); ++i) {
					String file = files.get(i);

					File fileObj = new File(file);
					// getUriForFile throws if the file lies outside the paths the provider is
					// configured for. The catch then opens the market web site and abandons the
					// whole share.
					Uri stream = FileProvider.getUriForFile(context, fileProvider, fileObj);
					// Each URI is granted to the market package explicitly, because the URIs
					// travel as plain strings in an extra rather than as intent data.
					context.grantUriPermission(getMarketPackageName(), stream, Intent.FLAG_GRANT_READ_URI_PERMISSION);

					filesUriList[i] = stream.toString();
				}

				intent.putExtra(uriKey, filesUriList);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to open market app: " + e.getMessage());

			// Fall back to opening
			openURL(context, getMarketUrl());
		}
	}

	// / <summary>
	// / Function to open the application market page.
	// / </summary>
	public static void openMarketStore(Context context) {
		if (context == null)
			return;

		String url = getMarketAppUrl();
		openURL(context, url);
	}

	// / <summary>
	// / Opens the provided id as a url, or the market web url if the id is
	// null or empty.
	// / </summary>
	// / <param name="context">A non-null context to open the url in.</param>
	// / <param name="id">A nullable url of the market item we wish to
	// view. May be null.</param>
	public static boolean openMarketWeb(Context context, String id) {
		try {
			String url = getMarketUrl();
			if (id != null && id.length() > 0) {
				url = id;
			}

			return openURL(context, url);
		} catch (Exception e) {
			Log.e("Utils",
					"Failed to open market web: " + e.getMessage());
		}

		return false;
	}

	public static boolean openURL(Context context, String url) {
		return openURL(context, url, false, "", "");
	}

	// / <summary>
	// / Function to open a url in the system web browser or in the web activity.
	// / </summary>
	// / <param name="context">A non-null context used to open a view page.</param>
	// / <param name="url">The fully qualified url including http.</param>
	public static boolean openURL(Context context, String url, boolean sameViewContext, String referer, String userAgent) {
		if (context == null || url == null || url.length() == 0)
			return false;

		try {
			// Every URL is decoded before opening, so encoded characters such as %2F reach the
			// browser or WebActivity in decoded form. Decoding an already decoded URL that
			// contains '%' or '+' changes it.
			url = URLDecode(url);

			if (sameViewContext) {
				Intent webIntent = new Intent(context, WebActivity.class);
				webIntent.putExtra("webLink", url);

				if (referer != null) {
					webIntent.putExtra("referer", referer);
				}

				if (userAgent != null) {
					webIntent.putExtra("userAgent", userAgent);
				}

				context.startActivity(webIntent);
			} else {
				Intent siteIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// NEW_TASK is needed when the context is not an Activity, for example the
				// application context.
				siteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(siteIntent);
			}

			return true;
		} catch (Exception e) {
			Log.e("Utils",
					"Error opening URL: " + e.getMessage());

			// The toast runs inside the catch and uses the same context, so a context that cannot
			// show toasts throws out of this method.
			Toast.makeText(context, context.getString(R.string.error_opening_url),
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	// / <summary>
	// / Function to extract the app name and optiopnal secondary parameter from
	// the provided uri.
	// / </summary>
	// / <param name="uri">A non-null uri path to extract data from.</param>
	// / <returns>A non-null app command variables. The first string is the
	// command, the second is the optional secondary parameter.</returns>
	public static String[] parseCommand(Uri data) {
		String[] variables = { "", "" };
		if (data == null)
			return variables;

		String urlHost = data.getHost();
		String urlScheme = data.getScheme();
		List<String> urlSegments = data.getPathSegments();

		// This uses contains, so "https" is also treated as http.
		boolean isHttp = (urlScheme != null && urlScheme.contains("http"));

		// Sometimes host is stored, other times it is path depending on the schema.
		if ((urlHost != null && urlHost.length() > 0) && !isHttp) {
			variables[0] = urlHost;
			if (urlSegments.size() > 0)
				variables[1] = urlSegments.get(0);
		} else {
			if (urlSegments.size() > 0)
				variables[0] = urlSegments.get(0);
			if (urlSegments.size() > 1)
				variables[1] = urlSegments.get(1);
		}

		return variables;
	}

	// / <summary>
	// / Creates the data directory and a .nomedia file inside it.
	// / </summary>
	// / <param name="context">A non-null context to register on.</param>
	public static void registerDataDir(Context context) {
		try {
			// Data directory
			if (context == null)
				throw new Exception("Null context provided");

			String dataDir = getDataDir(context);
			File dataDirObj = new File(dataDir);
			// mkdirs returns false when the directory already exists, which is why the log also
			// prints exists.
			boolean created = dataDirObj.mkdirs();
			Log.d("Utils", "Registering data directory result: " + created + " exists: " + dataDirObj.exists());

			// no media file
			String noMediaPath = getDataDirWithFile(context, ".nomedia");
			File noMediaFile = new File(noMediaPath);
			// createNewFile returns false when .nomedia already exists, so this warning also
			// appears on every run after the first.
			created = noMediaFile.createNewFile();
			if (!created) {
				Log.w("Utils", "Failed to create .nomedia file.");
			}
		} catch (Exception e) {
			Log.e("Utils", "Unable to register storage directory: "	+ e.getMessage());
		}
	}

	// / <summary>
	// / Restarts a specific activity.
	// / </summary>
	// / <param name="activity">A non-null activity to restart.</param>
	// / <param name="intent">An optional intent to supply to the activity when starting.</param>
	public static void restartActivity(Activity activity, Intent startIntent) {
		if (activity == null)
			return;

		Context context = activity;
		Intent intent;

		// A given intent is copied so the caller's own object does not get the added flag. Without
		// one, the activity's current intent is reused and changed in place.
		if (startIntent != null)
			intent = new Intent(startIntent);
		else
			intent = activity.getIntent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The order finish, overridePendingTransition, start, overridePendingTransition suppresses
		// both the exit and the enter animations, so the restart looks instant.
		activity.finish();
		activity.overridePendingTransition(0, 0);
		// The restart goes through the activity itself, so it starts in the activity's own task
		// and does not need a flag such as NEW_TASK.
		context.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}

	public static String safeString(String str) {
		if (str == null)
			str = "";
		return str;
	}

	// / <summary>
	// / Helper method that launches a send intent with the user to send us
	// feedback.
	// / </summary>
	// / <param name="context">A non-null context used for lookups and launching an
	// activity.</param>
	public static void sendFeedback(Context context, int rating) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");

			String[] emailAddresses = new String[1];
			emailAddresses[0] = "feedback@vendor.example";
			intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);

			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String apkVersion = info.versionName;

			String appName = context.getString(info.applicationInfo.labelRes);
			int versionCode = info.versionCode;

			String androidVersion = android.os.Build.VERSION.RELEASE;
			String deviceModel = android.os.Build.MODEL;

			// capitalizeString never returns null, and "google" is non-empty, so the not_specified
			// fallback is never used.
			String storeName = capitalizeString("google");
			if (storeName == null || storeName.length() == 0)
				storeName = context.getString(R.string.not_specified);

			String subject = "Feedback for " + context.getString(info.applicationInfo.labelRes) + " " + apkVersion + " on Android";
			String str = "\n\n"
					+ "\n"
					+ "---------------\n"
					+ "Application: "+appName+"\n"
					+ "Application Version: "+apkVersion+" ("+versionCode+")\n"
					+ "Application Store: "+storeName+"\n"
					+ "Device Firmware: "+androidVersion+"\n"
					+ "Device Model: "+deviceModel;

			if (rating > 0)
				str = str +"\nRating: "+rating+" Stars";

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, str);
			context.startActivity(Intent.createChooser(intent,"Send Feedback"));
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.error_sending_feedback),
					Toast.LENGTH_LONG).show();
			Log.e("Utils",
					"Error sending feedback: " + e.getMessage());
		}
	}

	// / <summary>
	// / Convenience method to send feedback with no rating.
	// / </summary>
	public static void sendFeedback(Context context) {
		sendFeedback(context, 0);
	}

	// / <summary>
	// / Helper method that attempts to send a problem report intent with the
	// user to send us feedback.
	// / </summary>
	// / <param name="context">
	// / A non-null context used for lookups and launching an activity.
	// / </param>
	public static void sendProblemReport(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String version = info.versionName;
			String androidVersion = android.os.Build.VERSION.RELEASE;

			String info_string = "Reporting problem for " + context.getString(info.applicationInfo.labelRes)
					+ " v" + version + " Android Version: " + androidVersion + " Settings: " + buildSettingsString()
					+ " SDCard: " + isExternalStorageAvailable() + " Disk Space: " + buildDiskSpaceString()
					+ " Permissions: " + buildPermissionsString();
			Log.d("Utils", info_string);

			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("message/rfc822");

			// Target our support email address.
			String[] emailAddresses = new String[1];
			emailAddresses[0] = "support@vendor.example";
			intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);

			String apkVersion = info.versionName;
			String appName = context.getString(info.applicationInfo.labelRes);
			int versionCode = info.versionCode;

			String androidVersionStr = android.os.Build.VERSION.RELEASE;
			String deviceModel = android.os.Build.MODEL;

			String storeName = capitalizeString("google");

			String subject = "Problem with "
					+ context.getString(info.applicationInfo.labelRes) + " "
					+ apkVersion + " on Android";
			String str = "\n\n" + "\n" + "---------------\n"
					+ "Application: " + appName + "\n" + "Application Version: "
					+ apkVersion + " (" + versionCode + ")\n"
					+ "Application Store: " + storeName + "\n"
					+ "Device Firmware: " + androidVersionStr + "\n"
					+ "Device Model: " + deviceModel;

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, str);

			final String fileProvider = context.getPackageName() + ".fileprovider";

			ArrayList<Uri> streams = new ArrayList<Uri>();

			// Always attempt to add the log files if they exist
			File logFile = new File(getPreferredDataDirWithFile(context, "shared", "log.txt"));
			File logFile2 = new File(getPreferredDataDirWithFile(context, "shared", "log2.txt"));

			if (logFile.exists() && logFile.canRead()) {
				Uri stream = FileProvider.getUriForFile(context, fileProvider, logFile);

				if (stream != null) {
					Log.d("Utils", "Attaching log file with size: " + logFile.length() / 1024);
					streams.add(stream);
					if (isAmazon()) {
						// This branch only runs when isAmazon() returns true. As shown, isAmazon
						// always returns false, so only the intent's grant flag gives read access.
						Utils.grantUriPermissionToInstalledApps(context, stream, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}

			if (logFile2.exists() && logFile2.canRead()) {
				Uri stream = FileProvider.getUriForFile(context, fileProvider, logFile2);

				if (stream != null) {
					Log.d("Utils", "Attaching log file with size: " + logFile2.length() / 1024);
					streams.add(stream);
					if (isAmazon()) {
						Utils.grantUriPermissionToInstalledApps(context, stream, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}

			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
			// The read grant on the chooser intent covers the content URIs in EXTRA_STREAM for
			// whichever app the user picks.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(intent, "Report Problem..."));
		} catch (Exception e) {
			Log.logException("Utils", "Error reporting problem: ", e);
			Toast.makeText(context, "Error reporting problem", Toast.LENGTH_LONG).show();
		}
	}

	// / <summary>
	// / Function to turn immersive mode for the activity fullscreen view on or
	// off by setting the system UI visibility flags of the decor view.
	// / </summary>
	// / <param name="activity">The non-null activity to affect.</param>
	// / <param name="fullscreen">True if you want to fullscreen otherwise
	// false.</param>
	// / <param name="disableSystemTake">If true, the status bar is hidden as
	// well when in fullscreen.</param>
	public static void setImmersiveMode(Activity activity, boolean fullscreen, boolean disableSystemTake) {
		if (activity == null)
			return;

		try {
			Window window = activity.getWindow();
			if (window == null)
				return;

			View decorView = window.getDecorView();
			if (decorView == null)
				return;

			if (fullscreen) {
				decorView.setSystemUiVisibility(Utils.getImmersiveUIFlags(true, disableSystemTake));
			} else {
				decorView.setSystemUiVisibility(Utils.getImmersiveUIFlags(false, disableSystemTake));
			}

		} catch (Exception e) {
			Log.e("Utils",
					"Failed to set immersive mode: " + e.getMessage());
		}
	}

	// / <summary>
	// / Helper method to display an alert dialog with the provided title and
	// messsage string.
	// / </summary>
	// / <param name="context">A non-null context used for type checking and looking up resources.</param>
	// / <param name="title">A nullable title string. Can be empty or null.</param>
	// / <param name="message">A nullable message string. Can be empty or null.</param>
	public static void showAlert(Context context, String title, String message) {
		if (title == null)
			title = "";
		if (message == null)
			message = "";

		try {
			if (context == null) {
				Log.e("Utils", "Failed to display alert for error with Title: "
						+ title + " Message: " + message
						+ " Reason: null context.");
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Log.e("Utils", "Failed to display alert for error with Title: "
					+ title + " Message: " + message + " Reason: "
					+ e.getMessage());
		}
	}

	// / <summary>
	// / Convenience method to show an alert when no title is provided.
	// / </summary>
	// / <param name="context">A non-null context to check for activity.</param>
	// / <param name="message">A non null message to display when displaying the dialog.</param>
	public static void showAlert(Context context, String message) {
		Utils.showAlert(context, "", message);
	}

	// / <summary>
	// / Shows the notification settings for the current application.
	// / </summary>
	// / <param name="context">A non-null activity context for the application.</param>
	public static void showAppNotificationSettings(Context context) {
		if (context == null)
			return;

		// Only an Activity context is accepted, and other contexts return silently.
		if (!(context instanceof Activity))
			return;

		try {
			Activity activity = (Activity) context;

			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

			// The app_package and app_uid extras are read by pre-O settings screens.
			// EXTRA_APP_PACKAGE is the API 26+ key.
			intent.putExtra("app_package", activity.getPackageName());
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e("Utils", "Failed to open app notification settings: " +
					e.getMessage());

			Toast.makeText(context, context.getString(R.string.error_unknown),
					Toast.LENGTH_SHORT).show();
		}
	}

	// / <summary>
	// / Shows the Android application system settings page for this
	// application.
	// / </summary>
	// / <param name="context">A non-null context for the application.</param>
	public static void showAppSystemSettings(Context context) {
		try {
			Intent intent = new Intent(
					android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse(String.format("package:%s",
					context.getPackageName()));
			intent.setData(uri);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(
					"Utils",
					"Failed to open app system settings: "
							+ e.getMessage());
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	// Toast helper Methods
	// /////////////////////////////////////////////////////////////////////////////////////////////////

	// / <summary>
	// / Convenience method to display long duration toast.
	// / </summary>
	// / <param name="context">A non-null context to display the toast with.</param>
	// / <param name="message">The non-null message.</param>
	public static void showLongToast(Context context, String message) {
		if (context == null)
			return;

		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("Utils", "Failed to show toast: " + e.getMessage());
		}
	}

	// / <summary>
	// / Convenience method to display short duration toast.
	// / </summary>
	// / <param name="context">A non-null context to display the toast with.</param>
	// / <param name="message">The non-null message.</param>
	public static void showShortToast(Context context, String message) {
		if (context == null)
			return;

		try {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e("Utils", "Failed to show toast: " + e.getMessage());
		}
	}

	// / <summary>
	// / Function to close a closeable object if the object is not null.
	// / </summary>
	// / <param name="cloaseable">A closeable object to be closed. Can be null.</param>
	// / <returns>True if the object was closed, false otherwise.</returns>
	public static boolean tryCloseHandle(Closeable handle) {
		if (handle == null)
			return false;

		boolean closed = false;

		try {
			// The handle is closed once. Failure is logged and reported as false rather than
			// thrown.
			handle.close();
			closed = true;
		} catch (Exception e) {
			Log.e("Utils", "Failed to close handle: " + e.getMessage());
		}

		return closed;
	}

	public static String getContentFilename(Context context, Uri data) {
		if (context == null || data == null)
			return null;

		String name = null;

		try {
			// Without read permission on the URI, the query below would throw a SecurityException.
			// Checking first turns that into a quiet null.
			if (context.checkCallingOrSelfUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_DENIED) {
				Log.e("Utils", "Failed to retrieve content name for uri: " + data);
				return null;
			}

			String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME };
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(data, projection, null, null, null);

			if (cursor == null) {
				Log.d("Utils", "Failed to retrieve display name for data: " + data);
				return null;
			}

			// If this returns early, the cursor is not closed. Only the path that reads the
			// display name closes it.
			if (cursor.getCount() <= 0) {
				Log.d("Utils", "No results for display name for data: " + data);
				return null;
			}

			cursor.moveToFirst();

			int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			if (index >= 0) {
				name = cursor.getString(index);
			}

			cursor.close();
		} catch (Exception e) {
			Log.e("Utils", "Failed to get content file name from content uri: " + e.getMessage());
		}

		return name;
	}

	public static Intent getMarketIntent(Context context, Uri uri) {
		// The intent has no action or component, so it resolves by the URI scheme alone. NEW_TASK
		// allows starting it from a non-activity context.
		if (uri == null)
			uri = Uri.parse(Utils.getMarketUri());

		Intent intent = new Intent();
		intent.setData(uri);
		intent.putExtra("calling_package", context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	public static String getStringByName(Context context, String lookupName, String defaultValue) {
		if (context == null)
			return defaultValue;

		String results = defaultValue;

		try {
			Resources resources = context.getResources();
			int resourceId = resources.getIdentifier(lookupName, "string", context.getPackageName());

			// When the name is not found the default is returned. A found resource that is empty
			// returns "".
			if (resourceId != 0) {
				results = resources.getString(resourceId);
			}
		} catch (Exception e) {
			Log.e("Utils", "Failed to lookup string by name: " + e.getMessage());
			return defaultValue;
		}

		return results;
	}

	public static boolean openURL(Context context, String url, boolean useWebActivity) {
		return Utils.openURL(context, url, useWebActivity, "", "");
	}

	private static int getImmersiveUIFlags(boolean fullscreen, boolean disableSystemTake) {
		// Leaving fullscreen keeps only LAYOUT_STABLE, which shows the system bars again without
		// the layout jumping.
		if (fullscreen == false) {
			return View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}

		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

		if (disableSystemTake) {
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		}

		// IMMERSIVE_STICKY lets a swipe show the bars briefly and hide them again, without
		// clearing the flags.
		flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		return flags;
	}
}
