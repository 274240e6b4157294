/*
 * Finds the tips layout's seven views in the inflated root, casts them, including the library's
 * LoadingView and StepperView, and queues the first binding pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_tips.xml (root tag "layout/fragment_tips_0").
 */
public class FragmentTipsBindingImpl extends FragmentTipsBinding {
  public FragmentTipsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // findViewById returns null for an id absent from this layout, and a view of another class
    // makes the cast throw ClassCastException.
    super(bindingComponent, root, 0,
        (com.zenvira.library.views.LoadingView) root.findViewById(R.id.loadingView),
        (android.widget.RadioButton) root.findViewById(R.id.safetyTab),
        (android.widget.ScrollView) root.findViewById(R.id.scrollView),
        (android.widget.RadioButton) root.findViewById(R.id.sleepingTab),
        (com.zenvira.library.views.StepperView) root.findViewById(R.id.stepperView),
        (android.widget.RadioGroup) root.findViewById(R.id.tabGroup),
        (android.widget.TextView) root.findViewById(R.id.tipText));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    // The queued pass only clears the dirty flag.
    invalidateAll();
  }
}
