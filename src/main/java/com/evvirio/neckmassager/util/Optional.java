package com.evvirio.neckmassager.util;

/**
 * A value or nothing, safe to push through Rx subjects (which refuse null). get() is null when
 * empty.
 */
public class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public T get() {
        return mValue;
    }

    public boolean isEmpty() {
        return mValue == null;
    }

    public boolean isNonempty() {
        return mValue != null;
    }
}
