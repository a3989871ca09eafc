/*
 * Future that is completed by explicit calls, with an optional element object carried alongside
 * it. set and setException make the inherited completion methods callable here, and getElement
 * hands back the element exactly as it was passed in.
 */
package com.fennotix.mirror.basic.jub.concurrent.batch.batching.future;

import com.fennotix.mirror.basic.jub.concurrent.batch.AbstractApiFuture;

import javax.annotation.Nullable;

public final class SettableApiFuture<V> extends AbstractApiFuture<V> {

    @Nullable
    private Object element;


    private SettableApiFuture(Object element) {
        this.element = element;
    }

    /**
     * Creates a new {@code SettableApiFuture} that can be completed or cancelled by a later method
     * call.
     */
    public static <V> SettableApiFuture<V> create() {
        return new SettableApiFuture<>(null);
    }

    /**
     * The element is stored as given, null included, and has no link to the value the future later
     * settles to.
     */
    public static <V> SettableApiFuture<V> create(Object element) {
        return new SettableApiFuture<>(element);
    }

    @Override
    public boolean set(V value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Nullable
    public Object getElement() {
        return element;
    }
}
