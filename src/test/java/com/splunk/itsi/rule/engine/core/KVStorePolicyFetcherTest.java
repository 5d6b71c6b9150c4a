/*
 * Checks the change tracking of the KV-store policy fetcher. A policy is posted, fetched twice,
 * then updated with a newer mod_time and fetched again, checking for NEW, then nothing, then
 * UPDATED with the new title. One fetcher instance is used throughout, so each call depends on
 * what the earlier calls returned.
 */
package com.splunk.itsi.rule.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.itsi.rule.engine.message.PolicyMessage;
import com.splunk.itsi.rule.engine.message.PolicyState;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Policy fetches against the stand-in's KV store, as PolicyManager runs them: the first fetch
 * gives every policy as new, a later one the policies whose mod_time moved on.
 */
class KVStorePolicyFetcherTest {

    @Test
    void laterFetchGivesThePolicyChangedInKvStore() throws Exception {
        try (StandIn host = new StandIn()) {
            String collection = StandIn.NS + "storage/collections/data/itsi_notable_event_aggregation_policy";
            host.post(collection, "{\"_key\":\"p1\",\"title\":\"first\",\"disabled\":0,\"mod_time\":1700000000}");
            // The fetcher reads from the StandIn URI with the given key, app and owner.
            PolicyFetcher fetcher = KVFetcherFactory.getPolicyFetcher(host.uri, "key", "SA-ITOA", "nobody");

            List<PolicyMessage> first = fetcher.getPolicies();
            assertEquals(1, first.size());
            assertEquals(PolicyState.NEW, first.get(0).getPolicyState());
            // Fetching again without a change returns an empty list.
            assertEquals(0, fetcher.getPolicies().size());

            // Setting mod_time one second past the current time makes it later than any earlier
            // fetch, so the next call must report the policy.
            host.post(collection + "/p1", "{\"_key\":\"p1\",\"title\":\"second\",\"disabled\":0,\"mod_time\":"
                    + (System.currentTimeMillis() / 1000 + 1) + "}");
            List<PolicyMessage> later = fetcher.getPolicies();
            assertEquals(1, later.size());
            assertEquals(PolicyState.UPDATED, later.get(0).getPolicyState());
            // The updated record's data is returned, not the first version.
            assertEquals("second", later.get(0).getData().getTitle());
        }
    }
}
