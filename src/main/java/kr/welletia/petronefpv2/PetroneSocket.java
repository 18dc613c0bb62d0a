/*
 * Runs a client connection to the drone on its own thread. run connects, then reads frames and
 * forwards each one to a Handler as an Android Message, reporting connect and disconnect the same
 * way. Each frame is one length byte followed by that many payload bytes. Outgoing bytes are
 * written by sendPacket from the caller's thread, so it needs the socket that run creates.
 */
package kr.welletia.petronefpv2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class PetroneSocket extends Thread {
    public enum MessageType {
        SOCK_CONNECTED, SOCK_DATA, SOCK_DISCONNECTED
    };

    static class MessageTypeClass {
        public static final int SOCK_CONNECTED = 0x0001;
        public static final int SOCK_DATA = 0x0002;
        public static final int SOCK_DISCONNECTED = 0x0003;
    };

    private InputStream inputStream;
    private OutputStream outputStream;
    private Socket mSocket;
    /**
     * The drone's address. The system property drone.address points it at another machine.
     */
    public static final String DRONE_ADDRESS = System.getProperty("drone.address", "192.168.100.1");

    private String mAddr = DRONE_ADDRESS;
    private int mPort = 23000;
    private volatile boolean mConnected = false;
    private Handler mHandler = null;


    public PetroneSocket(Handler hd) {
        this.mHandler = hd;
    }

    public PetroneSocket(String addr, int port, Handler hd) {
        mAddr = addr;
        mPort = port;
        mHandler = hd;
    }

    private void makeMessage(MessageType mt, Object obj) {
        Message msg = Message.obtain();
        // Receivers see the enum ordinal, so SOCK_CONNECTED arrives as 0, SOCK_DATA as 1 and
        // SOCK_DISCONNECTED as 2; with no handler the message is dropped.
        msg.what = mt.ordinal();
        msg.obj = obj;

        if(mHandler != null){
            mHandler.sendMessage(msg);
        }
    }


    private boolean connect(String url, int port) {
        boolean result = false;

        try {
            Log.v("PetronFPV", "Connect to " + url + ":" + port);


            SocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(url), port);
            mSocket = new Socket();
            // Gives up after 1000 milliseconds; a timeout or an unresolvable host ends as false.
            mSocket.connect(socketAddress, 1000);
            Log.v("PetronFPV", "Connect complete");
            result = true;

        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
            Log.v("PetronFPV", "Connect fail");
        }

        return result;
    }

    public void run() {
        // On failure the thread ends without posting any message, so the handler hears nothing.
        if (connect(mAddr, mPort) == false)
            return;

        if (this.mSocket == null)
            return;

        try {
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mConnected = true;
        makeMessage(MessageType.SOCK_CONNECTED, "");


        while (!Thread.interrupted()) {
            try {
                // read returns one byte as 0 to 255, or -1 at end of stream. A first byte of 5
                // means the next 5 bytes form the frame; a zero length is skipped as an empty
                // frame.
                int length = inputStream.read();
                if (length > 0) {
                    byte[] data = new byte[length];

                    // A frame is passed on once all of it has come, however many reads that takes.
                    new DataInputStream(inputStream).readFully(data);
                    recvPacket(data);
                } else if (length < 0) {
                    break;
                }
            } catch (SocketException e) {
                e.printStackTrace();

                mConnected = false;
                // a reset or closed socket fails every later read too
                break;
            } catch (IOException e) {
                // Other I/O errors are logged, and the loop keeps reading.
                e.printStackTrace();
            }
        }

        // Posted before the streams close, whether the loop ended by interrupt, end of stream or a
        // socket error.
        makeMessage(MessageType.SOCK_DISCONNECTED, "");
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mConnected = false;
    }

    /**
     * mConnected is volatile and is written only from the run thread, so callers on other threads
     * see its latest value.
     */
    public synchronized boolean isConnected() {
        return mConnected;
    }

    public void recvPacket(byte[] recvByte) {
        makeMessage(MessageType.SOCK_DATA, recvByte);
    }

    public void sendPacket(byte[] packet, int offset, int length) {
        try {
            // Writes from the caller's thread while the read loop runs; an I/O failure is logged,
            // not rethrown.
            mSocket.getOutputStream().write(packet);
            mSocket.getOutputStream().flush();
        } catch(IOException ex) {
            Log.d("PetronFPV", "SendString error : " + ex.toString());
        }
    }
}
