// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// the silent check answers not signed in until signIn() signs the local player in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static volatile boolean s_signed_in = false;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(s_signed_in));
    }

    public Task<AuthenticationResult> signIn() {
        s_signed_in = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
