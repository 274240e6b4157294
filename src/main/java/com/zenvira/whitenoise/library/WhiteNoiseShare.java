/*
 * Exports sound scenes as zip archives with a .wna name, stages files for upload through a
 * separate market app, builds share messages and chooser intents, and imports .wna archives back
 * into the engine. An import moves through numbered steps kept in ImportConfig: importArchive
 * extracts the archive into a working directory and parses its .plist into a scene, checks for
 * errors, checks for warnings, and then installs. Each failed check throws ImportException, which
 * carries the config and a result code; the step counter is left unchanged, so a caller can adjust
 * the config and call again. Two static caches are loaded lazily from private files: one of seen
 * import names and one of installed archive names. They decide which downloaded archives count as
 * new or available. Export runs on a background thread and reports back through a Handler, which
 * dismisses the shared progress dialog.
 */
package com.zenvira.whitenoise.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.StorageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundParser;
import com.zenvira.whitenoise.common.SoundScene;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class contains static methods for exporting, sharing and importing sounds and mixes.
 */
@SuppressWarnings("unused")
public class WhiteNoiseShare {

    public static final String LOG_TAG = "WhiteNoiseShare";

    /**
     * The one progress dialog shared by showExportDialog and closeExportDialog. Opening a new
     * dialog first dismisses the old one, so at most one is referenced here at a time.
     */
    private static ProgressDialog mExportDialog;

	/**
	 * Names of import files the user has already seen. It stays null until hasNewImportsAvailable
	 * first reads importCache.txt, and markImportsAsSeen does nothing while it is null.
	 */
	private static ArrayList<String> seenImportCache;
	/**
	 * Base names of archives already installed. loadInstalledList reads it once from
	 * installedCache.txt and then returns the same list. addInstalledFile and removeInstalledFile
	 * change it in place and rewrite the whole file.
	 */
	private static ArrayList<String> installedImportsCache;

	/**
	 * Result codes are stored on an ImportConfig with setResult. installImport and importArchive
	 * set IMPORT_OK after a successful install.
	 */
	public static final int IMPORT_OK = 0;
	
	/**
	 * Codes 1 to 4 are the ones ImportException.isWarning reports as warnings. These paths throw
	 * without deleting the extracted files, so the same config can be continued once the user
	 * agrees.
	 */
	public static final int IMPORT_WARNING_MISSING_SOUNDS = 1;
	public static final int IMPORT_WARNING_SCENE_EXISTS = 2;
	public static final int IMPORT_WARNING_QUALITY_DOWNGRADE = 3;
	public static final int IMPORT_WARNING_QUALITY_MONO = 4;
	/**
	 * Codes 5 to 8 are failures. Most paths that set them call cancelImportArchive first, which
	 * deletes the extracted files and removes orphans; the unknown-type branch of
	 * checkInstallErrorsAndWarnings does not.
	 */
	public static final int IMPORT_ERROR_UPDATE_APP = 5;
	public static final int IMPORT_ERROR_UPGRADE_APP = 6;
	public static final int IMPORT_ERROR_MIX_LIMIT = 7;
    public static final int IMPORT_ERROR_UNSPECIFIED = 8;
	
	/**
	 * The steps must stay consecutive from 0 to 3, because ImportConfig.setNextStep just adds one
	 * and importArchive tests each value in this order.
	 */
	public static final int IMPORT_STEP_EXTRACT  = 0;
	public static final int IMPORT_STEP_ERRORS   = 1;
	public static final int IMPORT_STEP_WARNINGS = 2;
	public static final int IMPORT_STEP_INSTALL  = 3;

    /**
     * Actions for local broadcasts sent by importBatch. The "message" extra holds a localized
     * progress line such as the second of five archives being prepared.
     */
    public static final String IMPORT_ACTION_PREPARING = "com.zenvira.whitenoise.share.IMPORT_PREPARING";
    public static final String IMPORT_ACTION_SINGLES   = "com.zenvira.whitenoise.share.IMPORT_SINGLES";
    public static final String IMPORT_ACTION_MIXES     = "com.zenvira.whitenoise.share.IMPORT_MIXES";
	
	/**
	 * Marks all of the available imports as existing in the seen cache. After this call has
	 * completed, the seen cache will reflect all of the imports currently available.
	 * @param c - The context to use.
	 */
	public static void markImportsAsSeen(Context c) {
		// This returns at once until hasNewImportsAvailable has loaded the cache, so the seen
		// state is only updated after that check has run at least once in the process.
		if(seenImportCache == null) {
			return;
		}
		
		// The list already leaves out installed archives, because getImportList filters with
		// getWNAFileFilter.
		List<String> imports = getImportList(c);
		for(String import_ : imports) {
			if(seenImportCache.contains(import_) == false) {
				seenImportCache.add(import_);
			}
		}
		// The file is rewritten with the currently available names only. Entries still held in
		// memory for files that have since vanished are not written back.
		saveImportList(c, imports);
	}
	
