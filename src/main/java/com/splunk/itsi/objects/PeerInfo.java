/*
 * Mutable holder for a peer's label, management URI, URI alias and status. It is created through
 * the nested Builder or the package-private constructor and can be changed afterwards through
 * setters.
 */
package com.splunk.itsi.objects;

public class PeerInfo {
    private String label;
    private String mgmtUri;
    private String mgmtUriAlias;
    private String status;

    /**
     * Collects the four values by chained calls; anything left unset is null in the result, and
     * each build call returns a new PeerInfo from the current values.
     */
    public static class Builder {
        private String label;
        private String mgmtUri;
        private String mgmtUriAlias;
        private String status;

        /**
         * Package-private, so code outside this package starts from builder().
         */
        Builder() {
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder mgmtUri(String mgmtUri) {
            this.mgmtUri = mgmtUri;
            return this;
        }

        public Builder mgmtUriAlias(String mgmtUriAlias) {
            this.mgmtUriAlias = mgmtUriAlias;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public PeerInfo build() {
            return new PeerInfo(label, mgmtUri, mgmtUriAlias, status);
        }
    }

    PeerInfo(String label, String mgmtUri, String mgmtUriAlias, String status) {
        this.label = label;
        this.mgmtUri = mgmtUri;
        this.mgmtUriAlias = mgmtUriAlias;
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMgmtUri() {
        return mgmtUri;
    }

    public void setMgmtUri(String mgmtUri) {
        this.mgmtUri = mgmtUri;
    }

    public String getMgmtUriAlias() {
        return mgmtUriAlias;
    }

    public void setMgmtUriAlias(String mgmtUriAlias) {
        this.mgmtUriAlias = mgmtUriAlias;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Label, alias and status are quoted but mgmtUri is not; null values print as null.
        return "PeerInfo {" +
                "label='" + label + '\'' +
                ", mgmtUri=" + mgmtUri +
                ", mgmtUriAlias='" + mgmtUriAlias + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
