/*
 * Wraps a property-list dictionary that describes one sound. It gives typed getters with defaults
 * and range-clamped setters over the dictionary's keys. It also holds state kept outside the
 * dictionary: a mix id, a stream index, and localized title, label and description that override
 * the dictionary text when non-empty. Instances cross Android components as a Parcel, written by
 * writeToParcel and rebuilt by the private Parcel constructor through CREATOR, so those two must
 * keep the same field order. Equality uses uid and mix id ignoring case, while sorting uses the
 * displayed label.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;

import java.util.Random;

public class SoundInfo extends DictionaryObject implements Comparable<SoundInfo>, Parcelable {

    public static final String TAG = "SoundInfo";

    /**
     * Numeric codes for audio container types, with the unknown code, 3, after the three known
     * ones.
     */
    public static final int SOUND_TYPE_CAF = 0;
    public static final int SOUND_TYPE_WAV = 1;
    public static final int SOUND_TYPE_WND = 2;
    public static final int SOUND_TYPE_UNKNOWN = 3;

    /**
     * Starts as an empty string, and setMixId maps null to an empty string; equals compares it
     * with equalsIgnoreCase.
     */
    private String mMixId = "";
    /**
     * Lives outside the dictionary, so it is not part of the parcelled XML and travels as a
     * separate int; it stays -1 until setStreamIndex, the copy constructor or a parcel assigns it.
     */
    private int mStreamIndex = -1;
    /**
     * When non-empty, these override the matching dictionary entries in getTitle, getLabel and
     * getDescription.
     */
    private String mLocalizedTitle;
    private String mLocalizedLabel;
    private String mLocalizedDescription;

    public SoundInfo() {
        super();
    }

    public SoundInfo(SoundInfo info) {
        super();
        mDictionary.putAll(info.getDictionary());
        mMixId = info.getMixId();
        mStreamIndex = info.getStreamIndex();
        // The getters return resolved display text, so the copy's localized fields hold text even
        // when the source had none set; e.g. a source with no localized fields, no title entry and
        // label "Rain" gives a copy whose localized title and label are both "Rain".
        mLocalizedTitle = info.getTitle();
        mLocalizedLabel = info.getLabel();
        mLocalizedDescription = info.getDescription();
    }

    public SoundInfo(NSDictionary info) {
        super(info);
    }

    private SoundInfo(Parcel p) {
        super();

        try {
            // Reads in the exact order writeToParcel writes: dictionary XML, mix id, title, label,
            // description, then stream index; the XML string is turned back into bytes and parsed
            // as a property list.
            mDictionary = (NSDictionary) PropertyListParser.parse(p.readString().getBytes());
            mMixId = p.readString();
            mLocalizedTitle = p.readString();
            mLocalizedLabel = p.readString();
            mLocalizedDescription = p.readString();
            mStreamIndex = p.readInt();
        }  catch (Exception e) {
            Log.e(TAG, "Failed to create dictionary from parcel: " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are set.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SoundInfo) {
            SoundInfo other = (SoundInfo)o;
            // Both uid and mix id must match ignoring case, so the same sound in two different
            // mixes is unequal.
            return getUUID().equalsIgnoreCase(other.getUUID()) && getMixId().equalsIgnoreCase(other.getMixId());
        }
        return false;
    }

    public String getDescription() {
        if(mLocalizedDescription != null && mLocalizedDescription.length() > 0)
            return mLocalizedDescription;
        // Falls back to the dictionary's description entry, with "" as the default.
        return getStringForKey(SoundInfoConstants.KEY_DESCRIPTION, "");
    }

    public String getFilename() {
        String filename = getStringForKey(SoundInfoConstants.KEY_FILENAME, "");
        // With no filename entry and uid "abc", the result is ".abc".
        if(filename == null || filename.length() == 0)
            return "." + getUUID();
        return filename;
    }

    public float getFocusX() {
        return getFloatForKey(SoundInfoConstants.KEY_FOCUSX, 0.5f);
    }

    public float getFocusY() {
        return getFloatForKey(SoundInfoConstants.KEY_FOCUSY, 0.5f);
    }

    public String getGeneratorColor() {
        return getStringForKey(SoundInfoConstants.KEY_GENERATORCOLOR, "");
    }

    public int getGeneratorHighPass() {
        // Stored as a float and truncated toward zero by the cast, so 199.9 yields 199.
        return (int) getFloatForKey(SoundInfoConstants.KEY_GENERATORHIGHPASS, 0);
    }

    public int getGeneratorLowPass() {
        return (int) getFloatForKey(SoundInfoConstants.KEY_GENERATORLOWPASS, 0);
    }

    public int getGeneratorRawColor() {
        return (int) getFloatForKey(SoundInfoConstants.KEY_GENERATORRAWCOLOR, 0);
    }

    public String getLabel() {
        if(mLocalizedLabel != null && mLocalizedLabel.length() > 0)
            return mLocalizedLabel;
        return getStringForKey(SoundInfoConstants.KEY_LABEL, "");
    }

    public String getMixId() {
        return mMixId;
    }

    /**
     * "mode" has no constant in SoundInfoConstants; this literal must match the one setMode
     * writes.
     */
    public int getMode() { return getIntForKey("mode", 0); }

    public float getPitch() {
        return getFloatForKey(SoundInfoConstants.KEY_PITCH, 0.0f);
    }

    public float getRadius() {
        return getFloatForKey(SoundInfoConstants.KEY_RADIUS, 0.0f);
    }

    /**
     * Uses the overload without a default, so a missing key yields whatever DictionaryObject
     * returns for it.
     */
    public int getSoundIndex() { return getIntForKey("packSoundIndex"); }

    public String getSource() {
        return getStringForKey(SoundInfoConstants.KEY_SOURCE, "");
    }

    public float getSpeed() {
        return getFloatForKey(SoundInfoConstants.KEY_SPEED, 0.0f);
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }

    public int getTintColor() {
        // Masks off the top byte and keeps the low 24 bits; e.g. 0xFF336699 reads as 0x336699.
        return (0x00ffffff&getIntForKey(SoundInfoConstants.KEY_TINT));
    }

    public String getTitle() {
        // Takes the first non-empty of: localized title, localized label, the "title" entry, then
        // getLabel.
        if(mLocalizedTitle != null && mLocalizedTitle.length() > 0)
            return mLocalizedTitle;
        if(mLocalizedLabel != null && mLocalizedLabel.length() > 0)
            return mLocalizedLabel;
        String title = getStringForKey("title", "");
        if(title == null || title.length() == 0)
            return getLabel();
        return title;
    }

    public String getUUID() {
        return getStringForKey(SoundInfoConstants.KEY_UID, "");
    }

    public float getVolume() {
        return getFloatForKey(SoundInfoConstants.KEY_VOLUME, 1.0f);
    }

    public float getXPos() {
        return getFloatForKey(SoundInfoConstants.KEY_XPOS, 0.0f);
    }

    public float getYPos() {
        return getFloatForKey(SoundInfoConstants.KEY_YPOS, 0.0f);
    }

    public float getZPos() { return getFloatForKey("z", 0.0f); }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public boolean isFavorite() {
        return getBoolForKey(SoundInfoConstants.KEY_FAVORITE);
    }

    /**
     * Writes fixed defaults through the clamping setters, so each key is present in the dictionary
     * afterwards even if it was absent before.
     */
    public void resetForMix() {
        setVolume(1.0f);
        setRadius(0.5f);
        setPitch(0);
        setSpeed(0.5f);
        setXPos(0.0f);
        setYPos(0.0f);
        setZPos(0.0f);

        setMode(0);
    }

    public void setLocalizedDescription(String localizedDescription) {
        mLocalizedDescription = localizedDescription;
    }

    public void setLocalizedLabel(String localizedLabel) {
        mLocalizedLabel =  localizedLabel;
    }

    public void setLocalizedTitle(String localizedTitle) {
        mLocalizedTitle = localizedTitle;
    }

    public void setMixId(String mixId) {
        mMixId = mixId == null ? "" : mixId;
    }

    public void setMode(int mode) {
        // Clamps to the two stored modes; e.g. 5 is stored as 1 and -2 as 0.
        if(mode < 0) {
            mode = 0;
        } else if(mode > 1) {
            mode = 1;
        }

        mDictionary.put("mode", mode);
    }

    public void setPitch(float pitch) {
        // Pitch is kept within [-1, 1], while radius and speed below use [0, 1].
        if(pitch < -1.0) {
            pitch = -1.0f;
        } else if(pitch > 1.0f) {
            pitch = 1.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_PITCH, pitch);
    }

    public void setRadius(float radius) {
        if(radius < 0.0f) {
            radius = 0.0f;
        } else if(radius > 1.0f) {
            radius = 1.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_RADIUS, radius);
    }

    public void setRandomX() {
        // Seeding with the current time means calls in the same millisecond draw the same int,
        // whether from setRandomX or setRandomY.
        Random generator = new Random(System.currentTimeMillis());
        // The angle is a whole multiple of pi/2 up to rounding, so its cosine comes out close to
        // 1, 0 or -1.
        float x = (float) (generator.nextInt() * (Math.PI/2.0f));
        // Math.random() lies in [0, 1), so % 5 leaves it unchanged and r falls in [0.3, 0.4); e.g.
        // 0.5 gives r = 0.35.
        float r = (float) ((Math.random() % 5.0f) + 3.0f)/10.0f;
        // The result lies within [-0.4, 0.4], inside the range setXPos clamps to.
        x = (float) (r * Math.cos(x));

        setXPos(x);
    }

    public void setRandomY() {
        Random generator = new Random(System.currentTimeMillis());
        // Same draw as setRandomX, but with sine in place of cosine.
        float x = (float) (generator.nextInt() * (Math.PI/2.0f));
        float r = (float) ((Math.random() % 5.0f) + 3.0f)/10.0f;
        x = (float) (r * Math.sin(x));

        setYPos(x);
    }

    public void setSoundIndex(int index) {
        // Negative indexes are stored as 0.
        if(index < 0)
            index = 0;
        mDictionary.put("packSoundIndex", index);
    }

    public void setSpeed(float speed) {
        if(speed < 0.0f) {
            speed = 0.0f;
        } else if(speed > 1.0f) {
            speed = 1.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_SPEED, speed);
    }

    public void setStreamIndex(int index) {
        mStreamIndex = index;
    }

    public void setTintColor(int color) {
        // Drops the top byte before storing, matching the mask in getTintColor.
        mDictionary.put(SoundInfoConstants.KEY_TINT, 0x00ffffff&color);
    }

    public void setVolume(float volume) {
        // Clamped to [0, 1]; 1 is also the getter's default when the key is absent.
        if(volume > 1.0) {
            volume = 1.0f;
        } else if(volume < 0.0f) {
            volume = 0.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_VOLUME, volume);
    }

    public void setXPos(float xPos) {
        // Clamps to [-1, 1]; setYPos and setZPos use the same bounds.
        if(xPos < -1.0f) {
            xPos = -1.0f;
        } else if(xPos > 1.0f) {
            xPos = 1.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_XPOS, xPos);
    }

    public void setYPos(float yPos) {
        if(yPos < -1.0f) {
            yPos = -1.0f;
        } else if(yPos > 1.0f) {
            yPos = 1.0f;
        }

        mDictionary.put(SoundInfoConstants.KEY_YPOS, yPos);
    }

    public void setZPos(float zPos) {
        if(zPos < -1.0f) {
            zPos = -1.0f;
        } else if(zPos > 1.0f) {
            zPos = 1.0f;
        }

        mDictionary.put("z", zPos);
    }

    @Override
    public void writeToParcel(Parcel p, int i) {
        // The dictionary goes out as an XML property list string; these six writes must stay in
        // the order the Parcel constructor reads them.
        p.writeString(mDictionary.toXMLPropertyList());
        p.writeString(mMixId);
        p.writeString(mLocalizedTitle);
        p.writeString(mLocalizedLabel);
        p.writeString(mLocalizedDescription);
        p.writeInt(mStreamIndex);
    }

    @Override
    public int compareTo(SoundInfo soundInfo) {
        // Orders by getLabel, so a localized label decides the order when set; String.compareTo is
        // case-sensitive, so "rain" sorts after "Wind".
        return this.getLabel().compareTo(soundInfo.getLabel());
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SoundInfo> CREATOR = new Parcelable.Creator<SoundInfo>() {

        @Override
        public SoundInfo createFromParcel(Parcel p) {
            return new SoundInfo(p);
        }

        @Override
        public SoundInfo[] newArray(int i) {
            return new SoundInfo[i];
        }


    };

}