	/**
	 * Writes one name per line. MODE_PRIVATE replaces any earlier content of importCache.txt. Any
	 * I/O failure is logged and otherwise ignored, so the on-disk cache can fall behind memory.
	 */
	private static void saveImportList(Context c, List<String> imports) {
		try {
			FileOutputStream fos = c.openFileOutput("importCache.txt", Context.MODE_PRIVATE);
		    final int buff_size = 8192;
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos), buff_size);
		    for(int i = 0; i < imports.size(); i++) {
		    	writer.write(imports.get(i) + "\n");
		    }
		    writer.close();
		    fos.close();			
		} catch(Exception e) {
			Log.e(LOG_TAG, "Error saving import cache: " + e.getMessage());
		}
	}

    /**
     * Uses the same one-name-per-line format as saveImportList but writes to installedCache.txt.
     * This is the only writer of that file, and loadInstalledList reads it back line by line.
     */
    private static void saveInstalledList(Context c, List<String> files) {
        try {
            Log.d(LOG_TAG, "Saving installed imports cache.");
            FileOutputStream fos = c.openFileOutput("installedCache.txt", Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            for(int i = 0; i < files.size(); i++) {
                writer.write(files.get(i) + "\n");
            }
            writer.close();
            fos.close();
        } catch(Exception e) {
            Log.e(LOG_TAG, "Failed to save installed imports cache: " + e.getMessage());
        }
    }

    /**
     * Memoized: once the field is set, the file is never read again. Edits made through
     * addInstalledFile or removeInstalledFile therefore go to the in-memory list and are then
     * persisted.
     */
    private static ArrayList<String> loadInstalledList(Context c) {
        if(installedImportsCache != null) {
            return installedImportsCache;
        }
        try {
            Log.d(LOG_TAG, "Loading installed imports cache.");
            // The list is assigned before reading. If reading fails partway, whatever was read,
            // possibly nothing, stays cached and is returned, so callers never receive null.
            installedImportsCache = new ArrayList<>();

            File file = c.getFileStreamPath("installedCache.txt");
            // Creating an empty file on first use lets openFileInput succeed on a fresh install
            // instead of throwing FileNotFoundException. A creation failure is only logged, and
            // the read that follows then fails into the catch.
            if(file != null && !file.exists()) {
                if(!file.createNewFile()) {
                    Log.e(LOG_TAG, "Failed to create file at path: " + file.getAbsolutePath());
                }
            }

            // openFileInput resolves the name inside the app's private files directory, the same
            // place getFileStreamPath checked above.
            FileInputStream is = c.openFileInput("installedCache.txt");
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = rd.readLine()) != null) {
                installedImportsCache.add(line);
            }
            rd.close();
            is.close();
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Failed to load installed imports cache: " + e.getMessage());
        }
        return installedImportsCache;
    }
	
	/**
	 * Add a given import (by file name) to the installed cache. This will prevent this import from being listed as a potential import.
	 * @param c The context to use
	 * @param fileName The base filename of the import (w/o the rest of the path)
	 */
	public static void addInstalledFile(Context c, String fileName) {
        Log.d(LOG_TAG, "Adding import file " + fileName + " to installed list.");
		// Duplicate names are ignored, and the file is rewritten only when the list actually
		// changes.
		ArrayList<String> files = loadInstalledList(c);
		if(!files.contains(fileName)) {
			files.add(fileName);
			saveInstalledList(c, files);
		}
	}

    /**
     * Remove a given file from the installed cache so that it appears in the import list.
     * @param c The context to used
     * @param fileName The base filename of the import (w/o the rest of the path)
     */
    public static void removeInstalledFile(Context c, String fileName) {
        Log.d(LOG_TAG, "Removing import file " + fileName + " to installed list.");
        // List.remove(Object) drops the first equal entry. Because addInstalledFile never stores
        // duplicates, this clears the name entirely.
        ArrayList<String> files = loadInstalledList(c);
        if(files.contains(fileName)) {
            files.remove(fileName);
            saveInstalledList(c, files);
        }
    }

    /**
     * This is an exact, case-sensitive match on the base name, so "Rain.wna" and "Rain.WNA" are
     * tracked separately.
     */
    public static boolean isFileInstalled(Context c, String fileName) {
        ArrayList<String> files = loadInstalledList(c);
        return files.contains(fileName);
    }

    /**
     * The label is cleaned by createShareNameFromLabel, and mixes get a "Mix" suffix. For example,
     * the mix label "Ocean Waves" gives "OceanWavesMix", while a single sound with the same label
     * gives "OceanWaves".
     */
    public static String createShareName(SoundScene scene) {
        String name = createShareNameFromLabel(scene.getLabel());
        if(scene.getContentType() == SoundScene.TYPE_MIX) {
            name = name + "Mix";
        }
        return name;
    }

    /**
     * A dot is inserted only when the extension lacks one, so both "wna" and ".wna" give
     * "OceanWavesMix.wna". A null or empty extension returns the bare name.
     */
    public static String createShareName(SoundScene scene, String extension) {
        String name = createShareName(scene);
        if(extension != null && extension.length() > 0) {
            if(extension.charAt(0) != '.') {
                name = name + ".";
            }
            name = name + extension;
        }
        return name;
    }

    /**
     * A null label yields an empty string. Removal happens before encoding; for example,
     * "Rain/Night, 2" loses the comma, the space and the slash and becomes "RainNight2".
     */
    public static String createShareNameFromLabel(String label) {
        if(label == null) {
            return "";
        }
        // Strip characters that are not safe in a file name
        String name = label.replace(",", "").replace(" ", "").replace(".", "").replace(File.separator, "")
                .replace(File.pathSeparator, "");
        // Uri.encode percent-encodes whatever is left outside the unreserved set, using UTF-8. For
        // example, "Café" becomes "Caf%C3%A9", so the resulting file name is plain ASCII.
        return Uri.encode(name);
    }

    /**
     * Same extension rule as createShareName(scene, extension), applied to a raw label.
     */
    public static String createShareNameFromLabel(String label, String extension) {
        String name = createShareNameFromLabel(label);
        if(extension != null && extension.length() > 0) {
            if(extension.charAt(0) != '.') {
                name = name + ".";
            }
            name = name + extension;
        }
        return name;
    }

    /**
     * Removes shareable scenes that fail import validation from the list.
     * @return true if any scene was removed
     */
    public static boolean filterImports(Context c, ArrayList<SoundScene> scenes) {
        // Only user content, meaning scenes that canDeleteOrShare accepts, is validated; stock
        // scenes are always kept. A null list logs an error and returns false without touching
        // anything.
        boolean removed = false;
        if(scenes == null) {
            Log.e(LOG_TAG, "Sound list is null and not valid");
            return false;
        }
        // An explicit Iterator is used so that it.remove() can drop items while looping, which
        // avoids ConcurrentModificationException on the ArrayList.
        Iterator<SoundScene> it = scenes.iterator();
        while(it.hasNext()) {
            SoundScene scene = it.next();
            if(SoundInfoUtils.canDeleteOrShare(c, scene) && !validateImport(c, scene)) {
                Log.e(LOG_TAG, "Removing invalid scene: " + scene.getLabel() + " (" + scene.getUUID() + ")");
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes imported scenes beyond the engine's maximum number of imports.
     * @return true if any scene was removed
     */
    public static boolean filterMaxImports(Context c, ArrayList<SoundScene> scenes) {
        // Keeps the first maxImports user scenes that are not recordings, in list order, and
        // removes later ones. For example, with a limit of 2 and user sounds A, B and C, only C is
        // removed. Stock scenes and recordings are not counted.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
        int maxImports = engine.getMaxImports();
        boolean removed = false;
        // A limit of zero or less means no limit, so nothing is removed.
        if(maxImports <= 0) {
            return false;
        }
        Iterator<SoundScene> it = scenes.iterator();
        int count = 0;
        while(it.hasNext()) {
            SoundScene scene = it.next();
            if(SoundInfoUtils.canDeleteOrShare(c, scene) && !SoundInfoUtils.isRecording(c, scene)) {
                int nextCount = count + 1;
                // The limit is read again from the engine on each pass. While it does not change,
                // this is the same value as maxImports above.
                if(nextCount > engine.getMaxImports()) {
                    Log.d(LOG_TAG, "User has over max imports (" + engine.getMaxImports() + ") Removing " + scene.getLabel() + ".");
                    it.remove();
                    removed = true;
                    continue;
                }
                count = nextCount;
            }
        }
        return removed;
    }

    /**
     * Removes editable recordings beyond the engine's maximum number of recordings.
     * @return true if any scene was removed
     */
    public static boolean filterMaxRecordings(Context c, ArrayList<SoundScene> scenes) {
        // Same scheme as filterMaxImports, but it counts only recordings that are both shareable
        // and editable. Everything else passes through and does not use up the limit.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
        int maxRecordings = engine.getMaxRecordings();
        boolean removed = false;
        if(maxRecordings <= 0) {
            return false;
        }
        Iterator<SoundScene> it = scenes.iterator();
        int count = 0;
        while(it.hasNext()) {
            SoundScene scene = it.next();
            // canEdit is required as well, so recordings that cannot be edited are neither counted
            // nor removed.
            if(SoundInfoUtils.canDeleteOrShare(c, scene) && SoundInfoUtils.isRecording(c, scene)
                    && SoundInfoUtils.canEdit(c, scene)) {
                int nextCount = count + 1;
                if(nextCount > engine.getMaxRecordings()) {
                    Log.d(LOG_TAG, "User has over max recordings (" + engine.getMaxRecordings() + ") Removing " + scene.getLabel() + ".");
                    it.remove();
                    removed = true;
                    continue;
                }
                count = nextCount;
            }
        }
        return removed;
    }
	
	/**
	 * Build a list of import file names found in the downloads directory and the app's external directory.
	 * Files that are already installed are left out.
	 */
	public static List<String> getImportList(Context c) {
		
		// The filter both checks the extension and excludes installed archives. It may load the
		// installed cache from disk the first time it runs.
		FilenameFilter extensionFilter = getWNAFileFilter(c);
		// Two places are scanned: the top-level Download folder on external storage, and ZENVIRA
		// followed by the app name on the same storage.
		String downloadsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "Download";
		String zenviraPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ZENVIRA" + File.separatorChar + c.getResources().getString(R.string.app_name);

		// Build lists of candidate files
		File externalDownloadsDir = new File(downloadsPath);
		File externalAppDir = new File(zenviraPath); 
		
		// File.list returns null when a directory is missing or unreadable, which is why both
		// arrays are null-checked before merging.
		String[] downloadsList = externalDownloadsDir.list(extensionFilter);
		String[] appList = externalAppDir.list(extensionFilter);
		
		// Combine names
		List<String> resultList = new ArrayList<>();
		if(downloadsList != null) {
			resultList.addAll(Arrays.asList(downloadsList));
		}
		
		// Results are concatenated without removing duplicates, so a name present in both folders
		// appears twice.
		if(appList != null) {
			resultList.addAll(Arrays.asList(appList));
		}
		
		// Only base names are returned, not full paths. They are the keys compared against
		// seenImportCache and passed to saveImportList.
		return resultList;
	}
	
	/**
	 * Turns the filtered base names in dirPath into File objects under that directory. A missing
	 * directory gives an empty list.
	 */
	public static List<File> getImportAbsoluteFileList(Context c, String dirPath, FilenameFilter filter) {
		// Build lists of candidate files
		String[] resultArray = (new File(dirPath).list(filter));
		List<File> resultList = new ArrayList<>();
		if(resultArray != null) {
			for(String file : resultArray) {
				resultList.add(new File(dirPath, file));
			}
		}
		return resultList;
	}
	
	/**
	 * Each entry built here has "uri" (a file URI), "name" (the base name) and "date"
	 * (last-modified time in milliseconds). Market download entries are added afterward unchanged,
	 * keeping whatever keys MarketDataReader supplies.
	 */
	public static List<JsonObject> getImportAbsoluteFileList(Context c, FilenameFilter filter) {
		
		String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath();
		
		// Build lists of candidate files
		List<File> fileList = getImportAbsoluteFileList(c, dirPath, filter);
		List<JsonObject> resultList = new ArrayList<>();
		for(File f : fileList) {
			Uri uri = Uri.fromFile(f);
			String name = f.getName();
			long date = f.lastModified();
			JsonObject entry = new JsonObject();
			entry.add("uri", new JsonPrimitive(uri.toString()));
			entry.add("name", new JsonPrimitive(name));
			entry.add("date", new JsonPrimitive(date));
			resultList.add(entry);
		}		
		
		// Include sounds downloaded using the Market app that are not installed yet.
		List<JsonObject> downloads = MarketDataReader.getDownloads();
		// Market downloads are filtered only by their "name" key against the installed cache. An
		// entry without a name is checked as the empty name and is kept unless that name is
		// recorded as installed.
		if(downloads != null) {
			Iterator<JsonObject> iter = downloads.iterator();
			while(iter.hasNext()) {
				JsonObject entry = iter.next();
				String name = GsonHelper.getStringForKey(entry, "name", "");
				if(!isFileInstalled(c, name)) {
					resultList.add(entry);
				}
			}
		}
		
		return resultList;
	}

	/**
	 * Returns a filter that accepts names ending in lower-case or upper-case "wna" and that are
	 * not in the installed cache. Mixed case such as "Rain.Wna" is rejected.
	 */
	public static FilenameFilter getWNAFileFilter(final Context ctx) {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				boolean correctExtension = name.endsWith("wna") || name.endsWith("WNA");
				// Each accepted name costs a lookup in the installed list, which is loaded from
				// disk on first use and then served from memory.
				boolean alreadyInstalled = WhiteNoiseShare.isFileInstalled(ctx, name);
				return (correctExtension && !alreadyInstalled);
			}
		};
	}
	
	/**
	 * This is the entry point used for the Downloads listing with the standard .wna filter.
	 */
	public static List<JsonObject> getImportAbsoluteFileList(Context c) {
        return WhiteNoiseShare.getImportAbsoluteFileList(c, getWNAFileFilter(c));
    }
	
	/**
	 * Any available archive counts, whether or not it has been seen; hasNewImportsAvailable is the
	 * seen-aware check.
	 */
	public static boolean hasImportsAvailable(Context c) {
		return WhiteNoiseShare.getImportList(c).size() > 0;
	}
	
	/**
	 * Determines if the current list of available imports contains files that the user has not previously seen.
	 */
	public static boolean hasNewImportsAvailable(Context c) {
		
		// Get the list of the user's possible packages
		List<String> imports = WhiteNoiseShare.getImportList(c);
		// Stays false unless some available name is missing from the seen cache.
		boolean hasNew = false;

		// No available imports? Bail.
		if(imports.size() == 0) {
			return hasNew;
		}

		// Load the cache of imports already seen
		if(seenImportCache == null) {
			// The cache is assigned before reading. If importCache.txt does not exist yet, the
			// exception is logged and the cache stays empty, so every available import counts as
			// new until markImportsAsSeen writes the file.
			try {
				seenImportCache = new ArrayList<>();
			    FileInputStream is = c.openFileInput("importCache.txt");
			    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			    String line;
			    while ((line = rd.readLine()) != null) {
			    	seenImportCache.add(line);
			    }
			    rd.close();
			    is.close();					
			} catch(Exception e) {
				Log.e(LOG_TAG, "Failed to read import cache: " + e.getMessage());
			}
		}
		
		// Check if any of the imports don't exist in the seen import cache.
		// Returns true if any import is missing (therefore new)
		Iterator<String> iter = imports.iterator();
		// The loop does not stop at the first match. The result is true as soon as any available
		// name is missing from the cache.
		while(iter.hasNext()) {
			String file = iter.next();
			if(!seenImportCache.contains(file)) {
				hasNew = true;
			}
		}
		
		return hasNew;
	}
	
	/**
	 * Get an array of available imports that the engine can see.
	 */
	public static String[] getImportsAvailable(Context c) {
		// Same source as getImportList, so installed archives are already excluded and names found
		// in both folders can repeat.
		List<String> imports = WhiteNoiseShare.getImportList(c);
		return (String[])imports.toArray(new String[imports.size()]);
	}
	
	/**
	 * Builds and shows a popup with the various sharing methods based on the scene provided.
	 * This method will default to the standard sharing using the system share intent filters.
	 * @param ctx The activity to use when displaying the system sharing dialogs
	 * @param scene The sound scene to share. Accepts a mix or a single sound.
	 */
    public static void showShareActions(final Activity ctx, final SoundScene scene) {
        // getShareActionsForScene always adds the photo option for a non-null scene, so the list
        // is empty only when scene is null. Stock sounds also skip the menu and go straight to a
        // plain message share.
        final List<CharSequence> shareOptions = getShareActionsForScene(ctx, scene);
        boolean canShare = scene != null && !SoundInfoUtils.isStockSound(ctx, scene) && shareOptions.size() != 0;

        // Just default to the share via message if options are not allowed
        if(!canShare) {
            WhiteNoiseShare.performShareMessage(ctx, scene, true);
            return;
        }

        // The dialog shows the localized labels, and each tapped index maps back to the same label
        // in shareOptions.
        CharSequence[] items = shareOptions.toArray(new CharSequence[shareOptions.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.options);
        // The listener captures shareOptions and scene, so a tap acts on the values from when the
        // menu was built.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This guards against an index beyond the options list by falling back to the
                // message share.
                if(which >= shareOptions.size()) {
                    Log.d(LOG_TAG, "Index exceeds share options, using default.");
                    WhiteNoiseShare.performShareMessage(ctx, scene, true);
                    return;
                }
                CharSequence option = shareOptions.get(which);
                // The label text itself serves as the action key. performShareAction compares it
                // with the same string resources, so the labels there and here must come from
                // identical resources.
                String action = option.toString();
                WhiteNoiseShare.performShareAction(ctx, action, scene);
            }
        });
        builder.create().show();
    }

    /**
     * The order is: market upload (only when the scene is uploadable and uploads are enabled),
     * then photo, then email and local export (only for shareable user content). For example, a
     * user recording with uploads disabled gives photo, email and export.
     */
    public static List<CharSequence> getShareActionsForScene(Context context, SoundScene scene) {
        if(scene == null || context == null) {
            return new ArrayList<>();
        }

        String shareOnline  = context.getString(R.string.share_to_market);
        String sharePhoto   = context.getString(R.string.share_photo);
        String shareEmail   = context.getString(R.string.share_email_sound);
        String shareLocal   = context.getString(R.string.share_export_sound);

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        boolean uploadEnabled = engine.isMarketUploadEnabled();

        // Items are added in display order, and showShareActions uses the positions in this list
        // as dialog indexes.
        ArrayList<CharSequence> items = new ArrayList<>();
        if(SoundInfoUtils.canUploadScene(context, scene) && uploadEnabled) {
            items.add(shareOnline);
        }

        items.add(sharePhoto);

        if(SoundInfoUtils.canDeleteOrShare(context, scene)) {
            items.add(shareEmail);
            items.add(shareLocal);
        }
        return items;
    }

    /**
     * Matches the chosen label case-insensitively against the four share labels. An unknown label
     * is logged and nothing happens.
     */
    public static void performShareAction(final Activity ctx, final String action, final SoundScene scene) {
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(ctx);

        String shareOnline  = ctx.getString(R.string.share_to_market);
        String sharePhoto   = ctx.getString(R.string.share_photo);
        String shareEmail   = ctx.getString(R.string.share_email_sound);
        String shareLocal   = ctx.getString(R.string.share_export_sound);

        // The market branch checks, in order: uploads allowed and the scene uploadable; the market
        // app installed; the app new enough. Only when every check passes does it start staging.
        if(shareOnline.equalsIgnoreCase(action)) {
            boolean sceneUploadable = SoundInfoUtils.canUploadScene(ctx, scene);
            boolean uploadEnabled = engine.isMarketUploadEnabled();
            boolean marketInstalled = engine.isMarketInstalled();
            boolean marketSupportsUploads = engine.isMarketVersionSupportingUploads();
            String dialogTitle = "";
            String dialogMessage = "";
            String dialogActionText = "";
            DialogInterface.OnClickListener dialogAction = null;
            String dialogCancelText = ctx.getString(R.string.cancel);

            // Disabled uploads or a scene that cannot be uploaded end with a short toast and no
            // dialog.
            if(!uploadEnabled || !sceneUploadable) {
                Log.w(LOG_TAG, "Attempted to share to market, but sharing is disabled.");
                Toast.makeText(ctx, R.string.error_share_market_disabled, Toast.LENGTH_SHORT).show();
                return;
            }

            // When the market app is missing, a dialog is prepared whose positive button opens the
            // store page for it. The outdated-app branch below works the same way with update
            // wording.
            if(marketInstalled == false) {
                Log.e(LOG_TAG, "Failed to share to market because the market app is not installed");
                dialogTitle = ctx.getString(R.string.share_to_market);
                dialogMessage = ctx.getString(R.string.share_error_market_install);
                dialogActionText = ctx.getString(R.string.download_market);
                dialogAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Utils.getMarketAppUrl();
                        Utils.openURL(ctx, url);
                    }
                };
            } else if(marketSupportsUploads == false) {
                // Reached only when the market app is installed but reports no upload support.
                Log.e(LOG_TAG, "Failed to share to market because the market app is outdated.");
                dialogTitle = ctx.getString(R.string.share_to_market);
                dialogMessage = ctx.getString(R.string.share_error_market_update);
                dialogActionText = ctx.getString(R.string.update_market);
                dialogAction = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Utils.getMarketAppUrl();
                        Utils.openURL(ctx, url);
                    }
                };
            }

            // A non-empty title and message mean one of the blocking branches above was taken.
            // Otherwise both strings are still empty and the upload flow starts.
            if(dialogTitle.length() > 0 && dialogMessage.length() > 0) {
                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(dialogTitle);
                builder.setMessage(dialogMessage);
                builder.setPositiveButton(dialogActionText, dialogAction);
                builder.setNegativeButton(dialogCancelText, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                performShareSceneToMarket(ctx, scene);
            }
        } else if(sharePhoto.equalsIgnoreCase(action)) {
            // The photo option is a message share with an image attached. The email option exports
            // to the internal shared directory and mails the archive. The local option asks for a
            // storage location first.
            performShareMessage(ctx, scene, true);
        } else if(shareEmail.equalsIgnoreCase(action)) {
            performExportSoundScene(ctx, scene, true);
        } else if(shareLocal.equalsIgnoreCase(action)) {
            performExportSoundScene(ctx, scene, false);
        } else {
            Log.w(LOG_TAG, "Unknown share action: " + action);
        }
    }

    /**
     * Share a given scene with the market. This method will bring up platform specific dialogs and applications (the Market app needs to be installed on device) to handle the sharing and upload flow of the scene.
     * @param ctx
     * @param scene
     */
    public static void performShareSceneToMarket(final Context ctx, final SoundScene scene) {
        WhiteNoiseEngine.sharedInstance(ctx);

        // Ensure the scene passed can be shared with the Market
        boolean sceneUploadable = SoundInfoUtils.canUploadScene(ctx, scene);

        // A scene that cannot be uploaded is rejected silently here, apart from a log line,
        // because performShareAction has already shown a toast for that case.
        if(sceneUploadable == false) {
            Log.e(LOG_TAG, "Attempted to upload scene that cannot be shared or sharing is disabled.");
            return;
        }

        Context c = ctx;
        // The market package must report version code 830 or higher. Below that, a non-cancelable
        // dialog offers only update or cancel, and nothing is staged.
        int marketVersionCode = Utils.getInstalledVersion(c, "com.zenvira.whitenoise.market");
        if (marketVersionCode < 830) {
            AlertDialog.Builder b = new AlertDialog.Builder(c)
                .setTitle(R.string.update_market)
                .setMessage(R.string.android_error_update_market_uploading)
                .setPositiveButton(R.string.update, (dialog, which) -> Utils.openMarketStore(c))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false);

            AlertDialog alert = b.create();
            alert.show();
            return;
        }

        // Recordings need explicit confirmation. Staging and opening the market run only from the
        // positive button, while other scenes stage right away. Both paths do the file work on the
        // calling thread.
        if(SoundInfoUtils.isRecording(ctx, scene)) {
            AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(R.string.verify_recording)
                .setMessage(R.string.verify_message)
                .setPositiveButton(R.string.upload, (dialog, which) -> {
                    // Staging may show its own alert and return null. In that case the market is
                    // not opened.
                    List<String> shareFiles = shareSceneToMarket(ctx, scene);
                    // Success requires a non-null, non-empty list of staged paths. Those paths and
                    // the scene UUID are handed to openMarketShare.
                    boolean result = (shareFiles != null && shareFiles.size() > 0);
                    Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);
                    if(result) {
                        Utils.openMarketShare(ctx, scene.getUUID(), shareFiles);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false);

            AlertDialog alert = b.create();
            alert.show();
        } else {
            // The same staging and hand-off as the confirmed recording path, run without a prompt.
            List<String> shareFiles = shareSceneToMarket(ctx, scene);
            boolean result = (shareFiles != null && shareFiles.size() > 0);
            Log.d(LOG_TAG, "Result of sharing scene for market upload: " + result);
            if(result) {
                Utils.openMarketShare(ctx, scene.getUUID(), shareFiles);
            }
        }
    }

    /**
     * Builds a staging directory named after the scene UUID and returns the paths written into it:
     * always the plist first, then an image and, for singles, the audio file. Any failure shows an
     * alert and returns null, so callers only need to test the list.
     */
    private static List<String> shareSceneToMarket(Context ctx, SoundScene scene) {
        try {
            String uuid = scene.getUUID();

            // Build the package in the staging directory
            String dir = Utils.getPreferredDataDirWithFile(ctx, "staging", uuid);
            // A trailing separator is ensured so that dir plus a file name forms a valid path
            // below.
            String lastLetter = File.separator;
            if(dir.endsWith(lastLetter) == false) {
                dir += lastLetter;
            }
            // Staged files are named after the UUID with a leading dot. For example, UUID "abc"
            // gives ".abc.plist", ".abc.jpg" and ".abc.wnd".
            String baseFileName = "." + uuid;

            // Delete the existing directory to ensure we have a clean state
            File outDir = new File(dir);
            // Earlier staging output is removed so stale files are not uploaded. If removal fails,
            // the directory still exists, mkdirs then returns false, and staging stops with the
            // directory error below.
            if(outDir.exists()) {
                if(Utils.fileRemoveDirectory(dir) == false) {
                    Log.w(LOG_TAG, "Failed to delete shared file at path: " + outDir.getAbsolutePath());
                }
            }

            // Recreate the staging directory
            List<String> resultFiles = new ArrayList<>();
            // File.mkdirs returns false when the directory already exists as well as on failure,
            // so a clean removal above is a precondition.
            if(outDir.mkdirs() == false) {
                Log.e(LOG_TAG, "Failed to create shared directory: " + dir);
                Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_directory));
                return null;
            }

            // Build the property list
            String outFile = baseFileName + ".plist";
            // src is the full path, for example the staging directory followed by ".abc.plist".
            String src = dir + outFile;
            // The scene's property list is written as-is. PrintWriter(String) creates or truncates
            // the file.
            String props = scene.serializeToPropertyList();
            PrintWriter out = new PrintWriter(src);
            out.write(props);
            out.close();

            Log.d(LOG_TAG, "Saved property list file to: " + src);
            // The plist is always the first staged path.
            resultFiles.add(src);

            // Build the sound package depending on the type of scene supplied - single or mix.

            // Determine the source and destinations for the image file
            String jpgFile = baseFileName + ".jpg";
            // Both the mix and single branches write their image to this same destination.
            String jpgDest = dir + jpgFile;

            // Mixes may contain only stock or market sounds. A single user sound aborts the whole
            // upload with an alert.
            if(scene.isMix()) {

                // All sounds are checked before any image is written, so a rejected mix leaves
                // only the plist in staging.
                List<SoundInfo> sounds = scene.getAllSounds();
                for(SoundInfo si : sounds) {
                    if(!SoundInfoUtils.isStockSound(ctx, si) && !SoundInfoUtils.isMarketSound(si)) {
                        Log.e(LOG_TAG, "Sharing to Market requires that all sounds in the mix are downloaded from the Market or available in the application.");
                        Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_mix_sounds));
                        return null;
                    }
                }

                // Always generate a new image for the mix.
                Bitmap resizedImage = SoundInfoUtils.getPictureForSceneWithSize(ctx, scene, 1024, 1024);
                // A mix always gets a freshly generated 1024 by 1024 picture. If it cannot be
                // generated or saved, the jpg is left out and staging still succeeds.
                if(resizedImage != null) {
                    boolean result = ImageUtils.saveBitmap(resizedImage, jpgDest, Bitmap.CompressFormat.JPEG);
                    if(result) {
                        resultFiles.add(jpgDest);
                    }
                    Log.d(LOG_TAG, "Generated image for market result: " + result);
                }
            }
            else if(scene.isSound() && scene.getSoundCount() == 1) {

                // Copy the audio file and save the sound settings to the directory
                SoundInfo si = scene.getSound(0);
                // Only scenes with exactly one sound reach here. Any other sound count falls
                // through to the invalid-scene branch.
                if(si == null) {
                    Log.e(LOG_TAG, "Failed to find sound info for market upload!");
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return null;
                }

                // The sound itself must pass canDelete, which is checked separately from the
                // scene-level upload check.
                if(!SoundInfoUtils.canDelete(ctx, si)) {
                    Log.e(LOG_TAG, "Sound in market upload does not support sharing!");
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return null;
                }

                // Look for an image file and verify the dimensions
                String imageFile = SoundInfoUtils.findImageForSound(ctx, si);
                // A single sound without an image cannot be uploaded, unlike a mix, which
                // generates one.
                if(imageFile == null || imageFile.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate image file for sound: " + si.getLabel());
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_photo));
                    return null;
                }

                // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without
                // allocating pixels, so the size check costs little even for large images.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile, opts);

                // Images within 1024 on both sides are copied unchanged. For example, a 2048 by
                // 1536 picture goes through resizing, while 800 by 600 is copied directly.
                int maxDimension = 1024;
                boolean copiedImage = false;
                // Either side above the limit triggers a resize, and the resize asks for a 1024 by
                // 1024 picture.
                if(opts.outWidth > maxDimension || opts.outHeight > maxDimension) {
                    Bitmap resizedImage = SoundInfoUtils.getPictureForSoundWithSize(ctx, si, maxDimension, maxDimension);
                    if(resizedImage != null) {
                        boolean result = ImageUtils.saveBitmap(resizedImage, jpgDest, Bitmap.CompressFormat.JPEG);
                        copiedImage = result;
                        if(result) {
                            resultFiles.add(jpgDest);
                        }
                        Log.d(LOG_TAG, "Saving resized image to: " + jpgDest + " result: " + result);
                    }
                }

                // Fall back to copying the original image when no resized image was saved
                if(copiedImage == false) {
                    // This copy also runs when a resize was needed but produced or saved nothing.
                    // A failed copy is only logged, so the jpg may be absent from the result.
                    boolean fileCopyResult = Utils.fileCopy(imageFile, jpgDest);
                    if(fileCopyResult) {
                        resultFiles.add(jpgDest);
                    }
                    Log.d(LOG_TAG, "Copied " + imageFile + " to path " + jpgDest + " result: " + fileCopyResult);
                }

                // Locate the sound on the source media directly.  We need this for exporting.  We copy the file to allow the user to continue using it
                String soundFile = SoundInfoUtils.findAudioFileWithName(ctx, si.getFilename());
                // A missing audio file aborts staging. A failed copy below, by contrast, is only
                // logged and leaves the .wnd out of the list.
                if(soundFile == null || soundFile.length() <= 0) {
                    Log.e(LOG_TAG, "Failed to locate audio file for sound: " + si.getLabel());
                    Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                    return null;
                }

                // The audio is copied, not moved, so the sound stays usable in the app while the
                // staged copy is uploaded.
                String dest = dir + baseFileName + ".wnd";
                boolean fileCopyResult = Utils.fileCopy(soundFile, dest);
                if(fileCopyResult) {
                    resultFiles.add(dest);
                }
                Log.d(LOG_TAG, "Copied " + soundFile + " to path " + dest + " result: " + fileCopyResult);
            } else {
                Log.e(LOG_TAG, "Attempted to share an unknown or invalid scene!");
                Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
                return null;
            }

            return resultFiles;

        } catch (Exception e) {
            // Any exception, such as an I/O failure writing the plist, ends staging with the
            // generic files alert and a null result.
            Log.e(LOG_TAG, "Failed to share sound with market: " + e.getMessage());
            Utils.showAlert(ctx, ctx.getString(R.string.share_to_market), ctx.getString(R.string.error_share_market_files));
            return null;
        }
    }

	/**
	 * Exports the scene as a .wna archive, either into the app's shared data directory or into a file created
	 * under the given storage Uri.
	 * @param c - A valid context
	 * @param s - The scene to share out
	 * @param external - Whether to export to the storage Uri instead of the shared data directory.
	 * @param storageUri - The storage Uri to store a share file.  Required when exporting externally.
	 * @return - Returns the path or Uri string of the exported file.
	 */
    private static String exportSoundScene(final Context c, final SoundScene s, final boolean external, final Uri storageUri) throws Exception {
		
		// Check if the scene provided is valid.
		if(s == null || !SoundInfoUtils.canDeleteOrShare(c, s)) {
			// These exceptions carry user-facing text. The background runner in
			// startExportBackground forwards getMessage to the handler, which shows it in the
			// failure alert.
			throw new Exception("Export failed. Invalid sound or sound cannot exported.");
		}

        // Check if exporting is supported.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
        // Exporting must be enabled for at least one type, and then for this scene's type. Content
        // types other than mix and single pass both type checks.
        if(!engine.isMixExportingEnabled() && !engine.isSingleExportingEnabled()) {
            throw new Exception(c.getString(R.string.error_exporting_unsupported));
        }

        // For example, a mix on an engine with only single exports enabled fails with the
        // mix-specific message.
        int contentType = s.getContentType();
        if(contentType == SoundScene.TYPE_MIX) {
            if(!engine.isMixExportingEnabled()) {
                throw new Exception(c.getString(R.string.error_mix_exporting_unsupported));
            }
        } else if (contentType == SoundScene.TYPE_SINGLE) {
            if(!engine.isSingleExportingEnabled()) {
                throw new Exception(c.getString(R.string.error_sound_exporting_unsupported));
            }
        }

		// Build the archive file name.
		String shareFileName = WhiteNoiseShare.createShareName(s, ".wna");
		// These handles are declared here so the catch block can close both streams and delete a
		// half-written document.
		ZipOutputStream zipOut = null;
		OutputStream os = null;
        DocumentFile df = null;
		String destPath = null;

		// The internal target is the preferred data directory's "shared" folder, used for email.
		// The external target is a new document under the picked tree Uri. The returned string is
		// a file path in the first case and a content Uri string in the second.
		if (!external) {
            // Export into the shared data directory.
            String internalDir = Utils.getPreferredDataDir(c);
            // For example, a mix labelled "Ocean Waves" exports to the shared folder as
            // "OceanWavesMix.wna".
            destPath = Utils.getPreferredDataDirWithFile(c,"shared", shareFileName);
			os = new FileOutputStream(destPath);
        } else if (storageUri != null) {
            // Create the file at the desired location
            DocumentFile docDir = DocumentFile.fromTreeUri(c, storageUri);
            // The tree must resolve and be writable before a child document is created.
            if(docDir == null || !docDir.canWrite()) {
                throw new Exception("Export uri is invalid or not writeable.");
            }
            // The document is created with the MIME type application/whitenoise, the same type
            // used when mailing an archive.
            df = docDir.createFile("application/whitenoise", shareFileName);
			if (df == null || !df.exists()) {
				throw new Exception("Failed to create file at selected Uri.");
			}
			// ContentResolver.openOutputStream may return null, which the check below handles.
			os = c.getContentResolver().openOutputStream(df.getUri());
            destPath = df.getUri().toString();

        } else {
            throw new Exception("No external Uri provided.");
        }


		// With no stream, the newly created document is deleted so an empty file is not left in
		// the chosen folder.
		if (os == null) {
			if (df != null) {
				df.delete();
			}
			throw new Exception("Failed to open output stream for export.");
		}

		try {
			// The archive is flat: the plist first, then each unique sound's image and audio, each
			// stored under its base name.
			zipOut = new ZipOutputStream(os);
				
			// Get the xml file for the sound.
			String path = SoundInfoUtils.findOrCreatePlistFile(c, s);
			// The plist is found or created for the scene, so every archive starts with a property
			// list, which createSceneFromData later looks for.
			saveFileToZip(zipOut, path);

			// Unique sounds are used so that a sound repeated in a mix is written once; two zip
			// entries with the same name would make ZipOutputStream throw.
			List<SoundInfo> sounds = s.getUniqueSounds();
			for(SoundInfo si : sounds) {
                // Sounds stored as app assets have no file to copy and are skipped. Their entries
                // stay in the plist, so the importer may report them as missing.
                if (SoundInfoUtils.isAsset(c, si)) {
                    // Internal sound can't be shared cus we can't get the file internally.
                    continue;
                }
                // Locate the image for the sound on the source media directly.
                String srcImagePath = SoundInfoUtils.findImageForSound(c, si);
                // A missing image or audio file only logs a warning. The export still succeeds
                // with fewer entries.
                if (srcImagePath != null && srcImagePath.length() > 0) {
                    saveFileToZip(zipOut, srcImagePath);
                } else {
                    Log.w(LOG_TAG, "WARNING: Unable to locate image file for sound: " + si.getLabel());
                }
                // Locate the sound on the source media directly. We need this for exporting. We copy the file to allow the user to continue using it
                String srcAudioPath = SoundInfoUtils.findAudioFileWithName(c, si.getFilename());
                if (srcAudioPath != null && srcAudioPath.length() > 0) {
					saveFileToZip(zipOut, srcAudioPath);
				} else {
					Log.w(LOG_TAG, "WARNING: Unable to locate audio file for sound: " + si.getLabel());
				}
			}
			
			// Closing the ZipOutputStream writes the zip's central directory. It must happen
			// before destPath is reported, or the file would not be a readable archive.
			Utils.tryCloseHandle(zipOut);
			Utils.tryCloseHandle(os);			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Export failed: " + e.getMessage());
			if (df != null) {
				df.delete();
			}
			Utils.tryCloseHandle(zipOut);
			Utils.tryCloseHandle(os);
			// The detailed error is logged, while the caller receives only the generic localized
			// text. Only the external document is deleted here.
			throw new Exception(c.getString(R.string.error_unknown));
		}
		// For the email path this is a filesystem path, which sendEmailWithScene opens as a File.
		return destPath;
	}

    /**
     * A null scene or one that cannot be shared returns silently with no message.
     */
    public static void performExportSoundScene(final Activity context, final SoundScene scene, final boolean sendEmail) {
        if(scene == null) {
            return;
        }
        if (!SoundInfoUtils.canDeleteOrShare(context, scene)) {
            return;
        }
        // Local export first asks the user for a folder. Cancelling the picker does nothing, and a
        // chosen tree Uri starts the export there.
        if(!sendEmail) {
               StorageUtils.showExportPicker(context, new StorageUtils.StoragePickerResult() {
                   @Override
                   public void onPickerCancelled() {

                   }

                   @Override
                   public void onPickerLocationSelected(Uri treeUri) {
                       startExportBackground(context, scene, false, treeUri);
                   }
               });
        } else {
            // Email export always writes to internal storage, where FileProvider can later serve
            // the file to the mail app.
            startExportBackground(context, scene, true, null);
        }
    }
	
	/**
	 * Dismissing may throw if the owning activity has gone. That is swallowed, and in that case
	 * the field is not cleared.
	 */
	private static void closeExportDialog() {
		try {
			if(mExportDialog != null) {
				mExportDialog.dismiss();
				mExportDialog = null;
			}
		} catch(Exception e) {
			// Do nothing.
		}
	}

    /**
     * Determines if a given sound scene is valid and supported.
     * @param c
     * @param s
     * @return
     */
	public static boolean validateImport(Context c, SoundScene s) {
		// Stays false for null scenes and for stock scenes without the "market" flag.
		boolean retVal = false;
		if(s == null) {
			return retVal;
		}
		
		// Check if this is a stock or imported sound
		boolean isStockSound = SoundInfoUtils.isStockSound(c, s);
		
		// Check if the sound can be imported (ie a sound of a supported type)
		boolean asSoundFile = validateAudioFile(c, s);
		
		// Non-stock scenes need only a valid audio file. Because validateAudioFile returns true
		// for any scene that is not a single, a non-stock mix always validates.
		if(!isStockSound) {
			// Must be a valid sound.
			retVal = asSoundFile;
		} else {
			// Stock sounds must must be sound files and the flag in the scene must
			// indicate it was an imported sound.
			boolean flag = s.getBoolForKey("market");
			// Stock scenes are accepted only when flagged "market" and backed by a valid audio
			// file. For example, a stock single without the flag is rejected even if its audio
			// exists.
			if(flag && asSoundFile) {
				retVal = true;	
			}
		}
		return retVal;
	}
	
	/**
	 * A null or empty path is invalid. Otherwise the result is whatever canDeleteAudio reports for
	 * the file.
	 */
	public static boolean validateAudioFile(Context c, String path_) {
		if(path_ == null || path_.length() == 0) {
			return false;
		}
		
		// The copy into a second variable has no effect on the result.
		String path = path_;
		
		return SoundInfoUtils.canDeleteAudio(c, path);
	}
	
	/**
	 * Only single scenes are checked, and only their first sound. Mixes and other content types
	 * return true.
	 */
	public static boolean validateAudioFile(Context c, SoundScene scene) {
		
		// Only single sounds are checked for a supported audio file
		if(scene.getContentType() == SoundScene.TYPE_SINGLE) {
			// See if this is a sound file that supports importing			
			List<SoundInfo> sounds = scene.getAllSounds();
			// A single with no sounds fails validation.
			if(sounds.size() <= 0) {
				Log.e(LOG_TAG, "No sounds found to import");
				return false;
			}
			
			// Test the sound.
			SoundInfo si = sounds.get(0);
			// The audio is found by the sound's filename on the app's storage, not in an import
			// directory.
			String path = SoundInfoUtils.findAudioFileWithName(c, si.getFilename());
			if(!validateAudioFile(c, path)) {
				Log.e(LOG_TAG, "Sound does not support importing");
				return false;
			}			
		}
		return true;
	}

    /**
     * Extracts the archive stream into the root directory and records the absolute path of every
     * entry written. The stream is consumed and closed, so this step can run only once per config.
     */
    private static ImportConfig extractImportData(Context c, ImportConfig data) throws Exception {
        // Extract the contents of the archive.
        if(data.rootDir() == null || data.rootDir().length() == 0) {
            // An empty root directory, which is the ImportConfig default, falls back to a "tmp"
            // folder in the data directory.
            String rootpath = Utils.getDataDir(c) + File.separator + "tmp" + File.separator;
            data.setRootDir(rootpath);
        }

        // Ensure the correct destination directory is built.
        File path = new File(data.rootDir());
        // mkdirs failing leaves no place to extract, so the stream is closed before throwing to
        // avoid leaking it.
        if(!path.isDirectory()) {
            if(path.mkdirs() == false) {
                data.closeStream();
                throw new IOException(c.getString(R.string.error_create_data_directory));
            }
        }

        // Extract the archive to the import directory.
        ZipInputStream zis = new ZipInputStream(data.stream());
        // extract writes files flat under the root directory and skips unsafe entries, so the
        // returned entries match files that actually exist.
        ArrayList<ZipEntry> fileList = WhiteNoiseShare.extract(zis, path.getAbsolutePath());
        // Closing the ZipInputStream also closes the wrapped stream. closeStream below then clears
        // the config's reference.
        zis.close();

        // Close the stream
        data.closeStream();

        // Create file paths from the entry data.
        ArrayList<String> fileNames = new ArrayList<>(fileList.size());
        // Each entry name is resolved against the root directory. For example, "Rain.wnd" becomes
        // the absolute path of tmp/Rain.wnd, and these paths are what cancelImportArchive later
        // deletes.
        Iterator<ZipEntry> it = fileList.iterator();
        while(it.hasNext()) {
            ZipEntry ze = it.next();
            String filename = ze.getName();

            File file = new File(path, filename);
            fileNames.add(file.getAbsolutePath());
        }

        // The file list is replaced, not appended, so running this again would forget files from
        // an earlier extraction.
        data.setFiles(fileNames);
        return data;
    }

    /**
     * Turns the extracted files into a SoundScene. It returns the same config object with the
     * scene set, which importBatch relies on when it keeps the original configs.
     */
    private static ImportConfig createSceneFromData(Context c, ImportConfig data) throws Exception {

        // Find the info file to start extracting the sound info
        String infoPath = null;
        // The first file ending in ".plist" wins. Archives from exportSoundScene put the plist
        // first.
        for(String s : data.files()) {
            if(s.endsWith(".plist")) {
                infoPath = s;
                break;
            }
        }

        // Attempt to generate a sound from the info file provided.
        if(infoPath == null) {
            // Without a property list nothing can be installed, so the extracted files are deleted
            // before throwing.
            WhiteNoiseShare.cancelImportArchive(c, data);
            throw new IOException(c.getString(R.string.error_sound_info_missing));
        }

        // Create the sound from the info file provided.
        SoundScene scene = SoundParser.parsePropertyList(new File(infoPath));
        // A parse that returns null counts as unreadable and gets the same cleanup.
        if(scene == null) {
            WhiteNoiseShare.cancelImportArchive(c, data);
            throw new IOException(c.getString(R.string.error_sound_info_reading));
        }

        // If using a URI, try to get the import name first.
        String filename = data.importName();
        // An explicit import name takes precedence. Otherwise the last path segment of the import
        // Uri is used; for example, a Uri ending in "/Rain.wna" gives "Rain.wna".
        if(filename == null || filename.length() == 0) {
            Uri uri = data.importUri();
            if(uri != null) {
                filename = uri.getLastPathSegment();
            }
        }

        // Remember the archive name so it can be marked as installed later.
        if(filename != null && (filename.endsWith(".wna") || filename.endsWith(".WNA"))) {
            // The archive name is stored in the scene's dictionary only when it ends in .wna or
            // .WNA. installImport reads it back to mark that archive as installed.
            scene.getDictionary().put("importFilename", filename);
        }

        // Check for valid mix and single versions
        SoundInfoUtils.verifySoundSceneMeta(c, scene, data.rootDir());

        // The parsed scene replaces any earlier one on the same config.
        ImportConfig config = data;
        config.setExtractedScene(scene);
        return config;
    }

    /**
     * Imports the configuration provided into the application. At this point in the import process, the scene provided should be ready to install.
     * @param c The context to use
     * @param config - The import config to install. If an install warning or error exists, an exception is triggered.
     * @throws ImportException
     */
    public static ImportConfig installImport(Context c, ImportConfig config) throws ImportException {

        // The install step runs the duplicate and limit checks first. With overwrite set they are
        // skipped, and otherwise they may throw before any file is moved.
        ImportConfig data = checkInstallErrorsAndWarnings(c, config);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);

        // This is the scene produced by createSceneFromData, possibly changed since by the
        // warnings step, which can replace sounds in a mix.
        SoundScene scene = data.extractedScene();
        // Stop playback for import - stop sound if playing
        SoundScene playingScene = engine.getPlayingScene();
        // Playback is stopped only when the playing scene equals the one being replaced, so
        // unrelated audio keeps playing.
        if(playingScene != null && playingScene.equals(scene)) {
            engine.stopSound();
        }

        // Move the extracted files to the data directory
        List<String> files = data.files();
        // Every extracted file is moved flat into the data directory under its base name,
        // replacing the temporary copy. A failed move is only logged.
        Iterator<String> it = files.iterator();
        while(it.hasNext()) {
            String file = it.next();
            // A path without a separator has no base name to take and is left in place.
            int finalSlashIndex = file.lastIndexOf(File.separator);
            if (finalSlashIndex < 0) {
                continue;
            }
            // For example, ".../tmp/Rain.wnd" yields "Rain.wnd", which is then resolved inside the
            // data directory.
            String destFileName = file.substring(finalSlashIndex + 1, file.length());
            String destFile = Utils.getDataDirWithFile(c, destFileName);
            boolean result = Utils.fileMove(file, destFile);
            Log.d(LOG_TAG, "Moved " + file + " to " + destFile + " result: " + result);
        }

        // Cached images for the scene are dropped so that pictures from a replaced version are not
        // shown.
        SoundInfoUtils.removeCachedImages(c, scene);
        // Determine the index of the new scene within the mixer set.
        int index = 0;
        // The scene's current position in its list is looked up before it is removed and reused on
        // insert, so reinstalling keeps its place. A scene not yet present (index −1) goes to the
        // top.
        if(scene.isSound()) {
            index = engine.findIndexForScene(scene, "sounds");
            if(index < 0) {
                index = 0;
            }
        } else if(scene.isMix()) {
            index = engine.findIndexForScene(scene, "mixes");
            if(index < 0) {
                index = 0;
            }
        }

        // Remove any previous versions of the scene
        engine.removeScene(scene, false);

        // Find a picture for the sound
        String picPath = SoundInfoUtils.findImageForScene(c, scene);
        // An image is looked up after the files are moved, so it can come from the newly installed
        // files.
        if(picPath != null) {
            ImageUtils.Size idealSize = SoundInfoUtils.getPreferredPhotoSize(c);
            Bitmap b = SoundInfoUtils.getPictureForSceneWithSize(c, scene, idealSize.width, idealSize.height);
            // Also generate the thumbnail.
            Bitmap t = SoundInfoUtils.getThumbnailForScene(c, scene);
        }

        // Insert the new scene into the mixer and save the state.
        if(scene.isSound()) {
            // After a single is inserted, scenes containing its sound are refreshed, because an
            // updated recording may already appear in mixes.
            engine.insertScene(scene, index, "sounds");
            // Send an event to update propagation to other containing views (recordings may already be a part of a mix)
            SoundInfo sound = scene.getSound(0);
            if(sound != null) {
                engine.refreshScenesContainingSound(sound);
            }
        } else if(scene.isMix()) {
            // A mix is inserted and then its user sounds are also added as singles by
            // installAllMixSounds.
            engine.insertScene(scene, index, "mixes");
            installAllMixSounds(c, data);
        }

        // Keep track of the current import.
        String fileName = scene.getStringForKey("importFilename");
        // Without a stored archive name, the scene's share name with .wna is recorded instead. For
        // example, a mix labelled "Ocean Waves" is recorded as "OceanWavesMix.wna".
        if(fileName == null || fileName.length() == 0) {
            // Without an import name, fall back to the share name of the scene
            fileName = WhiteNoiseShare.createShareName(scene, ".wna");
        }
        // Recording the name hides that archive from getImportList and the Downloads listing from
        // now on.
        WhiteNoiseShare.addInstalledFile(c, fileName);

        data.setResult(IMPORT_OK);
        return data;
    }

    /**
     * Adds each deletable sound of an installed mix to the "sounds" list as its own single scene,
     * within the recording and import limits. Sounds that are missing or already present are
     * skipped.
     */
    private static void installAllMixSounds(Context c, ImportConfig config) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
        List<SoundInfo> sounds = config.extractedScene().getAllSounds();
        Iterator<SoundInfo> it = sounds.iterator();
        while(it.hasNext()) {
            SoundInfo si = it.next();
            // Stock sounds fail canDelete and are never added here.
            if(SoundInfoUtils.canDelete(c, si)) {

                // Check if at the max limits already
                if(SoundInfoUtils.isRecording(c, si) && SoundInfoUtils.canEdit(c, si)) {
                    // Editable recordings count against the recording limit; every other deletable
                    // sound counts against the import limit. A limit of zero or less means
                    // unlimited.
                    int maxRecordings = engine.getMaxRecordings();
                    int dls = engine.getRecordingCount();
                    // For example, with maxRecordings 3 and three recordings already present, this
                    // recording is skipped.
                    if (maxRecordings > 0 && dls >= maxRecordings) {
                        Log.d(LOG_TAG, "Skipping single scene from mix: at max recordings.");
                        continue;
                    }
                } else {
                    int maxImports = engine.getMaxImports();
                    int dls = engine.getImportCount();
                    if (maxImports > 0 && dls >= maxImports) {
                        Log.d(LOG_TAG, "Skipping single scene from mix: at max imports.");
                        continue;
                    }
                }

                // A sound whose file is not present is not added as a single.
                if(SoundInfoUtils.isSoundMissing(c, si)) {
                    Log.d(LOG_TAG, "Skipping single scene from mix: sound is missing.");
                    continue;
                }

                // Copy the sound and reset its mix settings for use as a single scene.
                si = new SoundInfo(si);
                // The sound is copied before resetForMix, so the mix keeps its own volume and
                // settings while the single starts from reset values.
                si.resetForMix();

                // The new single is compared by equality with the current sounds and inserted at
                // the top only if not already there.
                SoundScene ss = new SoundScene(si);
                if(engine.getScenesForList("sounds").contains(ss) == false) {
                    engine.insertScene(ss, 0, "sounds");
                }
            }
        }
    }

    /**
     * Checks for all warnings and errors during the installation phase.
     * @param context
     * @param data
     * @throws ImportException
     */
    private static ImportConfig checkInstallErrorsAndWarnings(Context context, ImportConfig data) throws ImportException {
        // With overwrite set, every check here is skipped and the scene installs over any existing
        // copy.
        SoundScene scene = data.extractedScene();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        // Skip the warning checks if overwritting.
        if (data.overwrite() == false) {

            // For singles, a duplicate is checked first and only warns, without deleting files.
            // The recording and import limits are errors that delete the extracted files.
            if(scene.getContentType() == SoundScene.TYPE_SINGLE) {
                // Check if the scene is a duplicate and warn the user of this result.
                List<SoundScene> imports = engine.getScenesForList("sounds");
                // Equality with an existing scene means a duplicate. The extracted files are kept
                // so the caller can retry with overwrite set.
                if (imports.contains(scene)) {

                    // Check if this is a remastered stock sound.
                    boolean isStockSound = SoundInfoUtils.isStockSound(context, scene);
                    // A stock sound with the "market" flag set is a remastered version, which gets
                    // its own warning wording.
                    boolean isFlaggedStock = scene.getBoolForKey("market", false);
                    String warningString = null;
                    if (isStockSound && isFlaggedStock) {
                        warningString = String.format(context.getString(R.string.warning_scene_stock_remastered), scene.getLabel());
                    } else {
                        warningString = String.format(context.getString(R.string.warning_scene_exists), scene.getLabel());
                    }
                    data.setResult(IMPORT_WARNING_SCENE_EXISTS);
                    throw new ImportException(data, warningString);
                }

                // Editable recordings use the recording limit; other singles use the import limit.
                // A limit of zero or less is unlimited.
                if (SoundInfoUtils.isRecording(context, scene) && SoundInfoUtils.canEdit(context, scene)) {
                    // Check if already at the max recordings
                    int maxRecordings = engine.getMaxRecordings();
                    int dls = engine.getRecordingCount();
                    // For example, with maxRecordings 5 and five recordings present, the import
                    // fails and the message names the limit of 5.
                    if (dls >= maxRecordings && maxRecordings > 0) {
                        WhiteNoiseShare.cancelImportArchive(context, data);
                        String warn = String.format(context.getString(R.string.error_max_recordings), maxRecordings);
                        data.setResult(IMPORT_ERROR_UPGRADE_APP);
                        throw new ImportException(data, warn);
                    }
                } else {
                    // Check if already at the max downloads
                    int maxImports = engine.getMaxImports();
                    int dls = engine.getImportCount();
                    // Same rule as above with the import count. Reaching the limit exactly already
                    // blocks the import.
                    if (dls >= maxImports && maxImports > 0) {
                        WhiteNoiseShare.cancelImportArchive(context, data);
                        String warn = String.format(context.getString(R.string.error_max_downloads), maxImports);
                        data.setResult(IMPORT_ERROR_UPGRADE_APP);
                        throw new ImportException(data, warn);
                    }
                }
            } else if(scene.getContentType() == SoundScene.TYPE_MIX) {

                // Check if the scene is a duplicate and warn the user of this result.
                List<SoundScene> imports = engine.getScenesForList("mixes");
                // Duplicate mixes warn the same way, and overwrite skips the warning.
                if (imports.contains(scene)) {
                    String warningString = String.format(context.getString(R.string.warning_scene_exists), scene.getLabel());
                    data.setResult(IMPORT_WARNING_SCENE_EXISTS);
                    throw new ImportException(data, warningString);
                }

                int currentMixesCount = engine.getScenesForList("mixes").size();
                int maxMixes = engine.getMaxMixes();
                // The mix limit has no zero-means-unlimited case. For example, with maxMixes 3 and
                // three mixes present, the import fails with IMPORT_ERROR_MIX_LIMIT; with maxMixes
                // 0, any mix import without overwrite stops here.
                if (currentMixesCount >= maxMixes) {
                    WhiteNoiseShare.cancelImportArchive(context, data);
                    String warn = String.format(context.getString(R.string.error_max_mixes), maxMixes);
                    data.setResult(IMPORT_ERROR_MIX_LIMIT);
                    throw new ImportException(data, warn);
                }
            } else {
                // Other content types stop with the generic message. This branch does not delete
                // the extracted files.
                String warn = context.getString(R.string.error_unknown);
                data.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(data, warn);
            }
        }

        return data;
    }

	/**
	 * The error checks, in order: a known content type, importing enabled for that type, a valid
	 * scene and archive, a version no higher than 2, and then, for singles, a present,
	 * uncorrupted, playable and deletable audio file that is not an app asset. Each failure
	 * deletes the extracted files before throwing.
	 */
	private static ImportConfig checkImportForErrors(Context c, ImportConfig dataIn) throws ImportException {

		// Relies on createSceneFromData having run. A config without a scene would fail here with
		// a NullPointerException.
		SoundScene scene = dataIn.extractedScene();
		int contentType = scene.getContentType();
        int version = scene.getVersion();
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);

        Log.d(LOG_TAG, "Created import scene with version = " + version + " contentType = " + contentType);

		// Anything newer than the max version requires an app update.
		int maxVersion = 2;
		// This update-app message, with the app name formatted in, is shared by the unknown-type,
		// too-new-version and unplayable-audio failures.
		String appName = Utils.getAppName(c);
		String errorMessage = c.getString(R.string.error_newer_version);
        errorMessage = String.format(errorMessage, appName);

        // Mixes and singles are the only accepted content types. Any other value is treated as
        // coming from a newer app.
        boolean isMix = contentType == SoundScene.TYPE_MIX;
		boolean isSound = contentType == SoundScene.TYPE_SINGLE;
		
		// An unknown content type asks the user to update, because it fails with
		// IMPORT_ERROR_UPDATE_APP.
		if(!isSound && !isMix) {
            Log.e(LOG_TAG, "Failing import for unknown contentType = " + contentType);
            WhiteNoiseShare.cancelImportArchive(c, dataIn);
            dataIn.setResult(IMPORT_ERROR_UPDATE_APP);
            throw new ImportException(dataIn, errorMessage);
		}

        boolean isSupported = false;
        // Importing can be disabled per type even when the other type is enabled.
        if (isSound) {
            isSupported = engine.isSingleImportingEnabled();
            if(!isSupported) {
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_importing_unsupported);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }
        } else if (isMix) {
            isSupported = engine.isMixImportingEnabled();
            if(!isSupported) {
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_mix_importing_unsupported);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }
        }

        // Let's check if it's a valid archive & infofile.
        if (!SoundInfoUtils.isValidScene(c, scene, dataIn.rootDir())) {
            // The validity check uses the root directory so it can inspect the extracted files.
            WhiteNoiseShare.cancelImportArchive(c, dataIn);
            dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
            throw new ImportException(dataIn, c.getString(R.string.error_file_invalid));
        }

        // For example, a scene with version 3 fails with the update-app error, while versions 1
        // and 2 continue.
        if(version > maxVersion) {
			Log.d(LOG_TAG, "Failing import for unknown version = " + version + " wnd version = " + 2);
			WhiteNoiseShare.cancelImportArchive(c, dataIn);
			dataIn.setResult(IMPORT_ERROR_UPDATE_APP);
			throw new ImportException(dataIn, errorMessage);
		}

        SoundInfo si;
        if (isSound) {
            // Check that if this is a single that there is atleast 1 sound.
            if(scene.getSoundCount() <= 0) {
                // A single needs at least one sound entry. Only the first is checked below.
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_info_incomplete);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }

            // Check if the wnd file or preview exists.
            si = scene.getSound(0);
            // The audio is searched for in the extraction directory, not in installed data,
            // because files are moved only at the install step.
            String wndpath = SoundInfoUtils.findAudioFileInDirectory(dataIn.rootDir(), si.getFilename());
            if (wndpath == null || wndpath.length() == 0) {
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_missing);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }

            // Check if the wnd is corrupted
            if (SoundInfoUtils.isCorrupt(c, wndpath)) {
                // Corrupt audio fails with its own message and IMPORT_ERROR_UNSPECIFIED.
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_corrupt);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }

            // Check if we are able to play this wnd file.
            if (!SoundInfoUtils.canPlay(c, wndpath)) {
                // Audio that cannot be played is reported as needing an app update, using the
                // shared update message.
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                dataIn.setResult(IMPORT_ERROR_UPDATE_APP);
                throw new ImportException(dataIn, errorMessage);
            }

            // Audio that canDeleteAudio rejects fails with the export-flag message, the same one
            // used for asset sounds below.
            if(!SoundInfoUtils.canDeleteAudio(c, wndpath)) {
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_export_flag);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }

            // Sounds that exist inside the assets cannot be imported.
            if (SoundInfoUtils.isAsset(c, si)) {
                // A sound that resolves to an app asset is refused, matching exportSoundScene,
                // which never writes such sounds.
                WhiteNoiseShare.cancelImportArchive(c, dataIn);
                String warn = c.getString(R.string.error_sound_export_flag);
                dataIn.setResult(IMPORT_ERROR_UNSPECIFIED);
                throw new ImportException(dataIn, warn);
            }

        }

        // Mixes pass with only the type, enabled, validity and version checks; their sounds are
        // examined in the warnings step.
        return dataIn;
	}

	/**
	 * Raises the first warning found as an ImportException. A warning does not delete files, so a
	 * caller can advance the step and install anyway.
	 */
	private static ImportConfig checkImportForWarnings(Context c, ImportConfig dataIn) throws ImportException {
		
		SoundScene scene = dataIn.extractedScene();
		int contentType = scene.getContentType();
		int version = scene.getVersion();
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
		
		// Check every sound in the scene and warn if a mono sound was upgraded or a stereo sound was downgraded
		if(contentType == SoundScene.TYPE_SINGLE) {
			// Ignore remastered stock sounds.
			if (!SoundInfoUtils.isStockSound(c, scene) || !scene.getBoolForKey("market", false)) {
				// Remastered stock singles (stock sounds with the "market" flag) skip this check.
				// Other singles check their extracted audio.
				SoundInfo si = scene.getSound(0);
				String wndpath = SoundInfoUtils.findAudioFileInDirectory(dataIn.rootDir(), si.getFilename());
				// The mono warning appears only when the audio is stereo and this device plays in
				// mono.
				boolean isReceiverMonoPlayback = engine.isMonoPlayback();
				// For example, a stereo recording imported with mono playback enabled gives
				// IMPORT_WARNING_QUALITY_MONO, while a mono file never warns.
				if (SoundInfoUtils.isStereoSound(c, scene, wndpath) && isReceiverMonoPlayback) {
					// Only warn if our receiver disregards stereo
					String warningString = String.format(c.getString(R.string.error_import_sound_quality_mono), scene.getLabel());
					dataIn.setResult(IMPORT_WARNING_QUALITY_MONO);
					throw new ImportException(dataIn, warningString);
				}
			}
		} else if(contentType == SoundScene.TYPE_MIX) {

			// Sounds are checked in order, and only those the engine does not already have are
			// changed.
			List<SoundInfo> sounds = scene.getAllSounds();
			for(int i = 0; i < sounds.size(); i++) {
				SoundInfo si = sounds.get(i);
				// A sound found by UUID in the engine needs no substitute.
				SoundScene ss = engine.findSoundSceneWithId(si.getUUID());
				
				// Upgrade or downgrade sounds that are not found in the engine.
				// Build and display a warning about the downgrade.
				if(ss == null) {
					// An upgraded version replaces the sound silently and the loop continues.
					SoundInfo upgraded = engine.getUpgradedSound(si);
					SoundInfo downgraded = engine.getDowngradedSound(si);
					if(upgraded != null) {
						Log.d(LOG_TAG, "Upgrading sound in mix.");
						scene.replaceSound(si, upgraded);
					} else if(downgraded != null) {
						// A downgrade replaces the sound and then throws at once. The scene is
						// already changed when the exception arrives, and sounds after this one
						// are not examined on this pass.
						Log.d(LOG_TAG, "Downgrading sound in mix.");
						scene.replaceSound(si, downgraded);
						String warningString = String.format(c.getString(R.string.error_import_sound_quality_downgrade), scene.getLabel());
						dataIn.setResult(IMPORT_WARNING_QUALITY_DOWNGRADE);
						throw new ImportException(dataIn, warningString);
					}
				}
			}
			
			// Check if any files are missing from the archive and warn the user.
			String path = dataIn.rootDir();
			// The missing-sounds warning needs the sounds to be missing from the app and also not
			// found in the extraction directory.
			if(SoundInfoUtils.hasMissingSounds(c, scene)) {
				if(SoundInfoUtils.hasMissingSoundsInDirectory(c, scene, path)) {
					String warningString = String.format(c.getString(R.string.warning_missing_sounds), scene.getLabel());
					dataIn.setResult(IMPORT_WARNING_MISSING_SOUNDS);
					throw new ImportException(dataIn, warningString);				
				}
			}
		}
		return dataIn;
	}

	/**
	 * Deletes every extracted file listed on the config, logging each result, then asks the engine
	 * to remove orphaned files. Before extraction the list is empty, so only the orphan cleanup
	 * runs.
	 */
	public static void cancelImportArchive(Context c, ImportConfig data) {

		// Remove individual files from the archive
		List<String> files = data.files();
		// A failed delete is logged and the loop continues, so one locked file does not stop the
		// rest from being deleted.
		Iterator<String> it = files.iterator();
		while(it.hasNext()) {
			String file = it.next();
			boolean result = Utils.fileRemove(file);
			if(result == false) {
                Log.e(LOG_TAG, "Failed to remove file: " + file);
            }
			Log.d(LOG_TAG, "Remove file " + file + " result: " + result);
		}

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
        // Orphan removal runs even when every file was deleted above.
        engine.removeOrphanedFiles();
	}

    /**
     * Runs the steps from the config's current step onward within one call; for example, a new
     * config goes through extract, errors, warnings and install. A check that throws leaves the
     * step unchanged, so calling again repeats that check unless the caller calls setNextStep or
     * sets overwrite.
     */
    public static ImportConfig importArchive(Context c, ImportConfig data) throws Exception {

        // A null config throws before anything else, because there is no stream to close.
        if(data == null) {
			throw new IllegalArgumentException("Invalid import data. Data must not be null.");
		}
		
		// With a null context the stream is closed before throwing, so the caller does not leak
		// it.
		if(c == null) {
            data.closeStream();
			throw new IllegalArgumentException("Invalid context. Context must not be null.");
		}

		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);
		boolean isSingleImportingEnabled = engine.isSingleImportingEnabled();
		boolean isMixImportingEnabled = engine.isMixImportingEnabled();
		// With both import types disabled the stream is closed and the import fails before
		// extraction.
		if(!isSingleImportingEnabled && !isMixImportingEnabled) {
            data.closeStream();
			String warn = c.getString(R.string.error_importing_unsupported);
			throw new Exception(warn);
		}

		// Extraction and parsing run together as one step. Afterward the step is ERRORS and the
		// stream is closed.
		if(data.currentStep() == IMPORT_STEP_EXTRACT) {
            ImportConfig data_ = extractImportData(c, data);
			data = createSceneFromData(c, data_);
			data.setNextStep();
		}

		// Each check reassigns data, but all of them return the same config object.
		if(data.currentStep() == IMPORT_STEP_ERRORS) {
			data = checkImportForErrors(c, data);
			data.setNextStep();
		}

		// For example, a caller that got a mono warning and then called setNextStep resumes here
		// at INSTALL, skipping the warning checks on the next call.
		if(data.currentStep() == IMPORT_STEP_WARNINGS) {
			data = checkImportForWarnings(c, data);
			data.setNextStep();
		}

		// The install step re-checks duplicates and limits through installImport. A config resumed
		// after IMPORT_WARNING_SCENE_EXISTS therefore needs overwrite set to get past it.
		if(data.currentStep() == IMPORT_STEP_INSTALL) {
			ImportConfig config = installImport(c, data);
            config.setResult(IMPORT_OK);
            return config;
		}

        // A step outside 0 to 3 is only logged, and the config comes back unchanged.
        if(data.currentStep() > IMPORT_STEP_INSTALL || data.currentStep() < IMPORT_STEP_EXTRACT) {
            Log.e(LOG_TAG, "Import process reached an unknown step: " + data.currentStep());
        }

		return data;
	}

    /**
     * Extracts and parses every archive first, then imports all singles before any mix. Running
     * singles first means the mix warning check can find sounds installed earlier in the same
     * batch. Failures are logged per config, and the same list of configs is returned with each
     * config's step and result as left by its last call.
     */
    public static List<ImportConfig> importBatch(Context c, List<ImportConfig> configs) {

        // Prepare and separate out the mixes and single files.
        Log.d(LOG_TAG, "Batch import: Extracting files.");

        // Configs are sorted by the content type of their parsed scene. Any other type is neither
        // imported nor advanced.
        ArrayList<ImportConfig> sounds = new ArrayList<>();
        ArrayList<ImportConfig> mixes = new ArrayList<>();
        for(int i = 0; i < configs.size(); i++) {
            ImportConfig data = configs.get(i);
            try {

                // Progress lines count from one. For example, the second of five archives is
                // formatted with 2 and 5.
                String msg = c.getString(R.string.import_batch_preparing_progress);
                msg = String.format(msg, i + 1, configs.size());
                WhiteNoiseShare.notifyApp(c, IMPORT_ACTION_PREPARING, msg);
                // createSceneFromData returns the same config it received, so the object stored in
                // the sorted lists is also the one in configs.
                data = createSceneFromData(c, extractImportData(c, data));
                SoundScene scene = data.extractedScene();
                if(scene != null) {
                    // Split up each type. Separate instalation is required for mixes and sounds.
                    if(scene.getContentType() == SoundScene.TYPE_SINGLE) {
                        sounds.add(data);
                    } else if(scene.getContentType() == SoundScene.TYPE_MIX) {
                        mixes.add(data);
                    }
                    // The step moves to ERRORS so importArchive skips extraction for these configs
                    // later.
                    data.setNextStep();
                }
            } catch(Exception e) {
                // A config whose extraction or parsing failed stays in the returned list at the
                // extract step.
                Log.e(LOG_TAG, "Failed to batch import archive: " + e.getMessage());
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(c);

        // Import sounds
        if(engine.isSingleImportingEnabled()) {
            // Each single runs through importArchive from its error check to install. Any warning
            // or error, including a duplicate, stops that config and is logged only.
            Log.d(LOG_TAG, "Batch import: Importing single scenes.");
            for(int i = 0; i < sounds.size(); i++) {
                ImportConfig data = sounds.get(i);
                try {
                    String msg = c.getString(R.string.import_batch_single_progress);
                    msg = String.format(msg, i + 1, sounds.size());
                    WhiteNoiseShare.notifyApp(c, IMPORT_ACTION_SINGLES, msg);
                    SoundScene scene = data.extractedScene();
                    WhiteNoiseShare.importArchive(c, data);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to import single scene: " + e.getMessage());
                }
            }
        }

        // Import mixes
        if(engine.isMixImportingEnabled()) {
            // Mixes are imported after all singles, each with its own progress broadcast.
            Log.d(LOG_TAG, "Batch import: Importing mixes.");
            for(int i = 0; i < mixes.size(); i++) {
                ImportConfig data = mixes.get(i);
                try {
                    String msg = c.getString(R.string.import_batch_mix_progress);
                    msg = String.format(msg, i + 1, mixes.size());
                    WhiteNoiseShare.notifyApp(c, IMPORT_ACTION_MIXES, msg);
                    SoundScene scene = data.extractedScene();
                    WhiteNoiseShare.importArchive(c, data);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to import mix scene: " + e.getMessage());
                }
            }
        }

        Log.d(LOG_TAG, "Batch import: Complete.");
        // The input list is returned. Callers read each config's result and step to see what
        // happened.
        return configs;
    }

    private static void notifyApp(Context c, String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra("message", message);
        // Local broadcasts reach only receivers in this process that registered for the action.
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
    }
	
	/**
	 * Shows the progress dialog, runs exportSoundScene on a new thread and reports through a
	 * Handler that closes the dialog. Email exports go internal (external is !sendEmail), and
	 * local exports go to saveUri.
	 */
	private static void startExportBackground(final Activity context, final SoundScene scene,  final boolean sendEmail, final Uri saveUri) {

		// Show the "Exporting ..." dialog
		showExportDialog(context, scene.getLabel());

		// Handler for export results
		final Handler exportHandler = new Handler() {
			// The no-argument Handler binds to the Looper of the thread that creates it, so when
			// called from the UI thread the alerts and email chooser run there.
			@Override
			public void handleMessage(Message msg) {
				// Close the dialog
				closeExportDialog();
				
				// Show a message for success or failure
				if(msg.what == 0) {
					// Message what 0 means success with the output path or Uri in obj; 1 means
					// failure with the error text in obj.
					Log.d(LOG_TAG, "Export success.");
					// A local export shows a success alert naming the folder ZENVIRA followed by
					// the app name. An email export instead starts the email flow with the file
					// path.
					if(!sendEmail) {
						// Show message
                        String appName = Utils.getAppName(context);
                        // Only this display text is built here; the actual location is the folder
                        // the user picked.
                        String localFolder = "ZENVIRA" + File.separatorChar + appName + File.separatorChar;

						String msgIn = String.format(context.getString(R.string.android_export_success_message), scene.getLabel(), localFolder);
						String titleIn = context.getString(R.string.export_success_title);
						Utils.showAlert(context, titleIn, msgIn);
					} else {
						// Send an email message
						String filePath = (String)msg.obj;
						// The path is the internal file written by exportSoundScene, which
						// sendEmailWithScene checks for size.
						sendEmailWithScene(context, scene, filePath);
					}
				} else {
					// The failure alert joins the export-failed line and the error text with a
					// blank line between them.
					String title = context.getString(R.string.error_exporting_title);
					String value = (String)msg.obj;
					String message = String.format("%1$s\n\n%2$s", String.format(context.getString(R.string.error_export_failed_message), scene.getLabel()), value);
					Utils.showAlert(context, title, message);
					Log.d(LOG_TAG, "Export failed: " + value);
				}
			}
		};
		
		// Thread to handle export tasks in the background			
		Runnable run = new Runnable() {
			
			// The whole export, including stream I/O and zip writing, runs off the calling thread.
			@Override
			public void run() {
				// Every outcome posts exactly one message, so the dialog is always closed.
				try {
					// Export the sound, externally unless it is sent by email.
					String outFile = exportSoundScene(context, scene, !sendEmail, saveUri);
					
					// We are done.
					Message msg = exportHandler.obtainMessage();
					// The output path travels in obj to the handler.
					msg.what = 0;
					msg.obj = outFile;
					exportHandler.sendMessage(msg);
					
				} catch (Exception e) {
					// Exceptions from exportSoundScene carry user-facing text, which becomes obj.
					Message msg = exportHandler.obtainMessage();
					msg.what = 1;
					msg.obj = e.getMessage();
					exportHandler.sendMessage(msg);
				}
			}
		};
		
		try {
			Thread thread = new Thread(run);
			thread.start();
			// join(100) blocks the caller for at most 100 ms. Longer exports continue in the
			// background and report through the handler.
			thread.join(100);
		} catch(Exception e) {
			Log.e(LOG_TAG, "Error joining import thread.");
		}
	}
	
	private static void showExportDialog(Activity context, String name) {
		// Any dialog still showing is dismissed first, so only one export dialog is tracked.
		closeExportDialog();
		
		// The dialog belongs to this activity, and closeExportDialog dismisses it from the
		// handler.
		mExportDialog = new ProgressDialog(context);
		String format = context.getString(R.string.exporting_message);
		format = String.format(format, name);
		mExportDialog.setMessage(format);
		mExportDialog.setIndeterminate(true);
		// The dialog cannot be cancelled by the user, so only the export result closes it.
		mExportDialog.setCancelable(false);
		mExportDialog.show();
	}

	/**
	 * Archives above the size limit first ask for confirmation, and smaller ones go straight to
	 * the chooser.
	 */
	private static void sendEmailWithScene(final Activity context, final SoundScene scene,  final String path_) {
		Log.d(LOG_TAG, "Sending email with path: " + path_);
		
		// path_ must be a filesystem path. A Uri string would give a File that does not exist and
		// a length of 0.
		final File file = new File(path_);
		// The limit is 1024 × 1024 = 1,048,576 bytes. For example, a 2 MB archive triggers the
		// warning dialog.
		if(file.length() > 1024 * 1024) {
			
			String message = context.getString(R.string.error_large_backup_message);

			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(context.getString(R.string.error_large_backup_title));
			b.setMessage(message);
			// Sending is the positive choice and cancel simply closes the dialog.
			b.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showEmailChooser(context, scene, file);
				}
			});
			b.setNegativeButton(context.getString(R.string.cancel), null);
			AlertDialog d = b.create();
			d.show();
		} else {
			// Small archives skip the dialog.
			showEmailChooser(context, scene, file);
		}
	}

    /**
     * Builds an HTML text share and attaches the archive through FileProvider. Any exception is
     * logged and shown as a long toast.
     */
    private static void showEmailChooser(final Activity context, final SoundScene scene, final File file) {
        try {
            String name = scene.getLabel();

            String appName = Utils.getAppName(context);
            String templateFormat = context.getString(R.string.share_html_format);
            String appLinkUrl = Utils.getAppSharingUrl(context);
            // The app link is formatted into the HTML template with the same URL twice, as link
            // target and as visible text.
            String appLink = String.format(templateFormat, appLinkUrl, appLinkUrl);

            String soundLink = "";
            String shareMessage = context.getString(R.string.share_message);
            shareMessage = String.format(shareMessage, name, appName, appLink);
            String shareLink = context.getString(R.string.share_message_free_download);
            shareLink = String.format(shareLink, appLink);
            // The default text is the share message followed by the free-download line.
            shareMessage = String.format("%1$s %2$s", shareMessage, shareLink);

            // For market sounds with a non-empty slug, the download line is replaced by a preview
            // link to the sound's catalog page, built from the slug and UUID.
            if(SoundInfoUtils.isMarketSound(scene)) {
                String slug = SoundInfoUtils.getSoundSlug(scene);
                String key = scene.getUUID();

                // An empty slug keeps the default message.
                if(slug.length() > 0) {
                    String externalUrl = "http://catalog.example/sound/" + slug + "?id=" + key;
                    String tagUrl = String.format(templateFormat, externalUrl, externalUrl);
                    soundLink = context.getString(R.string.share_message_preview_format);
                    soundLink = String.format(soundLink, tagUrl);

                    // The base message is rebuilt so that only the preview link follows it, not
                    // the download line.
                    shareMessage = context.getString(R.string.share_message);
                    shareMessage = String.format(shareMessage, name, appName, appLink);
                    shareMessage = String.format("%1$s %2$s", shareMessage, soundLink);
                }
            }

            // The type starts as plain text and changes to the archive type only when a file is
            // attached.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            // Html.fromHtml turns the template into styled text so the links stay clickable in
            // mail apps.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareMessage));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, scene.getLabel());

            // A missing file sends the message without an attachment.
            if (file != null && file.exists()) {
                // The authority is the package name plus ".fileprovider". FileProvider throws
                // IllegalArgumentException for files outside its configured paths, which the outer
                // catch handles.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                if (uri != null) {
                    Log.d(LOG_TAG, "Attempting to share wna archive with uri: " + uri);
                    emailIntent.setType("application/whitenoise");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // On devices where Utils.isAmazon() is true, read permission is also granted
                    // explicitly to installed apps, in addition to the intent flag.
                    if (Utils.isAmazon()) {
                        Utils.grantUriPermissionToInstalledApps(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.error_sending_photo), Toast.LENGTH_SHORT).show();
                    Log.e(LOG_TAG, "Failed to resolve share uri for file: " + file.getAbsolutePath());
                }
            }
            // A chooser is always shown, with or without an attachment.
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_via)));
        } catch(Exception e) {
            Log.e(LOG_TAG, "Exception sending email: " + e.getMessage());
            Toast.makeText(context, context.getString(R.string.error_sending_email), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no scene given, the active scene decides the wording.
     */
    public static String buildShareMessage(Context c) {
        return WhiteNoiseShare.buildShareMessage(c, null);
    }

    /**
     * Picks the wording by content type: a default line, a mix line plus the app link, or a sound
     * line plus either the app link or, for market sounds with a slug, the sound's catalog page.
     */
    public static String buildShareMessage(Context c, SoundScene scene) {
        String appName = Utils.getAppName(c);
        String shareLink = Utils.getAppSharingUrl(c);
        // This default is returned when no scene is active or the scene is neither a mix nor a
        // single.
        String shareMessage = c.getString(R.string.share_message_default);
        shareMessage = String.format(shareMessage, "sounds");

        // Falls back to the engine's active scene. That may also be null, in which case the
        // default text stays.
        if(scene == null) {
            scene = WhiteNoiseEngine.sharedInstance(c).getActiveScene();
        }
        if(scene != null) {
            String name = scene.getLabel();
            // Two spaces separate the text from the link in both the mix and single cases.
            if(scene.getContentType() == SoundScene.TYPE_MIX) {
                shareMessage = c.getString(R.string.share_message_mix);
                shareMessage = String.format(shareMessage, name, appName);
                shareMessage = String.format("%1$s  %2$s", shareMessage, shareLink);
            } else if(scene.getContentType() == SoundScene.TYPE_SINGLE) {
                // Singles start from the app sharing URL and may switch to a catalog link below.
                shareMessage = c.getString(R.string.share_message_sound);
                shareMessage = String.format(shareMessage, name, appName);
                String linkUrl = Utils.getAppSharingUrl(c);

                // Check if a market and replace the link
                if(SoundInfoUtils.isMarketSound(scene)) {
                    // Market sounds with an empty slug keep the app link.
                    String slug = SoundInfoUtils.getSoundSlug(scene);
                    String key = scene.getUUID();

                    // For example, a market sound with slug "rain" gets a catalog link carrying
                    // that slug and its UUID as the id.
                    if(slug.length() > 0) {
                        String externalUrl = "http://catalog.example/sound/" + slug + "?id=" + key;
                        linkUrl = externalUrl;
                    }
                }
                // Single messages are the sound wording followed by the chosen link.
                shareMessage = String.format("%1$s  %2$s", shareMessage, linkUrl);
            }
        }

        return shareMessage;
    }

    /**
     * Shares the default message with no scene, so no photo can be attached.
     */
    public static void performShareMessage(Activity c) {
        performShareMessage(c, null, true);
    }

    /**
     * Sends a text share and, when a photo is requested and a scene is given, attaches an image.
     * It reuses a generated image when one exists and otherwise saves a new one to the cache.
     * Failures are logged only.
     */
    public static void performShareMessage(Activity c, SoundScene s, boolean includePhotoIfPossible) {
        try {
            // A null scene makes the message builder fall back to the active scene, but no photo
            // is attached because s is still null.
            String shareMessage = buildShareMessage(c, s);
            String localizedName = Utils.getAppName(c);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, localizedName);
            shareIntent.setType("text/plain");

            // The label stays empty for the analytics event unless a scene and a photo were
            // requested.
            String label = "";
            // The photo block runs only with a scene and the flag set.
            if(includePhotoIfPossible && s != null) {
                label = s.getLabel();

                // Check if we have an image ready for the original item
                String originalFileName = s.getFilename();
                // Looks up an already generated image for the scene's filename before building a
                // new picture.
                String imagePath = SoundInfoUtils.findGeneratedImageFile(c, originalFileName);
                // Only when no generated image exists is a picture rendered and written to the
                // cache.
                if(imagePath == null) {
                    // Generate a new image since we don't have one.
                    Bitmap image = SoundInfoUtils.getPictureForScene(c, s);
                    if(image != null) {
                        // For example, filename "rain" is saved to cache/photos/rain.jpg.
                        imagePath = c.getCacheDir().getAbsolutePath() + File.separator + "photos" + File.separator + originalFileName + ".jpg";
                        boolean result = ImageUtils.saveBitmap(image, imagePath, Bitmap.CompressFormat.JPEG);
                        Log.d(LOG_TAG, "Save share photo to path: " + imagePath + " result: " + result);
                    }
                }

                // Resolve the URI and include it with the share if everything was successful
                if(imagePath != null) {
                    // The path is wrapped as a File for FileProvider, which serves only locations
                    // it is configured for.
                    File imageFile = new File(imagePath);
                    // Same FileProvider authority as showEmailChooser, so both features rely on
                    // one provider setup.
                    Uri uri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", imageFile);
                    if(uri != null) {
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        if(Utils.isAmazon()) {
                            Utils.grantUriPermissionToInstalledApps(c, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                }
            }

            // Log the event
            TMAnalytics.logEvent("social", "share_message", label);

            // The chooser title comes from resources, and the subject is the app name.
            c.startActivity(Intent.createChooser(shareIntent, c.getString(R.string.share_to)));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to send share message: " + ex.getMessage());
        }
    }

    /**
     * Holds the state of one import across calls to importArchive: the archive stream, the current
     * step, the working directory, the archive name or Uri, the overwrite flag, the result code,
     * the parsed scene and the extracted file paths.
     */
    public static class ImportConfig {
        /**
         * Read once by extractImportData and then closed and cleared by closeStream.
         */
        private InputStream mInputStream;
        private boolean mAutoPlay = false;
        /**
         * Always starts at IMPORT_STEP_EXTRACT through resetStep in both constructors.
         */
        private int mCurrentStep = 0;
        /**
         * Empty means extractImportData picks the default tmp folder in the data directory.
         */
        private String mRootDir = "";
        private String mImportName;
        private Uri mImportUri;
        /**
         * When true, checkInstallErrorsAndWarnings skips every duplicate and limit check at
         * install.
         */
        private boolean mOverwrite;
        /**
         * One of the IMPORT_ codes. ImportException.isWarning reads it to classify the failure.
         */
        private int mResult;
        private SoundScene mScene;
        /**
         * Absolute paths written by extraction, which the install step moves and
         * cancelImportArchive deletes.
         */
        private List<String> mExtractedFiles = new ArrayList<>();
        private ArrayList<ImportException> mWarnings = new ArrayList<>();

        /**
         * The stream must be an open .wna zip stream, which the extract step reads to the end.
         */
        public ImportConfig(InputStream inputStream) {
            mInputStream = inputStream;
            resetStep();
        }

        /**
         * Without a stream, setStream must be called before the extract step runs.
         */
        public ImportConfig() {
            resetStep();
        }

        public boolean autoPlay() {
            return mAutoPlay;
        }

        public int currentStep() {
            return mCurrentStep;
        }

        /**
         * Advances by exactly one, which only works because the step constants are consecutive.
         */
        public void setNextStep() {
            mCurrentStep++;
        }

        /**
         * Resetting to extract after extraction has run would try to read the stream again after
         * it was closed.
         */
        public void resetStep() {
            mCurrentStep = WhiteNoiseShare.IMPORT_STEP_EXTRACT;
        }

        public void setAutoPlay(boolean autoPlay) {
            mAutoPlay = autoPlay;
        }

        public void addWarning(ImportException e) {
            mWarnings.add(e);
        }

        public List<ImportException> warnings() {
            return mWarnings;
        }

        /**
         * Set by createSceneFromData. The warnings step may later replace sounds within it.
         */
        public void setExtractedScene(SoundScene extractedScene) {
            mScene = extractedScene;
        }

        public SoundScene extractedScene() {
            return mScene;
        }

        public String rootDir() {
            return mRootDir;
        }

        /**
         * Set before importing to extract somewhere other than the default tmp folder.
         */
        public void setRootDir(String rootDir) {
            mRootDir = rootDir;
        }

        public String importName() {
            return mImportName;
        }

        public Uri importUri() {
            return mImportUri;
        }

        public void setImportName(String importName) {
            mImportName = importName;
        }

        public void setImportUri(Uri importUri) {
            mImportUri = importUri;
        }

        public void setStream(InputStream inputStream) {
            mInputStream = inputStream;
        }

        // The stream is null once it has been closed after extraction.
        public InputStream stream() {
            return mInputStream;
        }

        /**
         * After a successful close the field is null. A second call hits the null, and the
         * resulting exception is caught and logged instead of escaping.
         */
        public void closeStream() {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch(Exception e) {
                Log.e(LOG_TAG, "Failed to close stream: " + e.getMessage());
            }
        }

        public boolean hasWarnings() {
            return mWarnings.size() != 0;
        }

        /**
         * Returns the live list, so changes by callers affect what install moves and cancel
         * deletes.
         */
        public List<String> files() {
            return mExtractedFiles;
        }

        /**
         * Replaces the list reference instead of merging with the earlier contents.
         */
        public void setFiles(List<String> fileList) {
            mExtractedFiles = fileList;
        }

        public boolean overwrite() {
            return mOverwrite;
        }

        public void setOverwrite(boolean flag) {
            mOverwrite = flag;
        }

        /**
         * Set by every check before it throws, and to IMPORT_OK after install.
         */
        public void setResult(int result) {
            mResult = result;
        }

        public int result() {
            return mResult;
        }
    }

    /**
     * Carries the config whose result code explains the failure, so a catcher can inspect it,
     * change it and call importArchive again.
     */
    public static class ImportException extends Exception {
        private ImportConfig mImportConfig = null;

        /**
         * The message is the localized text shown to the user.
         */
        public ImportException(ImportConfig data, String cause) {
            super(cause);
            mImportConfig = data;
        }

        public ImportConfig getImportConfig() {
            return mImportConfig;
        }

        /**
         * Classified from the config's result at the time of the call, not when the exception was
         * made. Codes 1 to 4 are warnings and any other code is an error.
         */
        public boolean isWarning() {
            int result = mImportConfig.result();

            return result == WhiteNoiseShare.IMPORT_WARNING_MISSING_SOUNDS ||
                    result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_DOWNGRADE ||
                    result == WhiteNoiseShare.IMPORT_WARNING_QUALITY_MONO ||
                    result == WhiteNoiseShare.IMPORT_WARNING_SCENE_EXISTS;
        }
    }

    /**
     * Callbacks for a finished single import, a finished batch, and an import that failed with an
     * exception.
     */
    public interface ImportCompleteListener {
        void onImportComplete(WhiteNoiseShare.ImportConfig config);
        void onImportBatchComplete(List<WhiteNoiseShare.ImportConfig> configs);
        void onImportException(Exception e);
    }


    /**
     * Writes the file as one zip entry named by the text after its last "/". The archive is
     * therefore flat, and two files with the same base name would collide.
     */
    private static void saveFileToZip(ZipOutputStream z, String path) throws IOException {
        // Get the original file name
        String sourceFilename = path.substring(path.lastIndexOf("/") + 1);
        // For example, ".../sounds/Rain.wnd" is stored as the entry "Rain.wnd".
        ZipEntry zEntry = new ZipEntry(sourceFilename);
        // putNextEntry must come before writing and closeEntry after, or the data would belong to
        // the wrong entry.
        z.putNextEntry(zEntry);

        // Data is copied through a 1 KB buffer, so memory use does not grow with the file size.
        final int BUFFER_SIZE = 1024;

        // Copy the file
        FileInputStream instream = new FileInputStream(path);
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;
        // FileInputStream.read returns -1 at end of file; the loop also ends on a read of 0 bytes.
        while((count = instream.read(buffer)) > 0) {
            z.write(buffer, 0, count);
        }

        // Close the files
        instream.close();
        // The entry is closed after the input, so the next call starts a fresh entry.
        z.closeEntry();
    }

    /**
     * Writes each archive entry directly under outPath and returns only the entries actually
     * written. No parent folders are created, which matches the flat archives saveFileToZip
     * produces.
     */
    private static ArrayList<ZipEntry> extract(ZipInputStream archive, String outPath)
            throws IOException {

        ArrayList<ZipEntry> filesList = new ArrayList<ZipEntry>();
        ZipEntry entry;
        // getNextEntry moves to the next entry and returns null after the last one.
        while((entry = archive.getNextEntry()) != null) {

            String filename = entry.getName();
            // An entry named exactly as the parent folder reference is ignored.
            if (filename.equalsIgnoreCase(".." + File.separator)) {
                continue;
            }

            // The target is built by joining strings. For example, entry "Rain.wnd" becomes
            // outPath followed by "/Rain.wnd".
            File theFile = new File(outPath + File.separator + filename);

            // Skip entries that would be written outside of the output directory
            if (!theFile.getCanonicalPath().startsWith(new File(outPath).getCanonicalPath() + File.separator)) {
                // Entries whose canonical path is not below the canonical outPath plus a separator
                // are skipped. For example, "../x.wnd" resolves outside the folder and is not
                // written.
                Log.w(LOG_TAG, "Skipping archive entry outside of the output directory: " + filename);
                continue;
            }

            // Only written entries are returned, so extractImportData builds paths only for files
            // that exist.
            filesList.add(entry);

            // Copy the file
            FileOutputStream fos = new FileOutputStream(theFile);
            // The data is copied through a 1 KB buffer.
            byte[] buffer = new byte[1024];
            int count;
            // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
            // archive, so each loop copies exactly one file.
            while ((count = archive.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            // Each output file is closed before the next entry is read.
            fos.close();
            Log.d(LOG_TAG, "Extracted " + filename + " to " + outPath + File.separator + filename);
        }
        // The list is in archive order, so with exported archives the plist comes first.
        return filesList;
    }
}
