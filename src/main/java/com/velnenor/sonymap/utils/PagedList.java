/*
 * Wraps an existing List and forwards every List operation to it unchanged, while also carrying a
 * string that a caller can set for fetching the following page. The wrapper holds the given list
 * by reference, so a change made through either reference shows up in both.
 */
package com.velnenor.sonymap.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Wrapper list that also keeps a token for the next page.
 */
public class PagedList<T> implements List<T> {

    /**
     * Null until setNextPage is called; whatever is passed is stored without checks, including
     * null.
     */
    private String mNextPage;
    private final List<T> mWrap;

    /**
     * Private so that instances come only from create.
     */
    private PagedList(List<T> wrap) {
        mWrap = wrap;
    }

    /**
     * Stores the list itself rather than a copy, and starts with no next-page token.
     */
    public static <E> PagedList<E> create(List<E> list) {
        return new PagedList<E>(list);
    }

    /**
     * Overwrites any earlier token; passing null makes getNextPage return null again.
     */
    public void setNextPage(String nextPage) {
        mNextPage = nextPage;
    }

    public String getNextPage() {
        return mNextPage;
    }


    @Override
    public int size() {
        return mWrap.size();
    }

    @Override
    public boolean isEmpty() {
        return mWrap.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return mWrap.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // Iterators, list iterators and sub-lists all come from the wrapped list, so removing
        // through them also changes this PagedList.
        return mWrap.iterator();
    }

    @Override
    public Object[] toArray() {
        return mWrap.toArray();
    }

    @Override
    public <A> A[] toArray(A[] a) {
        return mWrap.toArray(a);
    }

    @Override
    public boolean add(T e) {
        return mWrap.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return mWrap.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return mWrap.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return mWrap.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        return mWrap.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return mWrap.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return mWrap.retainAll(c);
    }

    @Override
    public void clear() {
        mWrap.clear();
    }

    @Override
    public T get(int index) {
        return mWrap.get(index);
    }

    @Override
    public T set(int index, T element) {
        return mWrap.set(index, element);
    }

    @Override
    public void add(int index, T element) {
        mWrap.add(index, element);
    }

    @Override
    public T remove(int index) {
        return mWrap.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return mWrap.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return mWrap.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return mWrap.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return mWrap.listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // The returned view is a plain List taken from the wrapped list, so it does not carry the
        // next-page token.
        return mWrap.subList(fromIndex, toIndex);
    }
}
