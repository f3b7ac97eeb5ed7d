/*
 * Holds one value that observers watch: set and clear store the new value (null for clear) and
 * notify every observer with it.
 */
package se.valtatix.tdp.utils;

import java.util.Observable;

@SuppressWarnings("deprecation")
public class ObservablePointer<T> extends Observable {
    private volatile T mValue;

    public T get() {
        return mValue;
    }

    public void set(T value) {
        mValue = value;
        setChanged();
        notifyObservers(value);
    }

    public void clear() {
        set(null);
    }
}
