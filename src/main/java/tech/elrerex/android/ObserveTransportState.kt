package tech.elrerex.android

private suspend fun MainActivity.observeTransportState() {
        // Suspends until presentationState completes or the caller is cancelled.
        controller.presentationState.collect(TransportStateCollector(this))
    }
