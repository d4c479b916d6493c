/*
 * Passes each of the controller's presentation states to TransportStateCollector.
 */
package tech.elrerex.android

internal suspend fun MainActivity.observeTransportState() {
        controller.presentationState.collect(TransportStateCollector(this))
    }
