/*
 * A fixed-capacity deque that grows only at its tail, wrapping an ArrayDeque through Guava's
 * ForwardingDeque. When it already holds maxSize items, addLast and offerLast first drop the head,
 * so the oldest entry is evicted. The other adding methods, and several polling methods, throw
 * UnsupportedOperationException instead.
 */
package com.dallevex.crypto.quotation.util;

import com.google.common.collect.ForwardingDeque;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * This EvictingDeque always add item to its end, thus, earliest item is always
 * evicted first.
 *
 * @param <T>
 */
public class EvictingDeque<T> extends ForwardingDeque<T> {

    private final ArrayDeque<T> delegate;

    private final int maxSize;

    /**
     * maxSize must be positive; zero or less throws. Example: with maxSize 3 holding [a, b, c],
     * addLast(d) removes a, leaving [b, c, d].
     */
    public EvictingDeque(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Invalid maxSize.");
        }
        this.delegate = new ArrayDeque<>(maxSize);
        this.maxSize = maxSize;
    }

    @Override
    public void addLast(T e) {
        removeFirstIfNecessary();
        super.addLast(e);
    }

    @Override
    public boolean offerLast(T e) {
        removeFirstIfNecessary();
        return super.offerLast(e);
    }

    /**
     * An equality test is enough because size cannot pass maxSize: each tail insert runs this
     * check first, and the other inserting methods throw.
     */
    void removeFirstIfNecessary() {
        if (delegate.size() == this.maxSize) {
            delegate.removeFirst();
        }
    }

    @Override
    protected Deque<T> delegate() {
        return this.delegate;
    }

    /**
     * Rejecting head inserts keeps every new element at the tail, so the head is always the oldest
     * entry.
     */
    public void addFirst(T e) {
        throw new UnsupportedOperationException("Unsupport addFirst()");
    }

    public boolean offerFirst(T e) {
        throw new UnsupportedOperationException("Unsupport offerFirst()");
    }

    public T pollFirst() {
        throw new UnsupportedOperationException("Unsupport pollFirst()");
    }

    public T pollLast() {
        throw new UnsupportedOperationException("Unsupport pollLast()");
    }

    public void push(T e) {
        throw new UnsupportedOperationException("Unsupport push()");
    }

    public boolean offer(T o) {
        throw new UnsupportedOperationException("Unsupport offer()");
    }

    public T poll() {
        throw new UnsupportedOperationException("Unsupport poll()");
    }

    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException("Unsupport removeAll()");
    }

    public boolean add(T element) {
        throw new UnsupportedOperationException("Unsupport add()");
    }

    public boolean addAll(Collection<? extends T> collection) {
        throw new UnsupportedOperationException("Unsupport addAll()");
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException("Unsupport retainAll()");
    }
}
