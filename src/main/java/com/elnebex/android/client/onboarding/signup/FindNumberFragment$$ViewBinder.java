/*
 * Connects FindNumberFragment's view fields to an inflated layout and routes clicks on the send
 * button to submitPhoneNumber. bind finds each view by id, casts it to its field's type and
 * returns an InnerUnbinder that keeps the send button, so its click listener can be removed later.
 * unbind clears the fields and that listener, and it may run only once per bind.
 */
package com.elnebex.android.client.onboarding.signup;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class FindNumberFragment$$ViewBinder<T extends FindNumberFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    target.toolbar = finder.castView(finder.<View>findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'");
    target.spinner = finder.castView(finder.<View>findRequiredView(source, R.id.country_spinner, "field 'spinner'"), R.id.country_spinner, "field 'spinner'");
    target.phoneNumber = finder.castView(finder.<View>findRequiredView(source, R.id.phone_number, "field 'phoneNumber'"), R.id.phone_number, "field 'phoneNumber'");
    // The send button is looked up once and used for both the field and the click listener. The
    // debouncing listener drops rapid repeat clicks.
    View view = finder.findRequiredView(source, R.id.phone_number_send, "field 'submitButton' and method 'submitPhoneNumber'");
    target.submitButton = finder.castView(view, R.id.phone_number_send, "field 'submitButton'");
    unbinder.phoneNumberSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.submitPhoneNumber();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends FindNumberFragment> implements Unbinder {
    private T target;

    View phoneNumberSendView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws here instead of writing
      // to the fragment again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.spinner = null;
      target.phoneNumber = null;
      // Removing the listener drops the view's reference to the fragment, so later clicks no
      // longer reach it.
      phoneNumberSendView.setOnClickListener(null);
      target.submitButton = null;
    }
  }
}
