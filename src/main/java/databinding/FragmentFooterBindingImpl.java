/*
 * Finds the footer's two views in the inflated root, hands them to the base constructor, and
 * queues the first binding pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_footer.xml (root tag "layout/fragment_footer_0").
 */
public class FragmentFooterBindingImpl extends FragmentFooterBinding {
  public FragmentFooterBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    super(bindingComponent, root, 0,
        (androidx.recyclerview.widget.RecyclerView) root.findViewById(R.id.carouselView),
        (android.widget.LinearLayout) root.findViewById(R.id.footerLayout));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    // Sets the dirty flag to 1 and requests a rebind. LayoutBinding's executeBindings then clears
    // the flag, as there is nothing else to bind.
    invalidateAll();
  }
}
