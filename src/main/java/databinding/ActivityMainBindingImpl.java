/*
 * Builds the main screen's binding from an already inflated root: each view is found by id, cast
 * to its field's type, and the binding is then marked for its first pass.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zenvira.whitenoise.baby.R;

/**
 * Binding implementation for res/layout/activity_main.xml (root tag "layout/activity_main_0").
 */
public class ActivityMainBindingImpl extends ActivityMainBinding {
  public ActivityMainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // A view whose class differs from its cast throws ClassCastException here, so the layout and
    // these casts must change together.
    super(bindingComponent, root, 0,
        (android.widget.FrameLayout) root.findViewById(R.id.adBannerContainer),
        (android.widget.FrameLayout) root.findViewById(R.id.adContainer),
        (android.widget.FrameLayout) root.findViewById(R.id.adDebugContainer),
        (android.widget.TextView) root.findViewById(R.id.adDebugTextView),
        (android.widget.FrameLayout) root.findViewById(R.id.baseLayout),
        (android.widget.LinearLayout) root.findViewById(R.id.carouselContainer),
        (android.widget.FrameLayout) root.findViewById(R.id.contentFragment),
        (android.widget.FrameLayout) root.findViewById(R.id.contentRattle),
        (android.widget.LinearLayout) root.findViewById(R.id.topContainer));
    // The root's layout tag is only for the mapper; generated bindings clear it.
    root.setTag(null);
    // Tags the root with this binding so data binding can return the binding later for the same
    // view.
    setRootTag(root);
    invalidateAll();
  }
}
