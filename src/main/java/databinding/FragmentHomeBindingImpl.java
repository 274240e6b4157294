/*
 * Looks up the home layout's FrameLayout by id in the inflated root and passes it to the base
 * binding.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_home.xml (root tag "layout/fragment_home_0").
 */
public class FragmentHomeBindingImpl extends FragmentHomeBinding {
  public FragmentHomeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0,
        (android.widget.FrameLayout) root.findViewById(R.id.homeLayout));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    // Marks the binding dirty so the first pass runs; that pass only clears the flag.
    invalidateAll();
  }
}
