package com.obrovio.webservice.responses;

/**
 * Web service the app can call: endpoint, contract namespace and contract name
 */
public class ServiceInfo {

    String mUrl;
    String mNamespace;
    String mContract;
    String mName;
    String mDescription;

    /**
     * Used by Gson when the saved services are restored
     */
    public ServiceInfo() {
    }

    public ServiceInfo(String url, String namespace, String contract, String name, String description) {
        this.mUrl = url;
        this.mNamespace = namespace;
        this.mContract = contract;
        this.mName = name;
        this.mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getContract() {
        return mContract;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }
}
