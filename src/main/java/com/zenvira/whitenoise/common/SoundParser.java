/*
 * Reads and writes sound scenes and sound infos in two formats: XML and property lists. XML is
 * parsed through Android SAX element listeners or a SoundSceneHandler, and property lists are
 * parsed with the dd-plist library. Resource and app-private file readers open a stream, pass it
 * to a stream parser and copy the results into a fresh list. Writers turn scenes into XML or
 * property-list text first, then commit the bytes through AtomicFile while holding a per-name
 * lock. Two pieces of static state are shared: workerInfo holds the SoundInfo being built during a
 * listener-based XML parse, and _fileLocks maps a file name to one monitor object so that reads
 * and writes on the same name exclude each other.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import android.content.Context;
import android.graphics.Color;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import androidx.core.util.AtomicFile;

import com.zenvira.library.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static, so the listener state and lock map are shared by every caller in the
 * process.
 */
public class SoundParser {
	
	private static final String LOG_TAG = "SoundParser";

	public static final String TAG_LABEL = "label";
	public static final String TAG_TITLE = "title";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_ICON = "icon";
	public static final String TAG_PHOTO = "picture";
	public static final String TAG_SOUND = "file";
	public static final String TAG_FILENAME = "filename";
	public static final String TAG_UID = "uid";
	public static final String TAG_XPOS = "x";
	public static final String TAG_YPOS = "y";
	public static final String TAG_ZPOS = "z";
	public static final String TAG_VOLUME = "volume";
	public static final String TAG_PITCH = "pitch";
	public static final String TAG_SPEED = "speed";
	public static final String TAG_RADIUS = "radius";
	public static final String TAG_FOCUSX = "focusX";
	public static final String TAG_FOCUSY = "focusY";
	public static final String TAG_SCENE = "soundScene";
	public static final String TAG_FAVORITE = "favorite";
	public static final String TAG_ACTIVESOUND = "activesound";
	public static final String TAG_SOUNDINFO = "soundinfo";	
	public static final String TAG_SOUNDINDEX = "packSoundIndex";
	public static final String TAG_VERSION = "version";
	public static final String TAG_SOURCE = "source";
	private static final String TAG_RECORDINGVERSION = "recordingVersion";
	private static final String TAG_RECORDINGDEVICE = "recordingDevice";
	private static final String TAG_RECORDINGLAT = "lat";
	private static final String TAG_RECORDINGLONG = "long";
	private static final String TAG_RECORDINGCITY = "city";
	private static final String TAG_RECORDINGSTATE = "state";
	private static final String TAG_RECORDINGCOUNTRY = "country";
	private static final String TAG_RECORDINGDISTANCE = "gpsDistance";
	private static final String TAG_RECORDINGLOCATION = "location";
	private static final String TAG_RECORDINGOSVERSION = "recorderOSVersion";
	private static final String TAG_RECORDINGDROP = "gpsDrop";
	public static final String TAG_GENERATORRAWCOLOR = "generatorRawColor";
	public static final String TAG_GENERATORCOLOR = "generatorColor";
	public static final String TAG_GENERATORLOWPASS = "generatorLowPass";
	public static final String TAG_GENERATORHIGHPASS = "generatorHighPass";
	public static final String TAG_CONTENT_TYPE = "contentType";
	public static final String TAG_SOUNDS = "soundArray";
	public static final String TAG_PLAYLENGTH = "playlength";
	public static final String TAG_MISSINGCOUNT = "missingcount";
	public static final String TAG_MODIFYDATE = "modifyDate";
	public static final String TAG_TINT = "tint";
	public static final String TAG_MARKET = "market";
	public static final String TAG_UPGRADE = "upgrade";
	public static final String TAG_CLASSIC = "classic";
	public static final String TAG_STOCK = "stock";
	public static final String TAG_TAGS = "tags";
	public static final String TAG_MODE = "mode";
	public static final String TAG_PLAYDURATION = "playDuration";
	
