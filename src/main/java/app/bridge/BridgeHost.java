package app.bridge;

import co.id.lorrivik.wilkonter.MainActivity;

import kotlinx.coroutines.CoroutineScope;

/**
 * Keeps the login pair the page submitted until the next page after login, when WebClient saves
 * it once to the system password manager on scope; busy blocks a second save.
 */
public final class BridgeHost {
    public final MainActivity activity;
    public final CoroutineScope scope;
    public boolean busy;
    public String pendingUsername;
    public String pendingPassword;

    public BridgeHost(MainActivity activity, CoroutineScope scope) {
        this.activity = activity;
        this.scope = scope;
    }
}
