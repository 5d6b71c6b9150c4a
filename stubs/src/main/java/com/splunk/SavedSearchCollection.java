// Stand-in for the host SDK's SavedSearchCollection: replaces that class, which can't be had here. Written from the callers.
package com.splunk;

/** The saved searches of a service (&lt;ns&gt;/saved/searches). */
public class SavedSearchCollection {
    private final Service service;

    SavedSearchCollection(Service service) {
        this.service = service;
    }

    /** The saved search of that name, or null when the server does not know it. */
    public SavedSearch get(Object name) {
        String path = "saved/searches/" + Args.encode(name.toString());
        try {
            return new SavedSearch(service, path, service.entryContent(path));
        } catch (HttpException e) {
            if (e.getStatus() == 404) {
                return null;
            }
            throw e;
        }
    }
}
