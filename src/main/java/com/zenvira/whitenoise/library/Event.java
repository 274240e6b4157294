/*
 * Models a scheduled alarm or countdown event. All of its fields live in a property-list
 * dictionary from DictionaryObject, plus two runtime flags (running, triggered) kept outside it.
 * The constructors fill the dictionary and derive a fire date and a sort date from calculateDate,
 * which gives either a countdown in seconds from now or the next hour:minute on a weekday bitmask.
 * Events move between components as intent extras: writeToParcel writes the dictionary as XML plus
 * the two flags, and toIntentExtras/fromIntentExtras wrap that parcel in a byte array. Equality
 * and hashing use only the UUID, while ordering uses the stored sort date.
 */
package com.zenvira.whitenoise.library;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Event extends DictionaryObject implements Parcelable, Comparable<Event> {

	public static final String TAG = "WhiteNoise.Event";

	public static final String KEY_UUID = "uuid";
	public static final String KEY_COUNTDOWN = "countdown";
	public static final String KEY_FIRE_DATE = "fireDate";
	public static final String KEY_HOUR = "hour";
	public static final String KEY_MINUTE = "minute";
	public static final String KEY_NAME = "name";
	public static final String KEY_TAG = "tag";
	public static final String KEY_SORT_DATE = "sortDate";
	public static final String KEY_DESCRIPTION_OVERRIDE = "descriptionOverride";
	
	public static final String KEY_PRE_ALERT = "preAlert";
	public static final String KEY_POST_ALERT = "postAlert";
	public static final String KEY_REPEAT_SCHEDULE = "repeatSchedule";
	public static final String KEY_EVENT_EXTRAS = "eventExtras";
    public static final String KEY_ADD_TO_SCHEDULER = "addToScheduler";

	public static final String KEY_SNOOZE = "snooze";
	
	public static final String KEY_BUNDLE = "bundle";

    /**
     * Key under which toIntentExtras stores the marshalled parcel bytes and fromIntentExtras reads
     * them back; both sides must use the same name.
     */
    public static final String INTENT_EXTRAS_NAME = "com.zenvira.whitenoise.library.Event";           // Bundle extra
	public static final String INTENT_TAG_FIRE = "EVENT_FIRE";
    public static final String INTENT_TAG_PRE_FIRE = "EVENT_PRE_FIRE";

	/**
	 * Runtime state that is not stored in the dictionary, so it is carried only by the parcel's
	 * boolean array and not by the property list itself.
	 */
	private boolean mTriggered = false;
	private boolean mRunning = false;

	/**
	 * Clock-time event: countdown is stored as 0, which is what makes calculateDate use hour and
	 * minute. The fire date starts at -1, but refreshDates replaces it with a real value straight
	 * away.
	 */
	public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert) {
		super();

		NSDictionary dictionary = getDictionary();
		dictionary.put(KEY_UUID, Utils.genUUID());
		dictionary.put(KEY_COUNTDOWN, 0);
        dictionary.put(KEY_FIRE_DATE, -1);
		dictionary.put(KEY_HOUR, hour);
		dictionary.put(KEY_MINUTE, minute);
		dictionary.put(KEY_NAME, name);
		dictionary.put(KEY_TAG, tag);
        dictionary.put(KEY_PRE_ALERT, preAlert);
        dictionary.put(KEY_POST_ALERT, postAlert);
        dictionary.put(KEY_EVENT_EXTRAS, new NSDictionary());

		refreshDates();
	}

	/**
	 * Countdown event: countdown is a number of seconds from now, and any non-zero value makes
	 * calculateDate ignore hour, minute and repeat schedule.
	 */
	public Event(int countdown, String name, int tag, int preAlert, int postAlert) {
		super();

		NSDictionary dictionary = getDictionary();
		dictionary.put(KEY_UUID, Utils.genUUID());
		dictionary.put(KEY_COUNTDOWN, countdown);
		dictionary.put(KEY_FIRE_DATE, -1);
		dictionary.put(KEY_HOUR, 0);
		dictionary.put(KEY_MINUTE, 0);
		dictionary.put(KEY_NAME, name);
		dictionary.put(KEY_TAG, tag);
		dictionary.put(KEY_PRE_ALERT, preAlert);
		dictionary.put(KEY_POST_ALERT, postAlert);
        dictionary.put(KEY_EVENT_EXTRAS, new NSDictionary());

		refreshDates();
	}

	/**
	 * Wraps an existing dictionary. Only the sort date is recalculated, so a fire date already in
	 * the dictionary is kept as it is.
	 */
	public Event(NSDictionary dictionary) {
	    super(dictionary);
        refreshSortDate();
    }

    /**
     * Passes the other event's dictionary to the superclass constructor, then recomputes the sort
     * date from the current time.
     */
    public Event(Event event) {
        super(event.getDictionary());
        refreshSortDate();
    }

	/**
	 * Reads back what writeToParcel wrote, in the same order: the XML property-list string first,
	 * then a two-element boolean array of running then triggered. If parsing fails the error is
	 * only logged, leaving an event whose dictionary may lack every key.
	 */
	public Event(Parcel in) {
		super();

		try {
			NSDictionary dictionary = (NSDictionary)PropertyListParser.parse(in.readString().getBytes());
			getDictionary().putAll(dictionary);

			boolean[] values = new boolean[2];
			in.readBooleanArray(values);
			mRunning = values[0];
			mTriggered = values[1];

            refreshSortDate();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to create event from parcel: " + ex.getMessage());
		}
	}

	/**
	 * Positional format used by getShortDescription: argument 1 is the event name, argument 2 the
	 * formatted time.
	 */
	private static String LOCALIZATION_FORMAT = "%1$s at %2$s";

	/**
	 * Null or empty formats are ignored, so the current format stays in place.
	 */
	public static void setLocalizationFormat(String format) {
		if(format != null && format.length() > 0) {
			LOCALIZATION_FORMAT = format;
		}
	}

	/**
	 * A null event yields an empty bundle rather than null.
	 */
	public static Bundle toIntentExtras(Event event) {
		Bundle bundle = new Bundle();
		if(event == null) {
			return bundle;
		}

		Parcel parcel = Parcel.obtain();
		event.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		bundle.putByteArray(INTENT_EXTRAS_NAME, parcel.marshall());
		parcel.recycle();

		return bundle;
	}
	
	/**
	 * A missing intent or missing data yields an event with an empty dictionary, whose getters
	 * then fall back to their defaults.
	 */
	public static Event fromIntentExtras(Intent intent) {
		if(intent == null) {
			return new Event(new NSDictionary());
		}

		byte[] data = intent.getByteArrayExtra(INTENT_EXTRAS_NAME);
		if(data == null || data.length == 0) {
			Log.e(TAG, "No Event data found in intent.");
			return new Event(new NSDictionary());
		}

		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		// The read position must be reset after unmarshall so that createFromParcel starts reading
		// at the beginning of the data.
		parcel.setDataPosition(0);
		Event result = Event.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		return result;
	}	
	// Setup Parcel Utility
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Event> CREATOR = new Creator<Event>(){

		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The dictionary goes out as an XML property list, which the Parcel constructor parses
		// back with PropertyListParser.
		String data = mDictionary.toXMLPropertyList();
		dest.writeString(data);
		dest.writeBooleanArray(new boolean[]{mRunning, mTriggered});
	}
	// Event Implementation
	private void setFireDate(long date) {
		getDictionary().put(KEY_FIRE_DATE, date);
	}

	/**
	 * Returns epoch milliseconds. For a countdown it is now plus countdown seconds. Otherwise it
	 * looks for the first day in the repeat bitmask (bit 0 Sunday to bit 6 Saturday) whose
	 * hour:minute is still ahead; with no bit set it falls back to today or tomorrow at that time.
	 * Example: Wednesday 10:00, target 08:00, schedule 32 (Friday). The time has passed, so the
	 * search starts at Thursday (i=1, bit 16 not set) and moves to Friday (i=2, bit 32 set),
	 * giving Friday 08:00.
	 */
	public long calculateDate() {
		long result = 0;

		int countdown = getIntForKey(KEY_COUNTDOWN, 0);
		if(countdown == 0) {
			int hour = getIntForKey(KEY_HOUR, 0);
			int minute = getIntForKey(KEY_MINUTE, 1);
			int repeatSchedule = getIntForKey(KEY_REPEAT_SCHEDULE, 0);

			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;	// JAVA: Sun = 0

			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);

			boolean done = false;
			// If today's time has already passed, start looking from tomorrow.
			boolean passed = currentHour > hour || (currentHour == hour && currentMinute >= minute);
			// The day index and the offset i advance together, so i is the number of days to add
			// to today.
			int day = passed ? dayOfWeek + 1 : dayOfWeek;
			for(int i = passed ? 1 : 0; i <= 7; i++, day++) {
				// Wrap from Saturday (6) back to Sunday (0).
				if(day > 6) {
					day = 0;
				}
				
				int bit = 1 << day;
				if((repeatSchedule & bit) == 0) {
					continue;
				}

				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				// The calendar still holds today's date here, because the set calls above change
				// only time fields, so adding i days lands on the matching weekday.
				cal.add(Calendar.DAY_OF_MONTH, i);
				
				result = cal.getTimeInMillis();
				done = true;
				break;
			}

			// Unscheduled.
			if(!done) {
				// No weekday bit matched, so the event is treated as a one-off at the next
				// occurrence of hour:minute.
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);

				if(currentHour > hour || (currentHour == hour && currentMinute >= minute)) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				result = cal.getTimeInMillis();
			}
		} else {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, countdown);
			result = cal.getTimeInMillis();
		}
		
		return result;
	}

	/**
	 * Recomputes both stored dates from the current time; setters such as setRepeatSchedule do not
	 * call this themselves.
	 */
	public void refreshDates() {
		refreshSortDate();
		refreshFireDate();
	}

	public void refreshFireDate() {
		setFireDate(calculateDate());
	}

	public void refreshSortDate() {
		setSortDate(calculateDate());
	}
	//-------------------------------------------------------
	// Setters
	//-------------------------------------------------------
	
	public void setUUID(String uuid) {
		getDictionary().put(KEY_UUID, uuid);
	}
	
	/**
	 * Bitmask of weekdays read by calculateDate, bit 0 for Sunday through bit 6 for Saturday; the
	 * stored dates are not recalculated here.
	 */
	public void setRepeatSchedule(int repeatSchedule) {
		getDictionary().put(KEY_REPEAT_SCHEDULE, repeatSchedule);
	}
	//-------------------------------------------------------
	// Getters
	//-------------------------------------------------------
	
	public String getUUID() {
		return getStringForKey(KEY_UUID, "");
	}
	
	public int getCountdown() {
		return getIntForKey(KEY_COUNTDOWN, 0);
	}
	
	/**
	 * Splits the countdown seconds into whole hours and leftover minutes and drops the seconds.
	 * Example: 5400 s gives 1 hour and 30 minutes, so "1 Hour 30 Minutes"; 3600 s gives "1 Hour";
	 * 45 s gives "0 Minutes".
	 */
	public String getCountdownTimeString() {
		int time = getCountdown();
		int hours = time / 60 / 60;
		int minutes = (time - (hours * 60 * 60)) / 60;

		String hourText = hours == 1 ? "Hour" : "Hours";
		String minText = minutes == 1 ? "Minute" : "Minutes";

		if(hours != 0 && minutes != 0) {
			return hours + " " + hourText  + " "+ minutes + " " + minText;
		} else if(hours != 0) {
			return hours + " " + hourText;
		} else {
			return minutes + " " + minText;
		}
	}
	
	public boolean isSnoozeEvent() {
		return getBoolForKey(KEY_SNOOZE, false);
	}

	public void setSnoozeEvent(boolean snoozeEvent) {
		getDictionary().put(KEY_SNOOZE, snoozeEvent);
	}
	
	public Date getFireDate() {
		long date = getFireDateMillis();
		return new Date(date);
	}
	
	/**
	 * A stored value of 0 or below, including the -1 placeholder or a missing key, triggers a
	 * calculation whose result is also written back to the dictionary.
	 */
	public long getFireDateMillis() {
		long date = DictionaryObject.getLongForKey(getDictionary(), KEY_FIRE_DATE, 0L);
		if(date <= 0L) {
			date = calculateDate();
			setFireDate(date);
		}
		return date;
	}

	public Date getPreFireDate() {
		long date = getPreFireMillis();
		return new Date(date);
	}

    /**
     * The pre-alert is held in seconds, so it is scaled to milliseconds before being subtracted
     * from the fire date.
     */
    public long getPreFireMillis() {
        int preAlert = getIntForKey(KEY_PRE_ALERT, 0);
        long fireDate = getFireDateMillis();
        return fireDate - (preAlert * 1000);
    }

	public int getHour() {
		return getIntForKey(KEY_HOUR, 0);
	}
	
	public int getMinute() {
		return getIntForKey(KEY_MINUTE, 0);
	}
	
	public String getName() {
		return getStringForKey(KEY_NAME, "");
	}
	
	public int getTag() {
		return getIntForKey(KEY_TAG, 0);
	}
	
	public int getRepeatSchedule() {
		return getIntForKey(KEY_REPEAT_SCHEDULE, 0);
	}
	
	public int getPreAlert() {
		return getIntForKey(KEY_PRE_ALERT, 0);
	}
	
	public int getPostAlert() {
		return getIntForKey(KEY_POST_ALERT, 0);
	}
	
	public Date getSortDate() {
		long date = getSortDateMillis();
		return new Date(date);
	}
	
	/**
	 * Same pattern as getFireDateMillis: a missing or non-positive sort date is calculated and
	 * stored.
	 */
	public long getSortDateMillis() {
		long date = DictionaryObject.getLongForKey(getDictionary(), KEY_SORT_DATE, 0L);
		if(date <= 0L) {
			date = calculateDate();
			setSortDate(date);
		}
		return date;
	}

    public void setSortDate(long sortDate) {
        getDictionary().put(KEY_SORT_DATE, sortDate);
    }
	
	public void setTriggered(boolean triggered) {
		this.mTriggered = triggered;
	}
	
	public void setRunning(boolean running) {
		this.mRunning = running;
	}
	
	public boolean hasTriggered() {
		return mTriggered;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
	
	/**
	 * Whole seconds until the fire date. The value is negative once the fire date has passed, and
	 * the division truncates toward zero.
	 */
	public int getTimeLeftToFire() {
		Calendar now = Calendar.getInstance();
		long offset = getFireDateMillis() - now.getTimeInMillis();
		return (int)(offset / 1000);
	}
	
	/**
	 * Seconds until the pre-alert point, which lies preAlert seconds before the fire time.
	 */
	public int getTimeLeftToPreFire() {
		int preAlert = getIntForKey(KEY_PRE_ALERT, 0);
		int timeLeftToFire = getTimeLeftToFire();
		return timeLeftToFire - preAlert;
	}
	
	/**
	 * Adds the post-alert seconds to the time left, giving seconds until the end of the post-alert
	 * period.
	 */
	public int getTimeLeftToComplete() {
		int postAlert = getPostAlert();
		int timeLeftToFire = getTimeLeftToFire();
		return timeLeftToFire + postAlert;
	}
	
	/**
	 * Formats the seconds left as HH:MM:SS. Example: 3725 s gives hours 1, minutes 62-60=2 and
	 * seconds 3725-3600-120=5, so "01:02:05". Hours are not capped at 24.
	 */
	public String getCountdownDescription() {
		int timeLeft = getTimeLeftToFire();
		int hours = timeLeft / 60 / 60;
		int minutes = (timeLeft / 60) - (hours * 60);
		int seconds = timeLeft - (hours * 60 * 60) - (minutes * 60);

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	public void setDescriptionOverride(String description) {
		getDictionary().put(KEY_DESCRIPTION_OVERRIDE, description);
	}
	
	public String getDescriptionOverride() {
		return getStringForKey(KEY_DESCRIPTION_OVERRIDE, "");
	}

    public void setEventExtras(NSDictionary extras) {
        if(extras == null) {
            return;
        }

        getDictionary().put(KEY_EVENT_EXTRAS, extras);
    }

    /**
     * Returns a dictionary on both paths: if the key is missing or holds another type, a new empty
     * dictionary is stored under it first, so callers can add entries to the result directly.
     */
    public NSDictionary getEventExtras() {

        NSDictionary dictionary = getDictionary();
        NSObject value = dictionary.get(KEY_EVENT_EXTRAS);
        if(value != null && value instanceof NSDictionary) {
            return (NSDictionary)value;
        }

        // Create new one if required.
        NSDictionary extras = new NSDictionary();
        dictionary.put(KEY_EVENT_EXTRAS, extras);
        return extras;
    }

    public void setAddToScheduler(boolean addToScheduler) {
        getDictionary().put(KEY_ADD_TO_SCHEDULER, addToScheduler);
    }

    public boolean shouldAddToScheduler() {
        return getBoolForKey(KEY_ADD_TO_SCHEDULER, false);
    }

	//-------------------------------------------------------
	// Getters
	//-------------------------------------------------------
	
	public String getDescription() {
		String name = getName();
		int tag = getTag();
		int countdown = getCountdown();
		Date fireDate = getFireDate();
		int hour = getHour();
		int minute = getMinute();
		int repeatSchedule = getRepeatSchedule();
		
		int preAlert = getPreAlert();
		int postAlert = getPostAlert();
		
		// Countdown events report their countdown seconds; clock events report hour and minute
		// instead.
		if(countdown > 0) {
			return "Event " + name + " (" + tag + ") " +
					"fireDate: " + fireDate + " " +
					"countdown: " + countdown + " " +
					"repeat: " + repeatSchedule + " " +
					"preAlert: " + preAlert + " " +
					"postAlert: " + postAlert + " " +
					"timeLeft: " + getTimeLeftToComplete();
		} else {
			return "Event " + name + " (" + tag + ") " +
					"date: " + fireDate + " " +
					"hour: " + hour + " " +
					"minute: " + minute + " " +
					"repeat: " + repeatSchedule + " " +
					"preAlert: " + preAlert + " " +
					"postAlert: " + postAlert + " " +
					"timeLeft: " + getTimeLeftToComplete();
		}
	}
	
	public String getTimeDescription() {
        return getTimeDescription(true);
    }

	public String getTimeDescription(boolean is24Hour) {
        String format = is24Hour ? "HH:mm" : "h:mm a";
        // Adds the weekday abbreviation once the fire time is 24 hours or more away, where the
        // time alone would not say which day; for example, 30 hours ahead in 24-hour mode gives
        // something like "08:00 Fri".
        if(getTimeLeftToFire() / 60 / 60 >= 24) {
            format += " E";
        }
        // Locale.US keeps the AM/PM marker and weekday names in English whatever the device
        // locale.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        return formatter.format(getFireDate());
    }
	
	public String getShortDescription() {
        return getShortDescription(true);
    }
	
	/**
	 * A non-empty description override is returned as is. Otherwise name and time are combined
	 * through LOCALIZATION_FORMAT, and the literal " at " form is used only when that format is
	 * empty.
	 */
	public String getShortDescription(boolean is24Hour) {
		String desc = getDescriptionOverride();
		if(desc != null && desc.length() > 0) {
			return desc;
		}
		
		String name = getName();
		if(LOCALIZATION_FORMAT != null && LOCALIZATION_FORMAT.length() > 0) {
            String timeDesc = getTimeDescription(is24Hour);
			return String.format(LOCALIZATION_FORMAT, name, timeDesc);
		}
		
		return name + " at " + getTimeDescription(is24Hour);
	}
	
	//-------------------------------------------------------
	// Object Comparision
	//-------------------------------------------------------
	
	@Override
	public int compareTo(Event e) {
		// Orders by stored sort date, earliest first. This ignores the UUID, so two different
		// events with the same sort date compare as 0 but are not equal.
		return getSortDate().compareTo(e.getSortDate());
	}
	
	@Override
	public boolean equals(Object other) {
		if(other == null) {
			return false;
		}
		
		if(! (other instanceof Event)) {
			return false;
		}

		Event o = (Event)other;
		String otherUUID = o.getUUID();
		// Identity is the UUID alone: events with different names or times but the same UUID are
		// equal.
		return getUUID().equals(otherUUID);
	}
	
	@Override
	public int hashCode() {
		return getUUID().hashCode() * 31;
	}
	
	@Override
	public String toString() {
		return getDescription();
	}
}
