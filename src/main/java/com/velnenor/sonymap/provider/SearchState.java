/*
 * Process-wide observable values for search status: the ONGOING and ERROR flags and a REFRESH
 * counter. Writers change a value under the state's lock, and every live listener gets the new
 * value posted to the Handler it was created with. There, onChanged fires only if the value
 * differs from the one the listener last saw. Listeners are held weakly, so one that is dropped
 * without unregistering is pruned on the next dispatch.
 */
package com.velnenor.sonymap.provider;

import android.os.Handler;

import com.velnenor.debug.Debug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SearchState<T> {

    private static final Class<?> TAG = SearchState.class;

    /**
     * These are anonymous subclasses because the class is abstract; the private constructor limits
     * the states to those declared here.
     */
    public static final SearchState<Boolean> ONGOING = new SearchState<Boolean>(false) {};
    public static final SearchState<Boolean> ERROR = new SearchState<Boolean>(false) {};
    public static final SearchState<Integer> REFRESH = new SearchState<Integer>(0) {};

    private final List<WeakReference<Listener<T>>> mListeners;
    private final T mInitialValue;
    private T mValue;

    private SearchState(T initialValue) {
        mValue = initialValue;
        mInitialValue = initialValue;
        mListeners = new ArrayList<>();
    }

    public abstract static class Listener<T> {

        private final Handler mHandler;
        private final SearchState<T> mSource;
        private T mValue;

        /**
         * Must be constructed on a thread with a Looper, because new Handler() binds to the
         * current thread's looper, and onChanged runs on that thread.
         */
        public Listener(SearchState<T> source) {
            mSource = source;
            mHandler = new Handler();
            mValue = source.initialValue();
        }

        /**
         * Registering posts the current value at once, so the listener starts in sync even if
         * nothing changes later.
         */
        public void register() {
            mSource.registerListener(this);
        }

        public void unregister() {
            mSource.unregisterListener(this);
            // Resets the cached value so that a later register reports any non-initial current
            // value as a change. Throws IllegalArgumentException if this listener is not
            // registered.
            mValue = mSource.initialValue();
        }

        void dispatchChange(final T value) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onChanged(value);
                }
            });
        }

        /**
         * Runs on the Handler's thread. Because it compares against the last delivered value,
         * repeated equal values, or a registration that posts the initial value, trigger nothing.
         */
        private void onChanged(T value) {
            if (!sameValue(mValue, value)) {
                mValue = value;
                onChanged();
            }
        }

        /**
         * Subclasses may override this to change what counts as a change; the default is a
         * null-safe equals.
         */
        protected boolean sameValue(T oldValue, T newValue) {
            return oldValue == null ? newValue == null : oldValue.equals(newValue);
        }

        public T getValue() {
            return mValue;
        }

        public abstract void onChanged();
    }

    private void registerListener(Listener<T> listener) {
        synchronized (this) {
            mListeners.add(new WeakReference<>(listener));
            listener.dispatchChange(mValue);
        }
    }

    private void unregisterListener(Listener listener) {
        synchronized (this) {
            for (Iterator<WeakReference<Listener<T>>> it = mListeners.iterator(); it.hasNext(); ) {
                WeakReference<Listener<T>> next = it.next();
                Listener<T> removeMe = next.get();
                // Matches by identity, and cleared references never match. Falling out of the loop
                // throws, which includes a second unregister of the same listener.
                if (removeMe == listener) {
                    it.remove();
                    return;
                }
            }
            throw new IllegalArgumentException("listener not registered=" + listener);
        }
    }

    public T initialValue() {
        return mInitialValue;
    }

    public void setValue(T value) {
        synchronized (this) {
            mValue = value;
            dispatchChangeLocked(mValue);
        }
    }

    public T getValue() {
        synchronized (this) {
            return mValue;
        }
    }

    /**
     * Does the read-modify-write under the lock, so increments from concurrent threads are not
     * lost. For example, two refreshes that start together move REFRESH from 0 to 1 to 2.
     */
    public void alterValue(Transform<T> t) {
        synchronized (this) {
            mValue = t.apply(mValue);
            dispatchChangeLocked(mValue);
        }
    }

    /**
     * The caller must hold this state's lock. Dispatch only posts to the Handler, so listener code
     * never runs while the lock is held.
     */
    private void dispatchChangeLocked(T value) {
        for (Iterator<WeakReference<Listener<T>>> it = mListeners.iterator(); it.hasNext(); ) {
            WeakReference<Listener<T>> next = it.next();
            Listener<T> listener = next.get();
            if (listener != null) {
                listener.dispatchChange(value);
            } else {
                // Do garbage collection of cleared weak references
                it.remove();
                if (Debug.DEBUGMODE) Debug.D.logW(TAG, "Released a leaked Listener");
            }
        }
    }

    interface Transform<T> {
        T apply(T input);
    }
}
