// Stand-in for libbox's RoutePrefixIterator (io.nekohasekai.libbox).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
