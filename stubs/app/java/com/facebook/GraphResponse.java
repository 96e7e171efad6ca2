// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

import org.json.JSONObject;

/**
 * Reply of a graph request.
 */
public class GraphResponse {

    private final JSONObject graphObject;

    GraphResponse(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    @Override
    public String toString() {
        // Fixed code 200 and null error; the SDK prints the real ones.
        return "{Response: responseCode: 200, graphObject: " + graphObject + ", error: null}";
    }
}
