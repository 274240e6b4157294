/*
 * Round-trips the bundled mixes.plist through SoundParser. The scenes parsed from the asset are
 * written to the app's files directory, and the written array must equal the asset's sceneArray
 * element for element. Then the app's own reader parses the file again, and each scene must keep
 * its identity and sizes.
 */
package com.zenvira.whitenoise.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/** A bundled plist read through the app's parser and written back reads the same. */
@RunWith(RobolectricTestRunner.class)
public class SoundParserPlistTest {

    @After
    public void tearDown() {
        // The app built the engine singleton; drop it so the next test's app starts its own.
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    @Test
    public void bundledMixesReadAndWrittenBackKeepTheirContent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NSArray bundled;
        ArrayList<SoundScene> scenes;
        // The asset is opened twice, because each parse reads its stream to the end.
        try (InputStream in = context.getAssets().open("sounds/mixes.plist")) {
            // The asset's root is a dictionary holding the array under sceneArray; any other shape
            // fails this cast.
            bundled = (NSArray) ((NSDictionary) PropertyListParser.parse(in)).objectForKey("sceneArray");
        }
        try (InputStream in = context.getAssets().open("sounds/mixes.plist")) {
            scenes = SoundParser.parseSceneArrayPropertyList(in);
        }
        // Equal counts show that the parser dropped no entries.
        assertEquals(bundled.count(), scenes.size());

        SoundParser.writeSoundScenesPList(context, "mixes.plist", scenes);
        // The written file is cast straight to NSArray, so the writer stores the bare array with
        // no wrapping dictionary.
        NSArray written = (NSArray) PropertyListParser.parse(new File(context.getFilesDir(), "mixes.plist"));
        assertEquals(bundled, written);

        // And the app reads its own file back to the same scenes.
        ArrayList<SoundScene> reread = SoundParser.parseSoundScenesPList(context, "mixes");
        assertEquals(scenes.size(), reread.size());
        for (int i = 0; i < scenes.size(); i++) {
            assertEquals(scenes.get(i).getUUID(), reread.get(i).getUUID());
            assertEquals(scenes.get(i).getTitle(), reread.get(i).getTitle());
            assertEquals(scenes.get(i).getPlayLength(), reread.get(i).getPlayLength());
            assertEquals(scenes.get(i).getSoundCount(), reread.get(i).getSoundCount());
        }
    }
}
