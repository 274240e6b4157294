/*
 * Builds a list of SoundScene objects from an XML document as a SAX parser reports it.
 * startElement records the element name and opens a new scene, turns on the sound-array flag or
 * opens a new SoundInfo. characters collects the element text. endElement files finished scenes
 * and sounds, then sends the trimmed text either to the open scene or, inside soundArray, to the
 * open SoundInfo's setters and dictionary. The tag, text buffer, open scene, open sound and array
 * flag are shared across these callbacks, so they rely on the parser's start, text, end order.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;

import android.content.Context;

import com.zenvira.library.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SoundSceneHandler extends DefaultHandler {

	public static final String 	TAG = "SoundSceneHandler";
	/**
	 * Name of the element most recently started; set to null once its text has been used, so
	 * closing container elements skip the value step.
	 */
	private String 				mCurrentTag = "";
	/**
	 * Text gathered since the last value was used; whitespace between elements collects here and
	 * is trimmed away before use.
	 */
	private String 				mWorkingData = "";
	private ArrayList<SoundScene>	mSoundScenes;
	private SoundScene			mCurrentSoundScene;
	/**
	 * True between the soundArray start and end tags; decides whether text goes to the scene or to
	 * the current sound.
	 */
	private boolean				mInSoundArray;
	private SoundInfo			mCurrentSoundInfo;
	private Context				mContext;
	
	/**
	 * The list is created only here and startDocument clears nothing, so reusing one handler for a
	 * second document appends to the same list.
	 */
	public SoundSceneHandler(Context context) {
		super();
		mSoundScenes = new ArrayList<SoundScene>();
		mContext = context;
	}
	
	/**
	 * Only used for the fallback keys of unrecognized soundinfo children, so it fixes the key's
	 * spelling whatever case the document used, e.g. "ActiveSound" becomes "activesound".
	 */
	private String adjustCase(String input) {
		
		// Normalizes the case of known tag names
		if( input.equalsIgnoreCase("label") ) {
			input = "label";
		} else if( input.equalsIgnoreCase("icon") ) {
			input = "icon";
		} else if( input.equalsIgnoreCase("picture") ) {
			input = "picture";
		} else if( input.equalsIgnoreCase("file") ) {
			input = "file";
		} else if( input.equalsIgnoreCase("filename") ) {
			input = "filename";
		} else if( input.equalsIgnoreCase("description") ) {
			input = "description";
		} else if( input.equalsIgnoreCase("uid") ) {
			input = "uid";
		} else if( input.equalsIgnoreCase("soundinfo") ) {
			input = "soundinfo";
		} else if( input.equalsIgnoreCase("activesound") ) {
			input = "activesound";
		}else if( input.equalsIgnoreCase("favorite") ) {
			input = "favorite";
		} else if( input.equalsIgnoreCase("focusX") ) {
			input = "focusX";
		} else if( input.equalsIgnoreCase("focusY") ) {
			input = "focusY";
		} else if( input.equalsIgnoreCase("x") ) {
			input = "x";
		} else if( input.equalsIgnoreCase("y") ) {
			input = "y";
		} else if( input.equalsIgnoreCase("z") ) {
			input = "z";
		}  else if( input.equalsIgnoreCase("volume") ) {
			input = "volume";
		} else if( input.equalsIgnoreCase("pitch") ) {
			input = "pitch";
		} else if( input.equalsIgnoreCase("speed") ) {
			input = "speed";
		} else if( input.equalsIgnoreCase("radius") ) {
			input = "radius";
		} else if( input.equalsIgnoreCase("packSoundIndex") ) {
			input = "packSoundIndex";
		} else if( input.equalsIgnoreCase("version") ) {
			input = "version";
		} else if( input.equalsIgnoreCase("source") ) {
			input = "source";
		} else if( input.equalsIgnoreCase("generatorRawColor") ) {
			input = "generatorRawColor";
		} else if( input.equalsIgnoreCase("generatorColor") ) {
			input = "generatorColor";
		} else if( input.equalsIgnoreCase("generatorLowPass") ) {
			input = "generatorLowPass";
		} else if( input.equalsIgnoreCase("generatorHighPass") ) {
			input = "generatorHighPass";
		} else if( input.equalsIgnoreCase("generatorHighPass") ) {
			input = "generatorHighPass";
		} else if( input.equalsIgnoreCase("tint") ) {
			input = "tint";
		} else if( input.equalsIgnoreCase("market") ) {
			input = "market";
		} else if( input.equalsIgnoreCase("upgrade") ) {
			input = "upgrade";
		} else if( input.equalsIgnoreCase("stock") ) {
			input = "stock";
		} else if( input.equalsIgnoreCase("tags")) {
			input = "tags";
		}
		
		// Names that match none of the known tags are returned unchanged.
		return input;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		
		// Each chunk is appended as is. A SAX parser may split one text node into several calls,
		// so the whole text is trimmed once in endElement.
		String value = new String(ch, start, length);
		if( value.length() > 0 ) {
			mWorkingData += value;
		}
		
	}

	@Override
	public void endDocument() {
		
		// Do nothing
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		// The scene is filed before the value step and then cleared, so text reported after it and
		// outside any scene is dropped.
		if( qName.equalsIgnoreCase("soundScene") ) {
			// End of a sound scene
			mSoundScenes.add( mCurrentSoundScene );
			mCurrentSoundScene = null;
		}
		
		// A sound is attached only while inside soundArray, and it needs an open scene to be added
		// to, so soundArray must sit inside a soundScene.
		if( mInSoundArray ) {
			if( qName.equalsIgnoreCase("soundinfo") ) {
				mCurrentSoundScene.addSound(mCurrentSoundInfo);
				mCurrentSoundInfo = null;
			}
		}
		
		// Cleared after the soundinfo check, so any value handled later in this call is treated as
		// a scene value.
		if( qName.equalsIgnoreCase("soundArray") ) {
			mInSoundArray = false;
		}
		
		// Null here means a child already used the text, as when a scene or soundinfo element
		// closes after its children.
		if( mCurrentTag == null ) return;
		mWorkingData = mWorkingData.trim();
		
		if( !mInSoundArray ) {
			// Values outside any open scene are ignored.
			if( mCurrentSoundScene == null ) return;
			
			// Top level tag
			if( mCurrentTag.equalsIgnoreCase("contentType") ) {
				
				// Integer.valueOf throws NumberFormatException on non-numeric text, and it escapes
				// endElement, ending the parse; this holds for every unguarded number parse below.
				mCurrentSoundScene.setContentType( Integer.valueOf(mWorkingData) );
				
			} else if( mCurrentTag.equalsIgnoreCase("uid") ) {
				
				mCurrentSoundScene.setUUID( mWorkingData );
				
			} else if( mCurrentTag.equalsIgnoreCase("favorite") ) {
				
				// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" becomes
				// false.
				mCurrentSoundScene.setFavorite( Boolean.valueOf(mWorkingData) );
				
			} else if( mCurrentTag.equalsIgnoreCase("playDuration") ) {
				
				// playDuration and playlength both fill the same play length; whichever comes
				// later in the scene wins.
				mCurrentSoundScene.setPlayLength( Integer.valueOf(mWorkingData) );
				
			} else if( mCurrentTag.equalsIgnoreCase("playlength") ) {
				
				mCurrentSoundScene.setPlayLength( Integer.valueOf(mWorkingData) );
				
			} else if( mCurrentTag.equalsIgnoreCase("picture") || mCurrentTag.equalsIgnoreCase("icon") ) {
				
				// Unsupported
				
			} else if( mCurrentTag.equalsIgnoreCase("missingcount") ) {
				
				int missing = Integer.valueOf(mWorkingData);
				mCurrentSoundScene.setMissingCount(missing);
				
			} else if( mCurrentTag.equalsIgnoreCase("modifyDate") ) {
				
				mCurrentSoundScene.setModifyDate(mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("version") ) {
				
				mCurrentSoundScene.setVersion( Integer.parseInt(mWorkingData) );
				
			} else if( mCurrentTag.equalsIgnoreCase("tint") ) {
				
				// parseInt accepts only decimal text, so a tint written as "0xFF" throws here.
				mCurrentSoundScene.setTintColor( Integer.parseInt(mWorkingData) );
				
			}
			
		} else {
			// Text inside soundArray but outside an open soundinfo is ignored.
			if( mCurrentSoundInfo == null ) return;
			
			// Fetched once for the recording branches below, which put values under keys that
			// differ from their element names.
			NSDictionary dict = mCurrentSoundInfo.getDictionary();
			
			// SoundInfo start tag
			if( mCurrentTag.equalsIgnoreCase("description") ) {
				
				mCurrentSoundInfo.getDictionary().put("description", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("title") ) {
				
				mCurrentSoundInfo.getDictionary().put("title", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("filename") ) {
				
				mCurrentSoundInfo.getDictionary().put("filename", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("packSoundIndex") ) {
				
				// The pack index goes to a setter rather than into the dictionary.
				mCurrentSoundInfo.setSoundIndex(Integer.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("label") ) {
				
				mCurrentSoundInfo.getDictionary().put("label", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("uid") ) {
				
				mCurrentSoundInfo.getDictionary().put("uid", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("focusX") ) {
				
				mCurrentSoundInfo.getDictionary().put("focusX", Double.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("focusY") ) {
				
				mCurrentSoundInfo.getDictionary().put("focusY", Double.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("favorite") ) {
				
				mCurrentSoundInfo.getDictionary().put("favorite", Boolean.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("x") ) {
				
				// Position, volume, pitch, radius and speed are parsed as floats and go to setters
				// rather than the dictionary.
				mCurrentSoundInfo.setXPos(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("y") ) {
				
				mCurrentSoundInfo.setYPos(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("z") ) {
				
				mCurrentSoundInfo.setZPos(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("volume") ) {
				
				mCurrentSoundInfo.setVolume(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("pitch") ) {
				
				mCurrentSoundInfo.setPitch(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("radius") ) {
				
				mCurrentSoundInfo.setRadius(Float.valueOf(mWorkingData));
			
			} else if( mCurrentTag.equalsIgnoreCase("speed") ) {
				
				mCurrentSoundInfo.setSpeed(Float.valueOf(mWorkingData));
				
			} else if( mCurrentTag.equalsIgnoreCase("picture") || mCurrentTag.equalsIgnoreCase("icon") || mCurrentTag.equalsIgnoreCase("file") ) {
			
				// Unsupported
				
			} else if( mCurrentTag.equalsIgnoreCase("source") ) {
				
				mCurrentSoundInfo.getDictionary().put("source", mWorkingData );
				
			} else if( mCurrentTag.equalsIgnoreCase("generatorColor") ) {
				
				mCurrentSoundInfo.getDictionary().put("generatorColor", mWorkingData );
				
			} else if( mCurrentTag.equalsIgnoreCase("generatorRawColor") ) {
				
				// Unlike the other numeric tags, a bad generator value is only logged, so the key
				// is left unset and parsing continues.
				try {
					float generatorRawColor = Float.parseFloat(mWorkingData);
					mCurrentSoundInfo.getDictionary().put("generatorRawColor", generatorRawColor);
				} catch( Exception ex ) {
					Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
				}
				
			} else if( mCurrentTag.equalsIgnoreCase("generatorLowPass") ) {
				
				try {
					float generatorLowPass = Float.parseFloat(mWorkingData);
					mCurrentSoundInfo.getDictionary().put("generatorLowPass", generatorLowPass);
				} catch( Exception ex ) {
					Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
				}
				
			} else if( mCurrentTag.equalsIgnoreCase("generatorHighPass") ) {
				
				try {
					float generatorHighPass = Float.parseFloat(mWorkingData);
					mCurrentSoundInfo.getDictionary().put("generatorHighPass", generatorHighPass);
				} catch( Exception ex ) {
					Log.e(SoundSceneHandler.TAG, "Failed to read float value: " + ex.getMessage());
				}
				
			} else if( mCurrentTag.equalsIgnoreCase("tags") ) {
			
				mCurrentSoundInfo.getDictionary().put("tags", mWorkingData );
				
			} else if( mCurrentTag.equalsIgnoreCase("market") ) {
				
				// parseBoolean gives true only for "true" in any case; anything else is stored as
				// false.
				boolean market = Boolean.parseBoolean(mWorkingData);
				mCurrentSoundInfo.getDictionary().put("market", market);
				
			} else if( mCurrentTag.equalsIgnoreCase("stock") ) {
				
				boolean market = Boolean.parseBoolean(mWorkingData);
				mCurrentSoundInfo.getDictionary().put("stock", market);
				
			} else if( mCurrentTag.equalsIgnoreCase("upgrade") ) {
					
				mCurrentSoundInfo.getDictionary().put("upgrade", mWorkingData );
			
			} else if( mCurrentTag.equalsIgnoreCase("recordingVersion")) {
				
				dict.put("recordingVersion", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingDevice")) {
				
				dict.put("recordingDevice", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recorderOSVersion")) {
				
				dict.put("recorderOSVersion", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingLat")) {

				// Stored under "lat" rather than the element name; the longitude below goes under
				// "long".
				Double lat = Double.valueOf(mWorkingData);
				dict.put("lat", lat);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingLng")) {
		
				Double lng = Double.valueOf(mWorkingData);
				dict.put("long", lng);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingGpsDistance")) {
			
				Double dist = Double.valueOf(mWorkingData);
				dict.put("gpsDistance", dist);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingCity")) {
			
				dict.put("city", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingState")) {
		
				dict.put("state", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingCountry")) {
				
				dict.put("country", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingLocation")) {
				
				dict.put("location", mWorkingData);
				
			} else if(mCurrentTag.equalsIgnoreCase("recordingGpsDrop")) {
				
				Boolean drop = Boolean.valueOf(mWorkingData);
				dict.put("gpsDrop", drop);
			} else if(mCurrentTag.equalsIgnoreCase("tint")) {
				// Inside a sound the tint is kept in the dictionary as an Integer, while a scene's
				// tint goes to its setter.
				Integer tint = Integer.valueOf(mWorkingData);
				dict.put("tint", tint);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingDate") ) {
			
				dict.put("date", mWorkingData);
				
			} else if( mCurrentTag.equalsIgnoreCase("recordingDescriptionEdited")) {
			
				Boolean edited = Boolean.valueOf(mWorkingData);
				dict.put("descriptionEdited", edited);
			} else {
			
				// Any other child of a soundinfo is kept as a string, e.g.
				// <ActiveSound>1</ActiveSound> is stored as "activesound" = "1".
				Log.d(SoundSceneHandler.TAG, "Adding custom meta data to info dictionary: " + mCurrentTag + " = " + mWorkingData);
				dict.put(adjustCase(mCurrentTag), mWorkingData);
				
			}
			
		}
		
		// Reset so the next element starts with an empty buffer and its parent's end tag does not
		// reuse this value.
		mCurrentTag = null;
		mWorkingData = "";
		
	}

	/**
	 * Returns the field itself, filled in document order; complete only after the parser has
	 * finished.
	 */
	public ArrayList<SoundScene> getSoundScenes() {
		return mSoundScenes;
	}

	@Override
	public void startDocument() {
		
		// Do nothing

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		// Set before the null check, so a null name leaves the tag null and its text is not used.
		mCurrentTag = qName;
		if( qName == null ) return;
		
		// A new scene replaces whatever scene is open; only scenes that reach their end tag are
		// added to the list.
		if( qName.equalsIgnoreCase("soundScene") ) {
			// Start of a new sound scene
			mCurrentSoundScene = new SoundScene();
		} 
		
		if( mCurrentTag.equalsIgnoreCase("soundArray") ) {
			mInSoundArray = true;
		}
		
		// Checked after the flag is set, so a soundinfo opens a new SoundInfo only inside
		// soundArray.
		if( mInSoundArray ) {
			if( mCurrentTag.equalsIgnoreCase("soundinfo") ) {
				mCurrentSoundInfo = new SoundInfo();
			}
		}
		
	}

}
