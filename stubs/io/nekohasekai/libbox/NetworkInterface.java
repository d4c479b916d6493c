// Stand-in for libbox's NetworkInterface record (io.nekohasekai.libbox), filled in by the app.
package io.nekohasekai.libbox;

/**
 * Plain mutable holder whose setters store values unchanged; name starts empty and the other
 * fields start at zero, false or null.
 */
public final class NetworkInterface {
    private String name = "";
    private int index;
    private int mtu;
    private StringIterator dnsServer;
    private StringIterator addresses;
    private int type;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
    public int getMtu() { return mtu; }
    public void setMtu(int value) { mtu = value; }
    public StringIterator getDnsServer() { return dnsServer; }
    public void setDnsServer(StringIterator value) { dnsServer = value; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean value) { metered = value; }
}
