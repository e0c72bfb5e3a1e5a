package app.bridge

import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager

/**
 * Saves the login pair to the system password manager and swallows any exception, so a failed save
 * never reaches the caller.
 */
internal suspend fun saveCredential(owner: BridgeHost, username: String, password: String) {
    val activity = owner.activity
    try {
        CredentialManager.create(
            activity,
        ).createCredential(activity, CreatePasswordRequest(username, password))
    } catch (error: Exception) {
        // Failures of the save are ignored.
    }
}
