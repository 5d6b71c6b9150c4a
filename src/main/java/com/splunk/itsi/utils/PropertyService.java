/*
 * Reads Splunk configuration data through the REST API, using the request method and the user and
 * app values inherited from BaseService. Both lookups build a /servicesNS path in which the user
 * falls back to "nobody" and the app falls back from the argument to the instance app and then to
 * "search". A 200 response has its content passed through CommonUtils.formatContent and returned.
 * A 404 is logged and gives null, and any other failure is logged and rethrown.
 */
package com.splunk.itsi.utils;

import com.splunk.Args;
import com.splunk.HttpException;
import com.splunk.ResponseMessage;
import com.splunk.Service;
import com.splunk.itsi.objects.BaseService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyService extends BaseService {
    private static final Logger LOGGER
        = LogManager.getLogger(PropertyService.class.getName());

    public PropertyService(String host, int port, String scheme, String sessionKey, String user, String app) {
        super(host, port, scheme, sessionKey, user, app);
    }

    public PropertyService(Service service) {
        super(service);
    }

    /**
     * Fetches a single field value from one stanza of a configuration file, with each path segment
     * URL-encoded. For example, with appName and the instance app both null, the app segment
     * becomes "search".
     */
    public String getProperty(String appName, String configName, String stanzaName, String fieldName) throws Exception {
        String configResponse = null;

        try {
            String endPoint = String.format("/servicesNS/%s/%s/properties/%s/%s/%s",
                                    Args.encode(user == null ? "nobody" : user),
                                    Args.encode(appName == null ? (app == null ? "search" :app):appName),
                                    Args.encode(configName),
                                    Args.encode(stanzaName),
                                    Args.encode(fieldName)
            );
            ResponseMessage resp = get(endPoint);
            // A reply with any other status that raises no exception leaves the result null.
            if (resp.getStatus() == 200) {
                configResponse = CommonUtils.formatContent(resp.getContent());
            }
        } catch (HttpException e) {
            // 404 here means the field, stanza or configuration is missing, so the caller gets
            // null instead of an error.
            if (e.getStatus() == 404) {
                LOGGER.warn("Field {} doesn't exist in stanza {} of {} configuration. Returning null.",
                    fieldName, stanzaName, configName);
            } else {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error while retrieving configuration");
            throw e;
        }

        return configResponse;
    }

    public String getConf(String appName, String configName) throws Exception {
        String configResponse = null;

        try {
            // Lists the whole conf-<name> collection and asks for JSON output rather than the
            // endpoint's default format.
            String endPoint = String.format("/servicesNS/%s/%s/configs/conf-%s/?output_mode=json",
                                          Args.encode(user == null ? "nobody" : user),
                                          Args.encode(appName == null ? (app == null ? "search" :app):appName),
                                          Args.encode(configName)
                                            );
            ResponseMessage resp = get(endPoint);
            if (resp.getStatus() == 200) {
                configResponse = CommonUtils.formatContent(resp.getContent());
            }
        } catch (HttpException e) {
            // A missing configuration is reported as null, the same way getProperty handles it.
            if (e.getStatus() == 404) {
                LOGGER.warn("{} configuration doesn't exist. Returning null.", configName);
            } else {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        } catch (Exception e) {
            LOGGER.error("Unexpected error while retrieving configuration");
            throw e;
        }

        return configResponse;
    }
}
