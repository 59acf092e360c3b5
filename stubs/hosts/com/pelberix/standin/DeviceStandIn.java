/*
 * Stand-in for the Wi-Fi dash-cam, written from the app's calls (not the real device): it speaks
 * the line protocol of the CommandHub replacement on a TCP port and serves its text files by HTTP,
 * both on 127.0.0.1. Client -> device lines: "R|C TAB type TAB cmd [TAB param]..."; device ->
 * client lines: "type TAB cmd [TAB param]...". Runnable: main() starts it and waits.
 */
package com.pelberix.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceStandIn {
    public static final String UI_DESCRIPTION_FILE = "ui_desc.txt";
    private final String mUuid = UUID.randomUUID().toString();
    private final Map<String, String[]> mValues = new ConcurrentHashMap<>();
    private final Map<String, String> mFiles = new ConcurrentHashMap<>();
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mRejecting = false;
    private volatile boolean mEncryptionReply = true;
    private volatile File mCardFolder;
    private ServerSocket mServer;
    private HttpServer mHttp;
    /** The accepted client; guarded by this. */
    private Socket mClient;

    public DeviceStandIn() {
        restoreDefaults();
        mFiles.put(UI_DESCRIPTION_FILE, "language=1\n2000=1080P,720P\n2002=1min,3min,5min\n");
        mFiles.put("vermatch.txt", "V1.0.0\n");
    }

    private void restoreDefaults() {
        mValues.clear();
        for (String[] d : new String[][]{{"2000", "1"}, {"2008", "1"}, {"3101", "1"}, {"2002", "1"},
                {"2009", "1"}, {"3010", "1"}, {"3100", "1"}, {"3001", "0"}, {"3002", "0"}, {"3008", "0"},
                {"3000", "3"}, {"3006", "2"}, {"1003", "0"}, {"0027", "1"}, {"0063", "1"}, {"0011", "1"},
                {"0037", "1", UI_DESCRIPTION_FILE}, {"0026", "1", mUuid}, {"0005", "168CarDVR-01"},
                {"0006", "12345678"}, {"0600", "Factory settings will be restored"}, {"0075", "Device will restart"}}) {
            mValues.put(d[0], Arrays.copyOfRange(d, 1, d.length));
        }
    }

    /** Starts on free ports. */
    public void start() throws IOException {
        start(0, 0);
    }

    /** Starts on the given ports (0 = a free one) and points dvr.device.* (and dvr.ftp.host) at them. */
    public void start(int port, int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        mServer = new ServerSocket(port, 5, local);
        mHttp = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        mHttp.createContext("/", exchange -> {
            String text = mFiles.get(exchange.getRequestURI().getPath().substring(1));
            byte[] body = (text == null ? "not found" : text).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(text == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mHttp.start();
        Thread acceptor = new Thread(this::acceptLoop, "DeviceStandIn-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("dvr.device.host", "127.0.0.1");
        System.setProperty("dvr.device.port", String.valueOf(getPort()));
        System.setProperty("dvr.device.http.port", String.valueOf(getHttpPort()));
        // The device's FTP side is on this machine too (TripServers), never the code's 192.168.1.1.
        System.setProperty("dvr.ftp.host", "127.0.0.1");
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public int getHttpPort() {
        return mHttp.getAddress().getPort();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        mHttp.stop(0);
        synchronized (this) {
            closeQuietly(mClient);
            mClient = null;
        }
    }

    /** First parameter held for cmd, or null. */
    public String value(String cmd) {
        String[] v = mValues.get(cmd);
        return v == null || v.length == 0 ? null : v[0];
    }

    public void setValue(String cmd, String... params) {
        mValues.put(cmd, params);
    }

    /** Sends an unsolicited message (type "1") to the connected client. */
    public void push(String cmd, String... params) {
        Socket client;
        synchronized (this) {
            client = mClient;
        }
        if (client != null) send(client, "1", cmd, params);
    }

    /** Every client message so far, as "type cmd params" joined with spaces. */
    public List<String> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /** True: every new client is refused with 0029 "-1". */
    public void setRejecting(boolean rejecting) {
        mRejecting = rejecting;
    }

    /** False: 0599 gets no answer (the app's encryption check then times out). */
    public void setEncryptionReply(boolean reply) {
        mEncryptionReply = reply;
    }

    /** Adds or replaces a text file served over HTTP. */
    public void putFile(String name, String text) {
        mFiles.put(name, text);
    }

    /** A folder standing for the SD card: 0010 (format) deletes its files. */
    public void setCardFolder(File folder) {
        mCardFolder = folder;
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                if (mRejecting || !takeClient(socket)) {
                    send(socket, "1", "0029", "-1");
                    closeQuietly(socket);
                    continue;
                }
                send(socket, "1", "0029", "0");
                // Nothing in the app asks for these: an accepted client is told them at once.
                send(socket, "1", "0026", mValues.get("0026"));
                send(socket, "1", "0011", mValues.get("0011"));
                Thread reader = new Thread(() -> serve(socket), "DeviceStandIn-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    /** Accepts the socket unless another client stays connected (a closing one gets 300 ms to go). */
    private synchronized boolean takeClient(Socket socket) {
        long end = System.currentTimeMillis() + 300;
        while (mClient != null && System.currentTimeMillis() < end) {
            try {
                wait(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (mClient != null) return false;
        mClient = socket;
        return true;
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 3) continue;
                mReceived.add(String.join(" ", Arrays.copyOfRange(f, 1, f.length)));
                answer(socket, "C".equals(f[0]), f[1], f[2], Arrays.copyOfRange(f, 3, f.length));
            }
        } catch (IOException ignored) {
            // client gone
        }
        closeQuietly(socket);
        synchronized (this) {
            if (mClient == socket) {
                mClient = null;
                notifyAll();
            }
        }
    }

    /** Answers a request with the held value; applies a command, then answers. */
    private void answer(Socket socket, boolean command, String type, String cmd, String[] params) {
        boolean blank = String.join("", params).trim().isEmpty();
        if (command && !blank) {
            switch (cmd) {
                case "0004":
                    restoreDefaults();
                    send(socket, type, cmd, "1");
                    return;
                case "0010":
                    File[] files = mCardFolder == null ? null : mCardFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    send(socket, type, cmd, "1");
                    return;
                case "0598":
                    send(socket, type, cmd, "1");
                    return;
                case "0599":
                    if (mEncryptionReply) send(socket, type, cmd, "1");
                    return;
                case "0014":
                case "0015":
                    // the app reads these replies as the recording state
                    mValues.put("0027", params);
                    break;
            }
            mValues.put(cmd, params);
        }
        String[] held = mValues.get(cmd);
        if (held != null && held.length > 0) send(socket, type, cmd, held);
    }

    private static void send(Socket socket, String type, String cmd, String... params) {
        StringBuilder line = new StringBuilder(type).append('\t').append(cmd);
        for (String p : params) {
            line.append('\t').append(p);
        }
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // client gone
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Starts on -Ddvr.device.port / -Ddvr.device.http.port (or free ports), prints them and waits. */
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.start(Integer.getInteger("dvr.device.port", 0), Integer.getInteger("dvr.device.http.port", 0));
        System.out.println("DeviceStandIn on 127.0.0.1: dvr.device.port=" + device.getPort()
                + " dvr.device.http.port=" + device.getHttpPort());
        Thread.currentThread().join();
    }
}
