/*
 * Turns a flat XML news response into the Bundle that NewsEngine broadcasts and displays. The text
 * of each element named "key" (any case) sets the current key, and the text of the elements after
 * it fills the field for that key, matched case-insensitively against the NewsEngine key
 * constants. Unknown keys are ignored, and fields never set keep their empty-string or zero
 * defaults. getNewsBundle is meant to be read after parsing ends.
 */
package com.zenvira.library.news;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NewsResponseHandler extends DefaultHandler {
	public static final String TAG = "NewsResponseHandler";
	
	/**
	 * Tag name compared case-insensitively in characters to find the key elements.
	 */
	private final static String KEY_TAG = "key";
	
	/**
	 * Null before the first element, and again after each end tag.
	 */
	private String mCurrentTag;
	/**
	 * Holds until the next key element, so every value element after one key is stored under it.
	 */
	private String mCurrentKey;
	private final StringBuilder mText = new StringBuilder();
	
	private String mMessage = "";
	private String mType = "";
	private String mUrl = "";
	private int mScreenTime = 0;
	private int mFadeTime = 0;
	private String mTextColor = "";
	private String mShadowColor = "";
	private String mShadowOffset = "";
	private String mBackColor = "";
	private String mTitle = "";
	private String mRefresh = "";
	private String mUnique = "";
	
	public void startDocument() {
		
	}
	
	public void endDocument() {
		
	}
	
	/**
	 * characters may arrive in several chunks for one element; chunks are gathered and the
	 * stored value is the element's text so far.
	 */
	public void characters(char[] renderedText, int start, int length) {
		// SAX may split one text node, so the chunks build up and each call overwrites the field.
		// For example, chunks "mess" and "age" store "mess" and then "message".
		mText.append(renderedText, start, length);
		// Trimming makes whitespace-only text between elements return early.
		String text = mText.toString().trim();
		
		// Don't process empty text
		if( text.length() <= 0 ) return;
		
		// Check if this is the key tag
		if( mCurrentTag.equalsIgnoreCase(KEY_TAG) && text.length() > 0 ) {
			mCurrentKey = text;
			return;
		}
		
		// Ignore if we don't have a current key
		if( mCurrentKey == null ) return;
		
		// Store text based on key
		if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_TYPE) ) {
			mType = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_MESSAGE) ) {
			mMessage = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_SCREENTIME) ) {
			// Non-numeric text makes Integer.valueOf throw NumberFormatException, which leaves
			// this handler and ends the parse.
			mScreenTime = Integer.valueOf(text);
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_URL) ) {
			mUrl = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_FADETIME) ) {
			mFadeTime = Integer.valueOf(text);
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_TEXTCOLOR) ) {
			mTextColor = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_BACKCOLOR) ) {
			mBackColor = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_SHADOWCOLOR) ) {
			mShadowColor = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_SHADOWOFFSET) ) {
			mShadowOffset = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_REFRESH) ) {
			mRefresh = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_TITLE) ) {
			mTitle = text;
			
		} else if( mCurrentKey.equalsIgnoreCase(NewsEngine.KEY_UNIQUE) ) {
			mUnique = text;
		}
	}
	
	public void startElement(String uri, String name, String qName, Attributes attributes) {
		mCurrentTag = qName;
		// Clearing here keeps text from an earlier element out of this one.
		mText.setLength(0);
	}
	
	public void endElement(String uri, String name, String qName) {
		mCurrentTag = null;
		mText.setLength(0);
	}
	
	public Bundle getNewsBundle() {
		// Every key is always put, so readers get "" or 0 for unset values, never a missing entry.
		Bundle bundle = new Bundle();
		
		bundle.putString(NewsEngine.KEY_MESSAGE, mMessage);
		bundle.putString(NewsEngine.KEY_TYPE, mType);
		bundle.putString(NewsEngine.KEY_URL, mUrl);
		bundle.putInt(NewsEngine.KEY_SCREENTIME, mScreenTime);
		bundle.putInt(NewsEngine.KEY_FADETIME, mFadeTime);
		bundle.putString(NewsEngine.KEY_TEXTCOLOR, mTextColor);
		bundle.putString(NewsEngine.KEY_BACKCOLOR, mBackColor);
		bundle.putString(NewsEngine.KEY_SHADOWCOLOR, mShadowColor);
		bundle.putString(NewsEngine.KEY_SHADOWOFFSET, mShadowOffset);
		bundle.putString(NewsEngine.KEY_UNIQUE, mUnique);
		bundle.putString(NewsEngine.KEY_TITLE, mTitle);
		bundle.putString(NewsEngine.KEY_REFRESH, mRefresh);
		
		return bundle;
	}
}
