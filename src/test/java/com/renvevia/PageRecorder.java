/*
 * A Robolectric shadow for WebView that records each evaluated script before handing it to
 * ShadowWebView. Tests read back the app's page calls of the form window.NAME && window.NAME(json)
 * from a shared static list, oldest first.
 */
package com.renvevia;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test shadow: keeps every script the app evaluates in a WebView, oldest first. */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    /**
     * Copy-on-write lets scripts be appended from other threads while calls iterates.
     */
    static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The JSON argument of each call of window.NAME, oldest first. */
    static List<JSONObject> calls(String name) {
        String prefix = "window." + name + " && window." + name + "(";
        List<JSONObject> out = new ArrayList<>();
        for (String script : SCRIPTS) {
            if (!script.startsWith(prefix)) continue;
            try {
                // Cutting the prefix and the final character, the closing parenthesis, leaves the
                // argument. Anything else that does not parse as one object throws AssertionError.
                out.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError("Not one JSON object: " + script, e);
            }
        }
        return out;
    }

    static JSONObject last(String name) {
        List<JSONObject> all = calls(name);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
