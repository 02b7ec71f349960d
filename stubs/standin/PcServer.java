/*
 * Runs in a fixed order from main: pair the --key value arguments, find the phone, connect the
 * config socket with retries, read one request, write the JSON reply, start the sensor reader for
 * the normal stream, serve frames for MJPEG, then read until the phone closes.
 */
package standin;

import com.landato.trinus.AppConstants;
import com.landato.trinus.StreamConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the PC streaming server, the host program this app pairs with, written from the
 * phone's side of the protocol only. It finds the phone (its discovery ping, or an address given),
 * sends the handshake reply, answers each frame request with a numbered JPEG test pattern (or a
 * command), and prints the sensor packets. It holds no licence key: its code carries a stamp of
 * its own, so the phone refuses it. It answers unpaid, and ends once the phone has closed the
 * config connection.
 *
 * Options: --phone ADDRESS | --listen ADDRESS (wait for the ping there), --port 7777,
 * --video mjpeg, --sensor normal, --sensorport 7780, --sensorVersion 0,
 * --command CODE:PARAM (sent instead of the second frame).
 */
public class PcServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "7777"));
        InetAddress phone = options.containsKey("phone") ? InetAddress.getByName(options.get("phone"))
                : waitForPing(options.getOrDefault("listen", "127.0.0.1"), port);
        Socket config = connect(phone, port);
        InputStream in = config.getInputStream();
        byte[] request = new byte[4096];
        int length = in.read(request);
        System.out.println("Request: " + new String(request, 0, Math.max(length, 0), "UTF-8"));
        String video = options.getOrDefault("video", StreamConfig.mjpegCodec);
        String sensor = options.getOrDefault("sensor", StreamConfig.normalSensor);
        int sensorPort = Integer.parseInt(options.getOrDefault("sensorport", "7780"));
        int sensorVersion = Integer.parseInt(options.getOrDefault("sensorVersion", "0"));
        String reply = "{\"version\":\"" + StreamConfig.SERVER_CODE + StreamConfig.protocolVersionBytes[0] + "\","
                + "\"code\":\"none_pcstandin\",\"videostream\":\"" + video + "\",\"sensorstream\":\"" + sensor + "\","
                + "\"sensorport\":" + sensorPort + ",\"extcompra\":\"false\",\"sensorVersion\":" + sensorVersion + "}";
        config.getOutputStream().write(reply.getBytes("UTF-8"));
        System.out.println("Reply: " + reply);
        if (sensor.equals(StreamConfig.normalSensor)) {
            startSensor(phone, sensorPort, sensorVersion == 1);
        }
        try {
            if (video.equals(StreamConfig.mjpegCodec)) {
                serveVideo(config, options.get("command"));
            }
            while (in.read() != -1) {
                // the phone holds the config connection while it streams
            }
            System.out.println("Ended: the phone closed the config connection");
        } catch (IOException e) {
            System.out.println("Ended: config connection " + e);
        }
        config.close();
    }

    static InetAddress waitForPing(String address, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port))) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[16], 16);
                socket.receive(packet);
                if (packet.getLength() == 1 && packet.getData()[0] == AppConstants.pingHeader[0]) {
                    System.out.println("Ping from " + packet.getAddress());
                    return packet.getAddress();
                }
            }
        }
    }

    /**
     * Retries until the phone listens.
     */
    static Socket connect(InetAddress phone, int port) throws InterruptedException {
        while (true) {
            try {
                return new Socket(phone, port);
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    /**
     * One frame per request byte, until the phone's closing byte or the end of the connection. A
     * command goes out as a size above 1,500,000: code in bits 24 to 29, parameter in bits 0 to 23.
     */
    static void serveVideo(Socket socket, String command) throws IOException {
        InputStream in = socket.getInputStream();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int frame = 0;
        int request;
        while ((request = in.read()) != -1 && request != AppConstants.ackHeader[0]) {
            if (request != AppConstants.pingHeader[0]) {
                continue;
            }
            if (frame == 1 && command != null) {
                String[] parts = command.split(":");
                out.writeInt((Integer.parseInt(parts[0]) << 24) | Integer.parseInt(parts[1]));
                command = null;
            } else {
                byte[] jpeg = testPattern(frame);
                out.writeInt(jpeg.length);
                out.write(jpeg);
            }
            out.flush();
            frame++;
        }
        System.out.println("Video ended after " + frame + " replies");
    }

    /**
     * Colour bars shifted by the frame number, with the number in binary as white squares along
     * the bottom.
     */
    static byte[] testPattern(int number) throws IOException {
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color[] bars = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.ORANGE };
        for (int i = 0; i < 8; i++) {
            g.setColor(bars[(i + number) % 8]);
            g.fillRect(i * 80, 0, 80, 320);
        }
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((number >> bit & 1) == 1 ? Color.WHITE : Color.BLACK);
            g.fillRect(600 - bit * 40, 320, 40, 40);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /**
     * A daemon thread, so that it retries no longer than the config connection lasts.
     */
    static void startSensor(final InetAddress phone, final int port, final boolean extended) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try (Socket socket = connect(phone, port)) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] packet = new byte[extended ? 53 : 31];
                    while (true) {
                        in.readFully(packet);
                        System.out.println(decodeSensor(packet));
                    }
                } catch (Exception e) {
                    System.out.println("Sensor ended: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    static String decodeSensor(byte[] packet) {
        ByteBuffer data = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        if (packet.length == 31) {
            return String.format("yaw %.2f pitch %.2f roll %.2f deltas %d %d %d", data.getFloat(13), data.getFloat(17),
                    data.getFloat(21), packet[28], packet[29], packet[30]);
        }
        return String.format("buttons %d deltas %d %d aux %.2f %.2f yaw %.2f pitch %.2f roll %.2f"
                        + " quaternion %.3f %.3f %.3f %.3f accel %.2f %.2f %.2f",
                packet[2], packet[3], packet[4], data.getFloat(5), data.getFloat(9), data.getFloat(13), data.getFloat(17),
                data.getFloat(21), data.getFloat(25), data.getFloat(29), data.getFloat(33), data.getFloat(37),
                data.getFloat(41), data.getFloat(45), data.getFloat(49));
    }
}