	/**
	 * Keys the serializer treats as known; a dictionary key outside this list is written by the
	 * generic loop at the end of each soundinfo element, and a key inside it is written only if an
	 * explicit call handles it.
	 */
	public static final String[] TAG_ALL_KEYS_ARRAY = { 
		TAG_LABEL,
		TAG_TITLE,
		TAG_ICON,
		TAG_PHOTO,
		TAG_SOUND,
		TAG_FILENAME,
		TAG_DESCRIPTION,
		TAG_UID,
		TAG_SOUNDINFO,
		TAG_ACTIVESOUND,
		TAG_FAVORITE,
		TAG_FOCUSX,
		TAG_FOCUSY,
		TAG_XPOS,
		TAG_YPOS,
		TAG_ZPOS,
		TAG_VOLUME,
		TAG_PITCH,
		TAG_SPEED,
		TAG_RADIUS,
		TAG_SOUNDINDEX,
		TAG_VERSION,
		TAG_SOURCE,
		TAG_RECORDINGVERSION,
		TAG_RECORDINGOSVERSION,
		TAG_RECORDINGDEVICE,
		TAG_RECORDINGLAT,
		TAG_RECORDINGLONG,
		TAG_RECORDINGDISTANCE,
		TAG_RECORDINGCITY,
		TAG_RECORDINGSTATE,
		TAG_RECORDINGCOUNTRY,
		TAG_RECORDINGLOCATION,
		TAG_RECORDINGDROP,
		TAG_GENERATORRAWCOLOR,
		TAG_GENERATORCOLOR,
		TAG_GENERATORLOWPASS,
		TAG_GENERATORHIGHPASS,
		TAG_SCENE,
		TAG_CONTENT_TYPE,
		TAG_SOUNDS, TAG_PLAYLENGTH,
		TAG_PLAYDURATION,
		TAG_MISSINGCOUNT, TAG_MODIFYDATE, TAG_TINT,TAG_MARKET, TAG_UPGRADE, TAG_CLASSIC, TAG_STOCK,  TAG_TAGS,
	};
	
	/**
	 * Set view of the known keys, checked once per dictionary key while serializing.
	 */
	public static final Set<String> TAG_ALL_KEYS_SET = new HashSet<>(Arrays.asList(TAG_ALL_KEYS_ARRAY));
	
	// Sound info currently being filled in by the XML element listeners
	private static SoundInfo workerInfo;
	
	/**
	 * Read by the element listeners in parseInputStream; it is non-null only between the start and
	 * end of a soundinfo element.
	 */
	static SoundInfo getWorkerInfo() {
		return workerInfo;
	}
	
	/**
	 * Set to a new SoundInfo when a soundinfo element starts and back to null when it ends.
	 */
	static void setWorkerInfo( SoundInfo info ) {
		workerInfo = info;
	}

	// File Lock
	private static Map<String, Object> _fileLocks = new HashMap<>();

	/**
	 * Returns the same Object for the same name on every call, so synchronized blocks on it
	 * serialize work per name; null or empty names all share the "default" monitor, and a resource
	 * id is passed as its decimal text, e.g. 2131689472 becomes "2131689472".
	 */
	private static Object getFileLock( String fileName ) {
		if ( fileName == null || fileName.length() == 0 )
			fileName = "default";

		// Created lazily on first use and kept in the map for the life of the process.
		Object fileLock = _fileLocks.get( fileName );
		if ( fileLock == null ) {
			fileLock = new Object();
			_fileLocks.put( fileName, fileLock );
		}

		return fileLock;
	}

	/**
	 * Reads a raw resource whose root element must be named "sounds"; any other root name produces
	 * no soundinfo callbacks and so an empty list.
	 */
	public static synchronized ArrayList<SoundInfo> parse( Context context, int resID ) {
		
		InputStream inputStream = context.getResources().openRawResource( resID );
		return parseInputStream( context, inputStream, "sounds" );
	}
	
