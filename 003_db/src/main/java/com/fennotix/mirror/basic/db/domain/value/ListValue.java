/*
 * An ArrayList that also acts as a ComplexValue and is compared by JaVers as a value object.
 */
package com.fennotix.mirror.basic.db.domain.value;

import com.fennotix.mirror.basic.db.domain.ComplexValue;

import java.util.ArrayList;
import java.util.Collection;

import org.javers.core.metamodel.annotation.Value;
import org.jetbrains.annotations.NotNull;

@Value
public class ListValue<E> extends ArrayList<E> implements ComplexValue {

    public ListValue(int initialCapacity) {
        super(initialCapacity);
    }

    public ListValue() {
    }

    public ListValue(@NotNull Collection<? extends E> c) {
        super(c);
    }

    /**
     * Replaces ComplexValue's JacksonTypeHandler mapping with null; ListValueBaseTypeHandler is
     * the handler registered for this type.
     */
    @Override
    public String mapping() {
        return null;
    }

}
