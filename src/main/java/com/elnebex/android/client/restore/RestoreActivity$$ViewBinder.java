/*
 * Binds the restore screen's list and button onto a RestoreActivity and sends button clicks to
 * restoreClicked through a debouncing listener. bind returns an unbinder that later nulls those
 * fields and detaches the listener; it can be used once.
 */
package com.elnebex.android.client.restore;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class RestoreActivity$$ViewBinder<T extends RestoreActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    // findRequiredView throws when the layout lacks the id, so the activity can use mListView
    // without null checks.
    target.mListView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.restore_option_row, "field 'mListView'"), R.id.restore_option_row, "field 'mListView'");
    View view;
    view = (View) finder.findRequiredView(source, R.id.perform_restore_button, "field 'performSyncButton' and method 'restoreClicked'");
    target.performSyncButton = (Button) finder.castView(view, R.id.perform_restore_button, "field 'performSyncButton'");
    // The unbinder keeps the raw view so unbind can still detach its click listener after the
    // activity field is nulled.
    unbinder.restoreButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.restoreClicked(clickedView);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends RestoreActivity> implements Unbinder {
    private T target;

    View restoreButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call throws, because target is cleared after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mListView = null;

      restoreButtonView.setOnClickListener(null);
      target.performSyncButton = null;
    }
  }
}
