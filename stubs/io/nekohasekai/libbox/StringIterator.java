// Stand-in for libbox's StringIterator (io.nekohasekai.libbox); the app implements it.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();
    boolean hasNext();
    String next();
}
