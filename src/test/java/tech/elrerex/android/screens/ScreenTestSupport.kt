package tech.elrerex.android.screens

import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.elrerex.android.ElreRexAndroidApp
import tech.elrerex.android.backend.login
import tech.elrerex.android.backend.register

internal val app: ElreRexAndroidApp get() = RuntimeEnvironment.getApplication() as ElreRexAndroidApp

internal val storage get() = app.backendContainer.storage

/** Runs the main looper until [done] holds; the screens' requests run on IO threads meanwhile. */
internal fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "not reached within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

internal const val PASSWORD = "screens-pass-1"

/** A new account on the backend stand-in; returns its email. */
internal fun newAccount(): String {
    val email = "screens-${UUID.randomUUID()}@example.test"
    runBlocking { app.backendContainer.apiClient.register(email, PASSWORD, null) }
    return email
}

/** A new account, signed in through the app's client (the session is stored). */
internal fun signedIn(): String = newAccount().also { email ->
    runBlocking { app.backendContainer.apiClient.login(email, PASSWORD) }
}

/** Points the app at a port where nothing listens while [block] runs. */
internal fun <T> withBackendDown(block: () -> T): T {
    val saved = System.getProperty(BACKEND_URL)
    System.setProperty(BACKEND_URL, "http://127.0.0.1:1")
    try {
        return block()
    } finally {
        System.setProperty(BACKEND_URL, saved)
    }
}

private const val BACKEND_URL = "elrerex.backend.url"
