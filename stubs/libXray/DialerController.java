// Stand-in for libXray's DialerController (package libXray, the Xray-core mobile library): the host
// callback that keeps a socket outside the VPN.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
