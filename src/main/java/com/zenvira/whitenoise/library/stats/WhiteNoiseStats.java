/*
 * Holds per-sound statistics as a mutable record that is read from database cursors or
 * ContentValues, combined with incoming updates, and written back as ContentValues. The fields
 * fall into three groups: sound metadata, play counters, and a dated event with flags. Each group
 * has its own values method, validity check and dirty flag. merge sets those dirty flags as it
 * folds another record in, so they report which groups differ since the last clearChanged.
 */
package com.zenvira.whitenoise.library.stats;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.util.Locale;

public class WhiteNoiseStats {

    public static final String TAG = "WhiteNoiseStats";

    /**
     * One record keyed by id. String fields start as empty strings and numeric fields start at
     * zero, and both merge and the valid checks treat those starting values as absent.
     */
    public static class StatsItem {

        public String id = "";
        public String date = "";
        public long minutes = 0;
        public int flags = 0;

        public String name = "";
        public int type = 0;
        public int color = 0;

        public String updated = "";
        public long plays = 0;
        public long total = 0;
        public long upload = 0;
        public int rating;

        /**
         * Dirty flags for the three field groups. merge is the only method that sets them and
         * clearChanged the only one that resets them. transient keeps them out of serialization.
         */
        private transient boolean changedSound;
        private transient boolean changedStat;
        private transient boolean changedEvent;

        StatsItem() {
        }

        /**
         * Copies the id, event, sound and counter fields, while the dirty flags start cleared in
         * the copy.
         */
        StatsItem(StatsItem item) {
            id = item.id;
            date = item.date;
            minutes = item.minutes;
            flags = item.flags;

            name = item.name;
            type = item.type;
            color = item.color;

            updated = item.updated;
            plays = item.plays;
            total = item.total;
            upload = item.upload;
        }

        /**
         * Only keys that are present are read, and the rest keep their defaults. minutes is not
         * read here, so it stays 0.
         */
        static StatsItem fromContentValues(ContentValues values) {
            StatsItem item = new StatsItem();
            if (values.containsKey("id")) {
                item.id = Utils.safeString(values.getAsString("id"));
            }
            if (values.containsKey("date")) {
                item.date = Utils.safeString(values.getAsString("date"));
            }
            if (values.containsKey("flags")) {
                item.flags = values.getAsInteger("flags");
            }
            if (values.containsKey("name")) {
                item.name = Utils.safeString(values.getAsString("name"));
            }
            if (values.containsKey("type")) {
                item.type = values.getAsInteger("type");
            }
            if (values.containsKey("color")) {
                item.color = values.getAsInteger("color");
            }
            if (values.containsKey("updated")) {
                item.updated = Utils.safeString(values.getAsString("updated"));
            }
            if (values.containsKey("plays")) {
                item.plays = values.getAsLong("plays");
            }
            if (values.containsKey("total")) {
                item.total = values.getAsLong("total");
            }
            if (values.containsKey("upload")) {
                item.upload = values.getAsLong("upload");
            }
            return item;
        }

        /**
         * Returns whether OR-ing in the bits changed anything. For example, flags 0b0101 with flag
         * 0b0100 stays 0b0101 and returns false, while flag 0b0010 gives 0b0111 and returns true.
         */
        public boolean addFlag(int flag) {
            int oldFlags = flags;
            int newFlags = flags | flag;
            if (newFlags != oldFlags) {
                flags = newFlags;
                return true;
            }
            return false;
        }

        /**
         * Carries every column except minutes, which only eventValues includes.
         */
        ContentValues allValues() {
            ContentValues values = new ContentValues();
            values.put("id", Utils.safeString(id));
            values.put("date", Utils.safeString(date));
            values.put("flags", flags);
            values.put("name", Utils.safeString(name));
            values.put("type", type);
            values.put("color", color);
            values.put("updated", Utils.safeString(updated));
            values.put("plays", plays);
            values.put("total", total);
            values.put("upload", upload);
            return values;
        }

        /**
         * True if any group changed in any merge since the last clearChanged, not just in the
         * latest merge.
         */
        public boolean changed() {
            return changedSound || changedStat || changedEvent;
        }

        public boolean changedEvent() {
            return changedEvent;
        }

        public boolean changedSound() {
            return changedSound;
        }

        public boolean changedStat() {
            return changedStat;
        }

        public void clearChanged() {
            changedEvent = changedSound = changedStat = false;
        }

        /**
         * Returns whether clearing the bits changed anything. For example, flags 0b0101 with flag
         * 0b0100 becomes 0b0001 and returns true, while flag 0b0010 leaves it unchanged and
         * returns false.
         */
        public boolean delFlag(int flag) {
            int oldFlags = flags;
            int newFlags = flags & ~flag;
            if (newFlags != oldFlags) {
                flags = newFlags;
                return true;
            }
            return false;
        }

