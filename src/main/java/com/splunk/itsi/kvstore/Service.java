/*
 * Wraps KV store collection data access on top of the BaseService HTTP calls. Each public method
 * checks its arguments, builds a path of baseDataPath, a URL-encoded collection name and an
 * optional key or query string, then hands it to the inherited get, post or delete and returns the
 * raw ResponseMessage. Reads funnel through the private getByCollection, inserts through the
 * private insert, and deletes through deleteData or deleteByKey. The only state is the base path,
 * fixed at construction.
 */
package com.splunk.itsi.kvstore;

import com.splunk.Args;
import com.splunk.ResponseMessage;
import com.splunk.itsi.objects.BaseService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides interface to manage the data in a
 * KV store collection.
 */
public class Service extends BaseService {

    private static final Logger LOGGER = LogManager.getLogger(Service.class.getName());
    /**
     * Default root for every request path; only the seven-argument constructor replaces it, so a
     * path such as "storage/collections/data/svc" is built for collection "svc".
     */
    private String baseDataPath = "storage/collections/data";


    public Service(String sessionKey,
                   String user,
                   String app) {
        // Passes a null host, port -1 and a null scheme to BaseService, keeping only the session
        // key, user and app.
        super(null, -1, null, sessionKey, user, app);
    }

    public Service(String host,
                   int port,
                   String scheme,
                   String sessionKey,
                   String user,
                   String app) {
        super(host, port, scheme, sessionKey, user, app);
    }

    public Service(String host,
                   int port,
                   String scheme,
                   String sessionKey,
                   String user,
                   String app,
                   String baseDataPath) {
        super(host, port, scheme, sessionKey, user, app);
        // Every later request from this instance starts with this value instead of the default.
        this.baseDataPath = baseDataPath;
    }

    //-------------------------------------------------------------------
    // Private helper methods
    //-------------------------------------------------------------------

    // Create a record
    private ResponseMessage insert(String collection, String key, String content)  throws Exception {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection name is null or empty");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key is null or empty");
        }
        if (content == null || content.isEmpty()) {
            throw new IllegalArgumentException("No content to insert");
        }
        String path;
        // "NoKey" is the marker insertIntoCollection passes so the POST goes to the collection
        // itself; a caller passing "NoKey" as a real key to insertIntoCollectionByKey also gets
        // the keyless path.
        if (key.equals("NoKey")) {
            path = Args.encode(collection);
        }
        else {
            // The key is appended as given, while only the collection name goes through
            // Args.encode.
            path = Args.encode(collection) + "/" + key;
        }
        ResponseMessage resp = post(baseDataPath + "/" + path,
                content);
        return resp;
    }

    // Read a collection with an optional query string param
    private ResponseMessage getByCollection(String collection, String queryParam) throws Exception {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection name is null or empty");
        }
        // If parameters are specified apply to the get against collection
        String path;
        // The query string is appended after "?" exactly as received, so callers must encode its
        // values first, as getCollectionByParam does; null or empty yields a plain collection
        // read.
        if (queryParam != null && !queryParam.isEmpty()) {
            path = Args.encode(collection) + "?" + queryParam;
        }
        else {
            path = Args.encode(collection);
        }
        ResponseMessage resp = get(baseDataPath + "/" + path);
        return resp;
    }

    //-------------------------------------------------------------------
    // Public interface for record retrieval/creation
    //-------------------------------------------------------------------

    // Return the whole collection
    public ResponseMessage getByCollection(String collection) throws Exception {
        return getByCollection(collection, null);
    }

    // Get access to a key specific record
    public ResponseMessage getCollectionByKey(String collection, String key) throws Exception {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection name is null or empty");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key is null or empty");
        }
        // Here too the key is appended as given, unlike the encoded collection name.
        String path = Args.encode(collection) + "/" + key;
        ResponseMessage resp = get(baseDataPath + "/" + path);
        return resp;
    }

    // Insert an object into a collection
    public ResponseMessage insertIntoCollection(String collection, String contentJsonString) throws Exception {
        return insert(collection, "NoKey", contentJsonString);
    }

    // Insert an object into a collection with the key
    public ResponseMessage insertIntoCollectionByKey(String collection, String key, String contentJsonString) throws Exception {
        return insert(collection, key, contentJsonString);
    }

    // Query a collection
    public ResponseMessage getCollectionByParam(String collection,
                                                String fields,
                                                Integer limit,
                                                Integer skip,
                                                String sort,
                                                String query) throws Exception {
        // Each present parameter is followed by "&" and the last "&" is removed afterwards; for
        // example limit 10 and skip 5 give "limit=10&skip=5", and with no parameters the empty
        // string makes getByCollection omit the "?".
        StringBuffer queryParam = new StringBuffer();
        if (fields != null && ! fields.isEmpty()) {
            queryParam.append("fields=" + Args.encode(fields));
            queryParam.append("&");
        }
        if (limit != null) {
            queryParam.append("limit=" + limit);
            queryParam.append("&");
        }
        if (skip != null) {
            queryParam.append("skip=" + skip);
            queryParam.append("&");
        }
        if (sort != null && ! sort.isEmpty()) {
            queryParam.append("sort=" + Args.encode(sort));
            queryParam.append("&");
        }
        if (query != null && ! query.isEmpty()) {
            queryParam.append("query=" + Args.encode(query));
            queryParam.append("&");
        }
        // Guards the trim so an empty buffer is never cut.
        if (queryParam.length() > 0) {
            queryParam.deleteCharAt(queryParam.length() - 1);
        }
        return getByCollection(collection, queryParam.toString());
    }

    /**
     * Dispatches on the operation and returns null for any value other than DELETE or GET,
     * including null.
     */
    public ResponseMessage queryCollection(String collection, QueryOperation operation,
                                String query) throws Exception {
        ResponseMessage resp = null;

        if (operation == QueryOperation.DELETE) {
            resp = deleteData(collection, query);
        } else if (operation == QueryOperation.GET) {
            // Only the query is set, and getCollectionByParam encodes it before the request.
            resp = getCollectionByParam(collection, null, null, null, null, query);
        }

        return resp;
    }

    public ResponseMessage batchInsert(String collection, String content) throws Exception {
        // Posts the content to the collection's batch_save endpoint without the null or empty
        // checks that insert performs on its arguments.
        String path = baseDataPath + "/" + Args.encode(collection) + "/batch_save";
        return post(path, content);
    }

    //-------------------------------------------------------------------
    // Public interface for record deletion
    //-------------------------------------------------------------------

    // Delete all data for a collection
    public ResponseMessage deleteAllData(String collection) throws Exception {
        // Passing a null query makes deleteData send the DELETE to the collection itself, with no
        // filter.
        return deleteData(collection, null);
    }

    // Delete data for a collection filtered by query string param
    public ResponseMessage deleteData(String collection, String query) throws Exception {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection name is null or empty");
        }
        // If a query is specified apply it to the delete against collection
        String path;
        if (query != null && !query.isEmpty()) {
            // The query is encoded here, so callers pass raw JSON such as one built by KvHelper; a
            // null or empty query applies the delete to the whole collection.
            path = Args.encode(collection) + "?query=" + Args.encode(query);
        }
        else {
            path = Args.encode(collection);
        }
        return delete(baseDataPath + "/" + path);
    }

    public ResponseMessage deleteByKey(String collection, String key) throws Exception {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException("Collection name is null or empty");
        }
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key is null or empty");
        }
        // The key is appended as given after the encoded collection name.
        ResponseMessage resp = delete(baseDataPath + "/" + Args.encode(collection) + "/" + key);
        return resp;
    }
}
