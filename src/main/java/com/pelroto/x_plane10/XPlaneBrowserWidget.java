/*
 * Shows a web page in a borderless popup over the activity's content view and reports its progress
 * to native code, passing the constructor's callback value back on every native call. load_url
 * first sends a HEAD request on a background task and loads the page only when the answer is 200.
 * The page callbacks then show the view and report success, or hide it and report failure if the
 * main page errored. Scripts in the page can call app.postMessage to send strings to native code.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class XPlaneBrowserWidget extends WebViewClient
{
    private Activity m_activity;
    private PopupWindow m_popup_window;
    private WebView m_webview;
    /**
     * Factors that map caller coordinates to screen pixels, dst over src; for example src 1024 and
     * dst 2048 give 2.0.
     */
    private float m_width_scale;
    private float m_height_scale;
    /**
     * Opaque value handed back unchanged as the first argument of every native call.
     */
    private long m_callback_ptr;
    /**
     * Set by a main-frame error and cleared when the next page starts, so onPageFinished can tell
     * a failed load from a good one.
     */
    private boolean m_page_error = false;

    /**
     * Starts as a never-executed task, so the first load_url finds it PENDING and simply replaces
     * it.
     */
    private ConnectionTesterTask m_url_tester = new ConnectionTesterTask();

    XPlaneBrowserWidget(Activity activity, int src_width, int src_height, int dst_width, int dst_height, long callback)
    {
        m_width_scale = (float)dst_width / (float)src_width;
        m_height_scale = (float)dst_height / (float)src_height;
        m_callback_ptr = callback;

        m_activity = activity;
        m_webview = new WebView(m_activity);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        m_webview.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
        m_webview.setWebViewClient(this);
        m_webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        m_webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden and becomes visible only when a page finishes without a main-frame error.
        m_webview.setVisibility(View.GONE);

        LinearLayout layout = new LinearLayout(m_activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(m_webview);

        m_popup_window = new PopupWindow(m_activity);
        m_popup_window.setBackgroundDrawable(new ColorDrawable());
        m_popup_window.setClippingEnabled(false);
        m_popup_window.setContentView(layout);
        m_popup_window.setAnimationStyle(0);
        m_popup_window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        m_popup_window.setFocusable(false);
        m_popup_window.setOutsideTouchable(false);

        // Hands this object to native code, which can then drive it through the public methods.
        OnBrowserCreated(m_callback_ptr, this);
    }

    public void dispose()
    {
        // Cancels the pending URL check so it cannot load into a disposed view. Clearing the
        // client stops further page callbacks to native code, and destroy ends the web view.
        m_url_tester.cancel(true);
        m_webview.setWebViewClient(null);
        m_popup_window.dismiss();
        m_webview.destroy();
    }

    public void evaluate_javascript(String web_script)
    {
        // A javascript: URL runs the script in the currently loaded page instead of navigating
        // away.
        m_webview.loadUrl("javascript:" + web_script);
    }

    public void load_url(String url)
    {
        // Only a running check is cancelled. Each call then starts a fresh task, since an
        // AsyncTask can execute only once.
        if ((m_url_tester != null) && (m_url_tester.getStatus() == AsyncTask.Status.RUNNING))
        {
            m_url_tester.cancel(true);
        }
        m_url_tester = new ConnectionTesterTask();
        m_url_tester.execute(url);
    }

    public void set_bounds(int x, int y, int width, int height)
    {
        if (m_popup_window.isShowing() == false)
        {
            // The first show places the popup with the raw offsets. The update below moves it to
            // the scaled ones, with y measured up from the bottom edge.
            m_popup_window.showAtLocation((View) m_activity.findViewById(Window.ID_ANDROID_CONTENT), Gravity.BOTTOM|Gravity.LEFT, x, y);
        }
        // Casts truncate: with a 1.5 scale, 33 becomes 49.5 and then 49.
        m_popup_window.update((int)(x * m_width_scale),
                              (int)(y * m_height_scale),
                              (int)(width * m_width_scale),
                              (int)(height * m_height_scale));
    }

    /**
     * Showing only changes the view's visibility. After a hide has dismissed the popup, set_bounds
     * must be called again to put it back on screen.
     */
    public void set_visibility(boolean visible)
    {
        if (visible == true)
        {
            m_webview.setVisibility(View.VISIBLE);
        }
        else
        {
            m_webview.setVisibility(View.GONE);
            m_popup_window.dismiss();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // An error of the page itself during this load hides it and skips the completion callback.
        if (m_page_error == false)
        {
            set_visibility(true);
            OnNavigationComplete(m_callback_ptr, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        // Clears any error left by the previous page so that this load is judged on its own.
        m_page_error = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        // Only the page itself failing counts; a failed image or icon leaves the page shown.
        if (request.isForMainFrame() == false)
        {
            return;
        }
        m_page_error = true;
        set_visibility(false);
        OnNavigationFailed(m_callback_ptr, "");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only the page itself failing counts; a failed image or icon leaves the page shown.
        if (request.isForMainFrame() == false)
        {
            return;
        }
        m_page_error = true;
        set_visibility(false);
        OnNavigationFailed(m_callback_ptr, "");
    }

    // Checks with a HEAD request that the URL answers 200 before loading it into the web view.
    private class ConnectionTesterTask extends AsyncTask<String, Void, Integer>
    {
        private String m_url;

        @Override
        protected Integer doInBackground(String... params)
        {
            m_url = params[0];
            URL url ;
            // This static setting applies to all HttpURLConnection objects in the process. A
            // redirect that ends at a page answering 200 therefore counts as success.
            HttpURLConnection.setFollowRedirects(true);

            // Stays -1 when the URL is malformed or the connection fails, so those cases take the
            // failure branch.
            int resc = -1;

            try
            {
                url = new URL(m_url);
                HttpURLConnection huc =  (HttpURLConnection) url.openConnection();
                huc.setRequestMethod("HEAD");
                resc = huc.getResponseCode();
                huc.disconnect();
            }
            catch (MalformedURLException e)
            {}
            catch (ProtocolException e)
            {}
            catch (IOException e)
            {}

            return  resc;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (isCancelled() == true)
            {
                return;
            }

            // Runs on the UI thread. Any code other than 200, including -1, hides the view and
            // reports failure with an empty string.
            if (result == HttpURLConnection.HTTP_OK)
            {
                m_webview.loadUrl(m_url);
            }
            else
            {
                set_visibility(false);
                OnNavigationFailed(m_callback_ptr, "");
            }
        }
    }

    /**
     * Exposed to page scripts under the name "app". postMessage is called on a background thread,
     * not the UI thread.
     */
    public class WebViewJavaScriptInterface
    {
        @JavascriptInterface
        public void postMessage(String message)
        {
            OnScriptMessage(m_callback_ptr, message);
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    private native void OnBrowserCreated(long callback, XPlaneBrowserWidget widget);
    private native void OnNavigationComplete(long callback, String url);
    private native void OnNavigationFailed(long callback, String url);
    private native void OnScriptMessage(long callback, String message);
}
