/*
 * Builds and shows a dialog that adds a tag to a destination email, while suggesting existing tags
 * from the content provider. Typing restarts a cursor loader whose filter is the current text, and
 * onLoadFinished turns each returned tag into a clickable div that copies that tag back into the
 * text field. A TextWatcher keeps the input to lowercase letters and digits. The positive button
 * sends valid text through NetworkExecutor and reports the result to the caller's callback. A
 * content observer on the tags URI toggles the progress bar, and onDestroy removes the loader and
 * the observer when a button is pressed, the dialog is cancelled, or, on API 17 and up, it is
 * dismissed.
 */
package com.velnenor.sonymap.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.GaeCommunication;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.SignInData;
import com.velnenor.sonymap.cloudapi.user.EmailResult;
import com.velnenor.sonymap.provider.ProviderContract;
import com.velnenor.sonymap.ui.layout.DivLayout;
import com.velnenor.sonymap.ui.layout.DivLayoutUtils;
import com.velnenor.sonymap.utils.Callback;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.LoadingNotifier;

import io.incubation.smartoffice.R;

import java.util.Locale;

public class AddTagDialogHelper implements LoaderManager.LoaderCallbacks<Cursor>,
        LoadingNotifier.OnLoadingNotifier,
        DivLayoutUtils.DivClickCallbacks<String> {
    /**
     * Loader id shared by restartLoader, destroyLoader and the switch in the loader callbacks.
     */
    private final static int TAG_SUGGESTION_LOADER_ID = 1;
    private Activity mAct;
    private View mMainView;
    private EditText mEditText;
    private ProgressBar mProgressBar;
    /**
     * Registered in the constructor and unregistered in onDestroy; its callback is
     * onLoadingNotifier.
     */
    private ContentObserver mTagsLoadingObserver;
    private ApplicationContext mAppCtx;

    public AddTagDialogHelper(final Activity act, final String destinationEmail,
            final Callback<Boolean> callback) {
        mAct = act;
        mAppCtx = new ApplicationContext(act);

        GATracker.trackScreen(act, "/SonyMap/AddTagDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        mTagsLoadingObserver = LoadingNotifier.registerContentObserver(act,
                LoadingNotifier.Notifiers.TAGS_URI, this);

        mMainView = act.getLayoutInflater().inflate(R.layout.add_tag_dialog, null);
        mEditText = (EditText) mMainView.findViewById(R.id.tag_name);
        mEditText.setSelection(mEditText.getText().length());
        // Shown as the "tag as" name when there is no sign-in data or no email result.
        String loggedInEmail = "-";
        SignInData loginData = GaeCommunication.getInstance(mAppCtx).getSignInData();
        if (loginData != null) {
            EmailResult res = loginData.getSignInResult().getEmailResult();
            if (res != null) {
                loggedInEmail = res.getEmail();
            }
        }
        TextView textView = (TextView) mMainView.findViewById(R.id.tag_as_name);
        textView.setText(act.getString(R.string.sonymap_tag_add_tag_as, loggedInEmail));
        mProgressBar = (ProgressBar) mMainView.findViewById(R.id.tag_progress);

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
                // Suggestions reload only for empty or already valid text. Invalid intermediate
                // text is corrected by afterTextChanged, and that correction fires this callback
                // again with the fixed text.
                if (s.length() == 0 || s.toString().matches("^[a-z0-9]+$")) {
                    Bundle extras = new Bundle();
                    extras.putString("s", s.toString());
                    mAct.getLoaderManager().restartLoader(TAG_SUGGESTION_LOADER_ID, extras, AddTagDialogHelper.this);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                int slen = s.length();
                // Example: pasting "Foo " lowercases and trims to "foo", which matches the
                // pattern, so the whole content is replaced. The replacement re-enters this
                // watcher with valid text.
                if (slen > 0 && !s.toString().matches("^[a-z0-9]+$")) {
                    // Fix input if easily fixable
                    // (e.g. pasting something with UPPER CASE)
                    String newTxt = s.toString().toLowerCase(Locale.ROOT).trim();
                    if (newTxt.matches("^[a-z0-9]+$")) {
                        s.delete(0, slen);
                        s.insert(0, newTxt);
                        slen = s.length();
                    }
                }
                // Text that is still invalid, such as "a-b", loses its last character with a
                // toast. The deletion re-enters the watcher, so "a-b" becomes "a-" and then "a",
                // removing one character per pass until the text matches or is empty.
                if (slen > 0 && !s.toString().matches("^[a-z0-9]+$")) {
                    Toast.makeText(mAct, R.string.sonymap_tag_error_message, Toast.LENGTH_SHORT).show();
                    s.delete(s.length() - 1, s.length());
                }
            }
        });
        // The initial load with an empty filter fills the suggestions before the user types
        // anything.
        Bundle extras = new Bundle();
        extras.putString("s", "");
        act.getLoaderManager().restartLoader(TAG_SUGGESTION_LOADER_ID, extras, this);

        builder.setView(mMainView).setTitle(
                act.getString(R.string.sonymap_tag_add_title, destinationEmail));
        builder = builder.setPositiveButton(R.string.sonymap_tag_add_tag,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        String text = mEditText.getText().toString();
                        // Re-checked here because the field can still be empty. Invalid or empty
                        // text opens an error dialog instead of sending anything.
                        if (!TextUtils.isEmpty(text) && text.matches("^[a-z0-9]+$")) {
                            NetworkExecutor.getInstance().addTagAsync(mAppCtx, text, destinationEmail, callback);
                        } else {
                            FeedbackDialog.show(mAct, R.string.sonymap_tag_error,
                                    R.string.sonymap_tag_error_message,
                                    "TagTextErrorDialog", true, null, null);
                        }
                        // Cleanup runs after either branch, so the loader and observer are
                        // released whether or not a tag was sent.
                        onDestroy();
                    }
                }
        );

        builder = builder.setNegativeButton(R.string.sonymap_tag_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        onDestroy();
                    }
                }
        );
        builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDestroy();
            }
        });
        // Below API 17 no dismiss listener is set; the two buttons and the cancel listener run
        // onDestroy.
        DialogUtil.setOnDismissListenerV17Api(builder, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDestroy();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Selecting all text lets the first keystroke replace the current content.
        mEditText.selectAll();
        // The listener is attached before requestFocus, so the focus gained there already forces
        // the soft keyboard to show for the dialog window.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    dialog.getWindow().setSoftInputMode(WindowManager
                            .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mEditText.requestFocus();
    }

    /**
     * No reference is kept. The instance stays reachable through the listeners it registered on
     * the dialog, the text field and the loader manager.
     */
    public static void launchNewAddTagDialog(Activity act, String destinationEmail, Callback<Boolean> callback) {
        new AddTagDialogHelper(act, destinationEmail, callback);
    }

    /**
     * Releases the loader and the content observer. Buttons, cancel and dismiss all call it.
     */
    private void onDestroy() {
        mAct.getLoaderManager().destroyLoader(TAG_SUGGESTION_LOADER_ID);
        mAct.getContentResolver().unregisterContentObserver(mTagsLoadingObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case TAG_SUGGESTION_LOADER_ID:
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Load created");
                }
                final String filter = args.getString("s");
                // The filter becomes an extra path segment with inexact=true. For example, typing
                // "ab" queries TAGS_URI/ab?inexact=true.
                loader = new CursorLoader(mAct, ProviderContract.Tags.TAGS_URI.buildUpon()
                        .appendPath(filter)
                        .appendQueryParameter("inexact", Boolean.toString(true)).build(),
                        null, null, null, null);
                break;
            default:
                break;
        }
        // Null is returned for any id other than the tag suggestion loader.
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case TAG_SUGGESTION_LOADER_ID:
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "Load finished");
                }
                LayoutInflater inflater = LayoutInflater.from(mAct);
                DivLayout itemsContent = (DivLayout) mMainView.findViewById(
                        R.id.tag_items_content);
                // The div area is rebuilt from scratch on every load: a two-line layout, a "Tags"
                // header, one clickable div per tag row, then a spacer.
                itemsContent.removeAllViews();
                itemsContent.setNumberOfLines(2);
                DivLayoutUtils.addDiv(itemsContent, inflater, "Tags",
                        DivLayoutUtils.DivColor.INFO, null);
                if (cursor != null) {
                    // The column index is looked up once per cursor and reused for every row.
                    int colTag = cursor.getColumnIndex("tag");
                    while (cursor.moveToNext()) {
                        String tag = cursor.getString(colTag);

                        DivLayoutUtils.addDiv(itemsContent, inflater, tag,
                                DivLayoutUtils.DivColor.TAG_CLICKABLE, this);
                    }
                }
                // The spacer is a full-width, invisible div that ends the last line without
                // showing anything.
                View v = DivLayoutUtils.addDiv(itemsContent, inflater,"Spacer",
                        DivLayoutUtils.DivColor.INFO, null);
                v.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                v.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {

    }

    @Override
    public void onLoadingNotifier(final boolean isLoading) {
        // Invisible rather than gone, so the progress bar keeps its space and the layout does not
        // shift.
        mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDivClickDone(View divView, String divContent) {
        // setText fires the TextWatcher, so picking a suggestion also reloads suggestions filtered
        // by that tag. The caret then moves to the end of the text.
        mEditText.setText(divContent);
        mEditText.setSelection(mEditText.getText().length());
    }
}
