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
 * Binding for res/layout/fragment_header.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentHeaderBindingImpl} looks the views up.
 */
public abstract class FragmentHeaderBinding extends ViewDataBinding {
  @NonNull
  public final android.widget.FrameLayout headerLayout;

  @NonNull
  public final android.widget.TextSwitcher titleSwitcher;

  protected FragmentHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.FrameLayout headerLayout,
      android.widget.TextSwitcher titleSwitcher) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerLayout = headerLayout;
    this.titleSwitcher = titleSwitcher;
  }

  @NonNull
  public static FragmentHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_header, root, attachToRoot);
  }

  @NonNull
  public static FragmentHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_header, null, false);
  }

  public static FragmentHeaderBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
