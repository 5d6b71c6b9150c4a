/*
 * Reads, writes and deletes group templates in one key-value collection through a kvstore Service
 * bound to a splunkd URI, session key, user and app. The constructor splits the URI into host,
 * port and scheme and creates both the Service and the GroupTemplateUtils. The other methods use
 * that utility to turn templates into JSON for inserts and to parse JSON responses back into
 * lists. Store methods send one insert per template, and retrieve methods return null unless the
 * response status is 200. Both public delete methods go through one private method that picks a
 * delete-all or a by-key request.
 */
package com.splunk.itsi.correlation.engine.kvstore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.splunk.HttpException;
import com.splunk.ResponseMessage;
import com.splunk.itsi.kvstore.Service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.http.HTTPException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KvStoreGroupTemplate {
    private static final Logger LOGGER = LogManager.getLogger(KvStoreGroupTemplate.class.getName());

    /**
     * Collection name used by every request in this class.
     */
    private final String GROUP_TEMPLATE_COLLECTION = "itsi_correlation_engine_group_template";
    private Service kvStore;
    private GroupTemplateUtils utils = null;

    /**
     * Throws MalformedURLException when splunkduri cannot be parsed as a URL, before any Service
     * is created.
     */
    public KvStoreGroupTemplate(String splunkduri, String sessionKey, String user, String app) throws MalformedURLException {

        try {
            Map<String, Object> splunkUriComponents = getUriComponents(splunkduri);
            LOGGER.info("Connecting to Splunkd using parameters host={}, port={}, scheme={}, user={}, app={}.",
                    splunkUriComponents.get("host"), splunkUriComponents.get("port"), splunkUriComponents.get("scheme"),
                    user, app);

            // The casts match the types getUriComponents stores: the port is an Integer boxed from
            // URL.getPort, which is -1 when the URI names no port.
            this.kvStore = new Service((String)splunkUriComponents.get("host"),
                                      (Integer)splunkUriComponents.get("port"),
                                       (String)splunkUriComponents.get("scheme"),
                                       sessionKey,
                                       user,
                                       app);

            utils = new GroupTemplateUtils();

        } catch (MalformedURLException ex) {
            throw ex;
        }
    }

    public void storeGroupTemplates(ArrayList<GroupTemplate> groupTemplates)
            throws Exception{

        // Templates are inserted one at a time in list order. An exception rethrown by
        // storeGroupTemplate stops the loop, so earlier templates stay stored and later ones are
        // not sent.
        for (GroupTemplate groupTemplate : groupTemplates) {
            storeGroupTemplate(groupTemplate);
        }
    }

    public void storeGroupTemplate(GroupTemplate groupTemplate) throws Exception {
        try {
            String jsonGroupTemplate = utils.convertObjectToString(groupTemplate);
            ResponseMessage resp = this.kvStore.insertIntoCollection(GROUP_TEMPLATE_COLLECTION, jsonGroupTemplate);
            // Only a 201 status is logged; any other status returns with no exception.
            if (resp.getStatus() == 201) {
                LOGGER.info("Successfully persisted episode template ID: {}", groupTemplate.get_key());
            }
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to convert episode template object to JSON.", e);
        } catch (HttpException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error in persisting episode template ID: {}", groupTemplate.get_key(), e);
            throw e;
        }
    }


    /**
     * Retrieve all data from the collection.
     *
     * @return List of Group templates.
     */
    public List<GroupTemplate> retrieveGroupTemplates() throws Exception {
        List<GroupTemplate> groups = null;

        try {
            ResponseMessage resp = this.kvStore.getByCollection(GROUP_TEMPLATE_COLLECTION);
            // Any status other than 200 leaves groups null, so callers must handle a null result
            // as well as an empty list.
            if (resp.getStatus() == 200) {
                groups = utils.getGroupTemplates(resp.getContent());
            }
        } catch (HTTPException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unexpected error while retrieving episode templates from {}.", GROUP_TEMPLATE_COLLECTION);
            throw e;
        }

        return groups;
    }


    /**
     * Retrieve all data from the collection corresponding to a policy.
     *
     * @return List of Group templates.
     */
    public List<GroupTemplate> retrieveGroupTemplateByPolicy(String policyId) throws Exception {
        List<GroupTemplate> groups = null;

        try {
            // Escape the policy ID so it cannot alter the JSON query
            String escapedPolicyId = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(policyId)));
            ResponseMessage resp = this.kvStore.getCollectionByParam(GROUP_TEMPLATE_COLLECTION,
                    null, null, null, null, "{\"policy_id\":\"" + escapedPolicyId + "\"}");

            if (resp.getStatus() == 200) {
                groups = utils.getGroupTemplates(resp.getContent());
            }
        } catch (HTTPException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Unexpected error while retrieving episode template by policy ID {} from {}.", policyId, GROUP_TEMPLATE_COLLECTION);
            throw e;
        }
        return groups;
    }


    public void deleteAllGroupTemplates() throws Exception {
        // The null key is not checked on this path because the delete-all branch never reads it.
        deleteGroupTemplate(null, true);
    }


    /**
     * Return the host, port, scheme from the uri.
     *
     * @return Map
     */
    private Map<String, Object> getUriComponents(String uri) throws MalformedURLException {
        Map<String, Object> uriComponents = new HashMap<String, Object>();
        try {
            URL u = new URL(uri);
            uriComponents.put("host", u.getHost());
            uriComponents.put("port", u.getPort());
            uriComponents.put("scheme", u.getProtocol());

        } catch (MalformedURLException e) {
            LOGGER.error("Not a valid Splunk server.");
            throw e;
        }

        return uriComponents;
    }


    public void deleteGroupTemplate(String key) throws Exception {
        deleteGroupTemplate(key, false);
    }


    /**
     * Delete All/Single entry from the collection.
     */
    private void deleteGroupTemplate(String key, boolean isDeleteAll) throws Exception {
        try {
            ResponseMessage resp = null;

            if (isDeleteAll){
                resp = this.kvStore.deleteAllData(this.GROUP_TEMPLATE_COLLECTION);
            } else {
                // An empty or null key is logged and ignored without a request, so no exception
                // reaches the caller.
                if (key == null || key.isEmpty()){
                    LOGGER.error("Cannot delete entry with empty or null episode template key.");
                    return;
                }
                resp = this.kvStore.deleteByKey(this.GROUP_TEMPLATE_COLLECTION, key);
            }

            // A null response or any status other than 200 is logged as a failure but does not
            // throw.
            if (null != resp && resp.getStatus() == 200) {
                LOGGER.info("Successfully deleted all episode templates.");
            } else {
                LOGGER.error("Failed to delete episode template. Return status={}",
                        (resp!=null?resp.getStatus():"Response message is null."));
            }

        } catch (HttpException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error deleting episode templates.", e);
            throw e;
        }

    }
}
