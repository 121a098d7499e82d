/*
 * Binds a LandingFragment to the views under a source view. It stores the title and sign-up button
 * in the fragment's fields and routes clicks on the sign-up and login buttons to the fragment's
 * showSignup and showLogin through debounced listeners. bind returns an InnerUnbinder that keeps
 * both clicked views so their listeners can be detached later; its unbind clears the fragment's
 * fields and may run only once.
 */
package com.elnebex.android.client.onboarding;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class LandingFragment$$ViewBinder<T extends LandingFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so each clickable view can be recorded in it as soon as it is
    // found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.landingTitle = finder.castView(finder.findRequiredView(source, R.id.landing_title, "field 'landingTitle'"), R.id.landing_title, "field 'landingTitle'");
    View view;
    // The description string names both the field and the click method, so a lookup failure says
    // which binding needed the view.
    view = finder.findRequiredView(source, R.id.signUpBtn, "field 'signUpBtn' and method 'showSignup'");
    target.signUpBtn = finder.castView(view, R.id.signUpBtn, "field 'signUpBtn'");
    // Kept here because unbind must detach this listener even after the fragment field is cleared.
    unbinder.signUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showSignup();
      }
    });
    // The login button has no fragment field, so the unbinder holds the only reference to it.
    view = finder.findRequiredView(source, R.id.loginBtn, "method 'showLogin'");
    unbinder.loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showLogin();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LandingFragment> implements Unbinder {
    private T target;

    View signUpView;

    View loginView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Target is nulled after the first unbind, so a second call throws instead of touching
      // cleared bindings.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Subclasses may extend this; the final unbind() guarantees it runs at most once per bind.
     */
    protected void unbind(T target) {
      target.landingTitle = null;
      signUpView.setOnClickListener(null);
      target.signUpBtn = null;
      loginView.setOnClickListener(null);
    }
  }
}
