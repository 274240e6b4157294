/*
 * Supplies the bookkeeping ViewDataBinding requires for layouts with no variables: a dirty flag,
 * guarded by the binding's own lock, that invalidateAll sets and executeBindings clears.
 */
package databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * What every binding of this app has in common, as generated bindings of layouts without variables or
 * expressions have it: there is nothing to execute beyond clearing the dirty flag.
 */
public abstract class LayoutBinding extends ViewDataBinding {
  /**
   * Starts with all bits set, so hasPendingBindings is true even before invalidateAll.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  protected LayoutBinding(Object bindingComponent, View root, int localFieldCount) {
    super(bindingComponent, root, localFieldCount);
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // No variables exist, so every id is rejected.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Nothing is observed, so no change ever asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
