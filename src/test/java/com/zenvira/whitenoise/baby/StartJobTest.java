/*
 * Checks that a plain launcher start initialises the shared engine and loads exactly the bundled
 * sounds. The expected labels are read straight from the sounds.plist asset, in file order. They
 * are compared with the engine's sounds list, and the main screen must show all of them.
 */
package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/** The launcher start reaches MainActivity with the engine initialised and the bundled sounds loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @After
    public void tearDown() {
        // Destroys the engine this test initialised through the shared instance.
        WhiteNoiseEngine.sharedInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    @Test
    public void launcherStartReachesMainWithBundledSounds() throws Exception {
        MainActivity main = AppLauncher.launch().get();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        assertTrue(engine.isInitialized());

        List<String> bundled = new ArrayList<>();
        // The asset is parsed as an array of dictionaries; each entry's label is collected in file
        // order.
        try (InputStream in = main.getAssets().open("sounds/sounds.plist")) {
            NSArray array = (NSArray) PropertyListParser.parse(in);
            for (int i = 0; i < array.count(); i++) {
                bundled.add(((NSDictionary) array.objectAtIndex(i)).objectForKey("label").toString());
            }
        }
        List<String> loaded = new ArrayList<>();
        for (SoundScene scene : engine.getScenesForList("sounds")) {
            loaded.add(scene.getLabel());
        }
        // Bundled and loaded labels must match in both count (three) and order, so the engine must
        // keep the asset's order; the screen check below only needs every label present.
        assertEquals(3, bundled.size());
        assertEquals(bundled, loaded);
        // The main screen shows them on its sound list page (the active list when no page is asked for).
        assertTrue(AppLauncher.visibleTexts(main.getWindow().getDecorView()).containsAll(bundled));
    }
}
