/*
 * Gives the rattle screen a typed RattleView and the LinearLayout holding its controls, both set
 * once through the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_rattle.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentRattleBindingImpl} looks the views up.
 */
public abstract class FragmentRattleBinding extends LayoutBinding {
  @NonNull
  public final android.widget.LinearLayout controlsView;

  @NonNull
  public final com.zenvira.whitenoise.baby.RattleView rattleView;

  /**
   * controlsView comes before rattleView, matching FragmentRattleBindingImpl's lookups.
   */
  protected FragmentRattleBinding(Object _bindingComponent, View _root, int _localFieldCount,
      android.widget.LinearLayout controlsView,
      com.zenvira.whitenoise.baby.RattleView rattleView) {
    // There are no observed fields, so the count passed is 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.controlsView = controlsView;
    this.rattleView = rattleView;
  }
}
