/*
 * Holds one shared PetroneSocket and turns drone commands into byte packets built by native
 * methods, sending each only while the socket is connected. The socket reports back through
 * mHandler. A connected message starts a 500 ms acknowledgement timer, and data messages of type
 * '1' update the DroneSetting singleton's mode and status. The constructor creates the socket,
 * Connect starts it, and stop interrupts it, waits for it and clears it, after which Connect
 * builds a new one.
 */
package kr.welletia.petronefpv2;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkManager {

    static {
        // Loads native-lib once, when the class is initialised. Every packet builder below is a
        // native method from it and would fail with UnsatisfiedLinkError without it.
        System.loadLibrary("native-lib");
    }

    /**
     * Acknowledgement timer, created at most once, on the first connected message.
     */
    private Timer mTimer;

    private static NetworkManager mInstance;

    /**
     * Lazily creates the single shared instance. It is synchronized so two threads calling at once
     * cannot create two.
     */
    public static synchronized NetworkManager getInstance() {
        return mInstance == null ? mInstance = new NetworkManager() : mInstance;
    }

    private PetroneSocket socket;

    //work task receive packet
    public Handler mHandler = new Handler() {
        // Messages come from the PetroneSocket given this handler, and msg.what holds a
        // PetroneSocket.MessageType ordinal.
        public void handleMessage(Message msg) {
            if (msg.what == PetroneSocket.MessageType.SOCK_CONNECTED.ordinal()) {
                {
                    // The null check keeps later connected messages from adding a second
                    // acknowledgement timer.
                    if (mTimer == null) {
                        mTimer = new Timer();
                        // Sends an ack packet every 500 ms, starting at once, while the socket is
                        // connected. Ticks with no connection are skipped, not queued.
                        mTimer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                // One read of socket, since stop() may clear it meanwhile.
                                PetroneSocket link = socket;
                                if (link != null && link.isConnected()) {
                                    byte packet[] = requestAck();
                                    link.sendPacket(packet, 0, packet.length);
                                }
                            }
                        }, 0, 500);
                    }
                }
            } else if (msg.what == PetroneSocket.MessageType.SOCK_DATA.ordinal()) {
                byte[] sbBuffer = (byte[]) msg.obj;
                // A length above 7 guarantees that indexes 1 through 7 exist.
                if (sbBuffer.length > 7) {
                    // Dispatches on the byte at index 1. Only the character '1' is handled, and
                    // other types, and packets too short to hold a status, are ignored.
                    switch (sbBuffer[1]) {
                        case '1': ///< '1'
                            // Byte 3 is stored as the mode before the check below, which takes the
                            // status from byte 5 in flight mode and from byte 6 otherwise, and
                            // byte 7 equal to 1 gives true. For example, bytes {_, '1', _, m, _,
                            // 4, 9, 1} in flight mode give setDroneStatus(4, true).
                            DroneSetting.getInstance().setDroneMode(sbBuffer[3]);

                            if (DroneSetting.getInstance().isFlightMode())
                                DroneSetting.getInstance().setDroneStatus(sbBuffer[5], sbBuffer[7] == 1);
                            else
                                DroneSetting.getInstance().setDroneStatus(sbBuffer[6], sbBuffer[7] == 1);
                            break;
                    }
                }
            }
        }
    };

    //==============================================
    public NetworkManager() {
        // The socket is created but not started here, and Connect starts it.
        socket = new PetroneSocket(mHandler);

        // Turns on StrictMode's default detection and logging, both for the thread running the
        // constructor and for the VM.
        StrictMode.enableDefaults();
    }

    //==============================================
    public void Connect() {
        // After stop has cleared the socket, a fresh one is made, so Connect can be called again
        // after stop.
        if (socket == null)
            socket = new PetroneSocket(mHandler);

        if (socket != null) {
            try {
                // Any exception from start is logged and not rethrown, so callers learn of a
                // failure only through isConnected.
                socket.start();
            } catch (Exception ex) {
                android.util.Log.e("PetroneFPV", ex.toString());
            }
        }
    }

    public boolean isConnected() {
        // False whenever no socket exists, as after stop.
        return socket != null ? socket.isConnected() : false;
    }

    //==============================================
    public void stop() {
        if (socket != null) {
            try {
                // interrupt, then join waits for the socket to finish before it is dropped. If
                // either throws, the socket stays set.
                socket.interrupt();
                socket.join();
                socket = null;
            } catch (Exception ex) {
                android.util.Log.e("PetroneFPV", ex.toString());
            }
        }
    }

    //==============================================
    public void sendPetroneMode(int mode) {
        // As with each send below, the packet is dropped silently when there is no connected
        // socket.
        if (socket != null && socket.isConnected()) {
            byte packet[] = setPetroneMode(mode);
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendControl(int leftX, int leftY, int rightX, int rightY) {
        // Sent from the VR screen's timer thread, so socket is read once here too.
        PetroneSocket link = socket;
        if (link != null && link.isConnected()) {
            byte packet[] = requestControl(leftX, leftY, rightX, rightY);
            link.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendTakeoff() {
        if (socket != null && socket.isConnected()) {
            byte packet[] = requestTakeoff();
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendLanding() {
        if (socket != null && socket.isConnected()) {
            byte packet[] = requestLanding();
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendDriveStart() {
        if (socket != null && socket.isConnected()) {
            // Drive start is sent as a control packet with the fixed values 0, 0, 10, 10 rather
            // than through its own native builder.
            byte packet[] = requestControl(0, 0, 10, 10);
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendDriveStop() {
        if (socket != null && socket.isConnected()) {
            byte packet[] = requestDriveStop();
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendEmStop() {
        if (socket != null && socket.isConnected()) {
            byte packet[] = requestEmStop();
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendDroneAxis(boolean absolute) {
        if (socket != null && socket.isConnected()) {
            byte packet[] = setAxisMode(absolute);
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendTrim(int throttle, int pitch, int roll, int yaw, int wheel) {
        if (socket != null && socket.isConnected()) {
            byte packet[] = setTrimMode(throttle, pitch, roll, yaw, wheel);
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    public void sendColor(int red, int green, int blue) {
        if (socket != null && socket.isConnected()) {
            byte packet[] = requestChangeColorArm(red, green, blue);
            socket.sendPacket(packet, 0, packet.length);
        }
    }

    //==============================================
    public native byte[] requestControl(int leftX, int leftY, int rightX, int rightY);

    public native byte[] requestAck();

    public native byte[] requestTakeoff();

    public native byte[] requestLanding();

    public native byte[] requestEmStop();

    public native byte[] setTrimMode(int throttle, int pitch, int roll, int yaw, int wheel);

    public native byte[] requestChangeColorArm(int red, int green, int blue);

    public native byte[] setAxisMode(boolean absolute);

    public native byte[] requestDriveStop();

    public native byte[] setPetroneMode(int mode);
}
