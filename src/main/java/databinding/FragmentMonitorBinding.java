/*
 * Gives the monitor screen typed fields for its level meter, record button, status text,
 * sensitivity SeekBar, and two StepperView controls with their labels. All are final and set once
 * by the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_monitor.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentMonitorBindingImpl} looks the views up.
 */
public abstract class FragmentMonitorBinding extends LayoutBinding {
  @NonNull
  public final android.widget.TextView durationLabel;

  /**
   * Typed as the library's StepperView, like restartsStepper, so callers can use its own methods
   * without a cast.
   */
  @NonNull
  public final com.zenvira.library.views.StepperView durationStepper;

  /**
   * Held as SoundLevelView itself rather than View, for the same reason.
   */
  @NonNull
  public final com.zenvira.monitor.SoundLevelView levelMeter;

  @NonNull
  public final android.widget.Button recordButton;

  @NonNull
  public final android.widget.TextView restartsLabel;

  @NonNull
  public final com.zenvira.library.views.StepperView restartsStepper;

  @NonNull
  public final android.widget.SeekBar sensitivitySlider;

  @NonNull
  public final android.widget.TextView statusText;

  /**
   * Parameters run in alphabetical id order. The TextView labels share a type, as do the two
   * StepperViews, so FragmentMonitorBindingImpl must keep this exact order or the wrong views bind
   * silently.
   */
  protected FragmentMonitorBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.TextView durationLabel,
      com.zenvira.library.views.StepperView durationStepper,
      com.zenvira.monitor.SoundLevelView levelMeter,
      android.widget.Button recordButton,
      android.widget.TextView restartsLabel,
      com.zenvira.library.views.StepperView restartsStepper,
      android.widget.SeekBar sensitivitySlider,
      android.widget.TextView statusText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.durationLabel = durationLabel;
    this.durationStepper = durationStepper;
    this.levelMeter = levelMeter;
    this.recordButton = recordButton;
    this.restartsLabel = restartsLabel;
    this.restartsStepper = restartsStepper;
    this.sensitivitySlider = sensitivitySlider;
    this.statusText = statusText;
  }
}
