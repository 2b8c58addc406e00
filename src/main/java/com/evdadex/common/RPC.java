/*
 * Interprets text commands of the form action$parameters and turns them into Android dialogs, a
 * shopping-list intent or a direct result, reporting the outcome through an
 * OnAsyncTaskCompleteListener. call splits the command and dispatches on the action name. MESSAGE
 * and SELECT parse pipe-separated fields, build an AlertDialog.Builder with one shared click
 * listener, and hand off to SetContext, which picks text, choice, input, image or video content.
 * Dialog clicks turn Android's button constants into numeric result strings, and SELECT may run a
 * follow-up command or send its result to the loyalty server before the listener hears back.
 * Unknown actions and exceptions show an error message and post a DEBUG report to the server,
 * whose reply is ignored. Nothing is kept between calls: each dialog's progress dialog, selection
 * and cancel flag live in ref holders captured by its listeners.
 */
package com.evdadex.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.tools.BitmapLoader;
import com.evdadex.common.tools.ResizedVideoView;
import com.evdadex.common.tools.Youtube;
import com.evdadex.common.tools.ref;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers with no fields, so each command's dialog state exists only in the closures built
 * for it.
 */
public class RPC {
    /**
     * Takes a whole command string and forwards to the six-argument overload.
     */
    public static void call(final Context context,
                            final String caller,
                            final String command,
                            final int index,
                            final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) {
        // Splits at the first '$': "MESSAGE$Hi|Notice" becomes action "MESSAGE" and parameters
        // "Hi|Notice". A '$' at position 0 fails the > 0 test, so "$x" is not split there.
        if (command.indexOf('$') > 0)
            call(context, caller,
                    command.substring(0, command.indexOf('$')),
                    command.substring(command.indexOf('$') + 1),
                    index, listener);
        else call(context, caller, "<null>", command, index, listener);
    }

