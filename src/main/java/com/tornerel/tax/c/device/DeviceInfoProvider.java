/*
 * Marker interface with no members, implemented by the device info reader.
 */
package com.tornerel.tax.c.device;

public interface DeviceInfoProvider {
}
