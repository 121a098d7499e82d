/*
 * Connects SignupFragment's view fields to an inflated layout, and hooks the signup button to
 * signup() and the terms text to showTerms(). bind finds each required view by id, casts it to its
 * field's type, and stores the two clickable views in an InnerUnbinder. unbind later clears every
 * field and detaches both click listeners. Each unbinder can be unbound only once, after which it
 * holds no fragment reference. Fields are bound in the same order the unbind method clears them.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class SignupFragment$$ViewBinder<T extends SignupFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.signupDescription = finder.castView(finder.<View>findRequiredView(source, R.id.signup_description, "field 'signupDescription'"), R.id.signup_description, "field 'signupDescription'");
    target.nameField = finder.castView(finder.<View>findRequiredView(source, R.id.name, "field 'nameField'"), R.id.name, "field 'nameField'");
    target.emailField = finder.castView(finder.<View>findRequiredView(source, R.id.email, "field 'emailField'"), R.id.email, "field 'emailField'");
    target.passwordField = finder.castView(finder.<View>findRequiredView(source, R.id.password, "field 'passwordField'"), R.id.password, "field 'passwordField'");
    // The button is looked up once, and the same view is used for both the field and the
    // debouncing click listener, which drops rapid repeat taps.
    View view = finder.findRequiredView(source, R.id.signup_button, "field 'submitButton' and method 'signup'");
    target.submitButton = finder.castView(view, R.id.signup_button, "field 'submitButton'");
    unbinder.signupButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.signup();
      }
    });
    target.inputContainer = finder.castView(finder.<View>findRequiredView(source, R.id.input_container, "field 'inputContainer'"), R.id.input_container, "field 'inputContainer'");
    target.progressBar = finder.castView(finder.<View>findRequiredView(source, R.id.progressBar, "field 'progressBar'"), R.id.progressBar, "field 'progressBar'");
    // view is reused for the terms text, which also gets a click handler, so it is kept in the
    // unbinder too.
    view = finder.findRequiredView(source, R.id.signup_terms, "field 'signupTerms' and method 'showTerms'");
    target.signupTerms = finder.castView(view, R.id.signup_terms, "field 'signupTerms'");
    unbinder.signupTermsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showTerms();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SignupFragment> implements Unbinder {
    private T target;

    View signupButtonView;

    View signupTermsView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Because target is nulled after the first call, a second unbind throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * The two stored views are needed because their listeners capture the fragment; clearing them
     * stops later clicks from calling a cleared fragment.
     */
    protected void unbind(T target) {
      target.signupDescription = null;
      target.nameField = null;
      target.emailField = null;
      target.passwordField = null;
      signupButtonView.setOnClickListener(null);
      target.submitButton = null;
      target.inputContainer = null;
      target.progressBar = null;
      signupTermsView.setOnClickListener(null);
      target.signupTerms = null;
    }
  }
}
