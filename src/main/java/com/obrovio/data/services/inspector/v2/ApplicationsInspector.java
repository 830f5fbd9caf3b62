/*
 * Bundles the applications, the filter variable values and the page size of one package request,
 * writes them as Applications, PageSize and Variables, and reads them back in any order. Each
 * application and variable is serialized as a named node by its own class, so this class only
 * iterates over them and converts the lists to arrays.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Package request for a set of applications: their entity sync markers, the values of the system
 * variables used by the filters, and the page size (records per page of the package).
 */
public class ApplicationsInspector extends Serializable {

    ApplicationEntities[] mApplications;
    FilterVariable[] mVariables;
    /**
     * Zero is the default and also the fallback for an unreadable PageSize.
     */
    int mPageSize = 0;

    public ApplicationsInspector() {
    }

    /**
     * Stores the arrays as given, without copying them, so later changes to those arrays show up
     * in the request.
     */
    public ApplicationsInspector(ApplicationEntities[] applications, FilterVariable[] variables, int pageSize) {
        mApplications = applications;
        mVariables = variables;
        mPageSize = pageSize;
    }

    @Override
    public void serialize(Serializer serializer, boolean addNode) {
        String nodeName = (addNode) ? "ApplicationsInspector" : "";
        serializer.initData(nodeName);
        super.serialize(serializer, addNode);
        // Applications are written before PageSize and Variables; the reader below matches by
        // name, so this order is not needed to read them back.
        serializer.addProperty("Applications", null);
        if (mApplications != null) {
            for (ApplicationEntities app : mApplications) {
                app.serialize(serializer, true);
            }
        }
        serializer.addProperty("PageSize", String.valueOf(mPageSize));
        serializer.addProperty("Variables", null);
        if (mVariables != null) {
            for (FilterVariable variable : mVariables) {
                variable.serialize(serializer, true);
            }
        }
        serializer.endData(addNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> list) {
        if (list == null) {
            return;
        }
        for (SerializedNode node : list) {
            if (node.name.equals("Applications")) {
                ArrayList<ApplicationEntities> apps = new ArrayList<>();
                if (node.list != null) {
                    for (SerializedNode a : node.list) {
                        ApplicationEntities elt = new ApplicationEntities();
                        elt.deserialize(a.list);
                        apps.add(elt);
                    }
                }
                // Copied into an exact-size array; an Applications node without children gives an
                // empty array, not null.
                mApplications = apps.toArray(new ApplicationEntities[0]);
                continue;
            }
            if (node.name.equals("PageSize")) {
                try {
                    // A missing or non-numeric page size, e.g. "", resets it to 0 instead of
                    // stopping the read.
                    mPageSize = Integer.parseInt(node.value);
                } catch (NumberFormatException e) {
                    mPageSize = 0;
                }
                continue;
            }
            if (node.name.equals("Variables")) {
                ArrayList<FilterVariable> variables = new ArrayList<>();
                if (node.list != null) {
                    for (SerializedNode v : node.list) {
                        FilterVariable elt = new FilterVariable();
                        elt.deserialize(v.list);
                        variables.add(elt);
                    }
                }
                mVariables = variables.toArray(new FilterVariable[0]);
                continue;
            }
        }
    }

    /**
     * Logged before the package request, e.g. "[7:[12-3(d){}]] [$_AppId=7] 1000".
     */
    @Override
    public String toString() {
        // Arrays.toString prints "null" for an absent array, so a request with one application 7
        // that has no entities and no variables logs as "[7:[]] null 0".
        return Arrays.toString(mApplications) + " " + Arrays.toString(mVariables) + " " + mPageSize;
    }
}
