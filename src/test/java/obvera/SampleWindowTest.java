/*
 * Four samples go into a window of three: keeping only 1, 2 and 3 gives size 3, sum 6, average 2
 * and max 3, while a kept 9 would have made the max 9.
 */
package obvera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The monitor's level window: keeps the newest samples only. */
public class SampleWindowTest {
    @Test
    public void keepsOnlyTheNewestSamples() {
        SampleWindow window = new SampleWindow(3);
        for (double sample : new double[] {9, 1, 2, 3}) {
            window.addSample(sample);
        }
        assertEquals(3, window.size());
        assertEquals(6.0, window.sum(), 0.0);
        assertEquals(2.0, window.average(), 0.0);
        assertEquals(3.0, window.max(), 0.0);
    }
}
