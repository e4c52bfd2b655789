package com.velnenor.sonymap.abstractdata;

import android.database.ContentObservable;
import android.database.ContentObserver;

import com.velnenor.debug.Debug;

import java.lang.ref.WeakReference;

/**
 * An abstract implementation of a data source.
 * The data model must notify the observers when the content changes.
 *
 * @param <T> the data type
 */
public abstract class AbstractData<T> {

    /**
     * Observers registered here stay held by this observable until they are unregistered or
     * close() runs.
     */
    final private ContentObservable mContentObservable = new ContentObservable();

    /**
     * Indicates that this instance is closed.
     */
    private boolean mClosed = false;

    /**
     * All instances of {@code AbstractData} have their own observer to itself.
     * The observer uses a WeakReference so that it is not blocking gc.
     */
    protected final ContentObserver mSelfObserver = new SelfObserver<>(this);

    /**
     * @see {@link android.database.ContentObservable#registerObserver(Object)}
     * @param observer See {@link android.database.ContentObservable#registerObserver(Object)}
     */
    public void registerContentObserver(final ContentObserver observer) {
        mContentObservable.registerObserver(observer);
    }

    /**
     * @see {@link android.database.ContentObservable#unregisterObserver(Object)}
     * @param observer See {@link android.database.ContentObservable#unregisterObserver(Object)}
     */
    public void unregisterContentObserver(final ContentObserver observer) {
        mContentObservable.unregisterObserver(observer);
    }


    /**
     * This is meant to be called by subclasses of {@code AbstractData} when any internal value
     * is changed. It should notify all observers.
     */
    public void dispatchChange() {
        mContentObservable.dispatchChange(/*selfChange*/ false, /*uri*/ null);
    }

    /**
     * Close this data.
     * Unregisters all observers and lets the subclass release its resources.
     */
    public void close() {
        // Observers are dropped before onClosed(), so nothing a subclass dispatches while
        // releasing resources reaches them.
        mContentObservable.unregisterAll();
        onClosed();
        // close() does not check this flag itself, so each call runs onClosed() again. Only
        // finalize() consults it.
        mClosed = true;
    }

    /**
     * Closes this data with a warning if it was leaked without being closed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        // An explicitly closed instance is skipped, so onClosed() is not run a second time from
        // the finalizer.
        if (mClosed) {
            return;
        }

        Debug.D.logW(getClass(), "closing leaked " + this);

        close();
    }

    /**
     * Do not call this.
     * This is managed internally by this class, but subclasses must release resources
     * upon this call.
     */
    protected abstract void onClosed();


    /**
     * A weak reference to enclosing class instance, so that it doesn't block GC.
     */
    public static class SelfObserver<T> extends ContentObserver {
        private WeakReference<AbstractData<T>> mData;

        public SelfObserver(final AbstractData<T> data) {
            super(null); //No handler: changes are delivered on the notifying thread.
            mData = new WeakReference<>(data);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // The referent may already have been collected. The change is then dropped without
            // notice.
            final AbstractData<T> data = mData.get();
            if (data != null) {
                // Forwards a change from any source this observer is registered on to this
                // instance's own observers.
                data.dispatchChange();
            }
        }
    }
}
