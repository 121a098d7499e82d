/*
 * Binds the view fields of FileBrowserAdapter.ViewHolder to the views of one row by resource id.
 * It also returns an unbinder that clears them again. bind must run before the fields are used,
 * and the unbinder may run only once.
 */
package com.elnebex.android.client.browse;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FileBrowserAdapter$ViewHolder$$ViewBinder<T extends FileBrowserAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws if the id is absent, and the quoted field name goes into that error;
    // contentView is kept as a plain View, so it needs no cast.
    view = finder.findRequiredView(source, R.id.row_view, "field 'contentView'");
    target.contentView = view;
    view = finder.findRequiredView(source, R.id.row_title, "field 'title'");
    // castView checks that the found view matches the field's type before it is assigned.
    target.title = finder.castView(view, R.id.row_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.row_description, "field 'description'");
    target.description = finder.castView(view, R.id.row_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.row_size, "field 'fileSize'");
    target.fileSize = finder.castView(view, R.id.row_size, "field 'fileSize'");
    view = finder.findRequiredView(source, R.id.row_icon, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.row_icon, "field 'imageView'");
    return unbinder;
  }

  /**
   * Kept overridable so a subclass binder can return its own unbinder type.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends FileBrowserAdapter.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind throws; dropping target afterwards keeps the unbinder from holding the
      // holder.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Nulls each field that bind set, so the holder stops referencing the row's views.
     */
    protected void unbind(T target) {
      target.contentView = null;
      target.title = null;
      target.description = null;
      target.fileSize = null;
      target.imageView = null;
    }
  }
}