        /**
         * getColumnIndex returns -1 for a column the cursor lacks, so absent columns keep their
         * defaults. Unlike fromContentValues, this also reads minutes.
         */
        static StatsItem fromCursor(Cursor c) {
            StatsItem item = new StatsItem();
            int index;
            index = c.getColumnIndex("id");
            if (index >= 0) {
                item.id = Utils.safeString(c.getString(index));
            }
            index = c.getColumnIndex("date");
            if (index >= 0) {
                item.date = Utils.safeString(c.getString(index));
            }
            index = c.getColumnIndex("minutes");
            if (index >= 0) {
                item.minutes = c.getLong(index);
            }
            index = c.getColumnIndex("flags");
            if (index >= 0) {
                item.flags = c.getInt(index);
            }
            index = c.getColumnIndex("name");
            if (index >= 0) {
                item.name = Utils.safeString(c.getString(index));
            }
            index = c.getColumnIndex("type");
            if (index >= 0) {
                item.type = c.getInt(index);
            }
            index = c.getColumnIndex("color");
            if (index >= 0) {
                item.color = c.getInt(index);
            }
            index = c.getColumnIndex("updated");
            if (index >= 0) {
                item.updated = Utils.safeString(c.getString(index));
            }
            index = c.getColumnIndex("plays");
            if (index >= 0) {
                item.plays = c.getLong(index);
            }
            index = c.getColumnIndex("total");
            if (index >= 0) {
                item.total = c.getLong(index);
            }
            index = c.getColumnIndex("upload");
            if (index >= 0) {
                item.upload = c.getLong(index);
            }
            return item;
        }

        public String describe() {

            // Locale.US keeps number formatting fixed regardless of the device locale.
            return String.format(Locale.US, "uid: %s date: %s type: %d name: %s minutes: %d color: %d flags: %d total: %d upload: %d plays: %d updated: %s", id, date, type, name, minutes, color, flags, total, upload, plays, updated);
        }

        /**
         * Event subset: the id plus date, minutes and flags, the same fields validEvent checks.
         */
        ContentValues eventValues() {
            ContentValues values = new ContentValues();
            values.put("id", Utils.safeString(id));
            values.put("date", Utils.safeString(date));
            values.put("minutes", minutes);
            values.put("flags", flags);
            return values;
        }

        /**
         * Folds stats into this record and reports whether any dirty flag is now set. Sound
         * fields, updated, date and minutes are replaced only when the incoming value is present
         * and different. plays, total and upload are added, so plays 3 merged with plays 2 becomes
         * 5. Flags are OR-ed in.
         */
        public boolean merge(StatsItem stats) {
            if (stats == null) {
                return false;
            }
            // Only records with the same id may merge; on a mismatch the error is logged and
            // nothing changes.
            if (!id.equals(stats.id)) {
                Log.e(TAG, "Illegal merge operation on invalid uid.");
                return false;
            }
            if (stats.name != null && stats.name.length() > 0 && !stats.name.equals(name)) {
                name = stats.name;
                changedSound = true;
            }
            // type 0 counts as a real value here, so only a negative type is skipped, whereas
            // color 0 means absent.
            if (stats.type >= 0 && type != stats.type) {
                type = stats.type;
                changedSound = true;
            }
            if (stats.color != 0 && color != stats.color) {
                color = stats.color;
                changedSound = true;
            }
            if (stats.updated != null && stats.updated.length() > 0 && !stats.updated.equals(updated)) {
                updated = stats.updated;
                changedStat = true;
            }
            // Counters accumulate, so merging the same update twice counts it twice.
            if (stats.plays > 0) {
                plays += stats.plays;
                changedStat = true;
            }
            if (stats.total > 0) {
                total += stats.total;
                changedStat = true;
            }
            if (stats.upload > 0) {
                upload += stats.upload;
                changedStat = true;
            }
            if (stats.date != null && stats.date.length() > 0 && !stats.date.equals(date)) {
                date = stats.date;
                changedEvent = true;
            }
            // minutes is replaced, not added, unlike the counters above.
            if (stats.minutes > 0 && stats.minutes != minutes) {
                minutes = stats.minutes;
                changedEvent = true;
            }
            // A merge can only add flag bits; clearing bits needs delFlag.
            changedEvent |= addFlag(stats.flags);
            return changed();
        }

        /**
         * Sound subset: the id plus name, type and color, the fields validSound and the
         * changedSound flag cover.
         */
        ContentValues soundValues() {
            ContentValues values = new ContentValues();
            values.put("id", Utils.safeString(id));
            values.put("name", Utils.safeString(name));
            values.put("type", type);
            values.put("color", color);
            return values;
        }

        /**
         * Stat subset: the id plus updated and the three counters, the fields changedStat covers.
         */
        ContentValues statValues() {
            ContentValues values = new ContentValues();
            values.put("id", Utils.safeString(id));
            values.put("updated", Utils.safeString(updated));
            values.put("plays", plays);
            values.put("total", total);
            values.put("upload", upload);
            return values;
        }

        /**
         * Every other validity check builds on this non-empty id.
         */
        public boolean valid() {
            return id != null && id.length() > 0;
        }

        public boolean validEvent() {
            return valid() &&
                    minutes > 0 &&
                    date != null &&
                    date.length() > 0;
        }

        public boolean validSound() {
            return valid() &&
                    name != null &&
                    name.length() > 0;
        }

        /**
         * A stat needs both plays and total positive and a non-empty updated, so a record with
         * plays 4 but total 0 fails.
         */
        public boolean validStat() {
            return valid() &&
                    plays > 0 &&
                    total > 0 &&
                    updated != null &&
                    updated.length() > 0;
        }
    }
}
