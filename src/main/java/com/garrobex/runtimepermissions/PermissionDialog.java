/*
 * DialogFragment that builds a non-cancelable alert for permission flows and keeps all its
 * settings in the fragment's arguments Bundle. newInstance must be used, since it creates that
 * Bundle; the setters then write the message, button labels and optional extras into it before the
 * dialog is shown. onCreateDialog reads them back to build an AlertDialog and adds at most one
 * extra view: a "don't ask again" checkbox, a "learn more" button or an inline rationale, in that
 * priority. Button clicks, cancels and learn-more taps go to the hosting activity, which must
 * implement PermissionDialogListener.
 */
package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrobex.concierge.Resources2;

public class PermissionDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Keep
    public enum Type {
        Rationale,
        SkullAndCrossbones,
        ProtectionOverride,
    }

    /**
     * Callbacks to the host activity; the reference is set in onAttach and cleared in onDetach.
     */
    public interface PermissionDialogListener {
        void onDialogButtonClicked(DialogInterface dialog, int buttonId, PermissionDialog dialogFragment);

        void onDialogCancelled(DialogInterface dialog);

        void onLearnMoreClicked();
    }

    private PermissionDialogListener mDialogListener;

    public static PermissionDialog newInstance(Type type) {
        PermissionDialog frag = new PermissionDialog();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        frag.setArguments(args);

        return frag;
    }

    /**
     * The setters call getArguments() directly, so they need an instance made by newInstance;
     * values kept in the arguments survive fragment recreation.
     */
    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveButtonStringId(int buttonStringId) {
        getArguments().putInt("positiveButtonStringId", buttonStringId);
    }

    public void setNegativeButtonStringId(int buttonStringId) {
        getArguments().putInt("negativeButtonStringId", buttonStringId);
    }

    public void setShowDontAskAgain(boolean shouldShowDontAskAgainCheckbox) {
        getArguments().putBoolean("showDontAskAgain", shouldShowDontAskAgainCheckbox);
    }

    public void setShowLearnMore(boolean shouldShowLearnMoreButton) {
        getArguments().putBoolean("showLearnMore", shouldShowLearnMoreButton);
    }


    public void setInlineRationale(String inlineRationale) {
        getArguments().putString("inlineRationale", inlineRationale);
    }

    public Type getType() {
        return (Type) getArguments().getSerializable("type");
    }

    /**
     * Defaults to true, matching the checkbox's initial checked state, so both an untouched
     * checkbox and a dialog without one read as true.
     */
    public boolean getDontAskAgain() {
        return getArguments().getBoolean("dontAskAgain", true);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing message becomes "", which then fails the empty check below.
        Spanned message = Html.fromHtml(getArguments().getString("message", ""));
        int positiveButtonStringId = getArguments().getInt("positiveButtonStringId");
        int negativeButtonStringId = getArguments().getInt("negativeButtonStringId");
        if (TextUtils.isEmpty(message)) {
            throw new IllegalStateException("message cannot be empty for permission dialog");
        }

        // Either button can be left out by keeping its id at 0, but at least one must be set.
        if (positiveButtonStringId == 0 && negativeButtonStringId == 0) {
            throw new IllegalStateException("button resource IDs cannot both be 0 for permission dialog: "
                                            + "mPositiveButtonStringId == " + positiveButtonStringId + ", "
                                            + "mNegativeButtonStringId == " + negativeButtonStringId);
        }

        AlertDialog.Builder useBuilder = new AlertDialog.Builder(getActivity(),
                                                                 android.R.style.Theme_DeviceDefault_Light_Dialog);

        useBuilder.setMessage(message);
        if (positiveButtonStringId != 0) {
            useBuilder.setPositiveButton(positiveButtonStringId, this);
        }
        if (negativeButtonStringId != 0) {
            useBuilder.setNegativeButton(negativeButtonStringId, this);
        }
        AlertDialog result = useBuilder.create();

        String inlineRationale = getArguments().getString("inlineRationale");

        // Only the first matching option is applied; with both showDontAskAgain and an inline
        // rationale set, only the checkbox appears.
        if (getArguments().getBoolean("showDontAskAgain")) {
            // inflate a "don't ask again" checkbox into the alert dialog
            View layout;
            layout = LayoutInflater.from(result.getContext()).inflate(Resources2.Layouts.apiconcierge_permission_dialog_dont_ask_again, null);
            CheckBox checkBox = (CheckBox) layout.findViewById(Resources2.Ids.permission_dialog_dont_ask_again_checkbox);
            // Starts checked; the listener writes each toggle to "dontAskAgain", where
            // getDontAskAgain reads it.
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(new DontAskAgainCheckBoxListener());
            result.setView(layout);
        } else if (getArguments().getBoolean("showLearnMore")) {
            // inflate a "learn more" button into the alert dialog
            View layout;
            layout = LayoutInflater.from(result.getContext()).inflate(Resources2.Layouts.apiconcierge_permission_dialog_learn_more, null);
            Button button = (Button) layout.findViewById(Resources2.Ids.permission_dialog_learn_more_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is cleared on detach, so a tap after that does nothing.
                    if (mDialogListener != null) {
                        mDialogListener.onLearnMoreClicked();
                    }
                }
            });
            result.setView(layout);
        } else if (!TextUtils.isEmpty(inlineRationale)) {
            // inflate an inline rationale into the alert dialog
            View layout;
            layout = LayoutInflater.from(result.getContext()).inflate(Resources2.Layouts.apiconcierge_permission_dialog_inline_rationale, null);
            TextView rationaleTextView = (TextView) layout.findViewById(Resources2.Ids.permission_dialog_inline_rationale_text);
            rationaleTextView.setText(inlineRationale);
            result.setView(layout);
        }

        // Back presses and outside taps do not dismiss it; the host has to close it from a button
        // callback.
        setCancelable(false);
        return result;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mDialogListener != null) {
            mDialogListener.onDialogCancelled(dialog);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host does not implement the interface, rethrowing with a
            // clearer message.
            mDialogListener = (PermissionDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("hosting activity must implement PermissionDialogListener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDialogListener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId) {
        if (mDialogListener != null) {
            mDialogListener.onDialogButtonClicked(dialog, buttonId, this);
        }
    }

    private class DontAskAgainCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getArguments().putBoolean("dontAskAgain", isChecked);
        }
    }
}
