/*
 * Connects the two-factor code screen's views to the fragment's fields and click handlers for
 * Butter Knife. bind looks up each id in the inflated layout, casts it to the field's type, and
 * wires the submit and back views to submitCode and back. The returned InnerUnbinder keeps those
 * two clicked views so that unbind can later null the fields and detach their listeners. unbind
 * may be called only once.
 */
package com.elnebex.android.client.onboarding.login;

import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

// Generated code from Butter Knife. Do not modify!
public class Login2FACodeFragment$$ViewBinder<T extends com.elnebex.android.client.onboarding.login.Login2FACodeFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    // Each required lookup fails with the quoted description if the id is absent, so the layout
    // must contain every id used here.
    target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.description = finder.castView(finder.findRequiredView(source, R.id.phone_verify_desc, "field 'description'"), R.id.phone_verify_desc, "field 'description'");
    target.validationCodeField1 = finder.castView(finder.findRequiredView(source, R.id.validation_code_1, "field 'validationCodeField1'"), R.id.validation_code_1, "field 'validationCodeField1'");
    target.validationCodeField2 = finder.castView(finder.findRequiredView(source, R.id.validation_code_2, "field 'validationCodeField2'"), R.id.validation_code_2, "field 'validationCodeField2'");
    View view;
    // One view serves both a field and a click method, so it is looked up once and then reused for
    // the cast, the unbinder and the listener.
    view = finder.findRequiredView(source, R.id.submit_code, "field 'submitButton' and method 'submitCode'");
    target.submitButton = finder.castView(view, R.id.submit_code, "field 'submitButton'");
    unbinder.submitView = view;
    // The debouncing listener suppresses rapid repeated taps, so a quick double tap does not reach
    // submitCode twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.submitCode();
      }
    });
    // The back view has no field on the fragment, so only the unbinder keeps it, and only to
    // remove its listener.
    view = finder.findRequiredView(source, R.id.phone_back, "method 'back'");
    unbinder.backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends com.elnebex.android.client.onboarding.login.Login2FACodeFragment> implements Unbinder {
    private T target;

    View submitView;

    View backView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second call finds the target already nulled and throws instead of clearing again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.description = null;
      target.validationCodeField1 = null;
      target.validationCodeField2 = null;
      // Removing the listeners drops the anonymous classes that capture the fragment, so the views
      // stop referencing it.
      submitView.setOnClickListener(null);
      target.submitButton = null;
      backView.setOnClickListener(null);
    }
  }
}
