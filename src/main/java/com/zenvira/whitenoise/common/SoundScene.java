/*
 * Models a playable scene, either a single sound or a mix, as metadata in the inherited plist
 * dictionary (mDictionary) plus an ordered list of SoundInfo entries. Each method here that
 * changes the sound list, and each constructor, calls regenerateTitles, which rebuilds the cached
 * label, title, legacy filename and description from the sounds that are unique by UUID. Scenes
 * are built from a plist dictionary, a single sound, another scene or an Android Parcel. They are
 * written back out through serializeToPropertyList, makeExportPListDictionary or writeToParcel.
 * The localized description formats are static and shared by every scene.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SoundScene extends DictionaryObject implements Parcelable, Comparable<SoundScene> {
    public static final String TAG = "SoundScene";

    /**
     * Stored under "contentType"; only TYPE_MIX switches regenerateTitles to building a
     * joined-title description.
     */
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_MIX = 1;

    private String mLegacyFilename = ""; // Filenames of all unique sounds joined by ".", kept for backwards compatibility.
    private String mLabel = ""; // Labels of all unique sounds joined by ", "
    private String mTitle = ""; // Titles of all unique sounds joined by ", "
    private String mDescription = ""; // This is the description of the scene.
    /**
     * Ordered and may hold the same sound more than once, each copy told apart by its mix id; the
     * unique-by-UUID view is built on demand by getUniqueSounds.
     */
    private ArrayList<SoundInfo> mSounds = new ArrayList<SoundInfo>();

    // Optional prefixes used when building the description of a mix.
    private static String mLocalizedDescriptionPrefixFormat = "";
    /**
     * A null or empty value disables the matching prefix, so descriptions fall back to plain comma
     * joins.
     */
    private static String mLocalizedDescriptionLastItemPrefixFormat = "";

    /**
     * Matches on UUID ignoring case, so two entries of the same sound with different mix ids count
     * as one.
     */
    private boolean containsUnique(List<SoundInfo> list, SoundInfo info) { // Contains only by UUID
        if (list == null || info == null) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            SoundInfo item = list.get(i);
            if (item.getUUID().equalsIgnoreCase(info.getUUID()))
                return true;
        }

        return false;
    }

    /**
     * Each element is the sound's own dictionary, in list order, so serializing preserves mix
     * order and duplicates.
     */
    private NSArray extractSoundsToArray() {
        NSArray array = new NSArray(mSounds.size());

        int index = 0;
        for (SoundInfo info : mSounds) {
            array.setValue(index++, info.getDictionary());
        }

        return array;
    }

    /**
     * Worked example for a mix with titles A, B, C, prefix P and last-item prefix L: the
     * description becomes "P A, B, L C", and with only A and B it becomes "P A L B". With L empty
     * it is "P A, B, C". Titles join with ", " and filenames with ".". A non-mix concatenates each
     * sound's own description with no separator. An empty list yields empty strings for all four.
     */
    private void regenerateTitles() {
        StringBuilder builderLabel = new StringBuilder();
        StringBuilder builderTitle = new StringBuilder();
        StringBuilder builderFilename = new StringBuilder();
        StringBuilder builderDescription = new StringBuilder();

        List<SoundInfo> list = getUniqueSounds();
        for (int i = 0; i < list.size(); i++) {
            SoundInfo info = list.get(i);

            String infoTitle = info.getTitle();
            String infoLabel = info.getLabel();
            String infoFilename = info.getFilename();
            String infoDescription = info.getDescription();

            if (i > 0) {
                builderTitle.append(", ");
                builderLabel.append(", ");
                builderFilename.append(".");
            }

            builderTitle.append(infoTitle);
            builderLabel.append(infoLabel);
            builderFilename.append(infoFilename);

            // The content type is read on every regeneration, so changing it through
            // setContentType only affects the description after the next list change.
            if (isMix()) {
                // Special format handling for description which is optionally localized
                if (i == 0) {
                    if (mLocalizedDescriptionPrefixFormat != null && !mLocalizedDescriptionPrefixFormat.isEmpty()) {
                        builderDescription.append(mLocalizedDescriptionPrefixFormat);
                        builderDescription.append(" ");
                    }

                    builderDescription.append(infoTitle);
                } else if (i == list.size() - 1 && list.size() >= 2 && mLocalizedDescriptionLastItemPrefixFormat != null && !mLocalizedDescriptionLastItemPrefixFormat.isEmpty()) {
                    // Two items get no comma before the last-item prefix; three or more get a
                    // serial comma.
                    String format = list.size() == 2 ? " " + mLocalizedDescriptionLastItemPrefixFormat + " " : ", " + mLocalizedDescriptionLastItemPrefixFormat + " ";
                    builderDescription.append(format);
                    builderDescription.append(infoTitle);
                } else {
                    builderDescription.append(", ");
                    builderDescription.append(infoTitle);
                }
            } else {
                builderDescription.append(infoDescription);
            }
        }

        mLabel = builderLabel.toString();
        mTitle = builderTitle.toString();
        mLegacyFilename = builderFilename.toString();
        mDescription = builderDescription.toString();
    }

    /**
     * Defaults to a fresh UUID, version 2, a single-sound type, ten minutes (600 seconds) of play,
     * not favorite, and the current GMT time as the modify date.
     */
    public SoundScene() {
        super();

        setUUID(Utils.genUUID());
        setMissingCount(0);
        setVersion(2);
        setContentType(TYPE_SINGLE);
        setPlayLength(10 * 60);
        setFavorite(false);
        setModifyDate(Utils.getGMTDateString());
        regenerateTitles();
    }

    /**
     * Copies the sound and reuses its UUID and tint as the scene's own. The content type is not
     * set here.
     */
    public SoundScene(SoundInfo info) {
        super();

        mSounds.add(new SoundInfo(info));

        setPlayLength(10 * 60);
        setModifyDate(Utils.getGMTDateString());
        setVersion(2);
        setTintColor(info.getTintColor());
        setUUID(info.getUUID());
        setMissingCount(0);
        regenerateTitles();
    }

    /**
     * Reads a string, then a list, matching the order writeToParcel writes them. If parsing fails,
     * the error is only logged and the sound list is still read.
     */
    public SoundScene(Parcel in) {
        super();

        try {
            mDictionary = (NSDictionary)PropertyListParser.parse(in.readString().getBytes());
        } catch (Exception e) {
            Log.e(TAG, "Failed to create dictionary from parcel: " + e.getMessage());
        }

        mSounds = new ArrayList<SoundInfo>();
        in.readList(mSounds, null);
        regenerateTitles();
    }

    /**
     * Sounds are copied into new SoundInfo objects so edits to one scene's list don't reach the
     * other. The missing count is reset, and the UUID is kept, so the copy equals the original.
     */
    public SoundScene(SoundScene original) {
        super();

        // Copy misc dictionary items over
        mDictionary.putAll(original.getDictionary());
        mLabel = original.getLabel();
        mDescription = original.getDescription();
        mTitle = original.getTitle();
        mSounds = new ArrayList<SoundInfo>();

        for (SoundInfo info : original.getAllSounds()) {
            mSounds.add(new SoundInfo(info));
        }

        setModifyDate(original.getModifyDate());
        setVersion(original.getVersion());
        setTintColor(original.getTintColor());
        setMissingCount(0);
        // The cached strings assigned above are recomputed from the copied sounds here.
        setUUID(original.getUUID());

        regenerateTitles();
    }

    /**
     * Each element of "soundArray" is cast to NSDictionary, so a non-dictionary element throws
     * a ClassCastException. addSound() gives duplicates a fresh mix id as they load.
     */
    public SoundScene(NSDictionary dictionary) {
        super(dictionary);

        NSObject tempSounds = mDictionary.objectForKey("soundArray");
        // A missing or non-array "soundArray" leaves the scene with no sounds and empty cached
        // strings.
        if (tempSounds != null && tempSounds instanceof NSArray) {
            NSArray array = (NSArray) tempSounds;
            for (int i = 0; i < array.count(); i++) {
                NSDictionary dict = (NSDictionary)array.objectAtIndex(i);
                SoundInfo newSound = new SoundInfo(dict);
                addSound(newSound);
            }
        }

        regenerateTitles();
    }

    /**
     * Only scenes whose list changes, or which are created, after this call pick up the new
     * formats. Existing cached descriptions stay as they were.
     */
    public static void setLocalizedDescriptionFormat(String descriptionPrefixFormat, String lastItemPrefixFormat) {
        mLocalizedDescriptionPrefixFormat = descriptionPrefixFormat;
        mLocalizedDescriptionLastItemPrefixFormat = lastItemPrefixFormat;
    }

    /**
     * Duplicate detection uses SoundInfo.equals. A match is added as a copy with a new mix id
     * rather than as the same object.
     */
    public void addSound(SoundInfo info) {
        if (mSounds.contains(info)) {
            SoundInfo newInfo = new SoundInfo(info);
            newInfo.setMixId(Utils.genUUID());
            info = newInfo;
        }

        mSounds.add(info);
        regenerateTitles();
    }

    /**
     * Adds the given objects as they are, without addSound's duplicate check or mix-id renewal.
     */
    public void addAllSounds(List<SoundInfo> soundsToAdd) {
        mSounds.addAll(soundsToAdd);
        regenerateTitles();
    }

    public void removeAllSounds() {
        mSounds.clear();
        regenerateTitles();
    }

    /**
     * Does nothing if the sound is absent. Otherwise a copy of the new sound takes the old one's
     * slot and inherits its position, volume, pitch, speed, radius and mode.
     */
    public void replaceSound(SoundInfo soundToReplace, SoundInfo withNewSound) {
        if (mSounds.contains(soundToReplace)) {
            // The index is taken before removal so the copy can be reinserted at the same
            // position. The indexOf and remove calls both act on the first equal entry.
            int index = mSounds.indexOf(soundToReplace);
            mSounds.remove(soundToReplace);
            final SoundInfo create = new SoundInfo(withNewSound);
            create.setXPos(soundToReplace.getXPos());
            create.setYPos(soundToReplace.getYPos());
            create.setZPos(soundToReplace.getZPos());
            create.setVolume(soundToReplace.getVolume());
            create.setPitch(soundToReplace.getPitch());
            create.setSpeed(soundToReplace.getSpeed());
            create.setRadius(soundToReplace.getRadius());
            create.setMode(soundToReplace.getMode());
            mSounds.add(index, create);
            regenerateTitles();
        }
    }

    /**
     * Removes only the first entry equal to info. Other copies of the same sound stay in the mix.
     */
    public void removeSound(SoundInfo info) {
        mSounds.remove(info);
        regenerateTitles();
    }

    /**
     * Copies every stored key, then overwrites the typed fields so their plist types are fixed.
     * Any exception, such as a modify date not in the yyyy-MM-dd'T'HH:mm:ss'Z' form, is logged and
     * null is returned.
     */
    public String serializeToPropertyList() {
        try {
            NSDictionary dictionary = new NSDictionary();

            String[] keys = mDictionary.allKeys();
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i];
                dictionary.put(k, mDictionary.get(k));
            }

            dictionary.put("uid", getUUID());
            dictionary.put("version", getVersion());
            dictionary.put("contentType", getContentType());
            dictionary.put("favorite", isFavorite());
            // Written as a real, which is why getPlayLength also reads a double.
            dictionary.put("playDuration", (double) getPlayLength());
            dictionary.put("soundArray", extractSoundsToArray());

            String dateString = getModifyDate();
            if (dateString != null && dateString.length() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Converts the stored UTC string into a plist date; getModifyDate converts it
                // back.
                Date date = sdf.parse(dateString);
                dictionary.put("modifyDate", date);
            }

            dictionary.put("tint", getTintColor());
            return dictionary.toXMLPropertyList();
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize to plist: " + e.getMessage());
        }

        return null;
    }

    /**
     * Unlike serializeToPropertyList, only "soundArray" is replaced; every other key keeps the
     * type it had in the dictionary.
     */
    public NSDictionary makeExportPListDictionary() {
        NSDictionary dictionary = new NSDictionary();

        String[] keys = mDictionary.allKeys();
        for (int i = 0; i < keys.length; i++){
            String k = keys[i];
            dictionary.put(k, mDictionary.get(k));
        }

        NSArray array = new NSArray(mSounds.size());
        for (int i = 0; i < mSounds.size(); i++){
            array.setValue(i, mSounds.get(i).getDictionary());
        }

        dictionary.put("soundArray", array);

        return dictionary;
    }

    /**
     * Returns the live list. Changes made through it skip regenerateTitles and leave the cached
     * strings stale.
     */
    public List<SoundInfo> getAllSounds(){
        return mSounds;
    }

    /**
     * Uses the same SoundInfo.equals test as addSound, so it gathers every duplicate of a sound
     * regardless of mix id.
     */
    public List<SoundInfo> getSoundsEqualToSound(SoundInfo info) {
        List<SoundInfo> list = new ArrayList<SoundInfo>();

        for (int i = 0; i < mSounds.size(); i++){
            SoundInfo sound = mSounds.get(i);
            if (sound.equals(info)) {
                list.add(sound);
            }
        }

        return list;
    }

    public List<SoundInfo> getUniqueSounds() {
        List<SoundInfo> list = new ArrayList<SoundInfo>();

        for (int i = 0; i < mSounds.size(); i++){
            SoundInfo info = mSounds.get(i);
            if (!containsUnique(list, info)) {
                list.add(info);
            }
        }

        return list;
    }

    /**
     * Any out-of-range index, negative or past the end, yields null instead of throwing.
     */
    public SoundInfo getSound(int index) {
        if (mSounds == null)
            return null;

        if (index < 0)
            return null;

        if (index >= mSounds.size())
            return null;

        return mSounds.get(index);
    }

    public int getSoundCount() {
        if (mSounds == null)
            return 0;

        return mSounds.size();
    }

    /**
     * Scenes are equal by exact, case-sensitive uid alone, whatever their sounds or metadata.
     */
    public boolean equals(Object o) {
        if (o instanceof SoundScene) {
            SoundScene other = (SoundScene) o;
            return getUUID().equals(other.getUUID());
        }

        return false;
    }

    public String getLabel() { return mLabel; }
    public String getLegacyFilename() { return mLegacyFilename; }
    public String getTitle() {
        return mTitle;
    }
    public String getDescription() { return mDescription; }

    public String getFilename() {
        String uuid = getUUID();
        // For example, uid "abc" gives ".abc"; an empty uid gives "" rather than a lone dot.
        if (uuid.length() == 0) {
            return "";
        }

        return "." + uuid;
    }

    public boolean isFavorite() {
        return getBoolForKey("favorite");
    }

    public void setFavorite(boolean favorite) {
        mDictionary.put("favorite", favorite);
    }

    public int getVersion() {
        return getIntForKey("version");
    }

    public void setVersion(int version) {
        // Negative versions are stored as 0.
        if (version < 0)
            version = 0;

        mDictionary.put("version", version);
    }

    public String getModifyDate() {
        // An exported scene holds modifyDate as a plist date.
        Object date = getObjectForKey("modifyDate");
        // Always returns the string form, formatted in UTC with the same pattern
        // serializeToPropertyList parses.
        if (date instanceof Date) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format((Date) date);
        }
        return getStringForKey("modifyDate", "");
    }

    public void setModifyDate(String date) {
        mDictionary.put("modifyDate", date);
    }

    public String getUUID() {
        return getStringForKey("uid", "");
    }

    public void setUUID(String uuid) {
        if (uuid == null)
            uuid = "";

        mDictionary.put("uid", uuid);
    }

    /**
     * Required by Parcelable; createFromParcel defers to the Parcel constructor.
     */
    public static final Parcelable.Creator<SoundScene> CREATOR = new Parcelable.Creator<SoundScene>() {
        public SoundScene createFromParcel(Parcel in) {
            return new SoundScene(in);
        }

        public SoundScene[] newArray(int size) {
            return new SoundScene[size];
        }
    };

    public void setTintColor(int color) {
        mDictionary.put("tint", color);
    }

    public int getTintColor() {
        return getIntForKey("tint");
    }

    /**
     * Returns no content flags; the scene carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The dictionary goes first as an XML plist string, then the list. The Parcel constructor
        // reads them in that order.
        dest.writeString(mDictionary.toXMLPropertyList());
        dest.writeList(mSounds);
    }

    public boolean isSound() {
        return getContentType() == TYPE_SINGLE;
    }

    public boolean isMix() {
        return getContentType() == TYPE_MIX;
    }

    public int getContentType() {
        return getIntForKey("contentType");
    }

    /**
     * Unrecognized values are reported with their number, for example 5 gives "Unknown (5)".
     */
    public String getContentTypeName() {
        int type = getContentType();

        String typeName = "Unknown (" + type + ")";
        switch(type) {
            case TYPE_SINGLE:
                typeName = "Sound";
                break;

            case TYPE_MIX:
                typeName = "Mix";
                break;

            default:
                break;
        }

        return typeName;
    }

    public void setContentType(int contentType) {
        mDictionary.put("contentType", contentType);
    }

    public int getMissingCount() {
        return getIntForKey("missingcount");
    }

    public void setMissingCount(int count) {
        // Negative counts are stored as 0, so the count never drops below zero.
        if (count < 0)
            count = 0;

        mDictionary.put("missingcount", count);
    }

    public void resetMissingCount() {
        setMissingCount(0);
    }

    public void incrementMissingCount() {
        int count = getMissingCount();
        setMissingCount(count + 1);
    }

    public int getPlayLength() {
        // An exported scene holds playDuration as a real.
        int playLength = getIntForKey("playDuration", (int) getDoubleForKey(mDictionary, "playDuration", 0));

        // Values outside 60 to 86400 seconds become 600. For example, 30 returns 600, while 3600
        // and 86400 are kept.
        if (playLength < 60 || playLength > 60 * 60 * 24)
            playLength = 10 * 60;

        return playLength;
    }

    public void setPlayLength(int lengthInSeconds) {
        // Applies the same clamp as getPlayLength, so an out-of-range value is stored as 600.
        if (lengthInSeconds < 60 || lengthInSeconds > 60 * 60 * 24)
            lengthInSeconds = 10 * 60;

        mDictionary.put("playDuration", lengthInSeconds);
    }

    /**
     * Orders scenes by label using case-sensitive String.compareTo, so uppercase labels sort
     * before lowercase ones.
     */
    public int compareTo(SoundScene compareScene) {
        String val1 = getLabel();
        String val2 = compareScene.getLabel();
        return val1.compareTo(val2);
    }
}
