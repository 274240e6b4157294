package com.zenvira.whitenoise.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.library.views.carousel.CarouselAdapter;

import app.fragments.RattleFragment;
import app.fragments.SoundListFragment;
import app.fragments.TimerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Footer-carousel navigation, back stack, double back quits, fling shows/hides the footer. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @Test
    public void carouselPagesBackStackFlingAndDoubleBackQuit() {
        MainActivity main = AppLauncher.launch().get();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof SoundListFragment, 10000));
        Fragment footer = main.getFragmentManager().findFragmentById(R.id.fragmentFooter);

        // A tap on the carousel's timer cell shows the timer page; the carousel stays in view.
        tapCarousel(main, "timer");
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof TimerFragment, 5000));
        assertTrue(AppLauncher.visibleTexts(page(main).getView()).contains(main.getString(R.string.timer_start)));
        assertTrue(main.findViewById(R.id.carouselView).isShown());

        // Back returns to the page before it.
        main.onBackPressed();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof SoundListFragment, 5000));

        // The rattle page is full screen: the footer hides after 2 s, an upward fling brings it
        // back, a downward fling hides it again, and back first brings it back.
        tapCarousel(main, "rattle");
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof RattleFragment, 5000));
        assertTrue(AppLauncher.idleUntil(footer::isHidden, 5000));
        fling(main, -1);
        assertFalse(footer.isHidden());
        fling(main, 1);
        assertTrue(footer.isHidden());
        main.onBackPressed();
        assertFalse(footer.isHidden());
        // Within the 2 s the footer shows, once its slide-in is over, back leaves the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.onBackPressed();
        assertTrue(AppLauncher.idleUntil(() -> page(main) instanceof SoundListFragment, 5000));

        // On the first page the first back asks to press again; the second hands back to the
        // system, which finishes the activity.
        boolean[] quit = new boolean[1];
        main.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                quit[0] = true;
            }
        });
        main.onBackPressed();
        assertEquals(main.getString(R.string.quit_confirmation), ShadowToast.getTextOfLatestToast());
        assertFalse(quit[0]);
        main.onBackPressed();
        assertTrue(quit[0]);
    }

    @Test
    public void longPressOnACarouselCellReachesTheCarouselsListener() {
        MainActivity main = AppLauncher.launch().get();
        RecyclerView carousel = main.findViewById(R.id.carouselView);
        AppLauncher.idleUntil(() -> carousel.getChildCount() > 0, 5000);
        CarouselAdapter adapter = (CarouselAdapter) carousel.getAdapter();
        int[] pressed = {-1};
        adapter.setOnItemLongClickListener((view, position) -> {
            pressed[0] = position;
            return true;
        });

        View cell = carousel.getChildAt(0);
        assertTrue("the long press is consumed", cell.performLongClick());
        assertEquals(adapter.getSourcePosition(carousel.getChildAdapterPosition(cell)), pressed[0]);
    }

    private static Fragment page(MainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentById(R.id.contentFragment);
        Fragment r = main.getFragmentManager().findFragmentById(R.id.contentRattle);
        return r != null ? r : f;
    }

    /** Taps the carousel cell of tag, once the carousel is scrolled to show it. */
    private static void tapCarousel(MainActivity main, String tag) {
        RecyclerView carousel = main.findViewById(R.id.carouselView);
        int position = Arrays.asList(main.getResources().getStringArray(R.array.wheel_menu_tags)).indexOf(tag);
        if (carousel.getLayoutManager().findViewByPosition(position) == null) {
            carousel.scrollToPosition(position);
        }
        AppLauncher.idleUntil(() -> carousel.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !carousel.isLayoutRequested(), 5000);
        View cell = carousel.getLayoutManager().findViewByPosition(position);
        float x = cell.getX() + cell.getWidth() / 2f;
        float y = cell.getY() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A vertical swipe of 200 px in 20 ms over the page (direction -1 up, 1 down). */
    private static void fling(MainActivity main, int direction) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            main.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 150, 250 + direction * 100 * i, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
