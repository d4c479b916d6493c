/*
 * Pairs a required, non-null operation id string with its TransportOperationKind.
 */
package tech.elrerex.android.transport.model

data class TransportOperation(
    val operationId: String,
    val kind: TransportOperationKind,
)
