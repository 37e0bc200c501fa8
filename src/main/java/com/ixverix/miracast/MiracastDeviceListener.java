/*
 * Callbacks for a Miracast device appearing, with its name and availability, or disappearing by
 * address.
 */
package com.ixverix.miracast;

public interface MiracastDeviceListener {
	public void AddMiracastDevice(String name, int sessionAvailable,
		String deviceAddress);

	public void RemoveMiracastDevice(String deviceAddress);
}
