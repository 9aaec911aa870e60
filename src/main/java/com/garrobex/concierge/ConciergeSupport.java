package com.garrobex.concierge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

/**
 * This class provides the implementation of the apiConcierge user interface.
 */
public final class ConciergeSupport {

  /*
   * Reference to open dialog.
   */
  private static AlertDialog dialog;

  /**
   * Indicates if the specified package is installed.
   *
   * @param context The context of the application.
   * @param packageName The package to check.
   * @return <b>true</b> if the package is installed,
   *         <b>false</b> otherwise.
   */
  public static boolean isPackageInstalled(Context context, String packageName) {
    // Passing 0 as the flags asks for no extra package details. The call serves only as an
    // existence check: NameNotFoundException means the package is not installed.
    try {
      context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  /**
   * Indicates if the specified package is disabled
   * by the user in the device preferences.
   *
   * @param context The context of the application.
   * @param packageName The package to check.
   * @return <b>true</b> if user disabled the package,
   *         <b>false</b> otherwise.
   */
  public static boolean isDisabledByUser(Context context, String packageName) {
    PackageManager manager = context.getPackageManager();
    try {
      // Only the user-disabled state counts. Packages disabled any other way, or left in the
      // default state, return false.
      return manager.getApplicationEnabledSetting(packageName)
          == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    } catch (IllegalArgumentException ex) {
      // package not installed or missing.
      return false;
    }
  }

  /**
   * Opens the <code>market://details</code>  activity for the
   * specified package to enable user to read details about
   * the app and potentially take further action.
   *
   * @param context The application context.
   * @param packageName The package name of the app to install.
   * @return <b>true</b> if the listing activity was opened,
   *         <b>false</b> otherwise.
   */
  public static boolean openMarketListing(Context context, String packageName) {
    try {
      // If no installed app handles the market: scheme, startActivity throws. The broad catch
      // turns that and any other failure into a false result.
      context.startActivity(new Intent(Intent.ACTION_VIEW)
          .setData(Uri.parse("market://details?id="+packageName)));
      return true;
    } catch (Exception ex) {
      /*
       * Consider all exceptions and log them.
       */
      Log.e("ConciergeSupport", "Error installing package "+packageName, ex);
      return false;
    }
  }

  /**
   * Shows the "startup" dialog with a "learn more" link, unless the dialogs were ignored.
   *
   * @param activityContext The activity context.
   * @param packageName The package name of the app.
   * @param appName The name of the app.
   * @param callback The callback that responds to user's action.
   */
  static void showStartupDialog(Context activityContext, String packageName, String appName, ConciergeListener callback) {
    // After "Dev Ignore" sets verified, every show method returns here without showing a dialog
    // and without calling the callback.
    if (ConciergeManager.getInstance().verified) {
      return;
    }
    final Resources res = activityContext.getResources();
    // startup intro:
    String dlgTitle = String.format(res.getString(Resources2.Strings.apiconcierge_startup_dlg_title), appName);
    String learnMoreLink = res.getString(Resources2.Strings.apiconcierge_permission_dialog_learn_more);
    String learnMoreUrl = res.getString(Resources2.Strings.apiconcierge_permission_dialog_kb_link);
    String dlgMsg = String.format(res.getString(Resources2.Strings.apiconcierge_startup_dlg_msg), appName);
    String okBtn = res.getString(Resources2.Strings.apiconcierge_startup_dlg_ok_btn_lbl);
    String cancelBtn = res.getString(Resources2.Strings.apiconcierge_dlg_cancel_btn_lbl);

    // build full dialog message:
    // $message<p><a href="$url">$linkText</a>
    Spanned html = Html.fromHtml(String.format("%s<p><a href=\"%s\">%s</a>", dlgMsg, learnMoreUrl, learnMoreLink));
    // The message is passed as a Spanned, so showDialog makes the link clickable after the dialog
    // is shown.
    showDialog(DialogType.STARTUP, activityContext, packageName, callback, dlgTitle, html, okBtn, cancelBtn);
  }

  /**
   * Shows the "install" dialog, unless the dialogs were ignored.
   *
   * @param activityContext The activity context.
   * @param packageName The package name of the app that needs to be installed.
   * @param appName The app name that needs to be installed.
   * @param callback The callback that responds to user's action.
   */
  static void showInstallDialog(Context activityContext, String packageName, String appName, ConciergeListener callback) {
    if (ConciergeManager.getInstance().verified) {
      return;
    }
    final Resources res = activityContext.getResources();

    String dlgTitle = String.format(res.getString(Resources2.Strings.apiconcierge_install_dlg_title), appName);
    String dlgMsg = String.format(res.getString(Resources2.Strings.apiconcierge_install_dlg_msg), appName);
    String okBtn = res.getString(Resources2.Strings.apiconcierge_install_dlg_ok_btn_lbl);
    String cancelBtn = res.getString(Resources2.Strings.apiconcierge_dlg_cancel_btn_lbl);

    showDialog(DialogType.INSTALL, activityContext, packageName, callback, dlgTitle, dlgMsg, okBtn, cancelBtn);
  }

  /**
   * Shows the "update" dialog, unless the dialogs were ignored.
   *
   * @param activityContext The activity context.
   * @param packageName The package name of the app that needs to be updated.
   * @param appName The app name that needs to be updated.
   * @param callback The callback that responds to user's action.
   */
  static void showUpdateDialog(Context activityContext, String packageName, String appName, ConciergeListener callback) {
    if (ConciergeManager.getInstance().verified) {
      return;
    }
    final Resources res = activityContext.getResources();

    String dlgTitle = String.format(res.getString(Resources2.Strings.apiconcierge_update_dlg_title), appName);
    String dlgMsg = String.format(res.getString(Resources2.Strings.apiconcierge_update_dlg_msg), appName);
    String okBtn = res.getString(Resources2.Strings.apiconcierge_update_dlg_ok_btn_lbl);
    String cancelBtn = res.getString(Resources2.Strings.apiconcierge_dlg_cancel_btn_lbl);

    showDialog(DialogType.UPDATE, activityContext, packageName, callback, dlgTitle, dlgMsg, okBtn, cancelBtn);
  }

  /**
   * Shows the "enable" dialog, unless the dialogs were ignored.
   *
   * @param activityContext The activity context.
   * @param packageName The package name of the app that needs to be enabled.
   * @param appName The app name that needs to be enabled.
   * @param callback The callback that responds to user's action.
   */
  static void showEnableDialog(Context activityContext, String packageName, String appName, ConciergeListener callback) {
    if (ConciergeManager.getInstance().verified) {
      return;
    }
    final Resources res = activityContext.getResources();

    String dlgTitle = String.format(res.getString(Resources2.Strings.apiconcierge_enable_dlg_title), appName);
    String dlgMsg = String.format(res.getString(Resources2.Strings.apiconcierge_enable_dlg_msg), appName);
    String okBtn = res.getString(Resources2.Strings.apiconcierge_dlg_ok_btn_lbl);

    // There is no negative button, and the dialog is not cancelable. The user can only confirm, or
    // use the neutral button if it is present.
    showDialog(DialogType.ENABLE, activityContext, packageName, callback, dlgTitle, dlgMsg, okBtn, null);
  }

  /**
   * Shows a standard dialog of type specified in the <code>type</code> argument.
   *
   * @param type The type of dialog to show. Supported types are: STARTUP, UPDATE, INSTALL, ENABLE.
   * @param activityContext The Android context for the application.
   * @param packageName The package name of the app to act on.
   * @param callback The callback that will handle user's action.
   * @param dlgTitle The dialog title.
   * @param dlgMsg The alert message.
   * @param positiveBtn The label for the positive button.
   * @param negativeBtn The label for the negative button or <code>null</code> if no negative button needed.
   */
  private static void showDialog(
      final DialogType type,
      final Context activityContext,
      final String packageName,
      final ConciergeListener callback,
      final String dlgTitle,
      final CharSequence dlgMsg,
      final String positiveBtn,
      final String negativeBtn) {

    // cancel any pending dialogs:
    if (dialog != null) {
      // Only one dialog is tracked, in the static field, so a new request replaces the previous
      // one. Dismiss can throw when the old dialog's window is gone; that is swallowed so the new
      // dialog still opens.
      try {
        dialog.dismiss();
      } catch (IllegalArgumentException ex) {
        // thrown if dialog didn't have a valid window.
      }
    }

    // Only install and update dialogs watch for the package to appear. They close themselves once
    // it is added or replaced.
    if (type == DialogType.INSTALL || type == DialogType.UPDATE) {
      /*
       * When dialog is dismissed, unregister the receiver.
       */
      final PackageChangeReceiver receiver = new PackageChangeReceiver(packageName);

      dialog = buildDialog(activityContext, packageName, callback, dlgTitle, dlgMsg, positiveBtn, negativeBtn,
        new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            try {
              // Button clicks and the package listener both dismiss the dialog, and each dismiss
              // runs this listener. unregisterReceiver throws IllegalArgumentException if the
              // receiver is already gone, so that is caught here. The finally block still runs
              // after the early return.
              activityContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException err) {
              // receiver was not registered (anymore).
              if (dialog == dialogInterface) {
                dialog = null;
              }
              /*
               * Don't let the exception propagate because it's noisy
               * and adds no benefit.
               */
              return;
            } finally {
              // The identity check stops a late dismiss of an older dialog from clearing the
              // reference to a newer one.
              if (dialog == dialogInterface) {
                dialog = null;
              }
            }
          }
        });

      // The listener dismisses whatever dialog the static field holds at event time. That dismiss
      // unregisters the receiver through the listener above.
      receiver.addListener(new PackageChangeReceiver.PackageChangeListener() {

        @Override
        public void onPackageChanged(String changedPkg) {
          // dismissing the dialog closes the receiver
          // and invokes onDismiss which was set by buildDialog above
          dialog.dismiss();
        }
      });

      /*
       * Register for event when package is installed
       * or replaced (upgraded)
       */
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
      filter.addAction(Intent.ACTION_PACKAGE_ADDED);
      // Package broadcasts carry package: URI data. A filter with no data scheme would match none
      // of them.
      filter.addDataScheme("package");

      // Registration happens only after the dismiss listener exists, so every path that closes the
      // dialog also unregisters the receiver.
      activityContext.registerReceiver(receiver, filter);

    } else {
      // not installable, just build. Once dismissed, the dialog is no longer kept.
      dialog = buildDialog(activityContext, packageName, callback, dlgTitle, dlgMsg, positiveBtn, negativeBtn,
        new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            if (dialog == dialogInterface) {
              dialog = null;
            }
          }
        });
    }
    // show() must come before findViewById below, because the message TextView exists only once
    // the dialog is shown.
    dialog.show();

    // Without LinkMovementMethod the learn-more anchor renders but ignores taps. Only the startup
    // dialog carries a link.
    if (type == DialogType.STARTUP && dlgMsg instanceof Spanned) {
      ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  /**
   * Builds the alert dialog with the specified parameters.
   *
   * <ul>
   *   <li>positive button confirms the action that it represents</li>
   *   <li>negative button cancels the original action</li>
   *   <li>dialog cannot be canceled outside (by clicking anywhere outside the dialog or by hitting the back button)</li>
   * </ul>
   *
   * @param activityContext Activity context to show on.
   * @param packageName The package name of the app to act on.
   * @param callback The callback to respond to user actions.
   * @param title The dialog title. If <code>null</code>, no title is set on the dialog.
   * @param message The dialog message.
   * @param posActionTitle The label for the positive action button.
   * @param negActionTitle The label for the negative action button. If <code>null</code>, no negative button is set for the dialog.
   * @param onDismiss If not <code>null</code>, set as the dismiss listener of the dialog.
   * @return AlertDialog
   */
  private static AlertDialog buildDialog(Context activityContext, final String packageName, final ConciergeListener callback, String title,
    CharSequence message, String posActionTitle, String negActionTitle, DialogInterface.OnDismissListener onDismiss) {
    final Context fContext = activityContext;

    // modal or install dialog:
    final AlertDialog.Builder builder = new AlertDialog.Builder(fContext);

    if (title != null) {
      builder.setTitle(title);
    }

    builder.setMessage(message);

    // The back button and outside taps do not close the dialog. The user has to pick one of its
    // buttons.
    builder.setCancelable(false);

    // positive button:
    builder.setPositiveButton(
        posActionTitle,
        new DialogInterface.OnClickListener() {

          // Clicking an AlertDialog button also dismisses it, which runs any dismiss listener set
          // below.
          public void onClick(DialogInterface dialog, int which) {
            // app selected
            callback.onConfirm(packageName);
          }
        });

    if (negActionTitle != null) {
      // negative button:
      builder.setNegativeButton(
          negActionTitle,
          new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               callback.onCancel();
            }
          });
    }

    // The neutral button is added only when verifySignatures returns true.
    if(ConciergeManager.getInstance().verifySignatures(fContext)) {
      // Dev ignore button:
      builder.setNeutralButton(
          "Dev Ignore",
          new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              // The flag is set before the callback, so from now on every show method returns
              // immediately while the flag stays set.
              ConciergeManager.getInstance().verified = true;
              callback.onIgnore();
            }
          });
    }

    // Every dialog of showDialog passes a listener that drops the static field's reference.
    if (onDismiss != null) {
      builder.setOnDismissListener(onDismiss);
    }
    return builder.create();
  }

  private enum DialogType {
    STARTUP, INSTALL, UPDATE, ENABLE
  }

  /*
   * Basic listener that ignores all events.
   */
  public static class NoOpListener implements ConciergeListener {

    @Override
    public void onConfirm(String packageName) {
      // no-op
    }

    @Override
    public void onIgnore() {
      // no-op
    }

    @Override
    public void onCancel() {
      // no-op
    }
  }

  /**
   * Represents the actions taken by the user
   * on a apiConcierge dialog displayed to them.
   */
  public interface ConciergeListener {

    /*
     * User wants to take action (e.g. install or enable)
     * on the app with the given package name.
     */
    void onConfirm(String packageName);
    /*
     * User chose to ignore the dialogs.
     */
    void onIgnore();
    /*
     * User chose to cancel the interaction.
     */
    void onCancel();
  }
}
