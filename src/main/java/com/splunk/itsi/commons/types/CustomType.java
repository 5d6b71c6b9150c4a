package com.splunk.itsi.commons.types;

/**
 * Base class of specific types we've created.
 */
public class CustomType<T> {
    public final T value;

    /**
     * The value is not checked for null. Subclasses that take an int autobox it, so their value is
     * never null.
     */
    public CustomType(final T value) {
        this.value = value;
    }
}
