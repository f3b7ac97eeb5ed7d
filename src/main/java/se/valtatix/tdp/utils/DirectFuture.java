/*
 * A Future that is complete from the start: get returns the value it was created with, it cannot
 * be cancelled and never waits. Lets a method that usually works in the background return a
 * result it already has.
 */
package se.valtatix.tdp.utils;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DirectFuture<T> implements Future<T> {
    private final T mValue;

    public DirectFuture(T value) {
        mValue = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return mValue;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return mValue;
    }
}
