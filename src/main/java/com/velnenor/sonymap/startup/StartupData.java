/*
 * Runs the onboarding flow as a small state machine over Page. It lives in a retained headless
 * fragment, so its state and listeners survive activity recreation. Public actions such as
 * confirmEmail, confirmKey and personalizeDone start asynchronous network, credential or update
 * work. When that work completes, its callback reports the result to every listener and then moves
 * to a new page through setPage. setPage sends exit and enter events and records a screen view.
 * init runs once, after the activity is created, and picks the first page from stored credentials
 * plus a fetch of the current user.
 */
package com.velnenor.sonymap.startup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.DomainService;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.RegisterEmailResult;
import com.velnenor.sonymap.cloud.TokenResult;
import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.domain.graphql.UserNode;
import com.velnenor.sonymap.fragments.domain.OnUpdateDomainListener;
import com.velnenor.sonymap.fragments.domain.UpdateDomainService;
import com.velnenor.sonymap.utils.DevDomainHelper;
import com.velnenor.sonymap.utils.GATracker;

import java.util.ArrayList;
import java.util.List;

public class StartupData extends Fragment {

    /**
     * Within one setPage call, onPageExit for the old page is sent before onPageEnter for the new
     * one, and both come before the page's screen is tracked.
     */
    public interface Listener {
        void onDownloadMaps(boolean complete);
        void onDownloadMapsProgress(float progress);
        void onConfirmEmail(RegisterEmailResult result);
        void onConfirmKey(TokenResult ret);

        void onPageEnter(Page page);
        void onPageExit(Page page);
    }

    /**
     * Each page carries an explicit index, from 0 for INIT up to 5 for DONE, which follows the
     * order of the flow.
     */
    public enum Page {
        INIT(0), LEGAL(1), EMAIL(2), KEY(3), PERSONALIZE(4), DONE(5);

        private final int mPageNumber;

        Page(int pageNumber) {
            mPageNumber = pageNumber;
        }

        public int pageNumber() {
            return mPageNumber;
        }
    }

    /**
     * A mutable snapshot written by the personalizeDone callbacks; getDownloadMapsStatus returns
     * this same instance, so a holder sees later progress without asking again.
     */
    public static class DownloadMapsStatus {
        float progress;
        boolean finished;
    }

    public static final String TAG = "startup-data";

    /**
     * Dispatch loops iterate this ArrayList directly, so a listener must not add or remove
     * listeners from inside a callback, or the for-each iterator throws
     * ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * Must be set through setAppContext before init or any action runs, because every credential,
     * network and update call here passes it on.
     */
    private ApplicationContext mAppContext;
    private DownloadMapsStatus mDownloadMapsStatus = new DownloadMapsStatus();

    private Page mPage;
    private String mEmail;
    /**
     * Set in onCreate and cleared in onActivityCreated, so init runs once per instance; a retained
     * instance is not created again after rotation, so the flag stays false and init is not
     * repeated.
     */
    private boolean mDoInit;

    public StartupData() {
    }

    public void setAppContext(ApplicationContext appContext) {
        mAppContext = appContext;
    }

    public Page getPage() {
        return mPage;
    }

