/*
 * Binds `WizardActivity`'s views and click handlers. It looks up each required view by id, casts
 * and assigns it to the target's fields, and attaches debounced click listeners that call the
 * target's methods. The returned `InnerUnbinder` keeps the clicked views so it can later clear
 * their listeners and the target's fields.
 */
package com.elnebex.android.client.activity;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnebex.android.client.R;

public class WizardActivity$$ViewBinder<T extends WizardActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The unbinder is created first so each clickable view can be stored on it as it is found.
        InnerUnbinder unbinder = createUnbinder(target);
        target.restoreContainer = (CardView) finder.castView((View) finder.findRequiredView(source, R.id.restoreDeviceContainer, "field 'restoreContainer'"), R.id.restoreDeviceContainer, "field 'restoreContainer'");
        // `findRequiredView` fails with the given description if the id is missing from the
        // layout. One view serves both the `skipButton` field and the `skipWizard` click.
        View view = (View) finder.findRequiredView(source, R.id.skipWizardButton, "field 'skipButton' and method 'skipWizard'");
        target.skipButton = (Button) finder.castView(view, R.id.skipWizardButton, "field 'skipButton'");
        unbinder.skipWizardView = view;
        // Butter Knife's `DebouncingOnClickListener` ignores rapid repeat clicks, so a double tap
        // does not start two activities.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.skipWizard();
            }
        });
        unbinder.backupDeviceView = (View) finder.findRequiredView(source, R.id.backupDeviceButton, "method 'openBackup'");
        unbinder.backupDeviceView.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.openBackup();
            }
        });
        unbinder.restoreDeviceView = (View) finder.findRequiredView(source, R.id.restoreDeviceButton, "method 'openRestore'");
        unbinder.restoreDeviceView.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.openRestore();
            }
        });
        return unbinder;
    }

    protected InnerUnbinder<T> createUnbinder(T target) {
        return new InnerUnbinder(target);
    }

    protected static class InnerUnbinder<T extends WizardActivity> implements Unbinder {
        View backupDeviceView;
        View restoreDeviceView;
        View skipWizardView;
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * This works only once: clearing `target` makes a second call throw.
         */
        public final void unbind() {
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            unbind(this.target);
            this.target = null;
        }

        /**
         * Listeners are removed from the stored views, and only the two target fields are nulled,
         * since the backup and restore buttons have no fields.
         */
        protected void unbind(T target) {
            target.restoreContainer = null;
            this.skipWizardView.setOnClickListener(null);
            target.skipButton = null;
            this.backupDeviceView.setOnClickListener(null);
            this.restoreDeviceView.setOnClickListener(null);
        }
    }
}
