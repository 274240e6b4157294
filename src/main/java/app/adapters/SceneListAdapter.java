/*
 * Backs a ListView of plain text rows built in code. setScenes and addAction fill two separate
 * lists, and getCount and getItem lay the scenes out first and the actions after them. getView
 * styles each row from ThemeHelper and the adapter's own colors. Every setter calls
 * notifyDataSetChanged, so the list redraws at once.
 */
package app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import baby.ThemeHelper;

import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a scene list: one row per scene, labelled with its label, followed by the action rows
 * (plain strings). The engine's active scene is drawn in the highlight color. Scene rows occupy
 * positions 0 to n-1, so a position is also the scene's index in the list given to setScenes.
 */
public class SceneListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Holds a copy of the list passed to setScenes, so later changes to the caller's list do not
     * show here.
     */
    private final List<SoundScene> scenes = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private int actionGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean showActionsWhileEmpty = false;
    /**
     * Zero means unset for both colors: getView then falls back to ThemeHelper.getFontColor, so a
     * fully transparent black cannot be chosen.
     */
    private int highlightColor = 0;
    private int actionColor = 0;

    public SceneListAdapter(Context context) {
        this.context = context;
    }

    public void setScenes(List<SoundScene> list) {
        scenes.clear();
        if (list != null) {
            scenes.addAll(list);
        }
        notifyDataSetChanged();
    }

    public int indexOfScene(SoundScene scene) {
        // Matches with equals through List.indexOf; a null scene and a scene not in the list both
        // give -1.
        return scene == null ? -1 : scenes.indexOf(scene);
    }

    public void addAction(String action) {
        actions.add(action);
        notifyDataSetChanged();
    }

    public void setActionGravity(int gravity) {
        actionGravity = gravity;
        notifyDataSetChanged();
    }

    /** With false the action rows are left out while there are no scenes. */
    public void setShowActionsWhileEmpty(boolean show) {
        showActionsWhileEmpty = show;
        notifyDataSetChanged();
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
        notifyDataSetChanged();
    }

    public void setActionColor(int color) {
        actionColor = color;
        notifyDataSetChanged();
    }

    private int getActionCount() {
        // Example: with no scenes, two actions and showActionsWhileEmpty false this gives 0, so
        // getCount is 0 and the list shows as empty; with one scene the same setup gives 2, and
        // getCount gives 3.
        return (scenes.isEmpty() && !showActionsWhileEmpty) ? 0 : actions.size();
    }

    @Override
    public int getCount() {
        return scenes.size() + getActionCount();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < scenes.size()) {
            return scenes.get(position);
        }

        // Positions past the scenes map onto the actions: with 3 scenes, position 4 gives action
        // index 1.
        int action = position - scenes.size();
        if (action >= 0 && action < getActionCount()) {
            return actions.get(action);
        }

        // Out-of-range positions give null, which getView draws as an empty action row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused; any other view is replaced by a new row.
        TextView row = convertView instanceof TextView ? (TextView) convertView : null;
        if (row == null) {
            row = new TextView(context);
            // 12 dp is converted to pixels for the screen's density, so density 2.0 gives 24 px;
            // the int cast drops any fraction.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The size is applied in raw pixels, so it is not scaled again here.
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeHelper.getLargeFontSize());
            if (ThemeHelper.getFontTypeface() != null) {
                row.setTypeface(ThemeHelper.getFontTypeface());
            }
        }

        Object item = getItem(position);
        if (item instanceof SoundScene) {
            SoundScene scene = (SoundScene) item;
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
            // This compares by identity, so only the exact scene object the engine holds as active
            // is highlighted, not an equal copy.
            boolean active = scene == engine.getActiveScene();
            row.setText(scene.getLabel());
            // Gravity and color are set on every bind, because a recycled row may last have shown
            // an action with different settings.
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTextColor(active && highlightColor != 0 ? highlightColor : ThemeHelper.getFontColor());
        } else {
            row.setText(item != null ? item.toString() : "");
            row.setGravity(actionGravity);
            row.setTextColor(actionColor != 0 ? actionColor : ThemeHelper.getFontColor());
        }

        return row;
    }
}
