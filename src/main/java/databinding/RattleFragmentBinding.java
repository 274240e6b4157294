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
 * Binding for res/layout/fragment_rattle.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentRattleBindingImpl} looks the views up.
 */
public abstract class RattleFragmentBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.LinearLayout controlsView;

  @NonNull
  public final com.zenvira.whitenoise.baby.RattleView rattleView;

  protected RattleFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.LinearLayout controlsView,
      com.zenvira.whitenoise.baby.RattleView rattleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.controlsView = controlsView;
    this.rattleView = rattleView;
  }

  @NonNull
  public static RattleFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_rattle, root, attachToRoot);
  }

  @NonNull
  public static RattleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_rattle, null, false);
  }

  public static RattleFragmentBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
