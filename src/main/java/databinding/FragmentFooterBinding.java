/*
 * Exposes the footer's carousel RecyclerView and its enclosing LinearLayout as final typed fields,
 * set only through the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_footer.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentFooterBindingImpl} looks the views up.
 */
public abstract class FragmentFooterBinding extends LayoutBinding {
  @NonNull
  public final androidx.recyclerview.widget.RecyclerView carouselView;

  @NonNull
  public final android.widget.LinearLayout footerLayout;

  /**
   * The argument order is carouselView, then footerLayout, matching the call in
   * FragmentFooterBindingImpl.
   */
  protected FragmentFooterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      androidx.recyclerview.widget.RecyclerView carouselView,
      android.widget.LinearLayout footerLayout) {
    // Nothing is observed, so callers pass 0 fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.carouselView = carouselView;
    this.footerLayout = footerLayout;
  }
}
