/*
 * Shows web pages for native code in a popup window holding one WebView. load_url first sends a
 * HEAD request off the UI thread and loads the page only if that request returns HTTP 200. The
 * WebViewClient callbacks then report success or a main-frame failure through native methods that
 * carry m_callback_ptr. Page script can send messages to native code through the app object's
 * postMessage. Positions and sizes from native code are scaled from source-view units to view
 * pixels before the popup is placed.
 */
package com.pelroto.lrandroidlib10;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
	private PopupWindow m_popup_window;
	private WebView m_webview;
	private Activity m_activity;
	/**
	 * Set by a main-frame error and cleared when a page starts, so onPageFinished after a failed
	 * load neither shows the page nor reports success.
	 */
	private boolean m_page_error = false;
	private ConnectionTesterTask m_url_tester = new ConnectionTesterTask();

	private              float m_width_scale;
	private              float m_height_scale;
	/**
	 * Opaque value handed back unchanged to each native callback.
	 */
	private              long  m_callback_ptr;



	XPlaneBrowserWidget(Activity activity, int source_view_width, int source_view_height, int view_width, int view_height, long callback_ptr)
	{
		// Scale factors from source-view units to view pixels: a 1024-wide source drawn in a
		// 2048-wide view gives 2.0.
		m_width_scale = (float)view_width / (float)source_view_width;
		m_height_scale = (float)view_height / (float)source_view_height;
		m_callback_ptr = callback_ptr;

		m_activity = activity;

		m_webview = new WebView(m_activity);
		m_webview.getSettings().setJavaScriptEnabled(true);
		m_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Page script reaches WebViewJavaScriptInterface as the global app object.
		m_webview.addJavascriptInterface(new WebViewJavaScriptInterface(), "app");
		m_webview.setWebViewClient(this);
		m_webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		m_webview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Hidden until a page finishes loading without a main-frame error.
		m_webview.setVisibility(View.GONE);

		LinearLayout root_layout = new LinearLayout(m_activity);
		root_layout.setOrientation(LinearLayout.VERTICAL);
		root_layout.addView(m_webview);

		m_popup_window = new PopupWindow(m_activity);
		m_popup_window.setBackgroundDrawable(new ColorDrawable());
		m_popup_window.setClippingEnabled(false);
		m_popup_window.setContentView(root_layout);
		m_popup_window.setAnimationStyle(0);
	}



	/**
	 * Cancels a test that is still running so its result cannot load a stale page, then tests the
	 * new URL.
	 */
	public void load_url(String url)
	{
		if(m_url_tester != null && m_url_tester.getStatus() == AsyncTask.Status.RUNNING)
		{
			m_url_tester.cancel(true);
		}

		m_url_tester = new ConnectionTesterTask();
		m_url_tester.execute(url);
	}

	

	/**
	 * Hiding also dismisses the popup, so the next set_bounds shows it again; showing only changes
	 * the WebView's visibility.
	 */
	public void set_visibility(boolean is_visible)
	{
		if(is_visible)
		{
			m_webview.setVisibility(View.VISIBLE);
		}
		else
		{
			m_webview.setVisibility(View.GONE);
			m_popup_window.dismiss();
		}
	}



	/**
	 * Runs the script in the current page through a javascript: URL; nothing is returned to the
	 * caller.
	 */
	public void evaluate_javascript(String javascript)
	{
		m_webview.loadUrl("javascript:" + javascript);
	}



	/**
	 * On first use the popup is shown against the activity's content view with bottom-left
	 * gravity, using the raw x and y. update then moves and sizes it with scaled values: at a
	 * scale of 2.0, x 100 and width 300 become 200 and 600 pixels.
	 */
	public void set_bounds(int x, int y, int width, int height)
	{
		if(!m_popup_window.isShowing())
		{
			m_popup_window.showAtLocation((View) m_activity.findViewById(android.R.id.content), Gravity.BOTTOM | Gravity.LEFT, x, y);
		}

		m_popup_window.update((int)(x * m_width_scale), (int)(y * m_height_scale), (int)(width * m_width_scale), (int)(height * m_height_scale));
	}



	public void dispose()
	{
		// The test task is cancelled first so a late result cannot load into the destroyed view.
		m_url_tester.cancel(true);
		// Detaching the client stops further page callbacks from reaching native code, and
		// destroy ends the web view.
		m_webview.setWebViewClient(null);
		m_popup_window.dismiss();
		m_webview.destroy();
	}

	

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		// A new page starts with no error recorded until a main-frame error arrives.
		m_page_error = false;
	}



	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		if(!m_page_error)
		{
			set_visibility(true);
			// Success is reported with the URL that finished loading.
			OnNavigationComplete(m_callback_ptr, url);
		}
	}



	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError(view, request, error);
		// Only the page itself failing counts; a failed image or icon leaves the page shown.
		if(!request.isForMainFrame())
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
		if(!request.isForMainFrame())
		{
			return;
		}
		m_page_error = true;
		set_visibility(false);
		OnNavigationFailed(m_callback_ptr, "");
	}

	

	public class WebViewJavaScriptInterface
	{
		@JavascriptInterface
		public void postMessage(String string)
		{
			// Called on a WebView background thread, not the UI thread; the text is forwarded
			// unchanged to native code.
			OnScriptMessage(m_callback_ptr, string);
		}
	}


	
	/**
	 * Returns the HEAD response code, or -1 when the URL is malformed or the connection fails.
	 */
	private class ConnectionTesterTask extends AsyncTask<String, Void, Integer>
	{
		private String m_url;

		@Override
		protected Integer doInBackground(String... urls)
		{
			m_url = urls[0];
			// This is a static setting, so it applies to every HttpURLConnection in the process;
			// the code returned is that of the final redirect target.
			HttpURLConnection.setFollowRedirects(true);
			
			try
			{
				HttpURLConnection con = (HttpURLConnection) new URL(m_url).openConnection();
				con.setRequestMethod("HEAD");
				int response_code = con.getResponseCode();
				con.disconnect();
				return response_code;
			}
			catch (MalformedURLException e)
			{
				return -1;
			}
			catch (ProtocolException e)
			{
				return -1;
			}
			catch (IOException e)
			{
				return -1;
			}
		}



		@Override
		protected void onPostExecute(Integer response_code)
		{
			if(isCancelled())
			{
				return;
			}

			// Any code other than 200, including -1 and other success codes such as 204, hides the
			// view and reports a failure with an empty message.
			if(response_code == HttpURLConnection.HTTP_OK)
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
	 * Implemented in native code; each receives m_callback_ptr exactly as it was passed to the
	 * constructor.
	 */
	private native void OnNavigationFailed(long callback_ptr, String response);
	private native void OnNavigationComplete(long callback_ptr, String url);
	private native void OnScriptMessage(long callback_ptr, String response);
}
