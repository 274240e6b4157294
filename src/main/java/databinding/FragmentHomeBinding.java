/*
 * Wraps the home screen's single FrameLayout in a typed final field, filled by
 * FragmentHomeBindingImpl through the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_home.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentHomeBindingImpl} looks the views up.
 */
public abstract class FragmentHomeBinding extends LayoutBinding {
  @NonNull
  public final android.widget.FrameLayout homeLayout;

  /**
   * The local field count passed on is 0 because the layout has nothing observable.
   */
  protected FragmentHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.FrameLayout homeLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.homeLayout = homeLayout;
  }
}
