/*
 * Enumerates the interfaces that are up and keeps, for each, its first IPv4 address in a static
 * list whose order matches the display names returned, so a menu position passed to
 * selectNetworkInterfaceWithIndex picks that same entry. The list and the selection are static and
 * shared by the whole process. Discovery must run before selecting by index. A discovery that
 * finds at least one interface moves the selection to the last entry; one that finds none leaves
 * the earlier selection in place.
 */
package com.evvetix.VLite;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the network interfaces that discovery can go out of, and the one selected in the
 * Network Interface menu.
 */
public class NetworkService {

    private static final Logger logger = Logger.getLogger(NetworkService.class.getName());

    /**
     * Entry i matches the i-th name from the latest discovery, and selection by index relies on
     * that alignment.
     */
    private static final List<SelectedNetworkInterface> networkInterfaceList = new ArrayList<>();

    private static SelectedNetworkInterface selectedNetworkInterface;

    /**
     * No instances: all state and methods are static.
     */
    private NetworkService() {}

    /**
     * Lists every interface that is up and has an IPv4 address, loopback included, one menu
     * entry each, and selects the last one, as the menu does.
     */
    public static List<String> discoverNetworkInterfaces() throws SocketException {
        // Cleared first so that running discovery again, as a test does, replaces the entries
        // instead of appending duplicates.
        networkInterfaceList.clear();
        List<String> names = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                if (inetAddress instanceof Inet4Address) {
                    networkInterfaceList.add(new SelectedNetworkInterface(networkInterface, inetAddress));
                    names.add(networkInterface.getDisplayName() + " - " + inetAddress.getHostAddress());
                    // Only the first IPv4 address counts, so an interface with two such addresses
                    // still gives one entry and one name, and both lists stay the same length.
                    break;
                }
            }
        }
        // When nothing qualifies, the earlier selection survives even though it is no longer in
        // the list.
        if (!networkInterfaceList.isEmpty()) {
            selectedNetworkInterface = networkInterfaceList.get(networkInterfaceList.size() - 1);
        }
        logger.log(Level.FINEST, "Network interfaces: {0}", names);
        return names;
    }

    public static void selectNetworkInterfaceWithIndex(int index) throws IOException {
        // Example: after a discovery of 3 entries, indexes 0 to 2 are accepted, and 3 or -1 throw
        // IOException.
        if (index < 0 || index >= networkInterfaceList.size()) {
            throw new IOException("No network interface at index " + index);
        }
        selectedNetworkInterface = networkInterfaceList.get(index);
        logger.log(Level.INFO, "Selected network interface: {0}", getSelectedHostAddress());
    }

    public static SelectedNetworkInterface getSelectedNetworkInterface() {
        return selectedNetworkInterface;
    }

    public static String getSelectedHostAddress() {
        // Null until a selection exists.
        return selectedNetworkInterface == null ? null : selectedNetworkInterface.getInetAddress().getHostAddress();
    }

    public static class SelectedNetworkInterface {

        private final NetworkInterface networkInterface;
        private final InetAddress inetAddress;

        private SelectedNetworkInterface(NetworkInterface networkInterface, InetAddress inetAddress) {
            this.networkInterface = networkInterface;
            this.inetAddress = inetAddress;
        }

        public NetworkInterface getNetworkInterface() {
            return networkInterface;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}
