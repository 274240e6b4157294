/*
 * Finds the rattle layout's controls row and RattleView in the inflated root, passes them to the
 * base binding, and marks it dirty.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_rattle.xml (root tag "layout/fragment_rattle_0").
 */
public class FragmentRattleBindingImpl extends FragmentRattleBinding {
  public FragmentRattleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0,
        (android.widget.LinearLayout) root.findViewById(R.id.controlsView),
        (com.zenvira.whitenoise.baby.RattleView) root.findViewById(R.id.rattleView));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    // Tags the root with this binding so data binding can find the binding again from the view.
    setRootTag(root);
    invalidateAll();
  }
}
