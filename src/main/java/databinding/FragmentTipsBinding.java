/*
 * Gives the tips screen typed fields for its tab group and two tab buttons, the scrolling tip
 * text, a StepperView and a LoadingView. All are set once through the constructor.
 */
package databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Binding for res/layout/fragment_tips.xml, written like a generated one: one field per view with an id
 * that the screen uses. {@link FragmentTipsBindingImpl} looks the views up.
 */
public abstract class FragmentTipsBinding extends LayoutBinding {
  @NonNull
  public final com.zenvira.library.views.LoadingView loadingView;

  @NonNull
  public final android.widget.RadioButton safetyTab;

  @NonNull
  public final android.widget.ScrollView scrollView;

  @NonNull
  public final android.widget.RadioButton sleepingTab;

  @NonNull
  public final com.zenvira.library.views.StepperView stepperView;

  @NonNull
  public final android.widget.RadioGroup tabGroup;

  @NonNull
  public final android.widget.TextView tipText;

  /**
   * Alphabetical id order is kept. The two RadioButtons share a type, so FragmentTipsBindingImpl
   * must keep safetyTab before sleepingTab, or the tabs trade places unnoticed.
   */
  protected FragmentTipsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      com.zenvira.library.views.LoadingView loadingView,
      android.widget.RadioButton safetyTab,
      android.widget.ScrollView scrollView,
      android.widget.RadioButton sleepingTab,
      com.zenvira.library.views.StepperView stepperView,
      android.widget.RadioGroup tabGroup,
      android.widget.TextView tipText) {
    // Passes on the root and the binding component; there are no observable fields, so the count
    // is 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.loadingView = loadingView;
    this.safetyTab = safetyTab;
    this.scrollView = scrollView;
    this.sleepingTab = sleepingTab;
    this.stepperView = stepperView;
    this.tabGroup = tabGroup;
    this.tipText = tipText;
  }
}
