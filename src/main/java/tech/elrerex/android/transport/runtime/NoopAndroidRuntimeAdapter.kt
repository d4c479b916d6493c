/*
 * Implements the runtime adapter with fixed answers and no side effects. Start and restart report
 * STARTING with the given variant, stop reports STOPPED, current facts report IDLE without a
 * variant, and no VPN permission intent is returned.
 */
package tech.elrerex.android.transport.runtime

import android.content.Intent
import tech.elrerex.android.transport.model.AndroidRuntimeStateSummary
import tech.elrerex.android.transport.model.AndroidTransportVariant

class NoopAndroidRuntimeAdapter : AndroidRuntimeAdapter {
    override suspend fun startRuntime(
        transportVariant: AndroidTransportVariant,
    ): AndroidRuntimeFacts {
        return AndroidRuntimeFacts(
            runtimeState = AndroidRuntimeStateSummary.STARTING,
            transportVariant,
        )
    }

    /**
     * networkChangedContext is ignored, so a restart answers exactly like a start.
     */
    override suspend fun restartRuntime(
        transportVariant: AndroidTransportVariant,
        networkChangedContext: Boolean,
    ): AndroidRuntimeFacts {
        return AndroidRuntimeFacts(
            runtimeState = AndroidRuntimeStateSummary.STARTING,
            transportVariant,
        )
    }

    override suspend fun stopRuntime(): AndroidRuntimeFacts {
        return AndroidRuntimeFacts(
            runtimeState = AndroidRuntimeStateSummary.STOPPED,
        )
    }

    override suspend fun currentFacts(): AndroidRuntimeFacts {
        return AndroidRuntimeFacts(
            runtimeState = AndroidRuntimeStateSummary.IDLE,
        )
    }

    override fun prepareVpnPermissionIntent(): Intent? {
        return null
    }
}
