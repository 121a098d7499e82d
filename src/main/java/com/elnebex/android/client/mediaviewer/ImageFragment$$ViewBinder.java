/*
 * Connects the view fields of an ImageFragment to views found in an inflated layout and returns an
 * Unbinder that clears them again. bind looks up each required view by id and casts it into the
 * matching field. The Unbinder holds the fragment only until unbind runs once, then drops the
 * reference.
 */
package com.elnebex.android.client.mediaviewer;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

import uk.co.senab.photoview.PhotoView;

public class ImageFragment$$ViewBinder<T extends ImageFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted field name only describes the view if the id is missing or the view has the wrong
    // type; castView converts to the field's declared type.
    view = finder.findRequiredView(source, R.id.backgroundImage, "field 'photoView'");
    target.photoView = finder.castView(view, R.id.backgroundImage, "field 'photoView'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = finder.castView(view, R.id.loading, "field 'loadingView'");
    view = finder.findRequiredView(source, R.id.error_message, "field 'errorMessage'");
    target.errorMessage = finder.castView(view, R.id.error_message, "field 'errorMessage'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ImageFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call fails here, because the first one set target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.photoView = null;
      target.loadingView = null;
      target.errorMessage = null;
    }
  }
}
