package com.velnenor.sonymap.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velnenor.debug.Debug;

import io.incubation.smartoffice.R;

/**
 * Method for showing dialogs with high configurability and reusability.
 */
public class FeedbackDialog {

    /**
     * Same functionality as show().
     * @param context The parent context
     * @param titleID The id for the string that contains the title
     * @param messageID The id for the string that contains the message
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param fallbackToToast If it should fallback to a toast if a dialog is not shown.
     * @param okAction The action that takes place when the user selects "ok". Can be null.
     * @param cancelAction The action that takes place when the dialog is cancelled. Can be null.
     * @return If a dialog was shown.
     */
    public static boolean show(Context context, int titleID, int messageID, String checkBoxText,
            boolean fallbackToToast, Runnable okAction, Runnable cancelAction) {
        // Routes okAction to the positive button and cancelAction to back or outside-touch
        // cancelling.
        String okString = context.getString(R.string.sonymap_ok);
        String title = context.getString(titleID);
        String message = context.getString(messageID);
        return show(context, title, message, okString, null, null, okAction, null, null,
                cancelAction, checkBoxText, fallbackToToast);
    }

    /**
     * Same functionality as show().
     * @param context The parent context
     * @param titleID The id for the string that contains the title
     * @param messageID The id for the string that contains the message
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param fallbackToToast If it should fallback to a toast if a dialog is not shown.
     * @return If a dialog was shown.
     */
    public static boolean showDone(Context context, int titleID, int messageID, String checkBoxText,
            boolean fallbackToToast) {
        String doneString = context.getString(R.string.sonymap_done);
        String title = context.getString(titleID);
        String message = context.getString(messageID);
        // Only a positive "done" button, with no actions, so clicking it only dismisses the dialog
        // and may store the checkbox opt-out.
        return show(context, title, message, doneString, null, null, null, null, null, null,
                checkBoxText, fallbackToToast);
    }

    /**
     * Same functionality as show().
     * @param context The parent context
     * @param title The string that should be displayed as the title
     * @param message The string that should be displayed as the message
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param okAction An action that take place when the user selects "ok". Can be null.
     * @return If a dialog was shown.
     */
    public static boolean show(Context context, String title, String message,
            String checkBoxText, Runnable okAction) {
        // Falls back to a toast by default when no dialog can be shown.
        return show(context, title, message, checkBoxText, true, okAction);
    }

    /**
     * Same functionality as show().
     * @param context The parent context
     * @param title The string that should be displayed as the title
     * @param message The string that should be displayed as the message
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param fallbackToToast If it should fallback to a toast if a dialog is not shown.
     * @param okAction An action that take place when the user selects "ok". Can be null.
     * @return If a dialog was shown.
     */
    public static boolean show(Context context, CharSequence title, CharSequence message,
            String checkBoxText, boolean fallbackToToast, Runnable okAction) {
        CharSequence okString = context.getString(R.string.sonymap_ok);
        // The OK label goes in the neutral slot with no positive button, and okAction runs both on
        // that button and when the dialog is cancelled.
        return show(context, title, message, null, okString, null, null, okAction, null,
                okAction, checkBoxText, fallbackToToast);
    }

