// Stand-in for libbox's PlatformInterface (io.nekohasekai.libbox): the host callbacks the engine
// uses; implemented by the app's VPN service.
package io.nekohasekai.libbox;

/**
 * Callbacks the engine can make on the host: tun creation, socket control, UID and package
 * lookups, logging, network state and notifications.
 */
public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();
    int uidByPackageName(String packageName) throws Exception;
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    String packageNameByUid(int uid) throws Exception;
    boolean useProcFS();
    void writeLog(String message);
    boolean includeAllNetworks();
    void clearDNSCache();
    WIFIState readWIFIState();
    StringIterator systemCertificates();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    void sendNotification(Notification notification) throws Exception;
}
