/*
 * Gives the timer screen typed fields for its mode radio group and buttons, the TimePicker, the
 * countdown area and texts, and the toggle button. Each is final and set once.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_timer.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentTimerBindingImpl} looks the views up.
 */
public abstract class FragmentTimerBinding extends LayoutBinding {
  @NonNull
  public final android.widget.RadioButton clockButton;

  @NonNull
  public final android.widget.LinearLayout countdownLayout;

  @NonNull
  public final android.widget.TextView countdownText;

  @NonNull
  public final android.widget.TextView detailText;

  @NonNull
  public final android.widget.RadioButton intervalButton;

  @NonNull
  public final android.widget.RadioGroup modeGroup;

  @NonNull
  public final android.widget.TimePicker timePicker;

  @NonNull
  public final android.widget.Button toggleButton;

  /**
   * Parameters go alphabetically by id. clockButton and intervalButton share RadioButton, and
   * countdownText and detailText share TextView, so FragmentTimerBindingImpl must pass them in
   * this exact order.
   */
  protected FragmentTimerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.RadioButton clockButton,
      android.widget.LinearLayout countdownLayout,
      android.widget.TextView countdownText,
      android.widget.TextView detailText,
      android.widget.RadioButton intervalButton,
      android.widget.RadioGroup modeGroup,
      android.widget.TimePicker timePicker,
      android.widget.Button toggleButton) {
    // The base binding stores the root and the binding component and observes no fields, hence the
    // 0 count.
    super(_bindingComponent, _root, _localFieldCount);
    this.clockButton = clockButton;
    this.countdownLayout = countdownLayout;
    this.countdownText = countdownText;
    this.detailText = detailText;
    this.intervalButton = intervalButton;
    this.modeGroup = modeGroup;
    this.timePicker = timePicker;
    this.toggleButton = toggleButton;
  }
}
