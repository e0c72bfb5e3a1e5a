package app.bridge

import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager

/**
 * Runs one bridge action and swallows any exception, so a failing action never reaches the caller.
 */
internal suspend fun runAction(owner: BridgeHost, action: String, payload: String) {
    val activity = owner.activity
    try {
        CredentialManager.create(
            activity,
        ).createCredential(activity, CreatePasswordRequest(action, payload))
    } catch (error: Exception) {
        // Failures of the action are ignored.
    }
}
