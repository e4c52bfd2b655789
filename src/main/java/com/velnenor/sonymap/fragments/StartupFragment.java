/*
 * Runs a sign-in screen as a small state machine in which each UiState except NONE and DONE shows
 * one layout, and goToState cross-fades between them. goToState also attaches the email
 * TextWatcher, starts or stops the poller, and on INIT starts a background sign-in whose result,
 * together with the stored Credentials, picks the next state. EmailChecker checks the shape of a
 * typed address and then asks NetworkExecutor to validate its domain, which is what enables the
 * confirm button. Confirming registers the address and moves to EMAIL_WAIT, where EmailWaitPoller
 * repeatedly asks NetworkExecutor to convert the emailed code. onCreate must register the
 * listeners and onViewCreated must wire the views before the first goToState, and the outcome is
 * announced through PubSubMessenger messages.
 */
package com.velnenor.sonymap.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.GetSet;
import com.velnenor.sonymap.SonyMapActivity;
import com.velnenor.sonymap.cloud.ApplicationContext;
import com.velnenor.sonymap.cloud.Credentials;
import com.velnenor.sonymap.cloud.NetworkExecutor;
import com.velnenor.sonymap.cloud.SignInData;
import com.velnenor.sonymap.cloud.TokenResult;
import com.velnenor.sonymap.cloudapi.user.EmailResult;
import com.velnenor.sonymap.cloudapi.user.SignInResult;
import com.velnenor.sonymap.connectivity.NetworkStatusReceiver;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.ui.SimpleAnimatorListener;
import com.velnenor.sonymap.ui.UiUtils;
import com.velnenor.sonymap.utils.FeedbackDialog;
import com.velnenor.sonymap.utils.GATracker;
import com.velnenor.sonymap.utils.StringUtils;

import io.incubation.smartoffice.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the sign-in listener, back listener and connectivity listener at once; onCreate
 * registers all three roles and onDestroy undoes the registrations.
 */
