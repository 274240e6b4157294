/*
 * Builds the status bar binding: it looks up the clock text and the five icons in the inflated
 * root, then marks the binding for its first pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_status_bar.xml (root tag "layout/fragment_status_bar_0").
 */
public class FragmentStatusBarBindingImpl extends FragmentStatusBarBinding {
  public FragmentStatusBarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The icon lookups are listed as listIcon, modeIcon, optionsIcon, styleIcon, timerIcon, which
    // is the base constructor's parameter order.
    super(bindingComponent, root, 0,
        (android.widget.TextView) root.findViewById(R.id.clockText),
        (android.widget.ImageView) root.findViewById(R.id.listIcon),
        (android.widget.ImageView) root.findViewById(R.id.modeIcon),
        (android.widget.ImageView) root.findViewById(R.id.optionsIcon),
        (android.widget.ImageView) root.findViewById(R.id.styleIcon),
        (android.widget.ImageView) root.findViewById(R.id.timerIcon));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    // Starts the first pass, which only clears the dirty flag.
    invalidateAll();
  }
}
