/*
 * Gives media control screens typed fields for the controls row, the play button and the volume
 * SeekBar. FragmentMediaControlsSmallBindingImpl fills them from fragment_media_controls_small.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_media_controls_small.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentMediaControlsSmallBindingImpl} looks the views up.
 */
public abstract class FragmentMediaControlsBinding extends LayoutBinding {
  @NonNull
  public final android.widget.LinearLayout controlsLayout;

  @NonNull
  public final android.widget.ImageButton playButton;

  @NonNull
  public final android.widget.SeekBar volumeSeekBar;

  /**
   * The order is controlsLayout, playButton, volumeSeekBar, the same order the implementation
   * passes. All three types differ, so a swap fails to compile.
   */
  protected FragmentMediaControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.LinearLayout controlsLayout,
      android.widget.ImageButton playButton,
      android.widget.SeekBar volumeSeekBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.controlsLayout = controlsLayout;
    this.playButton = playButton;
    this.volumeSeekBar = volumeSeekBar;
  }
}
