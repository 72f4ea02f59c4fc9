/*
 * Replaces the widget's four engine callbacks with recorders that each append one line per call.
 * The line holds the method name, the callback handle and, except for failed navigations, the text
 * passed in.
 */
package com.pelroto.x_plane10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test shadow of the engine's side of XPlaneBrowserWidget: records what the engine is handed. */
@Implements(XPlaneBrowserWidget.class)
public class ShadowXPlaneBrowserWidget {
    /**
     * Static, so entries stay across tests. The copy-on-write list lets adds and reads come from
     * different threads.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void OnBrowserCreated(long callback, XPlaneBrowserWidget widget) {
        calls.add("OnBrowserCreated " + callback);
    }

    @Implementation
    protected void OnNavigationComplete(long callback, String url) {
        calls.add("OnNavigationComplete " + callback + " " + url);
    }

    @Implementation
    protected void OnNavigationFailed(long callback, String url) {
        calls.add("OnNavigationFailed " + callback);
    }

    @Implementation
    protected void OnScriptMessage(long callback, String message) {
        calls.add("OnScriptMessage " + callback + " " + message);
    }
}
