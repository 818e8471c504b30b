/*
 * Orders devices case-insensitively by the name Strings.firstNonEmpty picks from the edited and
 * plain names.
 */
package net.telrovex.device;

import java.util.Comparator;

import app.util.Strings;

public final class DeviceComparator implements Comparator<Device> {
    public boolean groupByOnline = true;

    private String sortKey(final Device device) {
        final String primaryKey = (String) Strings.firstNonEmpty(device.getEditedName(), device.getName());
        if (!groupByOnline) {
            return primaryKey;
        }
        // Prefix '0' or '1' sorts online devices first: online 'Bob' becomes '0Bob', which sorts
        // ahead of offline 'Alice' as '1Alice'.
        return (device.isOnline() ? "0" : "1") + primaryKey;
    }

    @Override
    public int compare(final Device device1, final Device device2) {
        return sortKey(device1).compareToIgnoreCase(sortKey(device2));
    }
}
