/*
 * Stand-in for the usb-serial-for-android library (its registry is not reached from here): only
 * the members CC2531SerialController calls. Every attached device with a bulk IN endpoint is
 * taken for a serial device with one port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (UsbSerialPort.findBulkIn(device.getInterface(i)) != null) {
                    drivers.add(new UsbSerialDriver(device, device.getInterface(i)));
                    break;
                }
            }
        }
        return drivers;
    }
}
