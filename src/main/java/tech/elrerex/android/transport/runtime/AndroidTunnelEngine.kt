package tech.elrerex.android.transport.runtime

import java.io.IOException

/**
 * Android tunnel-engine interface.
 */
interface AndroidTunnelEngine {
    /**
     * Starts the engine with one request.
     */
    @Throws(IOException::class)
    fun start(request: AndroidTunnelEngineStartRequest): AndroidTunnelEngineResult

    /**
     * Stops any active engine instance.
     */
    fun stop()
}
