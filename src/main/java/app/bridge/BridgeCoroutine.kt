package app.bridge

import app.action.ActionIntent
import app.action.ActionRunner

/**
 * Runs one bridge action and swallows any exception, so a failing action never reaches the caller.
 */
internal suspend fun runAction(owner: BridgeHost, action: String, payload: String) {
    val activity = owner.activity
    try {
        ActionRunner(
            7,
            activity,
        ).run(activity, ActionIntent(action, payload))
    } catch (error: Exception) {
        // Failures of the action are ignored.
    }
}
