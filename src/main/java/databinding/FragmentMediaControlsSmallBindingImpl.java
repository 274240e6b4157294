/*
 * Binds the small media controls layout: it finds the three views in the inflated root, casts them
 * to the base fields' types, and queues the first binding pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_media_controls_small.xml (root tag "layout/fragment_media_controls_small_0").
 */
public class FragmentMediaControlsSmallBindingImpl extends FragmentMediaControlsBinding {
  public FragmentMediaControlsSmallBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The ids must exist in this layout. A missing id yields null, and a view of another class
    // throws ClassCastException.
    super(bindingComponent, root, 0,
        (android.widget.LinearLayout) root.findViewById(R.id.controlsLayout),
        (android.widget.ImageButton) root.findViewById(R.id.playButton),
        (android.widget.SeekBar) root.findViewById(R.id.volumeSeekBar));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
