/*
 * Connects a ValidateCodeFragment to its inflated layout. bind looks up the description text, both
 * code fields and the submit button by id and stores them in the fragment's package-visible
 * fields. It also attaches debouncing click listeners that call submitCode and back. The returned
 * InnerUnbinder keeps the two clickable views so that unbind can later remove their listeners and
 * null the fields. bind must run first, and unbind can run only once.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class ValidateCodeFragment$$ViewBinder<T extends ValidateCodeFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.description = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.phone_verify_desc, "field 'description'"), R.id.phone_verify_desc, "field 'description'");
    target.validationCodeField1 = (AppCompatEditText) finder.castView((View) finder.findRequiredView(source, R.id.validation_code_1, "field 'validationCodeField1'"), R.id.validation_code_1, "field 'validationCodeField1'");
    target.validationCodeField2 = (AppCompatEditText) finder.castView((View) finder.findRequiredView(source, R.id.validation_code_2, "field 'validationCodeField2'"), R.id.validation_code_2, "field 'validationCodeField2'");
    View view;
    // The submit view is looked up once and serves as both the submitButton field and the listener
    // owner, so the unbinder clears the listener on that same object.
    view = (View) finder.findRequiredView(source, R.id.submit_code, "field 'submitButton' and method 'submitCode'");
    target.submitButton = (Button) finder.castView(view, R.id.submit_code, "field 'submitButton'");
    unbinder.submitCodeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitCode();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.phone_back, "method 'back'");
    unbinder.backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    return unbinder;
  }

  /**
   * Protected so a subclass binder can return its own InnerUnbinder subtype.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ValidateCodeFragment> implements Unbinder {
    private T target;

    View submitCodeButton;

    View backButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A null target marks an unbinder that has already run, so a second call throws instead of
      // touching views that were already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.description = null;
      target.validationCodeField1 = null;
      target.validationCodeField2 = null;
      submitCodeButton.setOnClickListener(null);
      target.submitButton = null;
      backButton.setOnClickListener(null);
    }
  }
}
