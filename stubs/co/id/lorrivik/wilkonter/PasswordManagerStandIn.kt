package co.id.lorrivik.wilkonter

import android.app.Application
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.concurrent.Executor

/**
 * Stand-in for the system's password manager (a sign-in service, not rebuilt here): a credential
 * provider that keeps the id and password it is asked to save. register() installs it the way
 * androidx.credentials finds a provider on a device without the framework service.
 */
class PasswordManagerStandIn(
    @Suppress("unused") context: Context,
) : CredentialProvider {
    companion object {
        val saved = mutableListOf<Pair<String, String>>()

        fun register(app: Application) {
            saved.clear()
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val service =
                ServiceInfo().apply {
                    packageName = app.packageName
                    name = "PasswordManagerService"
                    metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasswordManagerStandIn::class.java.name) }
                }
            shadowOf(app.packageManager).addOrUpdateService(service)
        }
    }

    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Ignores cancellationSignal; any request other than a password one throws
        // ClassCastException here.
        val password = request as CreatePasswordRequest
        saved += password.id to password.password
        executor.execute { callback.onResult(CreatePasswordResponse()) }
    }

    /**
     * Throws at once instead of answering through callback as a real provider does.
     */
    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) = throw UnsupportedOperationException("the app only saves passwords")

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = throw UnsupportedOperationException("the app only saves passwords")
}
