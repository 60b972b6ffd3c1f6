/*
 * Checks that googleSignIn on SDK 35, with no credential provider present, answers a single FAIL
 * error carrying the Credential Manager message and the provider-configuration exception type.
 */
package app.channel

import app.collect.MethodCall
import channel.MethodResult
import net.calnovia.calnovia_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChannelMethodHandlerSignInTest {
    @Test
    fun googleSignInWithoutProviderAnswersTheProviderError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every reply of any kind is kept, so the final comparison also proves there was exactly
        // one answer.
        val answers = mutableListOf<List<Any?>>()
        activity.engine.messenger.send("calnovia/main", MethodCall("googleSignIn", hashMapOf("clientId" to "id-1")), object : MethodResult {
            override fun success(result: Any?) { answers.add(listOf("success", result)) }
            override fun error(code: String?, message: String?, details: Any?) { answers.add(listOf(code, message, details)) }
            override fun notImplemented() { answers.add(listOf("notImplemented")) }
        })
        // The error arrives through the main looper, so pending work is run before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("FAIL",
            "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
            "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION")), answers)
    }
}
