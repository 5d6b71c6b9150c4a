package com.splunk.itsi.correlation.engine.metadata;

/**
 * Class for storing metadata about all factors.
 */

public interface MetaData<T> {
    /**
     * Each factor type fixes T to the shape of its own metadata.
     */
    public void setMetaData(T factorMetaData);

    public T getMetaData();
}
