/*
 * Gives the header screen typed access to its FrameLayout and its TextSwitcher, both assigned once
 * from the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_header.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentHeaderBindingImpl} looks the views up.
 */
public abstract class FragmentHeaderBinding extends LayoutBinding {
  @NonNull
  public final android.widget.FrameLayout headerLayout;

  @NonNull
  public final android.widget.TextSwitcher titleSwitcher;

  /**
   * headerLayout comes before titleSwitcher, the order in which FragmentHeaderBindingImpl passes
   * its lookups.
   */
  protected FragmentHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.FrameLayout headerLayout,
      android.widget.TextSwitcher titleSwitcher) {
    // The base keeps the root and the binding component; no fields are observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.headerLayout = headerLayout;
    this.titleSwitcher = titleSwitcher;
  }
}
