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
 * Binding for res/layout/fragment_footer.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentFooterBindingImpl} looks the views up.
 */
public abstract class FragmentFooterBinding extends ViewDataBinding {
  @NonNull
  public final androidx.recyclerview.widget.RecyclerView carouselView;

  @NonNull
  public final android.widget.LinearLayout footerLayout;

  protected FragmentFooterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      androidx.recyclerview.widget.RecyclerView carouselView,
      android.widget.LinearLayout footerLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.carouselView = carouselView;
    this.footerLayout = footerLayout;
  }

  @NonNull
  public static FragmentFooterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_footer, root, attachToRoot);
  }

  @NonNull
  public static FragmentFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_footer, null, false);
  }

  public static FragmentFooterBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
