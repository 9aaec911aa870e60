/*
 * Shows an alert dialog whose title, message and settings action all come from the fragment
 * arguments. The positive button opens that settings action only if it resolves. An optional
 * cancel button and a back or outside-touch cancel report to a listener. Callers set the
 * arguments, and optionally the listener, before showing the dialog.
 */
package com.garrobex.privacyfilter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.Utilities;

public class LaunchSettingsDialog extends DialogFragment {

  /**
   * Argument keys read in onCreateDialog; the title and message values are string resource ids.
   */
  public static String argTitleId = "arg_title_id";
  public static String argMessageId = "arg_message_id";
  public static String argShowCancel = "arg_show_cancel";
  public static String argSettingsAction = "arg_settings_action";

  /**
   * May be null, and every callback checks it first; as a plain field it is not restored if the
   * system recreates the fragment.
   */
  SettingsDialogListener listener;

  public void setListener(SettingsDialogListener listener) {
    this.listener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Use the Builder class for convenient dialog construction
    final Context context = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    Bundle args = getArguments();
    int titleId = args.getInt(argTitleId, -1);
    int messageId = args.getInt(argMessageId, -1);
    final String settingsAction = args.getString(argSettingsAction);
    builder.setTitle(titleId)
      .setMessage(messageId)
      .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {

          Intent intent = new Intent(settingsAction);

          // The listener hears about the launch only when resolveOrToast returns true, and it is
          // told before the settings activity starts.
          if (Utilities.resolveOrToast(context, intent, R.string.settings_no_intent)) {
            if (null != listener) {
              listener.onSettingsLaunched(LaunchSettingsDialog.this);
            }
            startActivity(intent);
          }
        }
      });

    // Without argShowCancel, which reads as false when absent, the dialog has no negative button,
    // but onCancel still reports a back press or outside touch.
    if (args.getBoolean(argShowCancel)) {
      builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          if (null != listener) {
            listener.onSettingsCancelled(LaunchSettingsDialog.this);
          }
        }
      });
    }

    // Create the AlertDialog object and return it
    return builder.create();
  }

  /**
   * Runs for a back press or outside touch; tapping a button dismisses the dialog rather than
   * cancelling it, so the cancel button reports through its own click listener instead.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (null != listener) {
      listener.onSettingsCancelled(this);
    }
  }

  public interface SettingsDialogListener {
    void onSettingsLaunched(DialogFragment dialog);

    void onSettingsCancelled(DialogFragment dialog);
  }
}
