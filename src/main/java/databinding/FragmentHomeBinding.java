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
 * Binding for res/layout/fragment_home.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentHomeBindingImpl} looks the views up.
 */
public abstract class FragmentHomeBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.FrameLayout homeLayout;

  protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.FrameLayout homeLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.homeLayout = homeLayout;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_home, root, attachToRoot);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_home, null, false);
  }

  public static FragmentHomeBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
