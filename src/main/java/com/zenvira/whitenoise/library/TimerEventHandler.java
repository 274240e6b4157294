/*
 * Builds a list of Event objects from the timer XML layout sketched below, acting as a SAX content
 * handler. startElement records the current tag and clears the per-event fields when an event
 * begins. characters accumulates text. endElement turns that text into the matching field, or into
 * the extras dictionary while inside an extras block, and then clears the tag and text. At each
 * closing event tag the collected fields become one Event, appended to the list that
 * getTimerEvents returns. The fields are shared across callbacks, so the handler depends on the
 * parser's document order and holds the state of one parse at a time.
 */
package com.zenvira.whitenoise.library;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.dd.plist.NSDictionary;

public class TimerEventHandler extends DefaultHandler {
    // XML Format for the timers that are parsed in this class:
    /*
            <event>
                <uuid></uuid>
                <name></name>
                <hour></hour>
                <minute></minute>
                <tag></tag>
                <countdown></countdown>
                <preAlert></preAlert>
                <postAlert></postAlert>
                <descriptionOverride></descriptionOverride>
                <repeatSchedule></repeatSchedule>
                <addToScheduler></addToScheduler>
                <snooze></snooze>
                <extras>
                    <eventFade></eventFade>
                    <eventAction></eventAction>
                    <eventSoundId></eventSoundId>
                    <eventAlarmIndex></eventAlarmIndex>
                    <eventAlarmType></eventAlarmType>
                </extras>
            </event>
        */

    public static final String LOG_TAG = "TimerEventHandler";
    /**
     * Tag names are compared with equalsIgnoreCase throughout, so Extras or EVENT in any letter
     * case match as well.
     */
    public static final String TAG_EXTRAS = "extras";
    public static final String TAG_EVENT = "event";

    /**
     * Null until startDocument runs, so getTimerEvents returns null on a handler that has never
     * parsed.
     */
    private ArrayList<Event> mEventsArray;
    /**
     * True between the start and end of an extras element; it chooses which set of child tags
     * endElement recognizes.
     */
    private boolean mInExtras;
    private NSDictionary mEventExtras;
    private String mUUID;
    private String mName;
    private int mTag;
    private int mCountdown;
    private int mHour;
    private int mMinute;
    private int mPreAlert;
    private int mPostAlert;
    private String mDescriptionOverride;
    private boolean mAddToScheduler;
    private boolean mSnoozeEvent;
    private int mRepeatSchedule;
    /**
     * Name of the most recently started element, cleared after each end tag; null means the text
     * gathered since then belongs to no leaf element and is not stored.
     */
    private String mCurrentTag;
    /**
     * Text gathered by characters since the last end tag, including whitespace between elements;
     * it is trimmed before use.
     */
    private String mWorkingData = "";

