/*
 * Runs cloud account operations off the main thread on a shared pool and hands results back on the
 * main thread. Each async method queues a task on the pool. The task calls TokenManager or
 * Credentials, records an analytics event where one applies, then posts the listener call through
 * a main-looper Handler, so listeners run on the UI thread. Sign-out uses no listener and
 * publishes a SIGN_OUT_COMPLETE message instead.
 */
package com.velnenor.sonymap.cloud;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;
import com.velnenor.sonymap.utils.GATracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkExecutor {
    private static final NetworkExecutor INSTANCE = new NetworkExecutor();
    /**
     * Names threads "NetworkExecutor #1", "#2" and so on; the atomic counter keeps the numbers
     * unique when the pool creates threads concurrently.
     */
    private final ThreadFactory mThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "NetworkExecutor #" + mCount.getAndIncrement());
        }
    };
    /**
     * Allows up to 20 threads. Because the queue is unbounded, a 21st concurrent task waits
     * instead of being rejected. Core threads may time out, so idle threads exit after 5 seconds
     * and the pool can shrink to none.
     */
    private final ExecutorService mExecutor = new ThreadPoolExecutor(20, 20, 5000L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), mThreadFactory) {
        {
            allowCoreThreadTimeOut(true);
        }
    };
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private NetworkExecutor() {
    }

    public static NetworkExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Credentials are read on the calling thread; when they are already empty, nothing is queued
     * and no SIGN_OUT_COMPLETE message is sent.
     */
    public void signOutFromCloudAsync(final ApplicationContext context) {
        Credentials cred = Credentials.getCredentials(context);
        if (!Credentials.isCredentialsEmpty(cred)) {
            mExecutor.execute(new Runnable() {
                public void run() {
                    Credentials.clearCredentials(context);
                    PubSubMessenger.getInstance()
                            .offerMessage(new PubSubMessage(PubSubMessage.MessageType.SIGN_OUT_COMPLETE));
                }
            });
        }
    }

    public void registerEmailAsync(final ApplicationContext context, final String email,
            final RegisterEmailListener listener) {
        mExecutor.execute(new Runnable() {
            public void run() {
                RegisterEmailResult result;
                // An empty or null email yields INVALID_EMAIL without any network call. Otherwise
                // the email is stored first, and requestEmailCodeWithPin stores it again together
                // with the returned email code on success.
                if (!TextUtils.isEmpty(email)) {
                    Credentials cred = new Credentials.Builder().setEmail(email).build();
                    cred.storeCredentials(context);
                    result = TokenManager.getInstance(context).requestEmailCodeWithPin(email);
                } else {
                    result = RegisterEmailResult.INVALID_EMAIL;
                }

                // The analytics value is 1 only for OK and 0 for every other result.
                GATracker.trackEvent(context, GATracker.GACategory.CLOUD,
                        GATracker.GAAction.REQUEST, "register_email",
                        (result == RegisterEmailResult.OK) ? 1L : 0L);

                final RegisterEmailResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onRegisterEmail(finalResult);
                        }
                    }
                });
            }
        });
    }

    public void convertEmailCodeWithPinAsync(final ApplicationContext context, final String key,
            final ConvertEmailCodeListener listener) {
        // The key is passed through unchanged; TokenManager pairs it with the stored email code
        // and, on OK, stores the new tokens.
        mExecutor.execute(new Runnable() {
            public void run() {
                final TokenResult result = TokenManager.getInstance(context)
                        .convertEmailCodeWithPin(key);

                GATracker.trackEvent(context, GATracker.GACategory.CLOUD,
                        GATracker.GAAction.REQUEST, "convert_email_code_with_pin",
                        (result == TokenResult.OK) ? 1L : 0L);

                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null) {
                            listener.onConvertEmailCode(result);
                        }
                    }
                });
            }
        });
    }

    public interface ConvertEmailCodeListener {
        void onConvertEmailCode(TokenResult result);
    }

    public interface RegisterEmailListener {
        void onRegisterEmail(RegisterEmailResult result);
    }
}
