/*
 * Ties the activity_exit layout to its exit button and its text view. inflate inflates the layout
 * detached, attaches it to parent only on request, and then calls bind. bind throws on the first
 * missing view, so a returned binding has both fields non-null.
 */
package ru.ixsalia.tracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsalia.tracker.R;

public final class ActivityExitBinding implements ViewBinding {
    public final Button exitApp;
    public final TextView logcat;
    private final ConstraintLayout rootView;

    private ActivityExitBinding(ConstraintLayout rootView, Button exitApp, TextView logcat) {
        this.rootView = rootView;
        this.exitApp = exitApp;
        this.logcat = logcat;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityExitBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityExitBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value the layout root rather than parent, so bind
        // receives the right view.
        View root = inflater.inflate(R.layout.activity_exit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityExitBinding bind(View rootView) {
        // id tracks the ID currently being looked up, so the exception names whichever view was
        // missing first.
        int id = R.id.exit_app;
        Button exitApp = ViewBindings.findChildViewById(rootView, R.id.exit_app);
        if (exitApp != null) {
            id = R.id.logcat;
            TextView logcat = ViewBindings.findChildViewById(rootView, R.id.logcat);
            if (logcat != null) {
                // Casting assumes the root is a ConstraintLayout; any other root type throws
                // ClassCastException.
                return new ActivityExitBinding((ConstraintLayout) rootView, exitApp, logcat);
            }
        }
        // For example, if exit_app is found but logcat is not, id has already moved to
        // R.id.logcat, and that name is reported.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