	/**
	 * Builds a listener tree in which only soundinfo elements directly under rootName are seen;
	 * each one creates a SoundInfo, its child elements fill it, and its end appends it to the
	 * list. Class-level synchronization matters because workerInfo is static, so two parses at
	 * once would fill each other's objects.
	 */
	public static synchronized ArrayList<SoundInfo> parseInputStream( Context context, InputStream inputStream, String rootName ) {
	
		context.getResources();
		context.getPackageName();
		
		RootElement root = new RootElement(rootName);
		// Only direct children of the root with this name fire listeners; soundinfo elements
		// nested deeper are ignored.
		Element infoElement = root.getChild(TAG_SOUNDINFO);
		
		final ArrayList<SoundInfo> list = new ArrayList<SoundInfo>();
		
		infoElement.setElementListener( new ElementListener() {

			@Override
			public void end() {
				// The null check guards an end with no matching start; clearing afterwards keeps
				// the finished object from being reused by the next element.
				if ( SoundParser.getWorkerInfo() != null ) {
					list.add( SoundParser.getWorkerInfo() );
				}
				setWorkerInfo(null);
			}

			@Override
			public void start(Attributes attributes) {
				// A fresh object per element, so values from one soundinfo never carry into the
				// next.
				setWorkerInfo( new SoundInfo() );
			}			
		});
		
		// Only these child names are registered; other children of soundinfo, such as title or
		// source, are skipped by this parser.
		Element labelElement = infoElement.getChild(TAG_LABEL);
		Element iconElement = infoElement.getChild(TAG_ICON);
		Element pictureElement = infoElement.getChild(TAG_PHOTO);
		final Element fileElement = infoElement.getChild(TAG_SOUND);
		final Element filenameElement = infoElement.getChild(TAG_FILENAME);
		final Element descElement = infoElement.getChild(TAG_DESCRIPTION);
		final Element uidElement = infoElement.getChild(TAG_UID);
		final Element focusXElement = infoElement.getChild(TAG_FOCUSX);
		final Element focusYElement = infoElement.getChild(TAG_FOCUSY);
		final Element xElement = infoElement.getChild(TAG_XPOS);
		final Element yElement = infoElement.getChild(TAG_YPOS);
		final Element zElement = infoElement.getChild(TAG_ZPOS);
		final Element speedElement = infoElement.getChild(TAG_SPEED);
		final Element radiusElement = infoElement.getChild(TAG_RADIUS);
		final Element volumeElement = infoElement.getChild(TAG_VOLUME);
		final Element pitchElement = infoElement.getChild(TAG_PITCH);
		final Element soundIndexElement = infoElement.getChild(TAG_SOUNDINDEX);
		
		
		labelElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
				// Label text goes into the dictionary rather than a setter, so it is read back
				// through the dictionary key.
				getWorkerInfo().getDictionary().put( TAG_LABEL, body );
			}
		});	
			
		iconElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
			}
		});	
		
		pictureElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
			}								
		});
		
		fileElement.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					if ( body != null ) {
						getWorkerInfo().getDictionary().put( TAG_FILENAME, body );
					}
					
				}
		});
		
		filenameElement.setEndTextElementListener(new EndTextElementListener(){
			
			public void end(String body) {
				if ( body != null ) {
					getWorkerInfo().getDictionary().put( TAG_FILENAME, body );
				}
				
			}
	});
		
		descElement.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				if ( body != null ) {
					getWorkerInfo().getDictionary().put( TAG_DESCRIPTION, body );
				}
			}
		});
		
		uidElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
				if ( body != null ) {
					getWorkerInfo().getDictionary().put( TAG_UID, body );
				}
			}
		});
		
		// Stored as a Double in the dictionary; an empty or non-numeric body makes Double.valueOf
		// throw, which escapes Xml.parse and discards the whole list at the catch below.
		focusXElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
				getWorkerInfo().getDictionary().put( TAG_FOCUSX, Double.valueOf( body ) );
			}
		});
		
		focusYElement.setEndTextElementListener( new EndTextElementListener() {
			public void end( String body ) {
				getWorkerInfo().getDictionary().put( TAG_FOCUSY, Double.valueOf( body ) );
			}
		});
		
		// Position, volume, radius, pitch and speed use Float.valueOf and setters; a bad body
		// fails the entire parse in the same way.
		xElement.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				getWorkerInfo().setXPos(Float.valueOf(body));
			}

		});
		
		yElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setYPos(Float.valueOf(body));
			}
		});
		
		zElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setZPos(Float.valueOf(body));
			}
		});
		
		volumeElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setVolume(Float.valueOf(body));
			}
		});
		
		radiusElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setRadius(Float.valueOf(body));
			}
		});
		
		pitchElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setPitch(Float.valueOf(body));
			}
		});
		
		speedElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setSpeed(Float.valueOf(body));
			}
		});
		
		// Integer.valueOf rejects decimal text, so a body of "3.0" fails the parse where "3"
		// succeeds.
		soundIndexElement.setEndTextElementListener( new EndTextElementListener() {
			public void end(String body) {
				getWorkerInfo().setSoundIndex(Integer.valueOf(body));
			}
		});

		
		try {
			// Listeners fire synchronously during this call, so the list is complete when it
			// returns.
			Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
			inputStream.close();
			return list;
		} catch (Exception e) {
			// Any failure returns a new empty list, dropping soundinfos already collected before
			// the error.
			Log.e( LOG_TAG, "Exception parsing soundinfo: " + e.getMessage() );
			return new ArrayList<>();
		}

	}
	
	/**
	 * Parses one plist file whose root must be a dictionary; it returns null for a null file, a
	 * non-dictionary root or any exception. The lock is keyed by the bare file name, so files with
	 * the same name in different folders share a monitor.
	 */
	public static SoundScene parsePropertyList( File file ) {
		if ( file == null ) {
			Log.e( LOG_TAG, "Failed to parse property list: invalid file.");
			return null;
		}
		
		try {
			NSObject rootItem;
			synchronized( getFileLock( file.getName() ) ) {
				rootItem = PropertyListParser.parse(file);
			}
			
			if ( rootItem instanceof NSDictionary ) {
				
				NSDictionary root = (NSDictionary)rootItem;
				return new SoundScene( root );
			}
			
		} catch( Exception e ) {
			Log.e( LOG_TAG, "Exception while parsing property list: " + e.getMessage() );
		}
		
		return null;
	}
	
	/**
	 * Return value has three cases: an empty list for a null stream or an exception, null when the
	 * root is missing or not an array, and otherwise one scene per dictionary element. Callers
	 * must check for null.
	 */
	private static synchronized ArrayList<SoundScene> parsePropertyListArray( InputStream stream ) {
		ArrayList<SoundScene> scenes = new ArrayList<>();
		if ( stream == null ) {
			Log.e( LOG_TAG, "Failed to parse property list array: invalid stream.");
			return scenes;
		}
		
		try {
			NSObject rootItem = PropertyListParser.parse(stream);
			
			if ( rootItem == null ) {
				return null;
			}
			
			if ( rootItem instanceof NSArray ) {
				
				NSArray arrayRoot = (NSArray)rootItem;
				
				// Elements that are not dictionaries are skipped silently, so the result can be
				// shorter than the array.
				for ( NSObject item : arrayRoot.getArray() ) {
					
					if ( item instanceof NSDictionary ) {
						NSDictionary dict = (NSDictionary)item;
						SoundScene scene = new SoundScene( dict );
						scenes.add(scene);
					}
				}
				return scenes;
			}
			
		} catch( Exception e ) {
			Log.e( LOG_TAG, "Exception while parsing property list: " + e.getMessage() );
			return scenes;
		}
		
		return null;
	}
	
	/**
	 * Expects a dictionary root holding a "sceneArray" array; every other shape yields an empty
	 * list. Because scenes is filled in place, an exception partway through keeps the scenes built
	 * before it.
	 */
	public static synchronized ArrayList<SoundScene> parseSceneArrayPropertyList( InputStream stream ) {
		ArrayList<SoundScene> scenes = new ArrayList<>();
		
		try {
			NSObject rootItem = PropertyListParser.parse(stream);
			
			if ( rootItem == null ) {
				return scenes;
			}

			if ( ( rootItem instanceof NSDictionary) == false ) {
				return scenes;
			}

			NSDictionary dict = (NSDictionary)rootItem;
			NSObject scenePlist = dict.objectForKey( "sceneArray" );
			if ( scenePlist == null ) {
				return scenes;
			}

			if (( scenePlist instanceof NSArray) == false ) {
				return scenes;
			}

			NSArray arrayRoot = (NSArray)scenePlist;

			for ( NSObject item : arrayRoot.getArray() ) {

				if ( item instanceof NSDictionary ) {
					NSDictionary sceneDict = (NSDictionary)item;
					SoundScene scene = new SoundScene( sceneDict );

					scenes.add(scene);
				}
			}

		} catch( Exception e ) {
			Log.e( LOG_TAG, "Failed to parse sound scenes: " + e.getMessage() );
		}

		return scenes;
	}


	/**
	 * Expects an array of dictionaries at the root and turns each into a SoundInfo; other roots
	 * give an empty list, and scenes built before an exception are kept.
	 */
	public static synchronized ArrayList<SoundInfo> parseScenePropertyList( InputStream stream ) {
		ArrayList<SoundInfo> results = new ArrayList<SoundInfo>();
		
		try {
			NSObject rootItem = PropertyListParser.parse(stream);
			
			if ( rootItem == null ) {
				return results;
			}
			
			if ( ( rootItem instanceof NSArray) == false ) {
				return results;
			}
			
			NSArray arrayRoot = (NSArray)rootItem;
			
			for ( NSObject item : arrayRoot.getArray() ) {
				
				if ( item instanceof NSDictionary ) {
					NSDictionary dict = (NSDictionary)item;
					SoundInfo info = new SoundInfo( dict );
					
					// A positive tint keeps its RGB and gets alpha forced to 255; for example
					// 0x00FF8000 (16744448) becomes 0xFFFF8000. Zero is skipped, and so is any
					// value with the top bit set, since it is negative as an int; this includes an
					// already opaque color like 0xFFFF8000.
					int tintColor = info.getIntForKey( TAG_TINT );
					if ( tintColor > 0 ) {
						info.setTintColor( Color.argb(255, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor) ));
					}
					
					results.add(info);
				}
			}
			
		} catch( Exception e ) {
			Log.e( LOG_TAG, "Failed to parse property list: " + e.getMessage() );
		}
	
		return results;
	}
	
	/**
	 * Opens a raw resource and parses it under the lock for the resource id's text; a missing
	 * resource or a parse error is logged and yields an empty list.
	 */
	public static synchronized ArrayList<SoundScene> parseSoundScenes( Context context, int resID ) {
		
		ArrayList<SoundScene> results = new ArrayList<>();
		try {
		
			synchronized( getFileLock( "" + resID ) ) {
				
				InputStream inputStream = context.getResources().openRawResource(resID);
				ArrayList<SoundScene> scenes = parseSoundScenes(context, inputStream);	
				if ( scenes != null ) {
					results.addAll(scenes);
				}

			}
			
			Log.d( LOG_TAG, "Parsed " + results.size() + " sound scenes from resource file " + resID );
			
		} catch( Exception e ) {
			Log.e( LOG_TAG, "Exception parsing sound scenes: " + e.getMessage() );
		}

		return results;
	}

	/**
	 * The name is given without extension and ".plist" is appended before opening from app-private
	 * storage; a missing file raises FileNotFoundException, which is caught and yields an empty
	 * list.
	 */
	public static ArrayList<SoundScene> parseSoundScenesPList( Context context, String fileName ) {
		
		ArrayList<SoundScene> results = new ArrayList<>();

		if ( context == null || fileName == null || fileName.length() == 0 ) {

			Log.e( LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return results;
		}

		synchronized( getFileLock( fileName ) ) {

			try {

				FileInputStream fis = context.openFileInput( fileName + ".plist" );
				Log.d( LOG_TAG, "Parsing plist " + fileName );

				// This parser can return null, hence the check; in that case nothing is added and
				// no success is logged.
				ArrayList<SoundScene> scenes = parsePropertyListArray( fis );
				if ( scenes != null ) {
					// Built only for the log line.
					String filePath = context.getFilesDir().getAbsolutePath() + File.separatorChar + fileName + ".plist";
					results.addAll(scenes);
					Log.d( LOG_TAG, "Parsed " + scenes.size() + " sound scenes from plist file " + filePath );
				}

			} catch( Exception e ) {
				Log.e( LOG_TAG, "Exception parsing sound scenes: " + e.getMessage() );
			}

		}

		return results;
	}

	/**
	 * Null or empty keys and values write nothing, so an absent string omits the element rather
	 * than emitting an empty one; numeric values passed through String.valueOf are never empty, so
	 * they are always written.
	 */
	private static void serializeKeyAndValue( XmlSerializer serializer, String key, String value ) throws Exception {
		if ( key == null || key.length() == 0 || value == null || value.length() == 0 )
			return;

		serializer.startTag("", key);
		serializer.text(value);
		serializer.endTag("", key);

	}
	
	// Serialize an entire list of sound scenes to XML
	private static String serializeSoundScenes( Context context, ArrayList<SoundScene> scenes, String rootTag ) {
		
		// The serializer writes into the buffered writer; endDocument flushes it, which is why
		// stringWriter is read only after that call.
		StringWriter stringWriter = new StringWriter();
		BufferedWriter buffWriter = new BufferedWriter( stringWriter, 8192 ); // large buffer
		
		XmlSerializer serializer = Xml.newSerializer();
		// Turns on indented output, so each element starts on its own line.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		context.getResources();
		
		try {
			serializer.setOutput(buffWriter);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", rootTag );
			
			// Returns "" after the prologue has started, which writeSoundScenes treats as a failed
			// save.
			if ( scenes == null ) {
				return "";
			}
			
			for( SoundScene scene : scenes ) {
				serializer.startTag("", TAG_SCENE);
				
				// Scene header: uid and modifyDate are omitted when null or empty, while version,
				// missing count, content type, favorite and play length are always written because
				// their string forms are never empty.
				serializeKeyAndValue( serializer, TAG_UID, scene.getUUID() );				
				serializeKeyAndValue( serializer, TAG_VERSION, String.valueOf( scene.getVersion() ) );				
				serializeKeyAndValue( serializer, TAG_MODIFYDATE, scene.getModifyDate() );	
				serializeKeyAndValue( serializer, TAG_MISSINGCOUNT, String.valueOf( scene.getMissingCount() ) );
				serializeKeyAndValue( serializer, TAG_CONTENT_TYPE, String.valueOf( scene.getContentType() ) );
				serializeKeyAndValue( serializer, TAG_FAVORITE, String.valueOf( scene.isFavorite() ) );
				serializeKeyAndValue( serializer, TAG_PLAYDURATION, String.valueOf( scene.getPlayLength() ) );
					
				// Scene tint is written only when positive, matching the rule used when tints are
				// read from plists.
				if ( scene.getTintColor() > 0 ) {
					serializeKeyAndValue( serializer, TAG_TINT, String.valueOf( scene.getTintColor() ) );
				}
				
				serializer.startTag("", TAG_SOUNDS );
				
				for( SoundInfo info : scene.getAllSounds() ) {
					serializer.startTag("", TAG_SOUNDINFO );
					
					serializeKeyAndValue( serializer, TAG_UID, info.getUUID() );
					serializeKeyAndValue( serializer, TAG_TITLE, info.getTitle() );
					serializeKeyAndValue( serializer, TAG_LABEL, info.getLabel() );
					// Unlike the scene, a sound's tint is written even when it is 0.
					serializeKeyAndValue( serializer, TAG_TINT, String.valueOf( info.getTintColor() ) );					
					serializeKeyAndValue( serializer, TAG_FILENAME, info.getFilename() );
					serializeKeyAndValue( serializer, TAG_DESCRIPTION, info.getDescription() );	
					
					// Favorite is written only when true and the sound index only when above 0, so
					// false and 0 produce no element.
					if ( info.isFavorite() ) {
						serializeKeyAndValue( serializer, TAG_FAVORITE, String.valueOf( info.isFavorite() ) );
					}
					
					if ( info.getSoundIndex() > 0 ) {
						serializeKeyAndValue( serializer, TAG_SOUNDINDEX, String.valueOf( info.getSoundIndex() ) );
					}
					
					serializeKeyAndValue( serializer, TAG_FOCUSX, String.valueOf( info.getFocusX() ) );
					serializeKeyAndValue( serializer, TAG_FOCUSY, String.valueOf( info.getFocusY() ) );
					
					serializeKeyAndValue( serializer, TAG_XPOS, String.valueOf( info.getXPos() ) );
					serializeKeyAndValue( serializer, TAG_YPOS, String.valueOf( info.getYPos() ) );
					serializeKeyAndValue( serializer, TAG_ZPOS, String.valueOf( info.getZPos() ) );
					
					serializeKeyAndValue( serializer, TAG_VOLUME, String.valueOf( info.getVolume() ) );
					serializeKeyAndValue( serializer, TAG_PITCH, String.valueOf( info.getPitch() ) );
					serializeKeyAndValue( serializer, TAG_SPEED, String.valueOf( info.getSpeed() ) );
					serializeKeyAndValue( serializer, TAG_RADIUS, String.valueOf( info.getRadius() ) );
					
					// Source decides which optional blocks follow; equalsIgnoreCase on the literal
					// gives false for a null source, so a null source writes neither block.
					String source = info.getSource();
					serializeKeyAndValue( serializer, TAG_SOURCE, source );
					
					// Matches "recorder" in any case, e.g. "Recorder".
					if ( "recorder".equalsIgnoreCase(source) ) {
						serializeKeyAndValue( serializer, TAG_RECORDINGVERSION, info.getStringForKey(TAG_RECORDINGVERSION) );
						serializeKeyAndValue( serializer, TAG_RECORDINGOSVERSION, info.getStringForKey(TAG_RECORDINGOSVERSION) );
						serializeKeyAndValue( serializer, TAG_RECORDINGDEVICE, info.getStringForKey(TAG_RECORDINGDEVICE) );
						
						// Missing coordinates or distance default to 0.0f and are written as
						// "0.0".
						serializeKeyAndValue( serializer, TAG_RECORDINGLAT, String.valueOf( info.getFloatForKey(TAG_RECORDINGLAT, 0.0f) ) );
						serializeKeyAndValue( serializer, TAG_RECORDINGLONG, String.valueOf( info.getFloatForKey(TAG_RECORDINGLONG, 0.0f) ) );
						serializeKeyAndValue( serializer, TAG_RECORDINGDISTANCE, String.valueOf( info.getFloatForKey(TAG_RECORDINGDISTANCE, 0.0f) ) );
						
						serializeKeyAndValue( serializer, TAG_RECORDINGSTATE, info.getStringForKey(TAG_RECORDINGSTATE) );
						serializeKeyAndValue( serializer, TAG_RECORDINGCITY, info.getStringForKey(TAG_RECORDINGCITY) );
						serializeKeyAndValue( serializer, TAG_RECORDINGLOCATION, info.getStringForKey(TAG_RECORDINGLOCATION) );	
						// The drop flag is always written inside this block as "true" or "false".
						serializeKeyAndValue( serializer, TAG_RECORDINGDROP, String.valueOf( info.getBoolForKey(TAG_RECORDINGDROP) ) );
						
						serializeKeyAndValue( serializer, TAG_RECORDINGCOUNTRY, info.getStringForKey(TAG_RECORDINGCOUNTRY) );	
					}
					
					// Generator settings are written only for a "generator" source, in any case.
					if ( "generator".equalsIgnoreCase(source) ) {						
						serializeKeyAndValue( serializer, TAG_GENERATORCOLOR, info.getGeneratorColor() );
						serializeKeyAndValue( serializer, TAG_GENERATORRAWCOLOR, String.valueOf( info.getGeneratorRawColor() ) );
						serializeKeyAndValue( serializer, TAG_GENERATORLOWPASS, String.valueOf( info.getGeneratorLowPass() ) );
						serializeKeyAndValue( serializer, TAG_GENERATORHIGHPASS, String.valueOf( info.getGeneratorHighPass() ) );
					}
					
					serializeKeyAndValue( serializer, TAG_TAGS, info.getStringForKey(TAG_TAGS) );
					
					serializeKeyAndValue( serializer, TAG_UPGRADE, info.getStringForKey(TAG_UPGRADE) );
					
					// Market and stock are written only when the key exists, so a missing key
					// stays distinct from false after a round trip.
					if ( info.getDictionary().containsKey(TAG_MARKET) ) {
						serializeKeyAndValue( serializer, TAG_MARKET, String.valueOf( info.getBoolForKey( TAG_MARKET ) ) );
					}
					
					if ( info.getDictionary().containsKey(TAG_STOCK) ) {
						serializeKeyAndValue( serializer, TAG_STOCK, String.valueOf( info.getBoolForKey( TAG_STOCK ) ) );
					}
					
					// Save any new SoundInfo meta data
					String[] infoKeys = info.getDictionary().allKeys();
					// Writes every dictionary key outside the known set by its String.valueOf
					// form; for example key "mood" with value 3 becomes <mood>3</mood>, and a null
					// value becomes the text "null". Keys that are in the known set but have no
					// explicit call above, such as icon or picture, are written by neither path.
					for( int j=0; j< infoKeys.length; j++) {
						String key = infoKeys[j];
						if ( TAG_ALL_KEYS_SET.contains(key) == false ) {
							Log.d( LOG_TAG, "Adding New Sound Info Meta " + key );
							
							String value = String.valueOf( info.getDictionary().get(key) );
							serializeKeyAndValue(serializer, key, value);
						}						
					}
					
					serializer.endTag("", TAG_SOUNDINFO);
				}	
				
				serializer.endTag("", TAG_SOUNDS);
				serializer.endTag("", TAG_SCENE);
			}
			
			serializer.endTag("", rootTag );
			serializer.endDocument();
			
			return stringWriter.toString();
			
		} catch( Exception e ) {
			// Any serializer error returns "", so the caller fails the write and keeps the
			// previous file.
			Log.e( LOG_TAG, "Exception serializing sound scene: " + e.getMessage() );
			return "";
		}
	}
	
	/**
	 * Writes to fileName exactly as given inside app-private storage and uses the name without
	 * ".xml" as the root tag; for example "scenes.xml" gives a <scenes> root.
	 * parseSoundScenes(context, name) appends ".xml", so passing "scenes" there reads back
	 * "scenes.xml".
	 */
	public static void writeSoundScenes( Context context, String fileName, ArrayList<SoundScene> scenes ) {
		
		if ( context == null || scenes == null || fileName == null || fileName.length() == 0 ) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}
		
		File file = context.getFileStreamPath( fileName );
		
		// AtomicFile writes to a new file and swaps it in only on finishWrite; failWrite discards
		// the new file and leaves the previous contents in place.
		AtomicFile writer = new AtomicFile( file );			
		
		// Serialization happens before the lock is taken, so only the file write is held under it.
		String xml = serializeSoundScenes( context, scenes, fileName.replace(".xml", "") );		
		
		byte[] content = xml.getBytes();
				
		synchronized ( getFileLock( fileName ) ) {
			FileOutputStream fos = null;
			
			try {
				fos = writer.startWrite();
				// Empty output means serialization failed, so the write is abandoned rather than
				// replacing the file with nothing.
				if ( content.length > 0 ) {
					fos.write( xml.getBytes() );
					writer.finishWrite(fos);				
					Log.d( LOG_TAG, "Saved " + scenes.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + content.length );							
				} else {
					Log.e(LOG_TAG, "Failed to save scenes for " + fileName + ". Invalid byte size.");
					writer.failWrite(fos);
				}
								
			} catch( Exception e ) {
				Log.e( LOG_TAG, "Exception saving soundlist: " + e.getMessage() );
				writer.failWrite(fos);
			}
		}
	}

	/**
	 * Same save flow as writeSoundScenes, but as an XML property list: an array with one exported
	 * dictionary per scene, in list order. The file is written under fileName as given, while
	 * parseSoundScenesPList appends ".plist" when reading.
	 */
	public static void writeSoundScenesPList( Context context, String fileName, ArrayList<SoundScene> scenes ) {

		if ( context == null || scenes == null || fileName == null || fileName.length() == 0 ) {
			Log.e(LOG_TAG, "Failed to save scenes: invalid params");
			return;
		}

		File file = context.getFileStreamPath( fileName );

		AtomicFile writer = new AtomicFile( file );

		// Sized to the list, and each index from 0 to size-1 is filled once by the loop.
		NSArray root = new NSArray( scenes.size() );
		int i=0;
		for( SoundScene scene : scenes ) {
			NSDictionary d = scene.makeExportPListDictionary();
			root.setValue(i, d);
			i++;
		}

		String xml = root.toXMLPropertyList();

		byte[] content = xml.getBytes();

		synchronized ( getFileLock( fileName ) ) {
			FileOutputStream fos = null;

			try {
				fos = writer.startWrite();
				if ( content.length > 0 ) {
					fos.write( xml.getBytes() );
					writer.finishWrite(fos);
					Log.d( LOG_TAG, "Saved " + scenes.size() + " scenes to " + file.getAbsolutePath() + " bytes= " + content.length );
				} else {
					Log.e(LOG_TAG, "Failed to save scenes for " + fileName + ". Invalid byte size.");
					writer.failWrite(fos);
				}

			} catch( Exception e ) {
				Log.e( LOG_TAG, "Exception saving soundlist: " + e.getMessage() );
				writer.failWrite(fos);
			}
		}
	}
	
	/**
	 * The name is given without extension and ".xml" is appended; a missing file or a parse error
	 * is logged and yields an empty list.
	 */
	public static ArrayList<SoundScene> parseSoundScenes( Context context, String fileName ) {
		
		ArrayList<SoundScene> results = new ArrayList<>();
		
		if ( context == null || fileName == null || fileName.length() == 0 ) {
			
			Log.e( LOG_TAG, "Failed to parse sound scenes: invalid params.");
			return results;
		}
		
		synchronized( getFileLock( fileName ) ) {
			
			try {

				FileInputStream fis = context.openFileInput( fileName + ".xml" );
				Log.d( LOG_TAG, "Parsing " + fileName );
				ArrayList<SoundScene> scenes = parseSoundScenes( context, fis );
				if ( scenes != null ) {
					results.addAll(scenes);
				}
				// Used only for the log line.
				String filePath = context.getFilesDir().getAbsolutePath() + File.separatorChar + fileName + ".xml";
				Log.d( LOG_TAG, "Parsed " + results.size() + " sound scenes from file " + filePath );
			
			} catch( Exception e ) {
				Log.e( LOG_TAG, "Exception parsing sound scenes: " + e.getMessage() );
			}
							
		}
		
		return results;
	}
	
	/**
	 * Parses scene XML with a SoundSceneHandler. Namespace processing is off, so element names are
	 * reported as written in the document. Any exception is logged, and whatever the handler had
	 * not yet returned is lost, so the result is then empty.
	 */
	private static ArrayList<SoundScene> parseSoundScenes( Context context, InputStream inputStream ) {
			
		ArrayList<SoundScene> scenes = new ArrayList<>();
		
		if ( context == null || inputStream == null ) {
			Log.e( LOG_TAG, "Failed to parse sound scenes: invalid params." );
			return scenes;
		}

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setFeature("http://xml.org/sax/features/namespaces", false);
	        spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			SAXParser sp = spf.newSAXParser();
			
			XMLReader xr = sp.getXMLReader();
			
			SoundSceneHandler myHandler = new SoundSceneHandler( context );
			xr.setContentHandler(myHandler);
			xr.parse( new InputSource( inputStream ) );
			
			// The handler's list is copied into a new one, and a null result is treated as no
			// scenes.
			ArrayList<SoundScene> results = myHandler.getSoundScenes();
			if ( results != null )
				scenes.addAll(results);
			
		} catch( Exception e ) {
			Log.e( LOG_TAG, "Exception while parsing sound scenes: " + e.getMessage() );
		}
		
		return scenes;
	}
	
}
