// Stand-in for libbox's LocalDNSTransport (io.nekohasekai.libbox); the app supplies none.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
