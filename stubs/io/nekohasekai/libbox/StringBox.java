// Stand-in for libbox's boxed string (io.nekohasekai.libbox), as TunOptions returns the DNS server.
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    public StringBox(String value) { this.value = value; }

    public String getValue() { return value; }
}
