/*
 * Stand-in for a Samsung TV, which can't be had here: java stubs/tv/SamsungTv.java <name> <address>...
 * On each loopback address given it takes the remote-control protocol on TCP port 55000 and prints
 * the remote's name and each key it receives. On the first address it answers an SSDP M-SEARCH for
 * its remote-control receiver on UDP port 1900 with a LOCATION to its device description, served
 * over HTTP on port 7676, whose friendlyName is the name given.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

public class SamsungTv {
    static final String SEARCH_TARGET = "urn:samsung.com:device:RemoteControlReceiver:1";

    public static void main(String[] args) throws IOException {
        String name = args[0];
        String first = args[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(first, 7676), 0);
        http.createContext("/dmr.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><root><device><friendlyName>" + name + "</friendlyName></device></root>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        for (int i = 1; i < args.length; i++) {
            ServerSocket server = new ServerSocket(55000, 50, InetAddress.getByName(args[i]));
            new Thread(() -> takeRemote(server)).start();
            System.out.println("TV " + name + ": remote control on " + args[i] + ":55000");
        }
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(first, 1900));
        System.out.println("TV " + name + ": SSDP on " + first + ":1900");
        while (true) {
            DatagramPacket request = new DatagramPacket(new byte[2048], 2048);
            ssdp.receive(request);
            String text = new String(request.getData(), 0, request.getLength());
            if (text.startsWith("M-SEARCH") && text.contains(SEARCH_TARGET)) {
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: " + SEARCH_TARGET + "\r\nLOCATION: http://" + first + ":7676/dmr.xml\r\n\r\n").getBytes();
                ssdp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                System.out.println("SSDP: answered " + request.getSocketAddress());
            }
        }
    }

    // Each packet is a 0 byte, the app's name and the payload; an authentication payload starts
    // with 0x64, 0 and holds the remote's address, id and name, a key payload three 0 bytes and the key.
    static void takeRemote(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readByte();
                    readField(in);
                    byte[] payload = readField(in);
                    DataInputStream fields = new DataInputStream(new ByteArrayInputStream(payload));
                    if (payload[0] == 0x64) {
                        fields.skipBytes(2);
                        String address = base64Field(fields);
                        base64Field(fields);
                        System.out.println(server.getInetAddress().getHostAddress() + ": remote " + base64Field(fields) + " from " + address);
                    } else {
                        fields.skipBytes(3);
                        System.out.println(server.getInetAddress().getHostAddress() + ": key " + base64Field(fields));
                    }
                }
            } catch (IOException e) {
                // the remote closed its connection
            }
        }
    }

    static byte[] readField(DataInputStream in) throws IOException {
        byte[] field = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(field);
        return field;
    }

    static String base64Field(DataInputStream in) throws IOException {
        return new String(Base64.getDecoder().decode(readField(in)));
    }
}
