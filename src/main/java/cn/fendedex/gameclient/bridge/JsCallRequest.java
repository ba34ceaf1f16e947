/*
 * Parses a JSON call description from the page into a class name, a method name and an optional
 * argument object, read back through the getters.
 */
package cn.fendedex.gameclient.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JsCallRequest {
    private String className;
    private String methodName;
    private JSONObject args;

    public JsCallRequest(String jsonStr) {
        // A missing "clz" or "method" key, or bad JSON, throws here; fields not yet set stay null,
        // and args also stays null when "args" is absent.
        try {
            JSONObject json = new JSONObject(jsonStr);
            this.className = json.get("clz").toString();
            this.methodName = json.get("method").toString();
            if (json.has("args")) {
                args = json.getJSONObject("args");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSONObject getArgs() {
        return args;
    }
}
