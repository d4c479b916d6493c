/*
 * Lists the two transport variants, VLESS_WS and VLESS_REALITY, as enum constants.
 */
package tech.elrerex.android.transport.model

enum class AndroidTransportVariant {
    VLESS_WS,
    VLESS_REALITY,
}
