/*
 * Stand-in for the usb-serial-for-android library: a CDC-ACM style port. Line coding and the
 * DTR/RTS lines go out as CDC class requests; a read waits for one packet from the bulk IN
 * endpoint through a UsbRequest (the way Robolectric's ShadowUsbDeviceConnection hands over the
 * data that a test writes).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    public static final int PARITY_NONE = 0;

    private static final int REQUEST_TYPE_CLASS = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;
    private boolean dtr, rts;

    UsbSerialPort(UsbInterface dataInterface) {
        this.dataInterface = dataInterface;
        this.readEndpoint = findBulkIn(dataInterface);
    }

    static UsbEndpoint findBulkIn(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return endpoint;
            }
        }
        return null;
    }

    public void open(UsbDeviceConnection usbConnection) throws IOException {
        if (!usbConnection.claimInterface(dataInterface, true)) {
            throw new IOException("could not claim the serial interface");
        }
        connection = usbConnection;
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Any stop-bits value but 2, including the library's 1.5 constant 3, becomes one stop bit;
        // the library instead sends 1.5 and rejects invalid arguments.
        byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, lineCoding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    /**
     * Reads one packet (at most the endpoint's packet size) into dest and returns its length, or
     * 0 when none came within timeout ms.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer, Math.min(dest.length, readEndpoint.getMaxPacketSize()))) {
            throw new IOException("read failed");
        }
        try {
            // A timeout of 0 makes requestWait return at once, so this read then gives 0, whereas
            // the library treats 0 as waiting without limit.
            if (connection.requestWait(timeout) != readRequest) {
                throw new IOException("read failed");
            }
        } catch (TimeoutException ex) {
            readRequest.cancel();
            return 0;
        }
        return buffer.position();
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("port not open");
        }
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
    }

    private void control(int request, int value, byte[] data) throws IOException {
        if (connection.controlTransfer(REQUEST_TYPE_CLASS, request, value, dataInterface.getId(), data,
                data == null ? 0 : data.length, 5000) < 0) {
            throw new IOException("control request " + request + " failed");
        }
    }
}
