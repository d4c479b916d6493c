// Stand-in for libbox's NetworkInterfaceIterator (io.nekohasekai.libbox); the app implements it.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();
    NetworkInterface next();
}
