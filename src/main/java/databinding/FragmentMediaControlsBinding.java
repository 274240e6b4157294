package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding for res/layout/fragment_media_controls_small.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentMediaControlsSmallBindingImpl} looks the views up.
 */
public abstract class FragmentMediaControlsBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.LinearLayout controlsLayout;

  @NonNull
  public final android.widget.ImageButton playButton;

  @NonNull
  public final android.widget.SeekBar volumeSeekBar;

  protected FragmentMediaControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.LinearLayout controlsLayout,
      android.widget.ImageButton playButton,
      android.widget.SeekBar volumeSeekBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.controlsLayout = controlsLayout;
    this.playButton = playButton;
    this.volumeSeekBar = volumeSeekBar;
  }

  @NonNull
  public static FragmentMediaControlsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_media_controls_small, root, attachToRoot);
  }

  @NonNull
  public static FragmentMediaControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_media_controls_small, null, false);
  }

  public static FragmentMediaControlsBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
