/*
 * Finds the monitor layout's eight views in the inflated root, casts each to its field type,
 * including the library's custom views, and queues the first pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/fragment_monitor.xml (root tag "layout/fragment_monitor_0").
 */
public class FragmentMonitorBindingImpl extends FragmentMonitorBinding {
  public FragmentMonitorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The custom views are cast too, so the layout must declare those exact classes for these ids,
    // or construction throws ClassCastException.
    super(bindingComponent, root, 0,
        (android.widget.TextView) root.findViewById(R.id.durationLabel),
        (com.zenvira.library.views.StepperView) root.findViewById(R.id.durationStepper),
        (com.zenvira.monitor.SoundLevelView) root.findViewById(R.id.levelMeter),
        (android.widget.Button) root.findViewById(R.id.recordButton),
        (android.widget.TextView) root.findViewById(R.id.restartsLabel),
        (com.zenvira.library.views.StepperView) root.findViewById(R.id.restartsStepper),
        (android.widget.SeekBar) root.findViewById(R.id.sensitivitySlider),
        (android.widget.TextView) root.findViewById(R.id.statusText));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    setRootTag(root);
    // Only sets the dirty flag and requests a rebind; executeBindings then clears the flag.
    invalidateAll();
  }
}
