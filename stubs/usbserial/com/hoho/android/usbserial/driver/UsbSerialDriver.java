/*
 * Stand-in for the usb-serial-for-android library: a device with one serial port (see
 * UsbSerialProber).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

/**
 * One port only here; the library's drivers can list several ports.
 */
public class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbInterface dataInterface) {
        this.device = device;
        this.ports = Collections.singletonList(new UsbSerialPort(dataInterface));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
