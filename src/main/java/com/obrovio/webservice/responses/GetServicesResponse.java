package com.obrovio.webservice.responses;

import java.util.ArrayList;

/**
 * List of services, kept as JSON in the application state
 */
public class GetServicesResponse {

    ArrayList<ServiceInfo> mServices;

    /**
     * Used by Gson
     */
    public GetServicesResponse() {
    }

    public GetServicesResponse(ArrayList<ServiceInfo> services) {
        this.mServices = services;
    }

    public ArrayList<ServiceInfo> getServices() {
        return mServices;
    }
}
