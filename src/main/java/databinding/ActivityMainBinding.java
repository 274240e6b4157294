/*
 * Holds typed references to the main screen's views so screen code reaches them without
 * findViewById. The fields are final and are set once, in the constructor that the implementation
 * calls with views found in the inflated root.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/activity_main.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link ActivityMainBindingImpl} looks the views up.
 */
public abstract class ActivityMainBinding extends LayoutBinding {
  @NonNull
  public final android.widget.FrameLayout adBannerContainer;

  @NonNull
  public final android.widget.FrameLayout adContainer;

  @NonNull
  public final android.widget.FrameLayout adDebugContainer;

  @NonNull
  public final android.widget.TextView adDebugTextView;

  @NonNull
  public final android.widget.FrameLayout baseLayout;

  @NonNull
  public final android.widget.LinearLayout carouselContainer;

  @NonNull
  public final android.widget.FrameLayout contentFragment;

  @NonNull
  public final android.widget.FrameLayout contentRattle;

  @NonNull
  public final android.widget.LinearLayout topContainer;

  /**
   * Parameters follow alphabetical id order, and ActivityMainBindingImpl passes its lookups in
   * that same order. Because the types repeat, swapping two FrameLayout arguments would still
   * compile but would bind the wrong views.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.FrameLayout adBannerContainer,
      android.widget.FrameLayout adContainer,
      android.widget.FrameLayout adDebugContainer,
      android.widget.TextView adDebugTextView,
      android.widget.FrameLayout baseLayout,
      android.widget.LinearLayout carouselContainer,
      android.widget.FrameLayout contentFragment,
      android.widget.FrameLayout contentRattle,
      android.widget.LinearLayout topContainer) {
    // LayoutBinding and ViewDataBinding keep the root and the binding component. The local field
    // count is 0 since nothing is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.adBannerContainer = adBannerContainer;
    this.adContainer = adContainer;
    this.adDebugContainer = adDebugContainer;
    this.adDebugTextView = adDebugTextView;
    this.baseLayout = baseLayout;
    this.carouselContainer = carouselContainer;
    this.contentFragment = contentFragment;
    this.contentRattle = contentRattle;
    this.topContainer = topContainer;
  }
}
