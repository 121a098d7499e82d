/*
 * Fills the three view fields of a FileBrowserFragment from its inflated layout and returns an
 * Unbinder that clears them again. bind creates the unbinder first, then looks up each id through
 * the Finder, casts the view and stores it in the target's package-visible field. The returned
 * unbinder holds the target until unbind runs once; after that the target reference is dropped and
 * a second call throws.
 */
package com.elnebex.android.client.browse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FileBrowserFragment$$ViewBinder<T extends FileBrowserFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView fails when the id is absent, so a layout missing any of these ids fails at
    // bind time rather than on first use of the field.
    target.recyclerView = finder.castView((View) finder.findRequiredView(source, R.id.files, "field 'recyclerView'"), R.id.files, "field 'recyclerView'");
    target.emptyView = finder.castView((View) finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'"), R.id.empty_view, "field 'emptyView'");
    target.progressOverlay = finder.castView((View) finder.findRequiredView(source, R.id.progressOverlay, "field 'progressOverlay'"), R.id.progressOverlay, "field 'progressOverlay'");
    return unbinder;
  }

  /**
   * Protected so a subclass binder can return its own InnerUnbinder that clears extra fields in an
   * overridden unbind(T).
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Dropping the target makes unbinding one-shot, because the null check above rejects any
      // repeat call.
      target = null;
    }

    protected void unbind(T target) {
      target.recyclerView = null;
      target.emptyView = null;
      target.progressOverlay = null;
    }
  }
}
