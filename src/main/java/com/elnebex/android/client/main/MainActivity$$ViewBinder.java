/*
 * Binds three views from the activity's layout to its toolbar, playStoreButton and readMoreButton
 * fields, and returns an unbinder that sets them back to null. bind must run after the content
 * view is set, because the views are looked up in source. The unbinder works once.
 */
package com.elnebex.android.client.main;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Fails with the quoted field description when the layout has no view with this id.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    // Casts the found view to the field's declared type.
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.playStoreButton, "field 'playStoreButton'");
    target.playStoreButton = finder.castView(view, R.id.playStoreButton, "field 'playStoreButton'");
    view = finder.findRequiredView(source, R.id.readMoreButton, "field 'readMoreButton'");
    target.readMoreButton = finder.castView(view, R.id.readMoreButton, "field 'readMoreButton'");
    return unbinder;
  }

  /**
   * Protected so a subclass binder can supply its own unbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the target only until unbind, so the activity is not kept reachable after that.
   */
  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because target is set to null after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.playStoreButton = null;
      target.readMoreButton = null;
    }
  }
}
