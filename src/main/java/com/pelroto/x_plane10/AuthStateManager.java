/*
 * Keeps one AppAuth AuthState per process. It loads the state lazily from a private
 * SharedPreferences entry as JSON and writes it back on every change. getCurrent reads the entry
 * on first use and caches the result. The two update methods fold an authorization or token
 * response, or its error, into that cached state and save it through replace. Every instance
 * method is synchronized, so a load, an update and a save cannot interleave on the shared
 * instance.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Keeps AppAuth's AuthState across runs in SharedPreferences. With nothing saved, or after
 * replace(null), the current state is a new, unauthorized AuthState.
 */
final class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";

    private static AuthStateManager m_instance = null;

    private final SharedPreferences m_prefs;
    private AuthState m_current = null;

    /**
     * Holds the application context rather than the activity, so the singleton can outlive it;
     * only the first caller's context is ever used.
     */
    static synchronized AuthStateManager getInstance(Activity act) {
        if (m_instance == null)
            m_instance = new AuthStateManager(act.getApplicationContext());
        return m_instance;
    }

    AuthStateManager(Context context) {
        m_prefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    synchronized AuthState getCurrent() {
        if (m_current != null)
            return m_current;
        // Set before parsing so that unreadable JSON leaves a fresh, unauthorized state in the
        // cache.
        m_current = new AuthState();
        String saved = m_prefs.getString(KEY_STATE, null);
        if (saved != null) {
            try {
                m_current = AuthState.jsonDeserialize(saved);
            } catch (JSONException e) {
                Log.w(TAG, "Discarding a saved state that could not be read", e);
            }
        }
        return m_current;
    }

    /** Saves the state, or clears the saved one for null. */
    synchronized void replace(AuthState state) {
        SharedPreferences.Editor editor = m_prefs.edit();
        if (state == null)
            editor.remove(KEY_STATE);
        else
            editor.putString(KEY_STATE, state.jsonSerializeString());
        // commit writes synchronously, so the stored copy matches before the cache changes.
        editor.commit();
        // After replace(null) the cache is empty, so the next getCurrent rereads the now-missing
        // entry and returns a new AuthState.
        m_current = state;
    }

    synchronized void updateAfterAuthorization(AuthorizationResponse response,
            AuthorizationException ex) {
        AuthState current = getCurrent();
        // update changes the cached object in place; replace then stores that same object.
        current.update(response, ex);
        replace(current);
    }

    synchronized void updateAfterTokenResponse(TokenResponse response,
            AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        replace(current);
    }
}
