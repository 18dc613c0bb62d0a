/*
 * Stand-in for the drone and its camera (a device, not rebuilt here). It listens on this machine:
 * TCP 23000 for the link and HTTP 80 for the camera's commands and its Motion-JPEG stream. It
 * decodes the app's frames (a length byte, then '$', the type letter, the number of arguments and
 * each argument as a big-endian 16-bit value), logs each command, keeps the drone's state from
 * them and answers each ack with a status frame: payload byte 1 '1', [3] mode, [5] flight status,
 * [6] drive status, [7] reverse flag. The camera frames are rendered here at the resolution last
 * set through set_resol.
 *
 * Run: java stubs/drone/drone/DroneStandIn.java [address, 127.0.0.1 by default]
 */
package drone;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class DroneStandIn {
    public static final int LINK_PORT = 23000;
    public static final int HTTP_PORT = 80;

    // status values, as the app's DroneSetting enums number them
    public static final int READY = 1;
    public static final int FLIGHT_TAKEOFF = 2, FLIGHT_FLIGHT = 3, FLIGHT_STOP = 5, FLIGHT_LANDING = 6;
    public static final int DRIVE_START = 2, DRIVE_DRIVE = 3, DRIVE_STOP = 4;
    // how long take-off, landing, start and stop last before the next state
    static final long SETTLE_MS = 1500;

    private final InetAddress address;
    private ServerSocket link;
    private Thread linkAccept;
    private ServerSocket http;

    // the drone's state
    public volatile int mode = 0x10;
    public volatile int flightStatus = READY;
    public volatile int driveStatus = READY;
    public volatile boolean absoluteAxis;
    public volatile int[] control = new int[4];
    public volatile int[] trim = new int[5];
    public volatile int[] armColor = new int[3];
    public volatile int width = 480, height = 320;
    private long changedAt;

    public DroneStandIn(String host) throws IOException {
        address = InetAddress.getByName(host);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        DroneStandIn drone = new DroneStandIn(args.length > 0 ? args[0] : "127.0.0.1");
        drone.openLink();
        drone.openCamera();
        System.out.println("drone stand-in on " + drone.address.getHostAddress() + ": link " + LINK_PORT + ", camera http " + HTTP_PORT);
        Thread.currentThread().join();
    }

    public synchronized void openLink() throws IOException {
        link = new ServerSocket(LINK_PORT, 5, address);
        linkAccept = serve(link, this::linkClient);
    }

    /**
     * Stops listening on the link and drops its clients, as a drone that is switched off. Returns
     * once the accept thread has let go of the port, so that it can be bound again at once.
     */
    public synchronized void closeLink() throws IOException, InterruptedException {
        link.close();
        linkAccept.join();
    }

    public synchronized void openCamera() throws IOException {
        http = new ServerSocket(HTTP_PORT, 5, address);
        serve(http, this::httpClient);
    }

    private interface Client {
        void run(Socket socket) throws IOException;
    }

    private Thread serve(ServerSocket server, Client client) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (Socket s = socket) {
                            client.run(s);
                        } catch (IOException ex) {
                            // the client went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException ex) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return accept;
    }

    // ---------------------------------------------------------------- link

    private void linkClient(Socket socket) throws IOException {
        ServerSocket server = link;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (!server.isClosed()) {
            int length = in.read();
            if (length < 0) {
                return;
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            if (length < 3 || payload[0] != '$') {
                System.out.println("drone: unknown frame of " + length + " bytes");
                continue;
            }
            int[] args = new int[payload[2]];
            for (int i = 0; i < args.length; i++) {
                args[i] = (short) (((payload[3 + 2 * i] & 0xFF) << 8) | (payload[4 + 2 * i] & 0xFF));
            }
            byte[] answer = command((char) payload[1], args);
            if (answer != null) {
                out.write(answer);
                out.flush();
            }
        }
    }

    private synchronized byte[] command(char type, int[] args) {
        settle();
        // acks, and control frames that repeat the sticks, come many times a second
        if (type != 'A' && !(type == 'C' && Arrays.equals(args, control))) {
            System.out.println("drone: " + type + " " + Arrays.toString(args));
        }
        switch (type) {
            case 'A':
                return new byte[]{8, '$', '1', 0, (byte) mode, 0, (byte) flightStatus, (byte) driveStatus, 0};
            case 'M':
                mode = args[0];
                flightStatus = READY;
                driveStatus = READY;
                break;
            case 'C':
                control = args;
                // drive start comes as a control frame with these stick values
                if (mode >= 0x20 && driveStatus == READY && args[0] == 0 && args[1] == 0 && args[2] == 10 && args[3] == 10) {
                    driveStatus = change(DRIVE_START);
                }
                break;
            case 'T':
                if (flightStatus == READY) {
                    flightStatus = change(FLIGHT_TAKEOFF);
                }
                break;
            case 'L':
                flightStatus = change(FLIGHT_LANDING);
                break;
            case 'E':
                flightStatus = change(FLIGHT_STOP);
                driveStatus = change(DRIVE_STOP);
                break;
            case 'D':
                driveStatus = change(DRIVE_STOP);
                break;
            case 'X':
                absoluteAxis = args[0] != 0;
                break;
            case 'R':
                trim = args;
                break;
            case 'K':
                armColor = args;
                break;
            default:
                System.out.println("drone: unknown command " + type);
        }
        return null;
    }

    private int change(int status) {
        changedAt = System.currentTimeMillis();
        return status;
    }

    /** Take-off leads to flight, start to driving; landing and stops end in ready. */
    private void settle() {
        if (System.currentTimeMillis() - changedAt < SETTLE_MS) {
            return;
        }
        if (flightStatus == FLIGHT_TAKEOFF) {
            flightStatus = FLIGHT_FLIGHT;
        } else if (flightStatus == FLIGHT_LANDING || flightStatus == FLIGHT_STOP) {
            flightStatus = READY;
        }
        if (driveStatus == DRIVE_START) {
            driveStatus = DRIVE_DRIVE;
        } else if (driveStatus == DRIVE_STOP) {
            driveStatus = READY;
        }
    }

    // ---------------------------------------------------------------- camera

    private void httpClient(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not used
        }
        OutputStream out = socket.getOutputStream();
        String path = request == null ? "" : request.split(" ")[1];
        if (path.startsWith("/server.command?")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String text;
            if ("set_resol".equals(query.get("command"))) {
                width = Integer.parseInt(query.get("width"));
                height = Integer.parseInt(query.get("height"));
                text = "OK set_resol " + width + "x" + height;
            } else {
                text = "unknown command " + query.get("command");
            }
            System.out.println("drone camera: " + text);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + text + "\n").getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/stream.mjpg")) {
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            for (int frame = 1; !http.isClosed(); frame++) {
                byte[] jpeg = render(frame);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        } else {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    private byte[] render(int frame) throws IOException {
        int w = width, h = height;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E, 0x4D, 0x5F));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 8));
        g.drawString("FRAME " + frame, w / 10, h / 2);
        g.drawString(w + "x" + h, w / 10, h / 2 + h / 6);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
