// Stand-in for libbox's InterfaceUpdateListener (io.nekohasekai.libbox): the host reports the
// default network interface through it.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
