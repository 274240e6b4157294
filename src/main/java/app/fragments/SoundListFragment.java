/*
 * Shows one named scene list, "sounds" or "music" as given by the "sound_list" argument, plus a
 * "Download Sounds" action row, and starts, stops or cross-fades scenes in the shared sound engine
 * when rows are tapped. The adapter is created on first use by populateList and dropped along with
 * the view, and populateList reruns after every tap and deletion to reflect the engine's state. A
 * long press opens a context menu only for scenes that can be deleted or shared.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.SceneListAdapter;
import baby.AppSessionHelper;
import baby.ThemeHelper;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.baby.R;
import com.zenvira.whitenoise.baby.fragments.FooterFragment;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.List;

public class SoundListFragment extends BaseListFragment {

    /**
     * Read from the arguments in onCreate; without arguments it stays null, and populateList then
     * logs an error and builds nothing.
     */
    private String soundList;
    /**
     * Created on the first populateList and set to null by clearAdapter, so the first populate
     * after the view is rebuilt creates and attaches a fresh adapter.
     */
    private SceneListAdapter adapter;

    public SoundListFragment() {
        super();
    }

    private boolean isMusicList() {
        return soundList != null && soundList.equalsIgnoreCase("music");
    }

    private boolean isSoundsList() {
        return soundList != null && soundList.equalsIgnoreCase("sounds");
    }

    public static SoundListFragment newInstance(String list) {
        SoundListFragment fragment = new SoundListFragment();

        Bundle args = new Bundle();
        args.putString("sound_list", list);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Scrolls to the engine's active scene when the adapter can find it; an empty adapter or an
     * index of -1 leaves the list position unchanged.
     */
    private void selectActiveScene() {
        ListView list = getListView();
        if(list != null) {
            if(adapter == null || adapter.getCount() == 0)
                return;

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
            SoundScene scene = engine.getActiveScene();
            int index = adapter.indexOfScene(scene);
            if(index >= 0 && index < adapter.getCount())
                list.setSelection(index);
        }
    }

    @Override
    public String getTitle() {
        // Matching ignores case, and any other value falls back to the base title.
        if(soundList != null && soundList.length() > 0) {
            if(soundList.equalsIgnoreCase("sounds")) {
                return "Sounds";
            } else if(soundList.equalsIgnoreCase("music")) {
                return "Music";
            }
        }

        return super.getTitle();
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent keyEvent) {
        return super.handleKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onStartList() {
        super.onStartList();
    }

    @Override
    public void clearAdapter() {
        super.clearAdapter();

        adapter = null;
    }

    @Override
    public void populateList() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());

        // Only the two known list names build an adapter. The action row is shown even when the
        // list is empty, so an empty list still offers a download, and each list takes its own
        // theme colour for highlight and action text.
        if(isSoundsList() || isMusicList()) {
            List<SoundScene> scenes = engine.getScenesForList(soundList);

            if(adapter == null) {
                adapter = new SceneListAdapter(getActivity());
                adapter.addAction("Download Sounds");
                adapter.setActionGravity(Gravity.CENTER_HORIZONTAL);
                adapter.setShowActionsWhileEmpty(true);

                if(isMusicList()) {
                    int highlightColor = ThemeHelper.getCustomColor(R.color.default_music_selection);
                    adapter.setHighlightColor(highlightColor);
                    adapter.setActionColor(highlightColor);
                } else if(isSoundsList()) {
                    int highlightColor = ThemeHelper.getCustomColor(R.color.default_sound_selection);
                    adapter.setHighlightColor(highlightColor);
                    adapter.setActionColor(highlightColor);
                }

                setListAdapter(adapter);
            }

            // The same adapter is reused, and only its scenes are replaced on each call.
            adapter.setScenes(scenes);
        } else {
            Log.e("SoundListFragment", "Error configuring sound list for unknown category: " + soundList);
        }
    }

    /**
     * The menu item's id is not checked, so any item removes the scene, and only when the scene is
     * deletable; the list is then rebuilt and the base result returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(adapter == null)
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Object object = adapter.getItem(info.position);
        if(object instanceof SoundScene) {
            SoundScene scene = (SoundScene)object;
            if(SoundInfoUtils.canDeleteOrShare(getActivity(), scene)) {
                WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(getActivity());
                engine.removeScene(scene);
                populateList();
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            soundList = args.getString("sound_list");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_script, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sound_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearAdapter();
    }

    /**
     * Rows are either String action rows or SoundScene entries. A tapped scene's position is
     * passed as its index within this named list in the engine. The scene either cross-fades in at
     * full volume when "crossFadeVolume" (default true) is on, or becomes active by setting the
     * list and index and playing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);

        Object object = parent.getItemAtPosition(position);
        if(object instanceof String) {
            String key = (String) object;
            if(key.equalsIgnoreCase("Download Sounds")) {
                Activity activity = getActivity();
                // Opens the store app when one is installed; otherwise it selects the footer's
                // "market" tab, and if there is no footer it falls back to opening the store.
                if(Utils.isMarketInstalled(activity)) {
                    Utils.openMarket(activity, null);
                } else {
                    FooterFragment footer = (FooterFragment)getFragmentManager().findFragmentById(R.id.fragmentFooter);
                    if (footer != null) {
                        footer.selectTag("market", true);
                    } else {
                        Utils.openMarketStore(activity);
                    }
                }
            }
        } else if(object instanceof SoundScene) {
            Activity activity = getActivity();
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(activity);
            int selIndex = engine.getActiveIndex();
            String selList = engine.getActiveList();
            String list = soundList;
            // Stops only when all three conditions hold. For example, with "music" active at index
            // 2 and playing, tapping position 2 in the music list stops it, while the same tap
            // when it is not playing starts it again.
            if( list.equalsIgnoreCase(selList) && position == selIndex && engine.isPlaying()) {
                engine.stopSound();
                AppSessionHelper.logSoundStop(activity, selList, engine.getActiveScene());
            } else {
                SharedPreferences prefs = Utils.getDefaultSharedPreferences(activity);
                if(prefs.getBoolean("crossFadeVolume", true)) {
                    engine.crossFadeToScene(position, list, 1.0f);

                    List<SoundScene> scenes = engine.getScenesForList(list);
                    // The index is bounds-checked before logging because the position may not fall
                    // inside the engine's list.
                    if(position >= 0 && position < scenes.size()) {
                        SoundScene scene = scenes.get(position);
                        AppSessionHelper.logSoundStart(activity, list, scene);
                    }
                } else {
                    engine.setActiveList(list);
                    engine.setActiveIndex(position);
                    engine.playSound();
                    AppSessionHelper.logSoundStart(activity, list, engine.getActiveScene());
                }
            }
        }

        // Repopulates after any tap so the adapter reflects the new active scene.
        populateList();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if(object instanceof SoundScene) {
            SoundScene scene = (SoundScene)object;
            // Returning true consumes the long press, so scenes that cannot be deleted or shared
            // get no context menu; other rows defer to the base class.
            return !SoundInfoUtils.canDeleteOrShare(getActivity(), scene);
        }

        return super.onItemLongClick(parent, view, position, id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is populated first so that selectActiveScene has rows to select from.
        populateList();
        selectActiveScene();
    }



}