    /**
     * Display and configure the content of a dialog.<br>
     * If a dialog should not be shown a configurable fallback toast will be shown instead.
     * @param context The parent context
     * @param title The string that should be displayed as the title
     * @param message The string that should be displayed as the message
     * @param positiveLabel The label to be used for the option "positive".
     * Can be set to null to not show the button.
     * @param neutralLabel The label to be used for the option "neutral".
     * Can be set to null to not show the button.
     * @param negativeLabel The label to be used for the option "negative".
     * Can be set to null to not show the button.
     * @param positiveAction The action that takes place when "positive" option is selected.
     * Can be null.
     * @param neutralAction The action that takes place when "neutral" option is selected.
     * Can be null.
     * @param negativeAction The action that takes place when "negative" option is selected.
     * Can be null.
     * @param cancelAction The action that takes place when the dialog is cancelled in another way
     * then from one of the three main options. Can be null.
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param fallbackToToast If it should fallback to a toast if a dialog is not shown.
     * @return If a dialog was shown.
     */
    public static boolean show(Context context, CharSequence title, CharSequence message,
            CharSequence positiveLabel, CharSequence neutralLabel, CharSequence negativeLabel,
            Runnable positiveAction, Runnable neutralAction, Runnable negativeAction,
            Runnable cancelAction, String checkBoxText, boolean fallbackToToast) {
        boolean dialogShown = false;
        try {
            // False for non-Activity contexts, finishing activities, or a key the user already
            // opted out of.
            if (shouldShowDialog(context, checkBoxText)) {
                getDialog(context, title, message, positiveLabel, neutralLabel, negativeLabel,
                        checkBoxText, positiveAction, neutralAction, negativeAction,
                        cancelAction).show();
                // Cleared so the toast appears only when no dialog was shown.
                fallbackToToast = false;
                dialogShown = true;
            }
        } catch (IllegalArgumentException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(FeedbackDialog.class, e);
            }
        }
        if (fallbackToToast) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return dialogShown;
    }

    /**
     * Creates and configure the dialog that will be shown.
     * @param context The parent context
     * @param title The string that should be displayed as the title
     * @param message The string that should be displayed as the message
     * @param positiveLabel The label to be used for the option "positive".
     * Can be set to null to not show the button.
     * @param neutralLabel The label to be used for the option "neutral".
     * Can be set to null to not show the button.
     * @param negativeLabel The label to be used for the option "negative".
     * Can be set to null to not show the button.
     * @param checkBoxText Preference key for not showing the dialog again. If null no check box
     * is displayed.
     * @param positiveAction The action that takes place when "positive" option is selected.
     * Can be null.
     * @param neutralAction The action that takes place when "neutral" option is selected.
     * Can be null.
     * @param negativeAction The action that takes place when "negative" option is selected.
     * Can be null.
     * @param cancelAction The action that takes place when the dialog is cancelled in another way
     * then from one of the three main options. Can be null.
     */
    private static AlertDialog getDialog(final Context context, CharSequence title,
            CharSequence message, CharSequence positiveLabel, CharSequence neutralLabel,
            CharSequence negativeLabel, final String checkBoxText, final Runnable positiveAction,
            final Runnable neutralAction, final Runnable negativeAction,
            final Runnable cancelAction) {
        // Always inflated so the button listeners can read the checkbox; it is attached to the
        // dialog only when checkBoxText is non-null, so otherwise the user cannot tick it.
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.checkbox_with_description, null);
        final CheckBox checkbox =
                (CheckBox) contentView.findViewById(R.id.checkbox_with_description_checkbox);
        // Cancelling covers back and outside touches; button clicks dismiss rather than cancel, so
        // cancelAction does not run for them.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(
                message).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelAction != null) {
                    cancelAction.run();
                }
            }
        });

        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The opt-out is stored before the action runs, so it is saved even if the
                    // action throws.
                    if (checkbox.isChecked()) {
                        disableShowDialog(context, checkBoxText);
                    }
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                }
            });
        }
        if (neutralLabel != null) {
            builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkbox.isChecked()) {
                        disableShowDialog(context, checkBoxText);
                    }
                    if (neutralAction != null) {
                        neutralAction.run();
                    }
                }
            });
        }
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkbox.isChecked()) {
                        disableShowDialog(context, checkBoxText);
                    }
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                }
            });
        }

        // Without a key there is nowhere to store the opt-out, so the checkbox is not shown.
        if (checkBoxText != null) {
            builder.setView(contentView);
        }

        return builder.create();
    }

    /**
     * Marks the key as "do not show again"; shouldShowDialog treats true as opted out.
     */
    private static void disableShowDialog(Context context, String forId) {
        SharedPreferences.Editor e = SharedPrefsUtils.getPrefs(context).edit();
        e.putBoolean(forId, true);
        // apply() writes in the background, but the in-memory value is updated at once, so a
        // following shouldShowDialog already sees it.
        e.apply();
    }

    private static boolean shouldShowDialog(Context context, String forId) {
        boolean result = false;
        // Only an Activity can host the dialog; any other context returns false and leads to the
        // toast fallback.
        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                // A null key means the dialog cannot be suppressed and is always shown.
                if (forId == null) {
                    result = true;
                } else {
                    SharedPreferences prefs = SharedPrefsUtils.getPrefs(context);
                    result = !prefs.getBoolean(forId, false);
                }
            }
        }
        return result;
    }

}
