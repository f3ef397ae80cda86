/*
 * Supplies at most max addresses of a channel type from IpAddressManager, in the order it lists
 * them.
 */
package app.connection.config;

import java.util.ArrayList;
import java.util.List;

import app.base.comm.conn.core.address.AddressResolver;
import app.conn.address.Address;
import app.connection2.IpAddressManager;

/**
 * Resolves a channel type to the first addresses IpAddressManager holds for it.
 */
public class ConfigWrapper implements AddressResolver {
    private final ConnConfig config;

    public ConfigWrapper(ConnConfig config) {
        this.config = config;
    }

    @Override
    public List<Address> resolve(String type, int max) {
        List<Address> all = IpAddressManager.getIpList(type);
        // Copies the subList view so the result is independent of the manager's list; a max above
        // the size returns all addresses, and a negative max makes subList throw.
        return new ArrayList<>(all.subList(0, Math.min(max, all.size())));
    }
}
