/*
 * Finds the header layout's FrameLayout and TextSwitcher in the inflated root, passes them on, and
 * queues the first binding pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_header.xml (root tag "layout/fragment_header_0").
 */
public class FragmentHeaderBindingImpl extends FragmentHeaderBinding {
  public FragmentHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // findViewById searches the root and its descendants and returns null for an id it does not
    // find.
    super(bindingComponent, root, 0,
        (android.widget.FrameLayout) root.findViewById(R.id.headerLayout),
        (android.widget.TextSwitcher) root.findViewById(R.id.titleSwitcher));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    invalidateAll();
  }
}
