/*
 * Reads and writes a context's private timer file as lists of Event objects. loadPropertyList
 * parses a property list whose root array holds one dictionary per event. savePropertyList turns
 * each Event's dictionary into such an array and writes it through an AtomicFile. The deprecated
 * parseTimerList reads the older XML layout with TimerEventHandler. The file reads and writes of
 * all three happen inside the shared TIMER_LOCK, and the readers report failure by logging and
 * returning what they collected, often an empty list.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;

import androidx.core.util.AtomicFile;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

public class TimerParser {
    public static final String LOG_TAG = "TimerParser";

    /**
     * Shared by loads and saves in this class, so within one process a read never opens the file
     * while a save is writing it.
     */
    private static final Object TIMER_LOCK = new Object();

    public static ArrayList<Event> loadPropertyList(Context context, String filename) {
        // Default result
        ArrayList<Event> eventList = new ArrayList<Event>();
        // Invalid input returns the empty list rather than null, so callers can iterate the result
        // without checks.
        if (context == null || filename == null || filename.length() == 0) {
            Log.e(LOG_TAG, "Failed to load property list for timers. Invalid params.");
            return eventList;
        }
        // Prevent file name errors
        if (!filename.endsWith(".plist")) {
            // For example timers becomes timers.plist, while timers.plist is left as is;
            // savePropertyList applies the same rule, so both reach the same file.
            filename += ".plist";
        }
        // Parse the timer list
        try {
            Log.d(LOG_TAG, "Parsing plist file: " + filename);
            NSObject value;
            synchronized (TIMER_LOCK) {
                FileInputStream fis = context.openFileInput(filename);
                // Only opening, parsing and closing run under the lock; Event objects are built
                // after it is released.
                value = PropertyListParser.parse(fis);
                Utils.tryCloseHandle(fis);
            }
            // A root that is not an array, or entries that are not dictionaries, are skipped
            // without a log, giving fewer or no events.
            if (value instanceof NSArray) {
                NSArray array = (NSArray) value;
                for (int i = 0; i < array.count(); i++) {
                    NSObject pValue = array.objectAtIndex(i);
                    if (pValue instanceof NSDictionary) {
                        NSDictionary dict = (NSDictionary) pValue;
                        Event event = new Event(dict);
                        eventList.add(event);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing file, is logged, and events built before the
            // failure stay in the returned list.
            Log.e(LOG_TAG, "Exception parsing timers: " + e.getMessage());
        }
        return eventList;
    }

    @Deprecated
    public static ArrayList<Event> parseTimerList(Context context, String xmlFileName) {

        // Default result
        ArrayList<Event> eventList = new ArrayList<Event>();

        if (context == null || xmlFileName == null || xmlFileName.length() == 0) {
            Log.e(LOG_TAG, "Failed to load property list for timers. Invalid params.");
            return eventList;
        }

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace processing off and prefixes reported, tag names arrive as written in
            // qName, which is what TimerEventHandler matches on.
            factory.setFeature("http://xml.org/sax/features/namespaces", false);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // Disallow external entities where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {}
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlreader = saxParser.getXMLReader();
            TimerEventHandler handler = new TimerEventHandler();
            xmlreader.setContentHandler(handler);
            synchronized (TIMER_LOCK) {
                // Opens the name as given, without the .plist suffix rule used by the plist
                // methods.
                FileInputStream fis = context.openFileInput(xmlFileName);
                xmlreader.parse(new InputSource(fis));
                Utils.tryCloseHandle(fis);
            }
            ArrayList<Event> tempList = handler.getTimerEvents();
            if (tempList != null) {
                eventList.addAll(tempList);
            }
            // The full path is built only for the log message.
            String filePath = context.getFilesDir().getAbsolutePath() + File.separatorChar + xmlFileName;
            Log.d(LOG_TAG, "Parsed " + eventList.size() + " timer events from " + filePath);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception while parsing timer list: " + e.getMessage());
        }
        return eventList;
    }

    public static void savePropertyList(Context context, String filename, List<Event> list) {
        if (context == null || filename == null || filename.length() == 0 || list == null) {
            Log.e(LOG_TAG, "Invalid params. Unable to save property list for timers.");
            return;
        }
        if (!filename.endsWith(".plist")) {
            filename += ".plist";
        }

        File timerFile = context.getFileStreamPath(filename);

        // AtomicFile writes to a separate file and replaces the timer file only on finishWrite, so
        // a failed save leaves the previous list readable.
        AtomicFile plistStore = new AtomicFile(timerFile);
        // Format the timers
        NSArray timerArray = new NSArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            Event timerEvent = list.get(i);
            NSDictionary timerDict = timerEvent.getDictionary();
            timerArray.setValue(i, timerDict);
        }
        // Save the dictionary array
        {
            synchronized (TIMER_LOCK) {
                FileOutputStream fos = null;
                try {
                    fos = plistStore.startWrite();
                    byte[] dbFileData = timerArray.toXMLPropertyList().getBytes();
                    int byteSize = dbFileData.length;
                    // A zero-length result counts as a failed save, and failWrite discards the new
                    // data so the old contents remain.
                    if (byteSize > 0) {
                        fos.write(dbFileData);
                        plistStore.finishWrite(fos);
                        Log.d(LOG_TAG, "Saved " + list.size() + " timers to " + timerFile.getAbsolutePath() + " bytes= " + byteSize);
                    } else {
                        Log.e(LOG_TAG, "Failed to save timers for " + filename + ". Invalid byte size.");
                        plistStore.failWrite(fos);
                    }
                } catch (Exception e) {
                    // An exception during serializing or writing is also rolled back through
                    // failWrite.
                    Log.e(LOG_TAG, "Exception saving timers: " + e.getMessage());
                    plistStore.failWrite(fos);
                }
            }
        }
    }
}
