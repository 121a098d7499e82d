/*
 * Binds the login screen's views from a layout source into a LoginFragment's fields and wires two
 * click handlers, returning an unbinder that later undoes this. bind looks up each required view
 * by id, casts it to the field's type and stores it on the target. The two clickable views are
 * also kept on the unbinder so that unbind can detach their listeners. An unbinder can be used
 * once; a second unbind call throws.
 */
package com.elnebex.android.client.onboarding.login;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created before any lookup so each clickable view can be recorded on it as
    // soon as it is found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.toolbar = (Toolbar) finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.scrollView = (ScrollView) finder.castView(finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'"), R.id.scrollView, "field 'scrollView'");
    View view;
    // One lookup serves both the loginButton field and the login click handler, so the view is
    // kept in a local to reuse.
    view = finder.findRequiredView(source, R.id.login, "field 'loginButton' and method 'login'");
    target.loginButton = (Button) finder.castView(view, R.id.login, "field 'loginButton'");
    unbinder.loginView = view;
    // A DebouncingOnClickListener drops rapid repeated taps, so a double tap starts login only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.login(clickedView);
      }
    });
    target.progressBar = (ProgressBar) finder.castView(finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'"), R.id.progressBar, "field 'progressBar'");
    target.usernameField = (AppCompatEditText) finder.castView(finder.findRequiredView(source, R.id.username, "field 'usernameField'"), R.id.username, "field 'usernameField'");
    target.passwordField = (AppCompatEditText) finder.castView(finder.findRequiredView(source, R.id.password, "field 'passwordField'"), R.id.password, "field 'passwordField'");
    // The forgot-password wrapper has no field on the fragment; it is stored only on the unbinder
    // so its listener can be cleared later.
    view = finder.findRequiredView(source, R.id.forgot_password_wrapper, "method 'resetPassword'");
    unbinder.forgotPasswordWrapperView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.resetPassword();
      }
    });
    return unbinder;
  }

  /**
   * This is a hook that lets a subclass supply its own InnerUnbinder.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends LoginFragment> implements Unbinder {
    private T target;

    View loginView;

    View forgotPasswordWrapperView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Clearing target after the first unbind makes this check fail on any later call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Every bound field is set back to null and both click listeners are removed, so the fragment
     * stops holding the views.
     */
    protected void unbind(T target) {
      target.toolbar = null;
      target.scrollView = null;

      loginView.setOnClickListener(null);
      target.loginButton = null;
      target.progressBar = null;
      target.usernameField = null;
      target.passwordField = null;

      forgotPasswordWrapperView.setOnClickListener(null);
    }
  }
}