public class StartupFragment extends BaseFragment implements NetworkExecutor.SignInListener,
    SonyMapActivity.OnBackListener, NetworkStatusReceiver.ConnectivityListener{

    /**
     * Argument key read by isImmersiveMode; only instances built by newInstance carry it in their
     * arguments bundle.
     */
    private static final String KEY_IMMERSIVE_MODE = "immersive-mode";

    /**
     * NONE is only the starting value, so that the first goToState(INIT) is not ignored as a
     * repeat; DONE shows no layout and ends the flow.
     */
    private enum UiState {
        NONE,
        INIT,
        LEGAL,
        EMAIL_SETUP,
        EMAIL_WAIT,
        FAIL,
        DONE,
    }

    private View mInitLayout;
    private View mLegalLayout;
    private Button mSignInButton;

    //Email Layout
    private View mEmailLayout;
    private EditText mEmailAdress;
    private EmailChecker mEmailChecker;
    private Button mConfirmEmailButton;
    private ProgressBar mEmailProgressBar; // Used to indicate that the "Confirm email" button is disabled&progressing
    private boolean mRegisteringEmail = false; // True while a registration request from the confirm button is pending

    //Email Wait Layout
    private View mEmailWaitLayout;
    private TextView mEmailWaitText;
    private ProgressBar mEmailWaitProgressBar; //Progressed while polling for message
    private Button mEmailWaitCancelButton;
    private Button mEmailWaitResendButton;

    //Startup fail layout
    private View mStartupFailLayout;
    private Button mStartupFailOkButton;

    private NetworkStatusReceiver mNetworkReceiver;

    /**
     * Layout fading in or shown for mCurrentState; null in DONE and before the first transition.
     */
    private View mCurrentLayout;
    /**
     * Layout still fading out from the previous state; the next goToState force-hides it if its
     * fade has not finished.
     */
    private View mDisappearingView;

    /**
     * False until NetworkStatusReceiver first reports; when false, getConnectivityString adds a
     * no-connection line to registration failure text.
     */
    private boolean mHasConnection = false;

    private UiState mCurrentState = UiState.NONE;

    /**
     * A single poller for the fragment's lifetime; goToState starts and stops it, and onPause and
     * onResume pause and resume it.
     */
    private final EmailWaitPoller mEmailWaitPoller = new EmailWaitPoller();

    /**
     * Stores the immersive flag in the arguments; isImmersiveMode reads those arguments, so
     * instances are expected to come from here.
     */
    public static StartupFragment newInstance(boolean immersiveMode) {
        StartupFragment f = new StartupFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IMMERSIVE_MODE, immersiveMode);
        f.setArguments(args);
        return f;
    }

    /**
     * Always consumes back. In immersive mode it posts STARTUP_ABORTED, otherwise it posts the
     * same STARTUP_SIGN_IN_COMPLETE message that the DONE state sends.
     */
    @Override
    public boolean onBackPressed() {
        if (isImmersiveMode()) {
            PubSubMessenger.getInstance().offerMessage(new PubSubMessage(PubSubMessage.MessageType.STARTUP_ABORTED));
        } else {
            PubSubMessenger.getInstance().offerMessage(
                    new PubSubMessage(PubSubMessage.MessageType.STARTUP_SIGN_IN_COMPLETE));
        }
        return true;
    }

    public boolean isImmersiveMode() {
        return getArguments().getBoolean(KEY_IMMERSIVE_MODE);
    }

    /**
     * Immersive mode uses the STARTUP layout mode; otherwise the fragment is laid out as a normal
     * screen.
     */
    @Override
    public LayoutMode getLayoutMode() {
        return isImmersiveMode() ? LayoutMode.STARTUP : LayoutMode.NORMAL;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.startup_fragment;
    }

    @Override
    public int getBackgroundColor() {
        Activity activity = getActivity();
        return activity.getResources().getColor(R.color.sony_map_offwhite_background);
    }

    @Override
    protected boolean backgroundCoversSystemUI() {
        return true;
    }

    @Override
    protected LayoutInflater doThemeOverlay(LayoutInflater inflater) {
        return UiUtils.getThemedLayoutInflater(inflater, R.style.StartupTheme);
    }

    @Override
    public void refreshTitle() {
        getActivity().setTitle(R.string.sonymap_startup_sign_in);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        refreshTitle();
    }

    /**
     * Registering as a sign-in listener lets any sign-in that reports a confirmed email move this
     * screen to DONE through onSignInData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkExecutor.getInstance().registerSignInListener(this);
        getSonyMapActivity().addOnBackListener(this, this);

        // The null check makes sure only one receiver is started; onDestroy stops it and clears
        // the field.
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkStatusReceiver(getActivity(), this);
            mNetworkReceiver.start();
        }
    }

    /**
     * While on email setup, a connectivity change re-runs the check on the current text, so a
     * domain check that failed offline can succeed. The check is skipped during registration
     * because doCheck would re-enable the confirm button that the click handler disabled.
     */
    @Override
    public void onNetworkAvailabilityChanged(boolean hasConnection) {
        mHasConnection = hasConnection;
        if (mCurrentState == UiState.EMAIL_SETUP && !mRegisteringEmail) {
            mEmailChecker.doCheck(mEmailAdress.getText());
        }
    }

    /**
     * Pausing cancels an outstanding poll, and resume sends a new one only if the poller was
     * started.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEmailWaitPoller.pause();
    }

    /**
     * On resume the poll buttons are locked and the spinner is shown until the next poll answer
     * re-enables them.
     */
    @Override
    public void onResume() {
        super.onResume();
        mEmailWaitPoller.resume();
        //Disable resend/cancel button since polling should restart
        setEmailWaitEnabled(false);
    }

    /**
     * Buttons are enabled exactly when the progress bar is hidden: the spinner shows while a
     * code-conversion request is outstanding.
     */
    private void setEmailWaitEnabled(boolean enabled) {
        mEmailWaitResendButton.setEnabled(enabled);
        mEmailWaitCancelButton.setEnabled(enabled);
        mEmailWaitProgressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Undoes the onCreate registrations, tells subscribers the flow ended, and stops the poller so
     * that late poll results are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkExecutor.getInstance().unregisterSignInListener(this);
        getSonyMapActivity().removeOnBackListener(this);
        PubSubMessenger.getInstance().offerMessage(
                new PubSubMessage(PubSubMessage.MessageType.STARTUP_FLOW_FINISHED));

        if (mNetworkReceiver != null) {
            mNetworkReceiver.stop();
            mNetworkReceiver = null;
        }

        mEmailWaitPoller.stop();
    }

    /**
     * Finds and wires every state layout before the final goToState(INIT), because goToState and
     * init touch these fields.
     */
    @Override
    public void onViewCreated(View inflated) {
        adjustLayoutForOrientation(inflated, getResources().getConfiguration().orientation);
        final ApplicationContext context = getAppContext();
        mInitLayout = inflated.findViewById(R.id.startup_init_layout);
        mLegalLayout = inflated.findViewById(R.id.startup_legal_layout);
        mSignInButton = (Button) inflated.findViewById(R.id.startup_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToState(UiState.EMAIL_SETUP);
            }
        });
        TextView agreeText = (TextView) inflated.findViewById(R.id.startup_legal_notice);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        mEmailLayout = inflated.findViewById(R.id.startup_email_sign_in_layout);
        mEmailProgressBar = (ProgressBar) inflated.findViewById(R.id.startup_email_sign_in_progress_bar);
        mEmailAdress = (EditText) inflated
                .findViewById(R.id.startup_register_email_edittext);

        mConfirmEmailButton = (Button) inflated
                .findViewById(R.id.startup_confirm_email_button);
        // Stays disabled until EmailChecker reports a valid address.
        mConfirmEmailButton.setEnabled(false);

        // Disabling the button and setting mRegisteringEmail prevents a double submit;
        // tryRegisterEmail's callback, or its detached branch, turns the button back on.
        mConfirmEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mConfirmEmailButton.setEnabled(false);
                mRegisteringEmail = true;
                mEmailProgressBar.setVisibility(View.VISIBLE);
                tryRegisterEmail();
            }
        });

        Button cancelEmailButton= (Button) inflated
                .findViewById(R.id.startup_cancel_email_button);

        // Returns to INIT, which runs the sign-in check again; nothing happens when the fragment
        // has no SonyMapActivity.
        cancelEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationContext context = getAppContext();
                if (context != null) {
                    goToState(UiState.INIT);
                }
            }
        });

        // Shares the confirm button and progress bar with the click handler; goToState adds it as
        // a TextWatcher only while in EMAIL_SETUP.
        mEmailChecker = new EmailChecker(context, mEmailAdress, mConfirmEmailButton, mEmailProgressBar);

        mEmailWaitLayout = inflated.findViewById(R.id.startup_email_wait_layout);
        mEmailWaitText = (TextView)inflated.findViewById(R.id.startup_email_wait_text);
        mEmailWaitProgressBar = (ProgressBar)inflated.findViewById(R.id.startup_email_wait_progress_bar);
        mEmailWaitCancelButton = (Button)inflated.findViewById(R.id.startup_cancel_confirmation_button);
        // Clears the stored credentials and restarts from INIT.
        mEmailWaitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryUnregisterEmail();
            }
        });
        mEmailWaitResendButton = (Button)inflated.findViewById(R.id.startup_resend_confirmation_button);
        // Resend uses the same registration call; on success goToState(EMAIL_WAIT) is a no-op
        // because that is already the current state.
        mEmailWaitResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryRegisterEmail();
            }
        });

        mStartupFailLayout = inflated.findViewById(R.id.startup_fail_layout);
        mStartupFailOkButton = (Button)inflated.findViewById(R.id.startup_fail_ok_button);
        mStartupFailOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToState(UiState.INIT);
            }
        });

        goToState(UiState.INIT);
    }

    /**
     * Prefills the stored email or empty text. goToState adds the watcher just before calling
     * this, so setting the text triggers a check of the prefilled value.
     */
    private void updateSuggestedEmail() {
        Activity activity = getActivity();
        String suggestedEmail = "";

        Credentials cred = Credentials.getCredentials(activity);
        if (cred.hasEmail()) {
            suggestedEmail = cred.getEmail();
        }
        mEmailAdress.setText(suggestedEmail);
    }

    /**
     * The root LinearLayout is found by id in the base fragment view and re-oriented without
     * recreating the view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View root = getView().findViewById(R.id.base_fragment_view);
        adjustLayoutForOrientation(root, newConfig.orientation);
        root.requestLayout();
    }

    /**
     * Portrait stacks the root vertically and landscape horizontally. The spacers and the content
     * frame are resized for each orientation, and the content's children are re-centred.
     */
    private void adjustLayoutForOrientation(View rootView, int orientation) {
        LinearLayout root = (LinearLayout)rootView;

        boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        root.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        root.setGravity(isPortrait ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);

        // Each spacer gets 0 along the stacking axis and WRAP_CONTENT across it: in portrait 0
        // height, in landscape 0 width.
        int spaceWidth = isPortrait ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        int spaceHeight = isPortrait ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;

        applyWidthHeight(root.findViewById(R.id.space1), spaceWidth, spaceHeight);
        applyWidthHeight(root.findViewById(R.id.space2), spaceWidth, spaceHeight);
        applyWidthHeight(root.findViewById(R.id.space3), spaceWidth, spaceHeight);

        FrameLayout content = (FrameLayout)root.findViewById(R.id.startup_fragment_content);
        Resources res = rootView.getContext().getResources();
        applyWidthHeight(content,
                res.getDimensionPixelSize(R.dimen.startup_content_width),
                isPortrait
                    ? res.getDimensionPixelSize(R.dimen.startup_content_height_portrait)
                    : res.getDimensionPixelSize(R.dimen.startup_content_height_landscape));

        // Portrait centres each child horizontally only, keeping its top edge at the frame's top;
        // landscape centres it both ways.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams)child
                    .getLayoutParams();
            lp.gravity = isPortrait ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
            child.setLayoutParams(lp);
        }
    }

    /**
     * Changes the view's existing LayoutParams and assigns them back so the view picks up the new
     * size.
     */
    private void applyWidthHeight(View space, int width, int height) {
        ViewGroup.LayoutParams lp = space.getLayoutParams();
        lp.width = width;
        lp.height = height;
        space.setLayoutParams(lp);
    }

    /**
     * Cancels any domain check in flight and detaches the watcher so that no check touches the
     * destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEmailChecker != null) {
            mEmailChecker.destroy();
            if (mEmailAdress != null) {
                mEmailAdress.removeTextChangedListener(mEmailChecker);
            }
        }
    }

    /**
     * Null when getSonyMapActivity returns null; callers check for this before any network call.
     */
    private ApplicationContext getAppContext() {
        SonyMapActivity act = getSonyMapActivity();
        return act != null ? act.getAppContext() : null;
    }

    /**
     * Runs signInAndWaitForResult off the main thread, which can block for about 33 seconds, then
     * picks the next state on the main thread; nothing runs when no context is available.
     */
    private void init() {
        final ApplicationContext context = getAppContext();
        if (context != null) {
            new AsyncTask<Void, Void, SignInResult>() {

                @Override
                protected SignInResult doInBackground(Void... params) {
                    return signInAndWaitForResult(context);
                }

                @Override
                protected void onPostExecute(SignInResult signInResult) {
                    if (Debug.DEBUGMODE) {
                        Debug.D.logD(getClass(), "SignInResult: " + signInResult);
                    }

                    // Stored credentials decide the state. Without an access token, an email plus
                    // email code gives EMAIL_WAIT with that address shown, and anything else gives
                    // LEGAL. With a token, a null result (failure or timeout) gives FAIL and any
                    // result gives DONE.
                    Credentials cred = Credentials.getCredentials(context);
                    UiState nextState = null;
                    if (!cred.hasAccessToken()) {
                        if (cred.hasEmail() && cred.hasEmailCode()) {
                            mEmailAdress.setText(cred.getEmail());
                            nextState = UiState.EMAIL_WAIT;
                        } else {
                            nextState = UiState.LEGAL;
                        }
                    } else {
                        if (signInResult == null) {
                            nextState = UiState.FAIL;
                        } else {
                            nextState = UiState.DONE;
                        }
                    }

                    goToState(nextState);
                }

            }.execute();
        }
    }

    /**
     * Fades out the layout of the old state and fades in the one for newState, then applies the
     * side effects of entering or leaving each state.
     */
    private void goToState(UiState newState) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "goToState " + newState);
        }

        // Repeats are ignored, so for example two confirmed sign-ins post STARTUP_SIGN_IN_COMPLETE
        // only once.
        if (newState == mCurrentState) {
            //Nothing to do, return
            return;
        }

        //Ensure there is no disappearing view active when changing the state
        if (mDisappearingView != null) {
            // Cancelling the fade and resetting the alpha keeps a layout left half faded from
            // staying visible, half transparent, under the new one.
            mDisappearingView.animate().cancel();
            mDisappearingView.setAlpha(1f);
            mDisappearingView.setVisibility(View.INVISIBLE);
            mDisappearingView = null;
        }

        if (mCurrentLayout != null) {
            // Drops the old fade-in listener so it cannot hide the layout that is now fading out.
            mCurrentLayout.animate().setListener(null);
        }

        View outView = null;
        // The outgoing layout comes from the old state; NONE and DONE have none.
        switch(mCurrentState) {
            case INIT:
                outView = mInitLayout;
                break;
            case LEGAL:
                outView = mLegalLayout;
                break;
            case EMAIL_SETUP:
                outView = mEmailLayout;
                break;
            case EMAIL_WAIT:
                outView = mEmailWaitLayout;
                break;
            case FAIL:
                outView = mStartupFailLayout;
                break;
            default:
                // do nothing
                break;
        }

        if (outView != null) {
            // Only the alpha is animated; the view is hidden when the new layout's fade-in ends,
            // or by the next goToState.
            outView.animate().alpha(0f);
        }

        // Kept so that a transition starting before this fade ends can force the view hidden.
        mDisappearingView = outView;

        // Each state with a layout records its screen name through trackScreen and becomes
        // mCurrentLayout.
        switch(newState) {
            case NONE:
                break;
            case INIT:
                trackScreen("SonyMap/Startup/Init");
                mCurrentLayout = mInitLayout;
                break;
            case LEGAL:
                trackScreen("SonyMap/Startup/Legal");
                mCurrentLayout = mLegalLayout;
                break;
            case EMAIL_SETUP:
                trackScreen("SonyMap/Startup/EmailSetup");
                mCurrentLayout = mEmailLayout;
                break;
            case EMAIL_WAIT:
                trackScreen("SonyMap/Startup/EmailWait");
                mCurrentLayout = mEmailWaitLayout;
                break;
            case FAIL:
                trackScreen("SonyMap/Startup/Fail");
                mCurrentLayout = mStartupFailLayout;
                break;
            // Hides the keyboard and announces completion; with no layout to fade in, the outgoing
            // layout is only faded to zero.
            case DONE:
                trackScreen("SonyMap/Startup/Done");
                mCurrentLayout = null;
                hideSoftInputForEmailEditText();
                PubSubMessenger.getInstance().offerMessage(
                        new PubSubMessage(PubSubMessage.MessageType.STARTUP_SIGN_IN_COMPLETE));
                break;
        }

        // Starts the new layout transparent and fades it in. At the end the outgoing layout is
        // restored to alpha 1 but made invisible, so it can fade in again later; this is skipped
        // once the activity is gone.
        if (mCurrentLayout != null) {
            mCurrentLayout.setVisibility(View.VISIBLE);
            mCurrentLayout.setAlpha(0f);
            final View view = outView;
            mCurrentLayout.animate().alpha(1f).setListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (view != null) {
                            view.setAlpha(1f);
                            view.setVisibility(View.INVISIBLE);
                        }
                        if (mCurrentLayout != null) {
                            mCurrentLayout.setAlpha(1f);
                        }
                    }
                }
            });
        }

        // The watcher is added before the prefill so that the suggested address gets checked, and
        // removed in every other state so that text changes elsewhere do not touch the confirm
        // button.
        if (newState == UiState.EMAIL_SETUP) {
            mEmailAdress.addTextChangedListener(mEmailChecker);
            updateSuggestedEmail();
        } else {
            mEmailAdress.removeTextChangedListener(mEmailChecker);
        }

        // Entering EMAIL_WAIT shows the address, starts polling and locks the buttons until the
        // first answer; every other state stops the poller.
        if (newState == UiState.EMAIL_WAIT) {
            updateCheckEmailAddress();
            mEmailWaitPoller.start();
            setEmailWaitEnabled(false);
        } else {
            mEmailWaitPoller.stop();
        }

        // Every entry into INIT runs the sign-in again, including after cancel, fail and
        // unregister.
        if (newState == UiState.INIT) {
            init();
        }

        // Assigned last because the switch above reads the old state; init runs asynchronously, so
        // its result is applied after this assignment.
        mCurrentState = newState;
    }

    /**
     * Skips tracking while the fragment has no context.
     */
    private void trackScreen(String screen) {
        Context context = getContext();
        if (context != null) {
            GATracker.trackScreen(context, screen);
        }
    }

    /**
     * mStarted follows goToState, mPaused follows the lifecycle, and mRunning means one request is
     * outstanding. update reconciles these flags, so at most one conversion request runs at a
     * time.
     */
    private class EmailWaitPoller implements NetworkExecutor.ConvertEmailCodeListener {

        /**
         * Delay after a NOT_VERIFIED or TRANSIENT_ERROR answer before update is tried again.
         */
        private static final long POLL_INTERVAL_MILLIS = 5000L;

        private boolean mStarted = false;
        private boolean mPaused = false;
        private boolean mRunning = false;
        private ListenerWrapper mListenerWrapper;

        public void start() {
            mStarted = true;
            update();
        }

        public void pause() {
            mPaused = true;
            update();
        }

        public void resume() {
            mPaused = false;
            update();
        }

        public void stop() {
            mStarted = false;
            update();
        }

        /**
         * Example: start while paused sends nothing, and resume then sends the request. stop while
         * a request is outstanding cancels its wrapper, so the late answer is dropped, and clears
         * mRunning so a later start can send a fresh request.
         */
        private void update() {
            final boolean shouldRun = mStarted && !mPaused;
            if (shouldRun && !mRunning) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "start polling");
                }
                mRunning = true;
                mListenerWrapper = new ListenerWrapper();
                NetworkExecutor.getInstance().convertEmailCodeAsync(
                        getAppContext(), mListenerWrapper);
            } else if (!shouldRun && mRunning) {
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "cancel polling");
                }
                mRunning = false;
                mListenerWrapper.cancel();
                mListenerWrapper = null;
            }
        }

        /**
         * The request has answered, so mRunning is cleared before any retry is scheduled.
         */
        @Override
        public void onConvertEmailCode(TokenResult result) {
            mRunning = false;
            ApplicationContext context = getAppContext();
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "result=" + result);
            }
            switch (result) {
            // Runs the sign-in flow again through init, whose credential check picks the next
            // state.
            case OK:
                init();
                break;

            // The delayed update sends a new request only if the poller is still started, not
            // paused and not running, so a stop during the delay ends polling. The buttons are
            // usable between polls.
            case TRANSIENT_ERROR:
            case NOT_VERIFIED:
                mEmailLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                }, POLL_INTERVAL_MILLIS);
                setEmailWaitEnabled(true);
                break;

            // Clears the stored credentials before showing FAIL.
            case NOT_FOUND:
                Credentials.clearCredentials(context);
                goToState(UiState.FAIL);
                break;

            case UNKNOWN_ERROR:
                goToState(UiState.FAIL);
                break;
            }
        }

        /**
         * Each request gets its own wrapper. Cancelling one wrapper silences only that request, so
         * a late answer cannot clear mRunning or trigger a state change after stop or pause.
         */
        private class ListenerWrapper implements NetworkExecutor.ConvertEmailCodeListener {
            private boolean mCancelled;

            void cancel() {
                mCancelled = true;
            }
            @Override
            public void onConvertEmailCode(TokenResult result) {
                if (!mCancelled) {
                    EmailWaitPoller.this.onConvertEmailCode(result);
                }
            }
        }
    }

    /**
     * Inserts the trimmed address into a string resource and renders the result as HTML.
     */
    private void updateCheckEmailAddress() {
        Context context= getContext();
        if (context != null) {
            String email = mEmailAdress.getText().toString().trim();
            mEmailWaitText.setText(Html.fromHtml(context.
                    getString(R.string.sonymap_startup_email_wait_check_inbox, email)));
        }
    }

    /**
     * Uses the address field's window token; this does nothing when the fragment is detached or
     * the views were never created.
     */
    void hideSoftInputForEmailEditText() {
        Context context = getActivity();
        if (context != null && mEmailAdress != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailAdress.getWindowToken(),
                    0);
        }
    }

    void showSoftInputForEmailEditText(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEmailAdress, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Blocks the calling thread until the sign-in callback fires or the wait ends; the holder
     * carries the result across threads.
     */
    private SignInResult signInAndWaitForResult(ApplicationContext context) {
        final GetSet<SignInResult> fResult = new GetSet<SignInResult>();

        final CountDownLatch latch = new CountDownLatch(1);

        NetworkExecutor.getInstance().signInToCloudAsync(context, true, new NetworkExecutor.SignInListener() {

            @Override
            public void onSignInData(SignInData data) {
                if (data != null) {
                    fResult.set(data.getSignInResult());
                } else {
                    fResult.set(null);
                }
                latch.countDown();
            }

            @Override
            public void onSigningIn(SignInType type) {
                //Not interested
            }

        });
        // Always sleeps 3 seconds first, then waits up to 30 seconds more, so a missing callback
        // costs about 33 seconds and returns null.
        try {
            SystemClock.sleep(3000L);
            final boolean timedOut = !latch.await(30000, TimeUnit.MILLISECONDS);
            if (timedOut && Debug.DEBUGMODE) {
                Debug.D.logW(getClass(), "signInAndWaitForResult timed out");
            }
        } catch (InterruptedException e) {
            if (Debug.DEBUGMODE) {
                Debug.D.logE(getClass(), e);
            }
        }

        // Null when the wait timed out or was interrupted, or when the callback gave null data.
        return fResult.get();
    }

    /**
     * Fires for sign-ins started anywhere through NetworkExecutor. A confirmed email result moves
     * the screen to DONE from whatever state it is in.
     */
    @Override
    public void onSignInData(SignInData data) {
        if (Debug.DEBUGMODE) {
            Debug.D.logD(getClass(), "onSignInData: " + data);
        }
        if (data != null) {
            SignInResult signInResult = data.getSignInResult();
            EmailResult emailResult = signInResult.getEmailResult();

            if (emailResult != null && emailResult.getConfirmed() == true) {
                goToState(UiState.DONE);
            }
        }
    }

    @Override
    public void onSigningIn(SignInType type) {
        //Not interested
    }

    /**
     * Empty when connected; otherwise the no-connection message plus a newline, placed before the
     * server text in the failure dialog.
     */
    private String getConnectivityString() {
        return mHasConnection ? "" :
                (getString(R.string.sonymap_create_account_no_internet_connection) + "\n");
    }

    /**
     * Returns the passed string, or empty string if "s" was null
     */
    private String getNonNullString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Sends the trimmed address. Success shows a confirmation dialog and moves to EMAIL_WAIT;
     * failure shows a dialog with the connectivity note and server text and moves to FAIL.
     */
    private void tryRegisterEmail() {
        final String email = mEmailAdress.getText().toString().trim();
        final Activity activityContext = getActivity();
        final ApplicationContext context = getAppContext();
        if (context != null && activityContext != null) {
            NetworkExecutor.getInstance().registerEmailAsync(context, email, new NetworkExecutor.RegisterEmailListener() {

                @Override
                public void onRegisterEmail(boolean success, String resultText) {
                    // Results arriving after the fragment has detached are ignored, including the
                    // button reset.
                    if (getActivity() != null) {
                        UiState nextState = null;
                        if (success) {
                            FeedbackDialog.showDone(activityContext,
                                    R.string.sonymap_register_email_confirmation_email_header,
                                    R.string.sonymap_register_email_confirmation_email, null, true);
                            nextState = UiState.EMAIL_WAIT;
                        } else {
                            FeedbackDialog.show(activityContext,
                                    getString(R.string.sonymap_register_email_could_not_register_email), getConnectivityString()
                                            + StringUtils.getNonNullString(resultText), null, null);
                            nextState = UiState.FAIL;
                        }
                        if (nextState != null) {
                            goToState(nextState);
                        }
                        mEmailProgressBar.setVisibility(View.INVISIBLE);
                        mRegisteringEmail = false;
                        mConfirmEmailButton.setEnabled(true);
                    }
                }
            });
        } else {
            // Without a context no request is sent, so the confirm button is unlocked at once.
            mRegisteringEmail = false;
            mConfirmEmailButton.setEnabled(true);
        }
    }

    /**
     * Clears the stored credentials, so INIT's sign-in check no longer finds an email code.
     */
    public void tryUnregisterEmail() {
        Credentials.clearCredentials(getAppContext());
        goToState(UiState.INIT);
    }

    /**
     * Watches the address field. Each edit disables submit, and the check that follows re-enables
     * it only after the server accepts the domain.
     */
    private static class EmailChecker implements TextWatcher {

        /**
         * Increases with every check; callbacks compare the id they captured and are dropped when
         * a newer check has started.
         */
        private long mCurrentRequestId = 0;
        private Future<?> mCurrentValidCheckFuture;
        private final EditText mEditText;
        private final Button mSubmitButton;
        private final ProgressBar mProgress;
        private final ApplicationContext mContext;

        private EmailChecker(ApplicationContext context, EditText editText, Button submitButton, ProgressBar progressBar) {
            mContext = context;
            mEditText = editText;
            mSubmitButton = submitButton;
            mProgress = progressBar;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Disables submit during editing, so a stale valid result cannot leave it enabled for new
         * text.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mSubmitButton.setEnabled(false);
        }

        /**
         * Cancels the domain check in flight, which onDestroyView relies on.
         */
        private void destroy() {
            if (mCurrentValidCheckFuture != null) {
                mCurrentValidCheckFuture.cancel(true);
                mCurrentValidCheckFuture = null;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            doCheck(s);
        }

        /**
         * Cancels the previous server check, then validates the shape of the address locally, and
         * only a well-formed address goes to the server.
         */
        public void doCheck(Editable s) {
            //increase request id
            mCurrentRequestId++;

            if (mCurrentValidCheckFuture != null) {
                mCurrentValidCheckFuture.cancel(true);
                mCurrentValidCheckFuture = null;
            }

            final String inputEmail = s.toString().trim();
            final int inputEmailLen = inputEmail.length();
            if (Debug.DEBUGMODE) {
                Debug.D.logD(getClass(), "afterTextChanged: " + inputEmail);
            }

            boolean atInString = false;
            //NOTE: The email string is assumed to be "x@y.z", that is, minimum 1 char for:
            //x, y and z
            if (inputEmailLen > 0) {
                atInString = inputEmail.contains("@");
                if (atInString) {
                    //Make sure it' not e.g @abc.com
                    atInString = !inputEmail.startsWith("@");
                }
                if (atInString) {
                    final String afterAt = inputEmail.substring(inputEmail.indexOf('@') + 1);
                    atInString = afterAt.contains(".");
                    if (atInString) {
                        final String tld = afterAt.substring(afterAt.indexOf('.') + 1);
                        atInString = tld.length() > 0;
                    }
                }
            }

            // Shows progress and keeps the future so that the next edit, or destroy, can cancel
            // this check.
            if(atInString) {

                //Validate the email domain on the server
                mProgress.setVisibility(View.VISIBLE);

                final long requestId = mCurrentRequestId;
                mCurrentValidCheckFuture = NetworkExecutor.getInstance().checkValidDomain(mContext, inputEmail, new NetworkExecutor.OnDomainValidated() {

                    @Override
                    public void onDomainValidated(String email, boolean valid) {
                        if (Debug.DEBUGMODE) {
                            Debug.D.logD(getClass(), "onDomainValidated { email: " + email + ", valid: " + valid
                                    + " }");
                        }
                        // A result counts only for the latest uncancelled check whose email still
                        // equals the trimmed field text; the error text is then shown when the
                        // domain is invalid.
                        if (requestId == mCurrentRequestId && mCurrentValidCheckFuture != null
                                && !mCurrentValidCheckFuture.isCancelled()) {
                            if (email.equals(mEditText.getText().toString().trim())) {
                                mProgress.setVisibility(View.INVISIBLE);
                                if (Debug.DEBUGMODE) {
                                    Debug.D.logD(getClass(), "onDomainValidated validStatus: (" + valid + ", " + true + ")");
                                }
                                setValidStatus(valid, true);
                            }
                        }
                    }

                    @Override
                    public void onDomainValidatedCancelled(String email) {
                        // Hides progress only when the cancelled check is still the latest and
                        // matches the current text.
                        if (requestId == mCurrentRequestId) {
                            if (email.equals(mEditText.getText().toString().trim())) {
                                mProgress.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (Debug.DEBUGMODE) {
                            Debug.D.logD(getClass(), "onDomainValidatedCancelled");
                        }
                    }
                });

            } else {
                // Empty text disables submit without an error message; non-empty but malformed
                // text shows the error.
                final boolean showErrorText = inputEmailLen > 0;
                if (Debug.DEBUGMODE) {
                    Debug.D.logD(getClass(), "afterTextChanged: String didn't contain @ (false, false)");
                }
                mProgress.setVisibility(View.INVISIBLE);
                setValidStatus(false, showErrorText);
            }
        }

        /**
         * Enables submit only when valid; the error text is shown only when invalid and requested,
         * and otherwise cleared.
         */
        private void setValidStatus(boolean valid, boolean showErrorText) {
            mSubmitButton.setEnabled(valid);

            if (!valid && showErrorText) {
                mEditText.setError(mContext.getResources().getString(R.string.sonymap_register_email_not_an_approved_email_address));
            } else {
                mEditText.setError(null);
            }
        }
    }
}