    @Override
    public void startDocument() {
        // Obviously, we should start an array and begin processing all the entries.
        mEventsArray = new ArrayList<Event>();
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Set before the checks so that the matching end tag knows which field its text belongs
        // to.
        mCurrentTag = qName;
        // Determine if any of our tags below are starting
        if (qName.equalsIgnoreCase(TAG_EXTRAS)) {
            mInExtras = true;
            // Each extras block starts a fresh dictionary.
            mEventExtras = new NSDictionary();
        } else if (mCurrentTag.equalsIgnoreCase(TAG_EVENT)) {
            // Defaults for every field, so an event missing a tag gets zero, empty or false
            // instead of a value left over from the previous event.
            mUUID = "";
            mName = "";
            mTag = 0;
            mCountdown = 0;
            mHour = 0;
            mMinute = 0;
            mPreAlert = 0;
            mPostAlert = 0;
            mDescriptionOverride = "";
            mAddToScheduler = false;
            mSnoozeEvent = false;
            mRepeatSchedule = 0;
            // Also cleared here so an event without an extras block carries no extras from the
            // event before it.
            mEventExtras = new NSDictionary();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (qName.equalsIgnoreCase(TAG_EXTRAS)) {
            mInExtras = false;
        } else if (qName.equalsIgnoreCase("event")) {
            // A positive countdown picks the countdown constructor and ignores hour and minute.
            // For example, countdown 900 builds a countdown event, while countdown 0 with hour 7
            // and minute 30 falls to the clock-time constructor.
            if (mCountdown > 0) {
                Event event = new Event(mCountdown, mName, mTag, mPreAlert, mPostAlert);
                // putAll copies the collected entries into the event's own extras dictionary.
                event.getEventExtras().putAll(mEventExtras);
                event.setUUID(mUUID);
                event.setDescriptionOverride(mDescriptionOverride);
                event.setRepeatSchedule(mRepeatSchedule);
                event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
                mEventsArray.add(event);
            } else {
                Event event = new Event(mHour, mMinute, mName, mTag, mPreAlert, mPostAlert);
                event.setUUID(mUUID);
                event.getEventExtras().putAll(mEventExtras);
                event.setDescriptionOverride(mDescriptionOverride);
                event.setRepeatSchedule(mRepeatSchedule);
                event.setAddToScheduler(mAddToScheduler);
                event.setSnoozeEvent(mSnoozeEvent);
                mEventsArray.add(event);
            }
        }
        // Reached at container end tags such as event or extras, whose last child already cleared
        // the tag; the pending text, usually whitespace, is kept and trimmed away at the next
        // leaf.
        if (mCurrentTag == null) {
            return;
        }
        // Trimming removes the newlines and indentation picked up between tags, so a newline and
        // spaces followed by 7 reduce to 7.
        mWorkingData = mWorkingData.trim();
        // Inside extras only the five extras tags are read; an unknown tag in either branch is
        // ignored but still resets the state below.
        if (mInExtras) {
            if (mCurrentTag.equalsIgnoreCase("eventFade")) {
                // parseInt throws NumberFormatException on empty or non-numeric text, and that
                // exception ends the whole parse.
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAction")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventSoundId")) {
                // The sound id is kept as a string, unlike the other extras.
                mEventExtras.put(mCurrentTag, mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmIndex")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            } else if (mCurrentTag.equalsIgnoreCase("eventAlarmType")) {
                mEventExtras.put(mCurrentTag, Integer.parseInt(mWorkingData));
            }
        } else {
            if (mCurrentTag.equalsIgnoreCase("uuid")) {
                mUUID = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("name")) {
                mName = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("countdown")) {
                // Integer.valueOf is unboxed into the int field and throws on non-numeric text
                // just as parseInt does.
                mCountdown = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("hour")) {
                mHour = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("minute")) {
                mMinute = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("preAlert")) {
                mPreAlert = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("postAlert")) {
                mPostAlert = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("tag")) {
                mTag = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("descriptionOverride")) {
                mDescriptionOverride = mWorkingData;
            } else if (mCurrentTag.equalsIgnoreCase("repeatSchedule")) {
                mRepeatSchedule = Integer.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("addToScheduler")) {
                // Boolean.valueOf gives true only for the text true in any letter case; anything
                // else, including empty text, gives false.
                mAddToScheduler = Boolean.valueOf(mWorkingData);
            } else if (mCurrentTag.equalsIgnoreCase("snooze")) {
                mSnoozeEvent = Boolean.valueOf(mWorkingData);
            }
        }
        // Reset
        mCurrentTag = null;
        mWorkingData = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Each chunk is appended as is. A SAX parser may split one text node into several calls,
        // so the whole text is trimmed once in endElement.
        String data = new String(ch, start, length);
        if (data.length() <= 0) {
            return;
        }
        mWorkingData += data;
    }

    /**
     * Returns the list built by the last parse itself, or null if no document has started.
     */
    public ArrayList<Event> getTimerEvents() {
        return mEventsArray;
    }
}
