/*
 * Connects native code to an OAuth authorization-code login and to access-token retrieval through
 * the AppAuth library, reporting each outcome to native callbacks identified by the long pointers
 * passed in. authenticate fetches the provider's OpenID discovery document, builds an
 * authorization request and starts it as an activity for result. That result arrives only through
 * HandleActivityResult, which the hosting activity has to call and which exchanges the code for
 * tokens stored through AuthStateManager. get_access_token hands back an access token from the
 * stored state. The two pointer fields double as in-progress flags: each is set when a request
 * starts and reset to 0 on each path that reports that request's outcome.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.Preconditions;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.ConnectionBuilder;

public class NavigraphFetcher {

    private static final String TAG = "NavigraphFetcher";
    /**
     * Request code tying the launched authorization activity to HandleActivityResult; results with
     * any other code are left to the caller.
     */
    private static final int RC_AUTH = 123;

    /**
     * Status codes passed to the native callbacks; get_access_token reports auth_success (0) on
     * success and the token_ codes on failure.
     */
    private static final int auth_success = 0;
    private static final int auth_discovery_failed = 1;
    private static final int auth_auth_failed = 2;
    private static final int auth_unexpected_error = 3;
    private static final int auth_already_in_progress = 4;
    private static final int auth_user_cancelled = 5;

    private static final int token_already_in_progress = 8;
    private static final int token_unknown_error = 9;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile NavigraphFetcher m_instance = null;

    private Activity m_activity = null;
    private AuthorizationService m_auth_service = null;
    private AuthStateManager m_auth_state_mgr = null;

    /**
     * Native callback for the pending authorization, 0 when none is pending; a nonzero value makes
     * new authenticate calls fail fast.
     */
    private long m_auth_cb_ptr = 0;
    private long m_token_cb_ptr = 0;

    private NavigraphFetcher(Activity act) {
        m_activity = act;
        m_auth_state_mgr = AuthStateManager.getInstance(act);
        m_auth_service = new AuthorizationService(XPlaneApplication.getContext());
    }

    /**
     * Only the first call's activity is kept; later calls return the same instance whatever
     * activity they pass.
     */
    public static NavigraphFetcher getInstance(Activity act) {
        if (m_instance == null) {
            synchronized (NavigraphFetcher.class) {
                if (m_instance == null)
                    m_instance = new NavigraphFetcher(act);
            }
        }
        return m_instance;
    }

    public void authenticate(final String navigraph_auth_endpoint, final long fptr) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rejection goes to the new caller's pointer; the pending request keeps its
                // own and still gets its result.
                if (m_auth_cb_ptr != 0) {
                    call_auth_callback(fptr, false, auth_already_in_progress,
                            "An authorization attempt is already in progress");
                    return;
                }
                // Set before any asynchronous work so a second call made meanwhile is rejected.
                m_auth_cb_ptr = fptr;
                Uri conf_uri = Uri.parse(navigraph_auth_endpoint);
                Uri discovery_uri = buildConfigurationUriFromIssuer(conf_uri);
                // Discovery goes through this builder, which permits only https and applies fixed
                // timeouts.
                final XPConnectionBuilder connbuilder = new XPConnectionBuilder();

                AuthorizationServiceConfiguration.fetchFromUrl(discovery_uri,
                    new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                        @Override
                        public void onFetchConfigurationCompleted(
                                final AuthorizationServiceConfiguration serviceConfiguration,
                                AuthorizationException ex) {
                            if (ex != null) {
                                Log.e(TAG, "failed to fetch configuration");
                                // Report to the pending pointer, then clear it so a new attempt
                                // can start.
                                call_auth_callback(m_auth_cb_ptr, false, auth_discovery_failed,
                                        ex.toString());
                                m_auth_cb_ptr = 0;

                            } else {
                                // Authorization-code request with the openid, offline_access and
                                // fmsdata scopes; the redirect comes back through the navigraph
                                // scheme.
                                final AuthorizationRequest authRequest =
                                    new AuthorizationRequest.Builder(
                                            serviceConfiguration,
                                            "YOUR_NAVIGRAPH_CLIENT_ID",
                                            ResponseTypeValues.CODE,
                                            Uri.parse("navigraph://oidc_redirect_uri"))
                                        .setScope("openid offline_access fmsdata")
                                        .build();
                                final Intent intent = m_auth_service.getAuthorizationRequestIntent(authRequest);
                                try {
                                    // The outcome arrives later through HandleActivityResult under
                                    // RC_AUTH; only a failure to start the activity is reported
                                    // here.
                                    XPlaneUtils.getActivity().startActivityForResult(intent, RC_AUTH);

                                } catch (Exception exception) {
                                    call_auth_callback(m_auth_cb_ptr, false, auth_unexpected_error,
                                            exception.toString());
                                    m_auth_cb_ptr = 0;
                                }
                            }
                        }
                },
                connbuilder);
            }
        });
    }

    public void deauthenticate() {
        // Reset the auth state, clearing all saved tokens.
        m_auth_state_mgr.replace(null);
    }

    public void get_access_token(final long fptr) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // As in authenticate, a concurrent request is rejected to the new caller's pointer
                // without disturbing the pending one.
                if (m_token_cb_ptr != 0) {
                    call_token_callback(fptr, "", false, token_already_in_progress,
                            "An attempt to fetch the access token is already in progress");
                    return;
                }
                m_token_cb_ptr = fptr;

                // AppAuth refreshes the tokens first if they need it, then calls execute with the
                // current access token or an exception.
                m_auth_state_mgr.getCurrent().performActionWithFreshTokens(m_auth_service,
                    new AuthState.AuthStateAction() {
                        @Override
                        public void execute(String accessToken,
                                String idToken, AuthorizationException ex) {
                            if (ex != null)
                                call_token_callback(m_token_cb_ptr, "", false,
                                        token_unknown_error, ex.error);
                            else
                                call_token_callback(m_token_cb_ptr, accessToken, true, auth_success, "");
                            // Cleared after the callback on both paths so the next request can
                            // start.
                            m_token_cb_ptr = 0;
                        }
                });
            }
        });
    }

    public boolean is_authenticated() {
        // Delegates to the stored AuthState, so it reflects whatever deauthenticate or the last
        // token exchange left there.
        return m_auth_state_mgr.getCurrent().isAuthorized();
    }

    /**
     * Returns false for request codes other than RC_AUTH so the caller can route them elsewhere;
     * each RC_AUTH result is consumed and leads to one auth callback, directly or after the token
     * exchange.
     */
    public boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_AUTH) {
            return false;
        }
        Log.i(TAG, "HandlingActivityResult: " + resultCode);
        final AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
        final AuthorizationException ex = AuthorizationException.fromIntent(data);
        // Neither a response nor an error could be read from the result data.
        if (resp == null && ex == null) {
            call_auth_callback(m_auth_cb_ptr, false, auth_unexpected_error,
                    "Malformed response!");
            m_auth_cb_ptr = 0;
            return true;
        }

        // State is recorded before branching, so a failed or cancelled attempt is stored too.
        m_auth_state_mgr.updateAfterAuthorization(resp, ex);
        // Cancellation is told apart from other errors so native code gets auth_user_cancelled
        // with an empty message.
        if (ex != null && ex.equals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)) {
            call_auth_callback(m_auth_cb_ptr, false, auth_user_cancelled, "");
            m_auth_cb_ptr = 0;

        } else if (ex != null) {
            call_auth_callback(m_auth_cb_ptr, false, auth_auth_failed, ex.error);
            m_auth_cb_ptr = 0;

        } else if (resp != null) {
            // The authorization code alone yields no tokens; it is exchanged here, with the client
            // credentials sent by HTTP Basic authentication.
            ClientSecretBasic clientAuth = new ClientSecretBasic("YOUR_NAVIGRAPH_CLIENT_SECRET");
            m_auth_service.performTokenRequest(resp.createTokenExchangeRequest(),
                clientAuth,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        // The stored state is updated before notifying, so is_authenticated and
                        // get_access_token see the new tokens once native code is told of success.
                        m_auth_state_mgr.updateAfterTokenResponse(tokenResponse, ex);
                        if (ex == null) {
                            call_auth_callback(m_auth_cb_ptr, true, auth_success, "");
                            m_auth_cb_ptr = 0;
                        } else {
                            call_auth_callback(m_auth_cb_ptr, false, auth_auth_failed, ex.error);
                            m_auth_cb_ptr = 0;
                        }
                    }
                });
        } else {
            call_auth_callback(m_auth_cb_ptr, false, auth_unexpected_error, "Received no response!");
            m_auth_cb_ptr = 0;
        }

        return true;
    }

    // fptr is a native callback pointer passed through JNI as a long.
    public static native void call_token_callback(long fptr, String token, boolean success,
            int status_code, String error);

    /**
     * status_code is one of the auth_ constants; error is empty on success and on cancellation.
     */
    public static native void call_auth_callback(long fptr, boolean success, int status_code,
            String error);

    private final class XPConnectionBuilder implements ConnectionBuilder {
        private static final String HTTPS_SCHEME = "https";
        /**
         * 15 s to connect and 10 s to read, in milliseconds.
         */
        private final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
        private final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

        @Override
        public HttpURLConnection openConnection(Uri uri) throws IOException {
            Preconditions.checkNotNull(uri, "url must not be null");
            // A non-https URI fails here with an exception instead of opening a connection.
            Preconditions.checkArgument(
                    HTTPS_SCHEME.equals(uri.getScheme()),
                    "only https connections are permitted");
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection does not follow redirects that switch protocol, so a redirect
            // cannot move the connection off https.
            conn.setInstanceFollowRedirects(true);
            return conn;
        }
    }

    static Uri buildConfigurationUriFromIssuer(Uri openIdIssuerUri) {
        // appendPath adds segments after any existing path, so an issuer path /auth becomes
        // /auth/.well-known/openid-configuration.
        return openIdIssuerUri.buildUpon()
                .appendPath(".well-known")
                .appendPath("openid-configuration")
                .build();
    }
}
