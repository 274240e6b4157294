/*
 * Creates the timer binding from an inflated root: each of the eight ids is found, cast to its
 * field type and passed on, and then the first binding pass is queued.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_timer.xml (root tag "layout/fragment_timer_0").
 */
public class FragmentTimerBindingImpl extends FragmentTimerBinding {
  public FragmentTimerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Each cast checks the view's class at runtime, so changing a view's class in the layout needs
    // the matching change here.
    super(bindingComponent, root, 0,
        (android.widget.RadioButton) root.findViewById(R.id.clockButton),
        (android.widget.LinearLayout) root.findViewById(R.id.countdownLayout),
        (android.widget.TextView) root.findViewById(R.id.countdownText),
        (android.widget.TextView) root.findViewById(R.id.detailText),
        (android.widget.RadioButton) root.findViewById(R.id.intervalButton),
        (android.widget.RadioGroup) root.findViewById(R.id.modeGroup),
        (android.widget.TimePicker) root.findViewById(R.id.timePicker),
        (android.widget.Button) root.findViewById(R.id.toggleButton));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    // Lets data binding map the root back to this binding.
    setRootTag(root);
    invalidateAll();
  }
}
