// Stand-in for Facebook Login for this app's runs under Robolectric.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "me" request: answers with the fields asked for in the "fields" parameter that the token's
 * account has. "name" is made of first_name and last_name.
 */
public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Delivers the reply to the callback on the main looper.
     */
    public void executeAsync() {
        // Answered locally; the SDK queries the Graph API and returns a task.
        final JSONObject json = new JSONObject();
        JSONObject account = accessToken.getAccount();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("name")) {
                    if (account.has("first_name") || account.has("last_name")) {
                        json.put("name", (account.optString("first_name") + " " + account.optString("last_name")).trim());
                    }
                } else if (account.has(field)) {
                    json.put(field, account.get(field));
                }
            }
        } catch (JSONException e) {
            // The SDK reports errors in the response.
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(json, new GraphResponse(json));
            }
        });
    }

    /**
     * Receives the JSON reply of a request.
     */
    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