    /**
     * Dispatches on the action name, compared without regard to case. index is passed unchanged to
     * every handler and to the server queries.
     */
    public static void call(final Context context,
                            final String caller,
                            final String action,
                            final String parameters,
                            final int index,
                            final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) {
        try {
            // Only a direct call to this overload can pass an empty action, because the one-string
            // form never splits at position 0.
            if (action.length() == 0)
                CompleteProcessACTION(context, parameters, index, listener);
            else if (action.equalsIgnoreCase("MESSAGE"))
                ShowMessageACTION(context, parameters, index, listener);
            else if (action.equalsIgnoreCase("SELECT"))
                SelectMessageACTION(context, parameters, index, listener);
            else if (action.equalsIgnoreCase("ADDITEM"))
                AddShopItemACTION(context, parameters, index, listener);
            else {
                // An unrecognised action shows an error dialog, whose dismissal reaches the
                // caller's listener as a MESSAGE result, and separately files a DEBUG report with
                // the server.
                ShowMessageACTION(context, "Error - unknown action:" + action, index, listener);
                // The report's reply and its failure are both ignored, so logging does not change
                // the caller's flow.
                LoyaltyServer.ProcessStoreQuery(context, "DEBUG", "Unknown action! Caller:" + caller + " Action:" + action + " Data:" + parameters, index, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
                    @Override
                    public void onTaskCompleteSuccess(String result) {
                        // No implementation!
                    }

                    @Override
                    public void onTaskFailed(Exception e) {
                        // No implementation!
                    }
                });
            }
        } catch (Exception ex) {
            // Exceptions thrown by any handler land here, including those rethrown from the image
            // and video setup. The inner try keeps a failure during reporting from escaping call.
            try {
                // Reporting the error through MESSAGE still gives the caller's listener a result
                // after a failure.
                ShowMessageACTION(context, "Error processing command.", index, listener);
                LoyaltyServer.ProcessStoreQuery(context, "DEBUG", "Exception: " + ex.getMessage() + " Caller:" + caller + " Action:" + action + " Data:" + parameters, index, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
                    @Override
                    public void onTaskCompleteSuccess(String result) {
                        // No implementation!
                    }

                    @Override
                    public void onTaskFailed(Exception e) {
                        // No implementation!
                    }
                });
            } catch (Exception exInner) {
            }
        }
    }

    /**
     * context and index are not used here, and a null listener simply drops the result.
     */
    private static void CompleteProcessACTION(final Context context, final String parameters, final int index, final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) {
        // ==============================================
        // hands the parameters back to the listener as the result
        // ==============================================
        if (listener != null) listener.onTaskCompleteSuccess(parameters);
    }

    /**
     * A MESSAGE dialog has only a positive button, so its result is "1" when clicked and "0" when
     * cancelled; a picked choice gives its index plus 2.
     */
    private static void ShowMessageACTION(final Context context, final String parameters, final int index, final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) throws Exception {
        // One listener serves the positive button, the choice items and the cancel path, so all
        // three produce results through the same which + 2 mapping.
        DialogInterface.OnClickListener btnListener;

        // ==============================================
        // MESSAGE parameters syntax is: "<content>|caption|buttons(button1;button2...)|[options]
        // [options] syntax is: [TEXT] or [IMAGE] or [VIDEO] or [CHOICE(<item1>;<item2>;..)]
        // ==============================================
        String[] elems = parameters.split("\\|");
        // split drops trailing empty fields, so "Hello" yields one element and takes caption
        // "Attention:" and button "Ok". Input made only of '|' characters gives zero elements and
        // the message "Done".
        String msg = elems.length > 0 ? elems[0] : "Done";
        String caption = elems.length > 1 ? elems[1] : "Attention:";
        String button = elems.length > 2 ? elems[2] : "Ok";
        String[] values = null;
        // A fourth field switches the default presentation to CHOICE with ';'-separated items, so
        // "Pick|Menu|Ok|Tea;Coffee" lists Tea and Coffee. Fields after the fourth are ignored.
        if (elems.length > 3) values = elems[3].split(";");
        String command = values == null ? "TEXT" : "CHOICE";

        // ==============================================
        // extract command words if brackets are used
        // ==============================================
        if (msg.startsWith("[") && msg.indexOf(']') > 0) {
            command = msg.substring(1, msg.indexOf(']')).trim();
            msg = msg.substring(msg.indexOf(']') + 1).trim();
        }

        //==========================================
        // prepare a progress dialog
        //==========================================
        final ref<ProgressDialog> progDialog = new ref<ProgressDialog>();

        //==========================================
        // prepare values for choice
        //==========================================
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (progDialog.value != null && progDialog.value.isShowing()) progDialog.value.dismiss();
                dialog.dismiss();
                // Android's button constants are negative, so which + 2 maps positive (-1) to "1",
                // negative (-2) to "0" and neutral (-3) to "-1"; a choice's index (0 or more) gives
                // "2" or more. Cancellation is routed here as negative and also yields "0".
                String clickresult = Integer.toString(which + 2);
                RPC.CompleteProcessACTION(context, clickresult, index, listener);
            }
        };
        // setCancelable(false) blocks cancelling with the back key, so this runs when code cancels
        // the dialog, as the media progress dialogs do when the user cancels them.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                btnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        // Only a positive button is added, so a MESSAGE dialog has no negative or neutral button
        // to close with.
        builder.setPositiveButton(button, btnListener);
        builder.setCancelable(false);
        // inputControl is null because MESSAGE creates no EditText, so a bracketed [INPUT] here
        // shows just a title and the button.
        SetContext(context, builder, command, caption, msg, values, btnListener, progDialog, null);
    }

    /**
     * Works like MESSAGE but adds up to three buttons, a remembered choice, text input and an
     * optional follow-up command. The outcome is run locally, sent to the server or returned, in
     * that order of preference.
     */
    private static void SelectMessageACTION(final Context context, final String parameters, final int index, final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) throws Exception {
        DialogInterface.OnClickListener btnListener;

        // ==============================================
        // SELECT parameters syntax is:
        // "<content>|caption|btn1;btn2;btn3|value1;value2...|command"
        // [options] syntax is: [TEXT] or [IMAGE] or [VIDEO] or [INPUT] or [CHOICE]
        // ==============================================
        String[] elems = parameters.split("\\|",5);
        String msg = elems.length > 0 ? elems[0] : "Done";
        String caption = elems.length > 1 ? elems[1] : "Attention:";
        // Labels fill the positive, negative and neutral buttons in that order, and labels after
        // the third are ignored. An empty third field gives one empty positive label.
        String[] buttons = elems.length > 2 ? elems[2].split(";") : new String[]{"Ok"};
        // An empty fourth field counts as no values, which keeps the TEXT default.
        String[] values = elems.length > 3 && elems[3].length() > 0 ? elems[3].split(";") : null;
        // A blank fifth field means there is no follow-up command.
        String command = elems.length > 4 && elems[4] != null && elems[4].trim().length() > 0 ? elems[4] : null;
        String commandType = values == null ? "TEXT" : "CHOICE";

        // ==============================================
        // extract command words if brackets are used
        // ==============================================
        if (msg.startsWith("[") && msg.indexOf(']') > 0) {
            commandType = msg.substring(1, msg.indexOf(']')).trim();
            msg = msg.substring(msg.indexOf(']') + 1).trim();
        }

        //==========================================
        // prepare a progress dialog
        //==========================================
        final ref<ProgressDialog> progDialog = new ref<ProgressDialog>();

        //==========================================
        // prepare values for choice
        //==========================================
        final ref<Integer> selected = new ref<Integer>(1);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Created before the dialog so that the click listener can read the typed text. For any
        // other presentation it stays null.
        final View InputControl = commandType.equalsIgnoreCase("INPUT") ? new EditText(context) : null;
        final String commandToExecute = command;
        btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice items report which >= 0. Here they only record the selection and leave
                // the dialog open, whereas picking an item in a MESSAGE dialog closes it.
                if (which >= 0) {
                    selected.value = which + 1;
                    return;
                }
                if (progDialog.value != null && progDialog.value.isShowing()) progDialog.value.dismiss();
                dialog.dismiss();
                // Traced results: positive on an INPUT dialog gives "1|" plus the typed text.
                // Positive otherwise gives the stored choice, e.g. "3" after picking the third
                // item. Negative gives "0" and neutral gives "-1".
                String result = which == DialogInterface.BUTTON_POSITIVE && InputControl != null && InputControl instanceof TextView ?
                        "1|" + ((TextView) InputControl).getText() :
                        Integer.toString(which == DialogInterface.BUTTON_POSITIVE ? selected.value : which + 2);
                // A follow-up command replaces the result. It is dispatched as a new command with
                // caller "Local" and the same listener, so the caller hears that command's outcome
                // and result is discarded.
                if (which == DialogInterface.BUTTON_POSITIVE && commandToExecute != null) {
                    RPC.call(context, "Local", commandToExecute, index, listener);
                } else if (index >= 0) {
                    // A non-negative index sends the result to the server as a UI query, and the
                    // listener receives the server's reply instead of the local result.
                    LoyaltyServer.ProcessStoreQuery(context, "UI", result, index, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
                        @Override
                        public void onTaskCompleteSuccess(String result) {
                            listener.onTaskCompleteSuccess(result);
                        }

                        @Override
                        public void onTaskFailed(Exception ex) {
                            // On a server failure the user sees an error MESSAGE, whose dismissal
                            // then completes the listener. Exceptions from showing it are
                            // swallowed here.
                            try {
                                RPC.ShowMessageACTION(context, "Error communicating with the server.", index, listener);
                            } catch (Exception exInner) {
                                // Inifnite loop would be bad.
                            }
                        }
                    });
                } else
                    RPC.CompleteProcessACTION(context, result, index, listener);
            }
        };
        // A programmatic cancel, such as one from a media progress dialog, is reported as the
        // negative button, giving "0" either locally or in the server query.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                btnListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        // A third field made only of ';' splits into no labels. The resulting index error is
        // caught by call, which then shows "Error processing command.".
        builder.setPositiveButton(buttons[0], btnListener);
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], btnListener);
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], btnListener);
        builder.setCancelable(false);
        SetContext(context, builder, commandType, caption, msg, values, btnListener, progDialog, InputControl);
    }

    /**
     * Opens this app's shopping-list screen to add an item. The listener gets an empty string once
     * the activity is launched, and any failure becomes an error MESSAGE.
     */
    private static void AddShopItemACTION(final Context context, final String parameters, final int index, final AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String> listener) throws Exception {
        try {
            // Fields are data|type, and type defaults to UPC when it is absent.
            String[] items = parameters.split("\\|");
            String data = items.length > 0 ? items[0] : null;
            String type = items.length > 1 ? items[1] : "UPC";
            int listType = 100;
            int itemType = 22; // UPC's item type

            //==========================================
            // chec k if type/listid are suported values
            //==========================================
            if (type.equalsIgnoreCase("UPC")) {
                listType = 100;
                itemType = 22;
            } else if (type.equalsIgnoreCase("NOTE")) {
                listType = 100;
                itemType = 21;
            } else if (type.equalsIgnoreCase("TRY")) {
                listType = 100;
                itemType = 23;
            } else if (type.equalsIgnoreCase("COUPON")) {
                listType = 110;
                itemType = 11;
            } else {
                throw new Exception();
            }

            // ==============================================
            // call the shopping list activity through an Intent
            // Error is thrown if its not installed or cant be launched
            // ==============================================
            PackageManager pm = context.getPackageManager();
            Intent i = new Intent();
            i.setAction("com.evdadex.shopper.lists");
            // Setting the package limits resolution to activities inside this app, so another
            // app's handler for the same action is never picked.
            i.setPackage(context.getPackageName());
            String extras = "action=add;list=" + listType + ";type=" + itemType + ";upc=" + data;
            i.putExtra("call.params", extras);

            //==============================================
            // Throws an exception if no activity can handle the intent
            //==============================================
            if (pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) == null)
                throw new Exception();
            context.startActivity(i);

            // Success is reported right after launch with an empty result, and nothing from the
            // launched screen comes back.
            CompleteProcessACTION(context, "", index, listener);
        } catch (Exception exo) {
            // The error MESSAGE completes the listener when it is dismissed. If showing it throws,
            // the exception goes up to call.
            ShowMessageACTION(context, "Error adding item to shopping list.", index, listener);
        }
    }

    // PRIVATE SECTION
    // ============================================

    private static void SetContext(final Context context, final AlertDialog.Builder builder, final String commandType, final String caption, final String content, final String[] values, final DialogInterface.OnClickListener buttonListener, final ref<ProgressDialog> progDialog, final View inputControl) throws Exception {
        //==========================================
        // decide how to assign content to the dialog
        //==========================================
        if (commandType.equalsIgnoreCase("CHOICE"))
            SetChoiceContent(builder, caption, content, values, buttonListener);
        else if (commandType.equalsIgnoreCase("INPUT"))
            SetInputContent(context, builder, caption, content, values, inputControl);
        else if (commandType.equalsIgnoreCase("IMAGE"))
            SetImageContent(context, builder, caption, content, progDialog);
        else if (commandType.equalsIgnoreCase("VIDEO"))
            SetVideoContent(builder, caption, content, progDialog);
        else
            SetTextContent(builder, caption, content);
    }

    /**
     * Every presentation word that SetContext does not recognise, TEXT included, ends here as a
     * plain message dialog.
     */
    private static void SetTextContent(AlertDialog.Builder builder, String caption, String content) {
        builder.setMessage(content);
        builder.setTitle(caption);
        builder.show();
    }

    /**
     * Caption and content share the title and are joined by a newline only when both are
     * non-empty, so "Menu" and "Pick one" give "Menu\nPick one".
     */
    private static void SetChoiceContent(AlertDialog.Builder builder, final String caption, final String content, final String[] values, DialogInterface.OnClickListener btnListener) {
        // With no items or no listener the method returns before show, so no dialog appears and
        // the listener is not called.
        if (values == null || btnListener == null) return;
        builder.setTitle(caption + ((caption.length() > 0 && content.length() > 0) ? "\n" : "") + content);
        // Item 0 starts checked, and each tap calls the shared listener with that item's index.
        if (values != null) builder.setSingleChoiceItems(values, 0, btnListener);
        builder.show();
    }

    /**
     * Sets up the EditText created by SelectMessageACTION from flag words in values, then shows
     * the dialog with the keyboard requested.
     */
    private static void SetInputContent(final Context context, AlertDialog.Builder builder, String caption, String content, String[] values, View InputControl) {
        builder.setTitle(caption);
        if (InputControl != null && InputControl instanceof EditText) {
            List<String> valList = new ArrayList<String>();
            int inputType;
            // Flags are compared after upper-casing, and List.contains matches whole words, so
            // "datetime" matches DATETIME and not TIME.
            if (values != null) for (int i = 0; i < values.length; i++)
                valList.add(values[i].toUpperCase());
            // Only one input class is chosen, checked in the order TIME, DATE, DATETIME, PHONE,
            // NUMBER/DECIMAL and then text. For example, values "PHONE;NUMBER" give a phone
            // keyboard.
            if (valList.contains("TIME")) inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
            else if (valList.contains("DATE")) inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
            else if (valList.contains("DATETIME")) inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL;
            else if (valList.contains("PHONE")) inputType = InputType.TYPE_CLASS_PHONE;
            else if (valList.contains("NUMBER") || valList.contains("DECIMAL")) {
                // DECIMAL wins over NUMBER when both are present, and SIGNED can be added to
                // either, so "NUMBER;SIGNED" allows a minus sign.
                inputType = (valList.contains("DECIMAL")) ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_CLASS_NUMBER;
                if (valList.contains("SIGNED")) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            } else {
                // Text flags combine freely, and with no flags at all the field is plain text.
                inputType = valList.contains("CAP") ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : InputType.TYPE_CLASS_TEXT;
                if (valList.contains("AUTOCORRECT")) inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                if (valList.contains("MULTILINE")) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                if (valList.contains("NOSUGGESTIONS")) inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                if (valList.contains("EMAIL")) inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                if (valList.contains("ADDRESS")) inputType |= InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                if (valList.contains("PASSWORD")) inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            EditText texty = (EditText) InputControl;
            texty.setInputType(inputType);
            // Content splits at the last newline into message and hint: "Enter the code\nfrom your
            // receipt\nCode" shows two lines of message and the hint "Code".
            if (content.indexOf('\n') >= 0) {
                String field1 = content.substring(0, content.lastIndexOf('\n'));
                String field2 = content.substring(content.lastIndexOf('\n') + 1);
                builder.setMessage(field1);
                texty.setHint(field2);
            } else {
                texty.setHint(content);
            }
        }
        // With a null control no view is set, leaving a dialog with just its title and buttons.
        builder.setView(InputControl);
        AlertDialog dialog = builder.create();
        try {
            // Asks for the soft keyboard to appear together with the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception ex) {
            // not critical if the dialog has no window
        }
        dialog.show();
    }

    /**
     * Shows a cancelable progress dialog while the image loads, then shows the alert with the
     * picture. Cancelling the progress dialog cancels the alert, which reports the negative
     * result.
     */
    private static void SetImageContent(final Context context, AlertDialog.Builder builder, final String caption, final String content, final ref<ProgressDialog> progDialog) throws Exception {
        builder.setTitle(caption);
        final AlertDialog dialog = builder.create();
        try {
            // Set once the user cancels the progress dialog, after which load callbacks return
            // without showing anything.
            final ref<Boolean> canceled = new ref(false);
            DialogInterface.OnCancelListener progDialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelledProgress) {
                    canceled.value = true;
                    dialog.cancel();
                }
            };
            // The last two arguments make the progress dialog indeterminate and cancelable, so the
            // user can abandon a slow download.
            progDialog.value = ProgressDialog.show(dialog.getContext(), "Please wait ...", "Retrieving data ...", true, true);
            progDialog.value.setOnCancelListener(progDialogCancelListener);
            Handler m_handler = new Handler();
            ImageView picture = new ImageView(context);
            dialog.setView(picture);
            // If the progress dialog is still up when the alert appears, a posted runnable
            // replaces it with a fresh one shown after the alert. The load callback dismisses
            // progress before showing the alert, and the runnable then does nothing.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    // handle conflicts between caceling/downloading the picture
                    m_handler.post(new Runnable() {
                        public void run() {
                            if (!progDialog.value.isShowing()) return;
                            progDialog.value.dismiss();
                            progDialog.value = ProgressDialog.show(dialog.getContext(), "Please wait ...", "Retrieving data ...", true, true);
                            progDialog.value.setOnCancelListener(progDialogCancelListener);
                        }
                    });
                }
            });
            // Replaces the listener set just above with a wrapper that runs the same cancel logic.
            progDialog.value.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progDialogCancelListener.onCancel(dialog);
                }
            });

            //==============================================
            // decide if item id or URL has been provided
            //==============================================
            String imageURL = !(content.contains(":") || content.contains("/") || content.contains("\\")) ?
                    LoyaltyServer.GetItemImageURL(content, 0, 0, -1) :
                    content;

            //==============================================
            // the first empty result is skipped; later results show the dialog
            //==============================================
            final ref<Boolean> first = new ref(true);
            // Content with no ':', '/' or '\' was treated above as an item id and turned into a
            // URL by LoyaltyServer, while anything else is used as given. The loader may call done
            // more than once.
            BitmapLoader.loadBitmap(context, imageURL, picture, new BitmapLoader.DownloadCompleteListener() {
                @Override
                public void done(Bitmap image) {
                    if (canceled.value) return;
                    // A null image is skipped on the first callback only. A later null still
                    // dismisses progress and shows the alert, just without a picture.
                    if (image == null) if (first.value) {
                        first.value = false;
                        return;
                    }
                    // Progress is dismissed before the alert is shown, so the alert becomes the
                    // visible window.
                    progDialog.value.dismiss();
                    dialog.show();
                    if (image != null) picture.setImageBitmap(image);
                }
            });

        } catch (Exception exc) {
            // On a setup failure the progress dialog is closed if it exists, and the exception is
            // rethrown so that call shows its error message.
            if (progDialog.value != null) progDialog.value.dismiss();
            else dialog.cancel();
            throw exc;
        }
    }

    /**
     * Plays either a YouTube video, whose streams are looked up asynchronously, or any other URL
     * directly in a video view inside the alert. A cancelable progress dialog covers preparation
     * and retries.
     */
    private static void SetVideoContent(AlertDialog.Builder builder, final String caption, String content, final ref<ProgressDialog> progDialog) throws Exception {
        builder.setTitle(caption);
        final AlertDialog dialog = builder.create();
        try {
            // Set when the progress dialog is cancelled. The show-time runnable, the stream
            // callback and the error retry all check it and stop.
            final ref<Boolean> canceled = new ref(false);
            DialogInterface.OnCancelListener progDialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface cancelledProgress) {
                    canceled.value = true;
                    dialog.cancel();
                }
            };
            progDialog.value = ProgressDialog.show(dialog.getContext(), "Please wait ...", "Retrieving media info ...", true, true);
            progDialog.value.setOnCancelListener(progDialogCancelListener);
            Handler m_handler = new Handler();
            final ResizedVideoView video = new ResizedVideoView(dialog.getContext());
            video.setZOrderOnTop(true);
            dialog.setView(video);
            // Counts playback retries. It selects which stream URL Youtube.getURL returns and
            // appears in the retry progress text.
            final ref<Integer> attemptNo = new ref(0);
            // After the alert appears, a posted runnable replaces the progress dialog with a new
            // one so it shows again above the alert, unless the user has already cancelled.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {

                    // handle conflicts between caceling/running
                    m_handler.post(new Runnable() {
                        public void run() {
                            if (canceled.value) return;
                            progDialog.value.dismiss();
                            progDialog.value = ProgressDialog.show(dialog.getContext(), "Please wait ...", "Retrieving data ..." + (attemptNo.value == 0 ? "" : ("(retry #" + attemptNo.value + "1)")), true, true);
                            progDialog.value.setOnCancelListener(progDialogCancelListener);
                        }
                    });
                }
            });
            // Preparation finishing is the point where progress closes without cancelling
            // anything.
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progDialog.value.dismiss();
                }
            });
            // Content with no ':', '/' or '\' is taken as a YouTube video id and built into a
            // watch URL, so "abc123" ends in "watch?v=abc123". Anything else is used as given.
            String url = !(content.contains(":") || content.contains("/") || content.contains("\\")) ?
                    "http://www.youtube.com/watch?v=" + content :
                    content;
            // Upper-casing with Locale.ENGLISH keeps the match independent of the device language,
            // and the > 0 test requires text before ".YOUTUBE.".
            if (url.toUpperCase(Locale.ENGLISH).indexOf(".YOUTUBE.") > 0) {
                // The task receives the id extracted from the URL. Its result maps formats to
                // streams, and null is treated as video info being unavailable.
                new Youtube.ExtractStreamsTask() {
                    @Override
                    protected void onPostExecute(LinkedHashMap<Youtube.Format, Youtube.VideoStream> pResult) {
                        super.onPostExecute(pResult);
                        try {
                            if (canceled.value) return;
                            if (pResult == null) throw new Exception("Video info not available!");

                            // preferred YouTube stream format
                            int formatId = 18;

                            // Format 18 is the one asked for. The returned format is used for
                            // every URL lookup below, and a negative value aborts with an error
                            // toast.
                            int format = Youtube.getClosestFormat(pResult, formatId);
                            if (format < 0) throw new Exception("Invalid video format!");
                            // A playback error triggers a retry: attemptNo goes up, a retry
                            // progress dialog appears, and the URL for that attempt is played. A
                            // null URL ends with a toast. Returning true marks the error as
                            // handled for MediaPlayer.
                            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    if (canceled.value) return true;
                                    try {
                                        String streamUrl;
                                        attemptNo.value++;
                                        progDialog.value.dismiss();
                                        progDialog.value = ProgressDialog.show(dialog.getContext(), "Please wait ...", "Retrieving data ..." + ((attemptNo.value == 0) ? "" : "(retry #" + attemptNo.value + ")"), true, true);
                                        progDialog.value.setOnCancelListener(progDialogCancelListener);

                                        streamUrl = Youtube.getURL(pResult, format, attemptNo.value);
                                        if (streamUrl == null) throw new Exception("Video format not supported!");
                                        video.setVideoURI(Uri.parse(streamUrl));
                                        video.requestFocus();
                                        video.start();
                                    } catch (Exception ex) {
                                        // cancel() rather than dismiss() runs the cancel listener,
                                        // which sets canceled and closes the video dialog.
                                        progDialog.value.cancel();
                                        Toast.makeText(dialog.getContext().getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                    return true;
                                }
                            });

                            // The first play uses attemptNo 0. The size of the stream behind this
                            // URL is passed to the view before playback starts.
                            String videoUrl = Youtube.getURL(pResult, format, attemptNo.value);
                            if (videoUrl == null) throw new Exception("Invalid video format!");
                            Youtube.Size size = Youtube.getSize(pResult, videoUrl);
                            video.setVideoSize(size.width, size.height);
                            video.setVideoURI(Uri.parse(videoUrl));
                            video.requestFocus();
                            video.start();
                            // The alert is shown only after playback has started, and showing it
                            // triggers the runnable posted in the show listener.
                            dialog.show();
                        } catch (Exception ex) {
                            // A failure here cancels progress, which in turn cancels the alert,
                            // and the exception message appears as a short toast.
                            progDialog.value.cancel();
                            Toast.makeText(dialog.getContext().getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(Youtube.extractVideoId(url));
            } else {
                // Direct URLs get no retry: any playback error cancels progress and, through its
                // listener, the alert.
                video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        progDialog.value.cancel();
                        return true;
                    }
                });
                video.setVideoURI(Uri.parse(url));
                video.requestFocus();
                video.start();
                dialog.show();
            }
        } catch (Exception exc) {
            // Setup failures close progress or the alert and rethrow, so call can show its error
            // message.
            if (progDialog.value != null) progDialog.value.cancel();
            else dialog.cancel();
            throw exc;
        }
    }

}
