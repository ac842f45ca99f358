/*
 * Supplies device identity strings: build time, carrier, device id, firmware version,
 * manufacturer, model and system release.
 */
package com.quatelix.ota.callback;

public interface IDeviceInfoCallback {
    String getBuildTime();

    String getCarrier();

    String getDeviceId();

    String getFirmwareVersion();

    String getManufacturer();

    String getModel();

    String getSystemReleaseVersion();
}
