/*
 * Defines produce/consume batching with defaults: 5000 items, 100 ms flush, one consumer.
 */
package com.splunk.itsi.utils;

public interface BatchIOService {

    long DEFAULT_BATCH_SIZE = 5 * 1000;
    long DEFAULT_FLUSH_PERIOD_MILLISECONDS = 100;
    int DEFAULT_CONSUMER_COUNT = 1;

    void produce(Object item);

    void consume();
}
