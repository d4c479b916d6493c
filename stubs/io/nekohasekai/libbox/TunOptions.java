// Stand-in for libbox's TunOptions (io.nekohasekai.libbox): what the engine asks the host's tun to be.
package io.nekohasekai.libbox;

/**
 * Read-only view of the tun the engine requests: MTU, addresses, routes, HTTP proxy and
 * per-package filters.
 */
public interface TunOptions {
    int getMTU();
    boolean getAutoRoute();
    StringBox getDNSServerAddress() throws Exception;
    boolean isHTTPProxyEnabled();
    String getHTTPProxyServer();
    int getHTTPProxyServerPort();
    StringIterator getHTTPProxyBypassDomain();
    RoutePrefixIterator getInet4Address();
    RoutePrefixIterator getInet6Address();
    RoutePrefixIterator getInet4RouteAddress();
    RoutePrefixIterator getInet6RouteAddress();
    RoutePrefixIterator getInet4RouteExcludeAddress();
    RoutePrefixIterator getInet6RouteExcludeAddress();
    RoutePrefixIterator getInet4RouteRange();
    RoutePrefixIterator getInet6RouteRange();
    StringIterator getIncludePackage();
    StringIterator getExcludePackage();
}
