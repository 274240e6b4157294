/*
 * Keeps an in-memory list of log entries, newest first, mirrored to a private app file as one
 * comma-separated line per entry. The shared instance loads the file once when it is created.
 * After that, every change re-sorts the list, trims it to the optional limit, rewrites the whole
 * file and sends a local LOGGER_ACTION_UPDATED broadcast so listeners can reload. Positive levels
 * mark a start and negative ones a stop.
 */
package baby;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EventLogger { 
	/**
	 * Raw list of LogEntry objects, sorted newest first after every load and add.
	 */
	private ArrayList entries = null;
	
	private String fileName = "";
	/**
	 * Zero means no limit; it changes only through setLimit.
	 */
	private int limit = 0;

	private Context context;	
	private static EventLogger instance = null;
	
	public static final int LOG_SOUND_START = 1;
	public static final int LOG_MUSIC_START = 2;
	public static final int LOG_SOUND_STOP = -1;
	public static final int LOG_MUSIC_STOP = -2;
	
	public static final String LOGGER_ACTION_UPDATED = "LOGGER_ACTION_UPDATED";
		
	/**
	 * As an inner class, each entry needs an enclosing EventLogger, and sorting compares
	 * timestamps alone.
	 */
	public class LogEntry implements Comparable {
		public String id = "";
		
		public long timestamp = 0;
		
		public int level = 0;
		public String tag = "";
		public String message = "";

		public LogEntry() {
			// A fresh id and the current time are set here; loadEntries then overwrites both with
			// the stored values.
			id = Utils.genUUID();
			
			timestamp = System.currentTimeMillis();
			
			level = 0;
			tag = "";
			message = "";
		}
		
		public int compareTimestamp(LogEntry e) {
			long other = e.timestamp;
			// The arguments are reversed so newer entries sort first: this at 100 and e at 200
			// gives 1, which places this after e.
			return Long.compare(other, timestamp);
		}
		
		public Date getDate() {
			return new Date(timestamp);
		}

		@Override
		public int compareTo(Object o) {
			LogEntry x = (LogEntry) o;
			return compareTimestamp(x);
		}
	}
	
	/**
	 * Lazily creates one logger bound to eventlog.txt; synchronized so two first calls cannot each
	 * create an instance.
	 */
	public static synchronized EventLogger getInstance(Context context) {
		if(instance == null) {
			instance = new EventLogger(context, "eventlog.txt");
		}
		
		return instance;
	}
	
	public EventLogger(Context context, String logName) {
		// The application context is kept so the long-lived singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		entries = new ArrayList<LogEntry>();
		fileName = logName;
		loadEntries();
	}
	
	private void loadEntries() {
		if(fileName == null || fileName.length() <= 0) {
			Log.e("EventLogger", "WARNING: No log name specified, saving and loading will fail.");
			return;
		}
		
		try {
			File path = context.getFileStreamPath(fileName);
			if(path.exists()) {
				Log.d("EventLogger", "Loading event entries from " + path.getAbsolutePath());
				
				entries.clear();
				
				FileReader r = new FileReader(path);
				BufferedReader reader = new BufferedReader(r);
				
				String line = null;
				
				while((line = reader.readLine()) != null) {
					if(line.length() > 0) {
						// The -1 limit keeps trailing empty fields, so an entry with an empty
						// message still gives five parts; lines with any other count are skipped.
						String parts[] = line.split(",", -1);
						if(parts != null && parts.length == 5) {
							LogEntry entry = new LogEntry();
							entry.id = parts[0];
							entry.timestamp = Long.parseLong(parts[1]);
							entry.level = Integer.parseInt(parts[2]);
							entry.tag = parts[3];
							entry.message = parts[4];						
							entries.add(entry);
						}
					}
				}
				
				reader.close();
				r.close();
				
				// File order is not relied on; sorting restores newest first.
				Collections.sort(entries);
				
				Log.d("EventLogger", "Loaded " + entries.size() + " entries.");
			}
		}catch(Exception e) {
			Log.e("EventLogger", "Error loading log entries: " + e.getMessage());
		}		
	}
	
	private void sendUpdateBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void saveEntries() {
		if(fileName == null || fileName.length() <= 0) {
			Log.e("EventLogger", "WARNING: No log name specified, saving and loading will fail.");
			return;
		}
		
		try {
			BufferedWriter writer = null;
			FileWriter w = null;
			File path = context.getFileStreamPath(fileName);
			
			Log.d("EventLogger", "Saving " + entries.size() + " entrie(s) to path " + path.getAbsolutePath());
			
			// Passing false truncates the file, so each save rewrites every entry.
			w = new FileWriter(path,false);
			writer = new BufferedWriter(w);
			
			for(int i=0;i<entries.size();i++) {
				LogEntry entry = (LogEntry)entries.get(i);
				
				String line = entry.id + "," + entry.timestamp + "," + entry.level + "," + entry.tag + "," + entry.message;
				writer.append(line);
				writer.newLine();
			}
			
			writer.flush();			
			writer.close();				
			w.close();
		}catch(Exception e) {
			Log.e("EventLogger", "Error saving log entries: " + e.getMessage());
		}		
	}
	
	private void trimEntries() {
		if(limit <= 0 || entries.size() <= limit) {
			return;
		}
		
		Log.d("EventLogger", "Trimming " + (entries.size() - limit) + " entries to fit limit of " + limit);
		
		boolean modified = false;
		
		// Because the list is newest first, removing from the end drops the oldest entries.
		while(entries.size() > limit) {
			entries.remove( entries.size() - 1 );
			modified = true;
		}
		
		if(modified) {
			saveEntries();
			sendUpdateBroadcast(LOGGER_ACTION_UPDATED);
		}
	}
	
	public void addEntry(int level, String tag, String message) {
		if(tag == null) { tag = ""; }
		if(message == null) { message = ""; }
		
		LogEntry entry =  new LogEntry();
		entry.level = level;
		entry.tag = tag;
		entry.message = message;
		entries.add(entry);
		
		// Sorting before trimming makes the trim drop the oldest entries rather than the one just
		// added.
		Collections.sort(entries);
		trimEntries();
		saveEntries();
		sendUpdateBroadcast(LOGGER_ACTION_UPDATED);
	}
	
	public void clearEntries() {
		entries.clear();
		saveEntries();
		sendUpdateBroadcast(LOGGER_ACTION_UPDATED);
	}
	
	/**
	 * Returns the logger's own list, not a copy.
	 */
	public List getEntries() {
		return entries;
	}
	
	public void setLimit(int newLimit) {
		// A negative limit clamps to 0, which turns trimming off; an unchanged limit does nothing.
		if(newLimit < 0) {
			newLimit = 0;
		}
		
		if(newLimit != limit) {
			limit = newLimit;
			trimEntries();
		}
	}
	
}
