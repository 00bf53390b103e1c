/*
 * Holds one static, shared, mutable list of endpoints handed out by reference; the private
 * constructor prevents instances.
 */
package com.evvetix.VLite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EndpointList implements Serializable {

    private static final List<Endpoint> endpointList = new ArrayList<>();

    private EndpointList() {}

    public static List<Endpoint> getInstance() {
        return endpointList;
    }
}
