/*
 * Hosts a horizontal carousel menu whose entries come from three parallel resource arrays of tags,
 * titles and icons, each tinted by a theme colour looked up from its tag. onCreateView builds the
 * layout manager, then the item list, then the adapter, and wires them together. The public
 * selection and listener methods forward to the layout manager and do nothing before the view
 * exists, so listeners set earlier are dropped. Animator callbacks turn carousel input off while
 * an animation starts or repeats and back on when it ends or is cancelled. The seek bar callback
 * stores a 0–100 value and applies it as a fraction of the music stream's maximum volume.
 */
package com.zenvira.whitenoise.baby.fragments;

import baby.ThemeHelper;

import app.fragments.BaseFragment;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.carousel.CarouselAdapter;
import com.zenvira.library.views.carousel.CarouselItem;
import com.zenvira.library.views.carousel.CarouselLayoutManager;
import com.zenvira.whitenoise.baby.R;

import databinding.FragmentFooterBinding;

public class FooterFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    private FragmentFooterBinding binding;
    private CarouselLayoutManager carouselLayoutManager;
    private CarouselAdapter carouselAdapter;
    private MenuItems menuItems;

    /**
     * Element i of each array describes the same entry. When the lengths disagree, the error is
     * logged and the menu is returned without any entries added, so the carousel has nothing to
     * show.
     */
    private MenuItems buildMenuItems() {
        MenuItems menu = new MenuItems(getActivity());

        Resources res = getResources();
        String[] tags = res.getStringArray(R.array.wheel_menu_tags);
        String[] titles = res.getStringArray(R.array.wheel_menu_titles);
        TypedArray icons = res.obtainTypedArray(R.array.wheel_menu_icons);
        // Checked before the loop so that indexing titles[i] and icons.getResourceId(i) can never
        // go out of range.
        if (tags.length != titles.length || tags.length != icons.length()) {
            // Tags, titles and icons must line up one to one.
            icons.recycle();
            Log.e("FooterFragment","Invalid wheel menu configuration. Check that wheel_menu.xml is valid.");
            return menu;
        }
        int len = tags.length;

        for (int i = 0; i < len; i++) {
            String tag = tags[i];
            String title = titles[i];
            Drawable icon = res.getDrawable(icons.getResourceId(i, -1));
            // The colour key is built from the tag, so a tag "rain" looks up "theme_rain_color".
            int color = ThemeHelper.getThemeColor("theme_" + tag + "_color");

            menu.add(tag, title, icon, color);
        }

        // The TypedArray is recycled on both the error path and the normal path once it is no
        // longer read.
        icons.recycle();
        return menu;
    }

    /**
     * Does a linear, case-insensitive scan over the adapter's item count and returns -1 before the
     * view is built or when no tag matches.
     */
    private int indexOfTag(String tag) {
        if (menuItems == null || carouselAdapter == null) {
            return -1;
        }
        for (int i = 0; i < carouselAdapter.getItemCount(); i++) {
            if (menuItems.getItem(i).tag().equalsIgnoreCase(tag)) return i;
        }
        return -1;
    }

    @Override
    public boolean isBusy() {
        // Scrolling the carousel also counts as busy, on top of whatever the base class reports.
        return super.isBusy() || isScrolling();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        binding.footerLayout.setBackgroundColor(ThemeHelper.getBackgroundColor());
    }


    /**
     * Returns null before the view is created, or when the selected position falls outside the
     * menu (for example -1).
     */
    public CarouselItem getSelectedItem() {
        if (carouselLayoutManager == null) return null;
        int index = carouselLayoutManager.getSelectedPosition();
        if (index < 0 || index >= menuItems.getItemCount()) return null;
        return menuItems.getItem(index);
    }

    public boolean isScrolling(){
        if(carouselLayoutManager == null){
            return false;
        }

        return this.carouselLayoutManager.isScrolling();
    }

    public void scrollToStart(){
        if(carouselLayoutManager != null){
            carouselLayoutManager.scrollToStartingOffset();
        }
    }

    public void setOnItemClickedListener(final CarouselLayoutManager.OnCarouselItemClickedListener listener) {
        if (carouselLayoutManager != null){
            carouselLayoutManager.setOnCarouselItemClickedListener(listener);
        }
    }

    public void setOnItemSelectionChangedListener(final CarouselLayoutManager.OnCarouselItemSelectionChangedListener listener) {
        if (carouselLayoutManager != null) {
            carouselLayoutManager.setOnCarouselItemSelectionChangedListener(listener);
        }
    }

    public void setOnLoadedListener(final CarouselLayoutManager.OnCarouselLoadedListener listener) {
        if (carouselLayoutManager != null) {
            carouselLayoutManager.setOnCarouselLoadedListener(listener);
        }
    }

    public void setOnScrollListener(final CarouselLayoutManager.OnCarouselScrollListener listener){
        if(carouselLayoutManager != null){
            carouselLayoutManager.setOnCarouselScrollListener(listener);
        }
    }

    /**
     * The four animator callbacks pair up: start and repeat disable carousel input, and end and
     * cancel re-enable it, so taps are ignored for the whole length of an animation.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);

        if(carouselLayoutManager != null){
            carouselLayoutManager.setEnabled(true);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

        if(carouselLayoutManager != null){
            carouselLayoutManager.setEnabled(true);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        super.onAnimationRepeat(animation);

        if(carouselLayoutManager != null){
            carouselLayoutManager.setEnabled(false);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);

        if(carouselLayoutManager != null){
            carouselLayoutManager.setEnabled(false);
        }
    }

    /**
     * Any click simply re-applies the background colour.
     */
    @Override
    public void onClick(View v) {
        applyTheme();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_footer, container, false);

        carouselLayoutManager = new CarouselLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Items are selected by tapping rather than by where a scroll comes to rest.
        carouselLayoutManager.setTapSelectionEnabled(true);
        carouselLayoutManager.setScrollSelectionEnabled(false);

        binding.carouselView.setHasFixedSize(true);
        binding.carouselView.setLayoutManager(carouselLayoutManager);
        carouselLayoutManager.addCarouselItemTransformation(new ItemTransformation());

        // menuItems must be assigned here before indexOfTag and getSelectedItem can return
        // anything, and the adapter is built on top of the same list.
        menuItems = buildMenuItems();
        carouselAdapter = new CarouselAdapter(getActivity(), menuItems, false);

        carouselLayoutManager.setCarouselAdapter(carouselAdapter);

        // Runs after inflation because applyTheme reads binding.
        applyTheme();

        return binding.getRoot();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are applied. The value is saved first and then read back, so 50 is used
        // only if nothing has been stored. For example, progress 50 with a maximum of 15 gives 15
        // × 0.5 = 7.5, which the int cast truncates to 7.
        if (fromUser) {
            Context context = getActivity();
            SharedPreferences prefs = Utils.getDefaultSharedPreferences(context);
            prefs.edit().putInt("device_volume", progress).apply();

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float percent = prefs.getInt("device_volume", 50) / 100.0f;
            int volume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * An unknown tag (-1), or an index at or past the adapter's source item count, leaves the
     * selection unchanged.
     */
    public void selectTag(String tag, boolean animate) {
        if (carouselLayoutManager != null && carouselAdapter != null) {
            int index = indexOfTag(tag);
            if (index >= 0 && index < carouselAdapter.getSourceItemCount()) {
                carouselLayoutManager.setSelectedPosition(index, animate);
            }
        }
    }
}
