/*
 * Routes calls from page JavaScript to static Java methods and builds the JavaScript strings that
 * carry replies back. dispatch parses the message with JsCallRequest, maps the class alias to a
 * class name, and caches both the loaded classes and the reflected methods. It then invokes the
 * method with the WebView and, when args are present, the JSON args. The outbound helpers format
 * calls such as JSBridge.onCallback and post them through EvaluateScriptTask on the UI thread.
 */
package cn.fendedex.gameclient.bridge;

import android.util.Log;
import android.webkit.WebView;

import cn.fendedex.gameclient.FendeDexClientApplication;
import cn.fendedex.gameclient.util.AppUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class JsBridgeDispatcher {

    /**
     * Maps each alias JavaScript may use to a fully qualified class name. Only these two aliases
     * can be called.
     */
    private static final HashMap classNames;
    private static final HashMap loadedClasses;
    private static final HashMap methodCache;

    static {
        classNames = new HashMap();
        classNames.put("FendeDexClient", "cn.fendedex.gameclient.bridge.FendeDexClientJSBridge");
        classNames.put("XMLHttpRequest", "cn.fendedex.gameclient.bridge.xhr.XMLHttpRequestDispatcher");

        loadedClasses = new HashMap();
        methodCache = new HashMap();
    }

    public static String dispatch(WebView webView, String message) {
        String result = "";
        // An empty message returns "" without any parsing.
        if (!"".equals(message)) {
            JsCallRequest callRequest = new JsCallRequest(message);
            try {
                String className = callRequest.getClassName();
                Class<?> clazz = (Class<?>) loadedClasses.get(className);
                if (clazz == null) {
                    // An unknown alias gives a null name, and Class.forName then throws. The catch
                    // below turns that into an empty result.
                    clazz = Class.forName((String) classNames.get(className));
                    loadedClasses.put(className, clazz);
                }

                String methodName = callRequest.getMethodName();
                // One entry per class, name and form, with args or without.
                String methodKey = className + "." + methodName + (callRequest.getArgs() != null ? "(args)" : "()");
                Method method = (Method) methodCache.get(methodKey);
                if (method == null) {
                    if (callRequest.getArgs() != null) {
                        method = clazz.getMethod(methodName, new Class[]{WebView.class, JSONObject.class});
                    } else {
                        method = clazz.getMethod(methodName, new Class[]{WebView.class});
                    }
                    methodCache.put(methodKey, method);
                }

                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == 2) {
                    // Targets must be static, since they are invoked with a null receiver.
                    result = (String) method.invoke(null, new Object[]{webView, callRequest.getArgs()});
                } else {
                    result = (String) method.invoke(null, new Object[]{webView});
                }
                // A void method returns null from invoke, which becomes "".
                if (result == null)
                    result = "";
            } catch (Exception e) {
                Log.e("JSBridge", "ERROR JS call" + callRequest.getMethodName() + "::" + callRequest.getMethodName());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * pkgName and versionCode are quoted, while state is inserted unquoted as a JavaScript
     * literal. For "a.b", 3 and "1" this produces
     * FendeDexClient.onDownloadStateChange('a.b','3',1). The existence check keeps pages without
     * the handler from throwing.
     */
    public static void notifyDownloadStateChange(WebView webView, String pkgName, int versionCode, String state) {
        StringBuilder sb = new StringBuilder();
        sb.append("if(FendeDexClient && FendeDexClient.onDownloadStateChange) FendeDexClient.onDownloadStateChange('")
                .append(pkgName)
                .append("','")
                .append(versionCode)
                .append("',")
                .append(state)
                .append(");");
        evaluateScript(webView, sb.toString());
    }

    /**
     * funcArgs is inserted verbatim between the parentheses, and null produces an empty call such
     * as f().
     */
    public static void callJsFunction(WebView webView, String funcName, String funcArgs) {
        StringBuilder sb = AppUtil.obtainStringBuilder().append(funcName).append('(');
        if (funcArgs != null)
            sb.append(funcArgs);
        evaluateScript(webView, sb.append(')').toString());
    }

    /**
     * callbackId is inserted verbatim, so it must already be a valid JavaScript expression, such
     * as a number.
     */
    public static void sendCallbackJson(WebView webView, String callbackId, JSONObject jobj) {
        StringBuilder sb = AppUtil.obtainStringBuilder().append("JSBridge.onCallback(");
        sb.append(callbackId).append(',').append(jobj.toString()).append(')');
        evaluateScript(webView, sb.toString());
    }

    /**
     * When no application instance exists, the script is dropped.
     */
    public static void evaluateScript(WebView webview, String script) {
        FendeDexClientApplication app = FendeDexClientApplication.getInstance();
        if (app != null) {
            app.runOnUiThread(new EvaluateScriptTask(webview, script));
        }
    }

    public static void sendCallbackResult(WebView webView, String callbackId, String result) {
        StringBuilder sb = AppUtil.obtainStringBuilder().append("JSBridge.onCallback(");
        // the result is passed as an escaped JS string literal
        sb.append(callbackId).append(", ").append(JSONObject.quote(result)).append(")");
        evaluateScript(webView, sb.toString());
    }

    /**
     * Fires the callback with no result argument.
     */
    public static void sendCallback(WebView webView, String callbackId) {
        StringBuilder sb = AppUtil.obtainStringBuilder().append("JSBridge.onCallback(");
        sb.append(callbackId).append(')');
        evaluateScript(webView, sb.toString());
    }
}
