package tech.elrerex.android.transport.runtime.singbox

/**
 * Wrapper around the sing-box runtime entrypoint.
 */
internal interface AndroidSingBoxRuntimeEngine {
    /**
     * The config arrives inline and, optionally, as a file path.
     */
    fun start(request: AndroidSingBoxRuntimeStartRequest): AndroidSingBoxRuntimeStartResult

    fun stop()
}
