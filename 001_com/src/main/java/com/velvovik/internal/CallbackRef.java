/*
 * Wraps a nullable WeakReference in a mutable holder; the public field and the accessor pair read
 * and write the same value. Both a null reference and a cleared one, whose get() returns null,
 * leave no callback to call.
 */
package com.velvovik.internal;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Holds a callback through a weak reference, so the holder never keeps the callback alive.
 * The reference is read and replaced as a whole: `ref` in Kotlin, or `reference` through the
 * getter and setter.
 */
public final class CallbackRef<T> {

    @Nullable
    public WeakReference<T> ref;

    public CallbackRef(@Nullable WeakReference<T> ref) {
        this.ref = ref;
    }

    @Nullable
    public WeakReference<T> getReference() {
        return ref;
    }

    public void setReference(@Nullable WeakReference<T> reference) {
        this.ref = reference;
    }
}
