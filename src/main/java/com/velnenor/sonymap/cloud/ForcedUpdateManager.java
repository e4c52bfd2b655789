package com.velnenor.sonymap.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.forcedupdate.ConfigApi;
import com.velnenor.sonymap.cloud.forcedupdate.ForcedUpdateResponse;
import com.velnenor.sonymap.utils.DevDomainHelper;

import io.incubation.smartoffice.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Helper methods for forced updates.
 */
public class ForcedUpdateManager {

    private static final Class TAG = ForcedUpdateManager.class;

    private ForcedUpdateManager() {
    }

    /**
     * Asynchronously check if a forced update is needed.
     *
     * @param listener listener to be called if an update is needed. If forced update server
     *                 responded with an error or app does not need to be updated,
     *                 listener will not be called.
     */
    public static void checkUpdateStatusAsync(Listener listener) {
        // The thread-pool executor keeps this check from waiting behind other AsyncTasks queued on
        // the default serial executor.
        new CheckUpdateStatusTask(listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A fragment that displays a dialog with information about missing updates. Invoking
     * {@link #show(FragmentManager, ForcedUpdateResponse)} will automatically add the returned
     * ForceUpdateResponse object to the dialog.
     */
    public static class ForcedUpdateDialogFragment extends DialogFragment {

        private static final String TITLE = "title";
        private static final String MESSAGE = "message";
        private static final String POSITIVE_TEXT = "positive_text";
        private static final String POSITIVE_LINK = "positive_link";

        /**
         * Show a dialog fragment that displays the forced update information.
         *
         * @param fragmentManager fragment manager to use for showing the dialog. Typically
         *                        one would call getSupportFragmentManager() to get hold of the
         *                        fragment manager.
         * @param response response received from the forced update server, containing
         *                 information about the forced update.
         */
        public static void show(FragmentManager fragmentManager, ForcedUpdateResponse response) {
            // The values travel in the arguments bundle so they are still there when the framework
            // recreates the fragment, for example after a rotation.
            ForcedUpdateDialogFragment fragment = new ForcedUpdateDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(TITLE, response.dialogTitle);
            bundle.putString(MESSAGE, response.dialogMessage);
            bundle.putString(POSITIVE_TEXT, response.positiveText);
            bundle.putString(POSITIVE_LINK, response.positiveLink);
            fragment.setArguments(bundle);
            // show() throws IllegalStateException once the host has saved its state. In that case
            // the dialog is simply not shown.
            try {
                fragment.show(fragmentManager, "update_dialog");
            } catch (IllegalStateException e) {
                // ignore state loss
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getArguments().getString(TITLE));
            // The message is parsed as HTML. Links in it only become clickable after onStart sets
            // a movement method on the message view.
            builder.setMessage(Html.fromHtml(getArguments().getString(MESSAGE)));
            // This button has no listener. Pressing it dismisses the dialog, and onDismiss then
            // finishes the activity.
            builder.setNegativeButton(R.string.sonymap_close_app, null);
            builder.setOnDismissListener(this);

            String positiveText = getArguments().getString(POSITIVE_TEXT);
            final String positiveLink = getArguments().getString(POSITIVE_LINK);
            // The positive button is added only when both its text and its link are non-empty.
            // Otherwise closing the app is the only choice.
            if (!TextUtils.isEmpty(positiveText) && !TextUtils.isEmpty(positiveLink)) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicking a button also dismisses the dialog, so the activity finishes
                        // right after the link is launched.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(positiveLink));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
            // Back presses and outside touches do not dismiss the dialog. The user can leave only
            // through a button.
            setCancelable(false);

            return builder.create();
        }

        @Override
        public void onStart() {
            // super.onStart() shows the dialog, so the message view can be looked up only after
            // this call.
            super.onStart();
            // enable html links in dialog
            TextView messageText = (TextView) getDialog().findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setMovementMethod(new LinkMovementMethod());
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            // Every dismissal finishes the host activity, including the positive button. The null
            // check covers a fragment that is already detached.
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Listener for forced updates.
     */
    public interface Listener {
        /**
         * Called to indicate that an update should be done. Optionally display a prompt to
         * the user. If the user declines the update, finish the activity.
         *
         * @param forcedUpdateResponse received from forced update server.
         */
        void onForcedUpdate(ForcedUpdateResponse forcedUpdateResponse);
    }

    /**
     * Fetches the forced-update config off the main thread. Server errors, non-2xx codes, empty
     * bodies and IOExceptions all end as null, and a null result never reaches the listener.
     */
    private static class CheckUpdateStatusTask
            extends AsyncTask<Void, Void, ForcedUpdateResponse> {

        private final Listener mListener;

        public CheckUpdateStatusTask(Listener listener) {
            mListener = listener;
        }

        @Override
        protected ForcedUpdateResponse doInBackground(Void... params) {
            ConfigApi configApi = createApi();
            Call<ForcedUpdateResponse> config;
            if (Debug.DEBUGMODE) {
                // Both endpoints are called with 62, the same value onPostExecute compares as this
                // build's version.
                config = configApi.getAndroidDebug(62);
            } else {
                config = configApi.getAndroid(62);
            }
            Response<ForcedUpdateResponse> updateResponseResponse;
            try {
                updateResponseResponse = config.execute();
                // A non-2xx response falls through to the null return below.
                if (updateResponseResponse.isSuccessful()) {
                    return updateResponseResponse.body();
                }
            } catch (IOException e) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logE(getClass(), e);
                }
            }
            return null;
        }

        @NonNull
        private ConfigApi createApi() {
            // The client pins certificates. A certificate that fails the pins surfaces as an
            // IOException, so the check reports no update.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor())
                    .addInterceptor(OkUtils.debugInterceptor(HttpLoggingInterceptor.Level.BASIC))
                    .certificatePinner(PinUtils.createCertificatePinner())
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(DevDomainHelper.backendUrl("https://config.service.example"))
                    .addConverterFactory(GsonConverterFactory.create(AutoValueGson.gsonInstance()))
                    .client(client)
                    .build();
            return retrofit.create(ConfigApi.class);
        }

        @Override
        protected void onPostExecute(ForcedUpdateResponse forcedUpdateResponse) {
            // The comparison is strict. A minVersionCode of 62 still accepts this build, and 63 or
            // higher triggers the listener.
            if (forcedUpdateResponse != null
                    && forcedUpdateResponse.minVersionCode > 62L) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(TAG,
                            "Update needed. minVersionCode = " +
                            forcedUpdateResponse.minVersionCode +
                            " thisVersion = 62");
                }
                // This runs on the main thread. The task holds the listener strongly until it gets
                // here.
                mListener.onForcedUpdate(forcedUpdateResponse);
            }
        }
    }
}