    public String getEmail() {
        return mEmail;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void acceptLegal() {
        setPage(Page.EMAIL);
    }

    /**
     * The email is stored before registration starts because registerEmailAsync reads mEmail; the
     * page changes only when the server result arrives.
     */
    public void confirmEmail(String email) {
        mEmail = email;
        registerEmailAsync();
    }

    /**
     * Clearing credentials also drops the email and email code that init checks, so a later
     * restart no longer resumes at KEY.
     */
    public void cancelConfirmEmail() {
        Credentials.clearCredentials(mAppContext);
        setPage(Page.EMAIL);
    }

    public void confirmKey(String pin) {
        convertEmailCodeAsync(pin);
    }

    /**
     * Sign-out runs on a background task and is not awaited; the page switches back to EMAIL
     * straight away.
     */
    public void cancelPersonalize() {
        new SignOutTask().execute();
        setPage(Page.EMAIL);
    }
    /**
     * Only stops the running update; navigateBack chooses the page that follows.
     */
    public void cancelDone() {
        UpdateDomainService.clear(mAppContext); // cancel update
    }

    public DownloadMapsStatus getDownloadMapsStatus() {
        return mDownloadMapsStatus;
    }

    /**
     * The status is reset before entering DONE so that listeners reacting to onPageEnter(DONE)
     * read progress 0 and not finished. onComplete marks the download finished whether or not
     * anything was updated, while onError leaves finished false and reports false.
     */
    public void personalizeDone() {
        mDownloadMapsStatus.progress = 0;
        mDownloadMapsStatus.finished = false;
        setPage(Page.DONE);

        UpdateDomainService.update(mAppContext, new OnUpdateDomainListener() {
            @Override
            public void onProgress(float progress) {
                mDownloadMapsStatus.progress = progress;
                dispatchDownloadMapsProgress(progress);
            }
            @Override
            public void onError() {
                mDownloadMapsStatus.finished = false;
                dispatchDownloadMaps(false);
            }
            @Override
            public void onComplete(boolean updated) {
                mDownloadMapsStatus.finished = true;
                dispatchDownloadMaps(true);
            }
        });
    }

    /**
     * Returns true when it consumed the back press. INIT and LEGAL fall to the default case and
     * return false, leaving the host to handle back. For example, back on KEY clears credentials
     * and lands on EMAIL, and back on DONE stops the update and returns to PERSONALIZE.
     */
    public boolean navigateBack() {
        boolean handled;
        switch (mPage) {
            default:
                handled = false;
                break;
            case EMAIL:
                cancelEmail();
                handled = true;
                break;
            case KEY:
                cancelConfirmEmail();
                handled = true;
                break;
            case PERSONALIZE:
                cancelPersonalize();
                handled = true;
                break;
            case DONE:
                cancelDone();
                setPage(Page.PERSONALIZE);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its page and its listener list across configuration changes instead
        // of building a new fragment.
        setRetainInstance(true);

        // Will be set again in init() but just to be on the safe side..
        setPage(Page.INIT);

        // Deferred so that init first runs from onActivityCreated, when an activity is attached.
        mDoInit = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mDoInit) {
            mDoInit = false;
            init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Waits at least 3000 ms, then fetches the current user. Without an access token, a stored
     * email and email code resume at KEY, and anything else starts at LEGAL. With a token, a
     * successful fetch goes to PERSONALIZE, and a failed one stays on INIT. mEmail is loaded from
     * credentials even when it is null.
     */
    private void init() {
        new FetchUserIdTask(3000L) {
            @Override
            protected void onComplete(Credentials cred, boolean success) {
                mEmail = cred.getEmail();

                Page page;
                if (!cred.hasAccessToken()) {
                    if (cred.hasEmail() && cred.hasEmailCode()) {
                        page = Page.KEY;
                    } else {
                        page = Page.LEGAL;
                    }
                } else {
                    if (success) {
                        page = Page.PERSONALIZE;
                    } else {
                        page = Page.INIT;
                    }
                }

                setPage(page);
            }
        }.execute();
    }

    /**
     * Calling this with the current page still fires exit and enter for that page. With a null
     * page, only the exit events run and no screen is tracked.
     */
    private void setPage(Page page) {
        if (mPage != null) {
            for (Listener listener : mListeners) {
                listener.onPageExit(mPage);
            }
        }

        mPage = page;

        if (page != null) {
            for (Listener listener : mListeners) {
                listener.onPageEnter(page);
            }

            switch (page) {
                default:
                    break;
                case INIT:
                    trackScreen("SonyMap/Startup/Init");
                    break;
                case LEGAL:
                    trackScreen("SonyMap/Startup/Legal");
                    break;
                case EMAIL:
                    trackScreen("SonyMap/Startup/EmailSetup");
                    break;
                case KEY:
                    trackScreen("SonyMap/Startup/EmailWait");
                    break;
                case PERSONALIZE:
                    trackScreen("SonyMap/Startup/Personalize");
                    break;
                case DONE:
                    trackScreen("SonyMap/Startup/Done");
                    break;
            }
        }
    }

    /**
     * Skipped when the fragment has no context, as happens when a network callback lands while it
     * is detached.
     */
    private void trackScreen(String screen) {
        Context context = getContext();
        if (context != null) {
            GATracker.trackScreen(context, screen);
        }
    }

    private void dispatchConfirmEmail(RegisterEmailResult result) {
        for (Listener listener : mListeners) {
            listener.onConfirmEmail(result);
        }
    }

    private void dispatchConfirmKey(TokenResult result) {
        for (Listener listener : mListeners) {
            listener.onConfirmKey(result);
        }
    }

    private void dispatchDownloadMapsProgress(float progress) {
        for (Listener listener : mListeners) {
            listener.onDownloadMapsProgress(progress);
        }
    }

    private void dispatchDownloadMaps(boolean success) {
        for (Listener listener : mListeners) {
            listener.onDownloadMaps(success);
        }
    }

    /**
     * The result is sent before the page changes, so listeners see it first. OK moves to KEY;
     * every other result re-enters EMAIL, which fires exit and enter for EMAIL again.
     */
    private void registerEmailAsync() {
        NetworkExecutor.getInstance().registerEmailAsync(mAppContext, mEmail, new NetworkExecutor.RegisterEmailListener() {
            @Override
            public void onRegisterEmail(RegisterEmailResult result) {
                dispatchConfirmEmail(result);
                if (result == RegisterEmailResult.OK) {
                    setPage(Page.KEY);
                } else {
                    setPage(Page.EMAIL);
                }
            }
        });
    }

    /**
     * On OK, the user is fetched with no delay, and success is reported only after the user ID has
     * been stored; a failed fetch is reported as TRANSIENT_ERROR and stays on KEY. NOT_FOUND sends
     * the user back to EMAIL. Other results are reported with the page unchanged, so the PIN can
     * be retried.
     */
    private void convertEmailCodeAsync(String key) {
        NetworkExecutor.getInstance().convertEmailCodeWithPinAsync(mAppContext, key, new NetworkExecutor.ConvertEmailCodeListener() {
            @Override
            public void onConvertEmailCode(final TokenResult result) {
                switch (result) {
                    case OK:
                        new FetchUserIdTask(0) {
                            @Override
                            protected void onComplete(Credentials cred, boolean success) {
                                if (success) {
                                    dispatchConfirmKey(result);
                                    setPage(Page.PERSONALIZE);
                                } else {
                                    dispatchConfirmKey(TokenResult.TRANSIENT_ERROR);
                                    setPage(Page.KEY);
                                }
                            }
                        }.execute();
                        break;
                    case NOT_FOUND:
                        dispatchConfirmKey(result);
                        setPage(Page.EMAIL);
                        break;
                    default:
                        dispatchConfirmKey(result);
                        break;
                }
            }
        });
    }

    private void cancelEmail() {
        setPage(Page.LEGAL);
    }

    /**
     * Moves the sign-out call off the main thread; the task has no result and no completion
     * callback.
     */
    private class SignOutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            NetworkExecutor.getInstance().signOutFromCloudAsync(mAppContext);
            return null;
        }
    }

    /**
     * Sleeps for the minimum delay in the background, then asks the domain service for the current
     * user. On the main thread it writes the user ID into stored credentials when the fetch
     * succeeds. It then calls onComplete with the credentials and a success flag; on failure the
     * stored credentials are passed on unchanged.
     */
    private abstract class FetchUserIdTask extends AsyncTask<Void, Void, UserNode> {

        /**
         * Lower bound on how long the task takes, in milliseconds; 0 means fetch at once.
         */
        private final long mMinDelayMillis;

        public FetchUserIdTask(long minDelayMillis) {
            mMinDelayMillis = minDelayMillis;
        }

        @Override
        protected UserNode doInBackground(Void... params) {
            // make sure decent delay before calling callback
            SystemClock.sleep(mMinDelayMillis);

            // The channel chosen by the helper decides which backend the user query goes to.
            final String channel = DevDomainHelper.getChannel(mAppContext);
            ResponseNode resp = DomainService.getInstance(mAppContext).getCurrentUser(channel);
            // An unsuccessful response becomes null, which onPostExecute treats as failure.
            return ResponseNode.isSuccessful(resp) ? resp.data.me : null;
        }

        @Override
        protected void onPostExecute(UserNode me) {
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "me=" + me);
            }

            boolean hasMe = me != null;
            // Read after the fetch, so any credentials stored meanwhile, such as a new token, are
            // included.
            Credentials cred = Credentials.getCredentials(mAppContext);
            if (hasMe) {
                cred = cred.buildUpon().setUserId(me.id).build();
                cred.storeCredentials(mAppContext);
            }

            onComplete(cred, hasMe);
        }

        protected abstract void onComplete(Credentials cred, boolean success);
    }
}
