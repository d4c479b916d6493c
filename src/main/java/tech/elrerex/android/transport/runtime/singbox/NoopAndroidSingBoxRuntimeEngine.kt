/*
 * Runtime engine whose start always returns a failed result with a not-implemented error, and
 * whose stop does nothing.
 */
package tech.elrerex.android.transport.runtime.singbox

class NoopAndroidSingBoxRuntimeEngine : AndroidSingBoxRuntimeEngine {
    override fun start(request: AndroidSingBoxRuntimeStartRequest): AndroidSingBoxRuntimeStartResult =
        AndroidSingBoxRuntimeStartResult(
            ok = false,
            errorMessage = "singbox_runtime_not_implemented_yet",
            diagnosticSummary = "engine: noop\nstatus: not_implemented",
        )

    override fun stop() = Unit
}
