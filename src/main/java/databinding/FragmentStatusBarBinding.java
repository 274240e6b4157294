/*
 * Gives the status bar typed fields for its clock TextView and five ImageView icons, each final
 * and assigned once by the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_status_bar.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentStatusBarBindingImpl} looks the views up.
 */
public abstract class FragmentStatusBarBinding extends LayoutBinding {
  @NonNull
  public final android.widget.TextView clockText;

  @NonNull
  public final android.widget.ImageView listIcon;

  @NonNull
  public final android.widget.ImageView modeIcon;

  @NonNull
  public final android.widget.ImageView optionsIcon;

  @NonNull
  public final android.widget.ImageView styleIcon;

  @NonNull
  public final android.widget.ImageView timerIcon;

  /**
   * Five parameters share the ImageView type, so only the argument order from
   * FragmentStatusBarBindingImpl, alphabetical by id, keeps each icon on its own field. A swap
   * compiles and binds the wrong icon.
   */
  protected FragmentStatusBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.TextView clockText,
      android.widget.ImageView listIcon,
      android.widget.ImageView modeIcon,
      android.widget.ImageView optionsIcon,
      android.widget.ImageView styleIcon,
      android.widget.ImageView timerIcon) {
    // The local field count is 0 because nothing is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.clockText = clockText;
    this.listIcon = listIcon;
    this.modeIcon = modeIcon;
    this.optionsIcon = optionsIcon;
    this.styleIcon = styleIcon;
    this.timerIcon = timerIcon;
  }
}
