package tech.elrerex.android.testing

import tech.elrerex.standin.BackendStandIn

/** The backend stand-in that the tests talk to: started once, on a free port of 127.0.0.1. */
object StandIn {
    val backend: BackendStandIn by lazy { BackendStandIn.start(0) }
    val baseUrl: String get() = backend.baseUrl()
}
