/*
 * Ties the activity_app_activate layout to typed fields for its six child views. inflate builds
 * the view tree detached, adds it to parent only when asked, and then hands the root to bind. bind
 * looks up each child by ID in a fixed order and throws on the first one that is missing. As a
 * result, a binding that is returned always has every field set. The layout root must be a
 * ConstraintLayout, because bind casts it to that type.
 */
package ru.ixsalia.tracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsalia.tracker.R;

public final class ActivityAppActivateBinding implements ViewBinding {
    public final TextView TextView01;
    public final Button button;
    public final TextView dialogMessageTextView1;
    public final EditText pinCodeActivate;
    public final ProgressBar progressBarWaitSms;
    private final ConstraintLayout rootView;
    public final TextView textView;

    private ActivityAppActivateBinding(ConstraintLayout rootView, TextView TextView01, Button button, TextView dialogMessageTextView1, EditText pinCodeActivate, ProgressBar progressBarWaitSms, TextView textView) {
        this.rootView = rootView;
        this.TextView01 = TextView01;
        this.button = button;
        this.dialogMessageTextView1 = dialogMessageTextView1;
        this.pinCodeActivate = pinCodeActivate;
        this.progressBarWaitSms = progressBarWaitSms;
        this.textView = textView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityAppActivateBinding inflate(LayoutInflater inflater) {
        // Passing a null parent means the root gets no layout params from a container and is never
        // attached.
        return inflate(inflater, null, false);
    }

    public static ActivityAppActivateBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view as the layout root rather than
        // parent, while a non-null parent still supplies layout params. Attaching is then done by
        // hand below.
        View root = inflater.inflate(R.layout.activity_app_activate, parent, false);
        // parent must be non-null when attachToParent is true, or the addView call fails.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityAppActivateBinding bind(View rootView) {
        // id always holds the ID being looked up, so when a lookup returns null the exception below
        // names the first missing view.
        int id = R.id.TextView01;
        TextView TextView01 = ViewBindings.findChildViewById(rootView, R.id.TextView01);
        if (TextView01 != null) {
            id = R.id.button;
            Button button = ViewBindings.findChildViewById(rootView, R.id.button);
            if (button != null) {
                id = R.id.dialog_message_textView1;
                TextView dialogMessageTextView1 = ViewBindings.findChildViewById(rootView, R.id.dialog_message_textView1);
                if (dialogMessageTextView1 != null) {
                    id = R.id.pin_code_activate;
                    EditText pinCodeActivate = ViewBindings.findChildViewById(rootView, R.id.pin_code_activate);
                    if (pinCodeActivate != null) {
                        id = R.id.progressBar_wait_sms;
                        ProgressBar progressBarWaitSms = ViewBindings.findChildViewById(rootView, R.id.progressBar_wait_sms);
                        if (progressBarWaitSms != null) {
                            id = R.id.textView;
                            TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
                            if (textView != null) {
                                // The cast assumes the layout root is a ConstraintLayout; any
                                // other root type throws ClassCastException here.
                                return new ActivityAppActivateBinding((ConstraintLayout) rootView, TextView01, button, dialogMessageTextView1, pinCodeActivate, progressBarWaitSms, textView);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. For example, if pin_code_activate is missing,
        // id already equals R.id.pin_code_activate, so its resource name ends up in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
