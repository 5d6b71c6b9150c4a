package com.splunk.itsi.correlation.engine.factor.topology;

import com.splunk.itsi.correlation.engine.factor.FactorMetaData;
import com.splunk.itsi.correlation.engine.metadata.TopologyMetaData;
import com.splunk.itsi.topology.common.ITSIServiceFields;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class extracts ITSI Service information from events as topology metadata.
 *
 * This class extract information about participating ITSI Services from following fields
 * of an event:
 *         <li>{@link ITSIServiceFields#ENTITYSERVICEID}</li>
 *         <li>{@link ITSIServiceFields#SERVICEIDS}</li>
 *
 *
 */
public class ITSIServiceTopologyFactorMetaData  implements FactorMetaData {

    /**
     * Several ITSI Service fields can feed one TopologyMetaData, so every configured field is read
     * before the result is built.
     */
    private static final Logger LOGGER = LogManager.getLogger(ITSIServiceTopologyFactorMetaData.class.getName());
    private final String EVENTID = "event_id";
    private String[] listOfServiceFields;

    public ITSIServiceTopologyFactorMetaData(String[] listOfServiceFields) {
        this.listOfServiceFields = listOfServiceFields;
    }

    /**
     *
     * @param eventMap A map of field names and their values for a notable event.
     * @return A list of ITSI Service IDs and Names extracted from an event.
     */
    @Override
    public TopologyMetaData extractFactorMetaData(Map<String, String> eventMap) throws Exception {
        LOGGER.debug("Extracting topology metadata for event: {}.", eventMap.get(EVENTID));
        TopologyMetaData topologyMetaData = new TopologyMetaData();
        // A set, so a service ID found in both fields is kept once; token order is not preserved.
        Set<String> serviceInfo = new HashSet<String>();

        // Only the two known ITSIServiceFields names are parsed. Any other configured field is
        // looked up but contributes nothing.
        for (String serviceField : this.listOfServiceFields) {
            String serviceFieldValue = eventMap.get(serviceField);
            String[] processedFieldValue = null;

            // When the field is ENTITYSERVICEID and has a value.
            if(serviceField.equals(ITSIServiceFields.ENTITYSERVICEID.toString())
                    && serviceFieldValue!=null) {
                processedFieldValue = processEntityServiceFieldValue(serviceFieldValue);
            }
            // When the field is SERVICEIDS and has a value.
            else if (serviceField.equals(ITSIServiceFields.SERVICEIDS.toString())
                    && serviceFieldValue!=null) {
                processedFieldValue = processServiceIdFieldValue(serviceFieldValue);
            }

            if(processedFieldValue != null) {
                serviceInfo.addAll(Arrays.asList(processedFieldValue));
            }

        }
        if(!serviceInfo.isEmpty()) {
            // All IDs and names from both fields are merged under the single key "ITSIService".
            topologyMetaData.addMetaData("ITSIService", serviceInfo);
            return topologyMetaData;
        }

        // Null rather than empty metadata when neither field had a usable value.
        return null;
    }

    /**
     * Splits ENTITY_SERVICE field values.
     *
     * A sample field Value:
     *    6d78f976-8182-4b38-9b8c-f28ad384cf1b 4aaa852f-4ef2-4280-98bd-884a60f23f0d demo Episode_Aggregation_Demo
     */
    private String[] processEntityServiceFieldValue(String fieldValue) {
        // Whitespace runs are collapsed to single spaces so split(" ") gives one token per word.
        // The sample above yields four tokens, two IDs followed by two names.
        String format = fieldValue.replaceAll("\\r\\n. |\\r. |\\n", " ").replaceAll("\\s+" ," ").trim();
        return (!format.isEmpty())? format.split(" ") : null;
    }

    /**
     * Splits SERVICE_IDS field value.
     *
     * A sample field Value:
     *       6d78f976-8182-4b38-9b8c-f28ad384cf1b,4aaa852f-4ef2-4280-98bd-884a60f23f0d
     */
    private String[] processServiceIdFieldValue(String fieldValue) {
        // All whitespace is removed before splitting, so "a, b" and "a,b" both give ["a", "b"]. An
        // all-whitespace value gives null.
        String format = fieldValue.replaceAll("\\s+","");
        return (!format.isEmpty())? format.split(",") : null;
    }

    @Override
    public String toString() {
        return "ITSIServiceTopologyFactorMetaData{" +
                "EVENTID='" + EVENTID + '\'' +
                ", listOfServiceFields=" + Arrays.toString(listOfServiceFields) +
                '}';
    }
}
