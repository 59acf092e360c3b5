/*
 * Replacement for the device client library's CommandHub (com.jieli.lib.stream): a small working
 * version written from its callers. One TCP link to the dash-cam carrying text lines, fields
 * separated by TAB: client -> device "R|C, type, cmd, params...", device -> client "type, cmd, params...".
 * Address: system properties dvr.device.host (default 192.168.1.1) and dvr.device.port (default 2222).
 */
package com.jieli.lib.stream.tools;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.ICommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandHub implements ICommon {
    private static final int CONNECT_TIMEOUT = 5000;
    private static CommandHub instance;
    /** Connects, writes and closes in call order, off the main thread. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CommandHub");
        t.setDaemon(true);
        return t;
    });
    private volatile OnDeviceListener mListener;
    /** Only touched on mExecutor. */
    private Socket mSocket;
    /** Raised by createClient() and closeClient(), so lines that an older link read are dropped. */
    private volatile int mGeneration;

    public interface OnDeviceListener {
        void onConnected();

        /** 1 = the connection failed, 2 = it timed out. */
        void onError(int errorType);

        void onReceive(StateInfo stateInfo);
    }

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    /** Read each time an event is delivered, so it may be set after createClient(). */
    public void setOnDeviceListener(OnDeviceListener listener) {
        mListener = listener;
    }

    /** Opens a new link (closing any old one); reports onConnected or onError on the main thread. */
    public void createClient() {
        int generation = ++mGeneration;
        mExecutor.execute(() -> {
            close();
            String host = System.getProperty("dvr.device.host", "192.168.1.1");
            int port = Integer.getInteger("dvr.device.port", 2222);
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                mSocket = socket;
                // posted before the reader starts, so onConnected comes before any onReceive
                postToMain(() -> {
                    OnDeviceListener l = mListener;
                    if (l != null) l.onConnected();
                });
                Thread reader = new Thread(() -> read(socket, generation), "CommandHub-reader");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                int errorType = e instanceof SocketTimeoutException ? 2 : 1;
                postToMain(() -> {
                    OnDeviceListener l = mListener;
                    if (l != null) l.onError(errorType);
                });
            }
        });
    }

    /**
     * Closes the link after everything sent before this call has gone out; nothing it read is
     * handed over after this call.
     */
    public void closeClient() {
        mGeneration++;
        mExecutor.execute(this::close);
    }

    public void requestStatus(String type, String cmd) {
        send("R", type, cmd);
    }

    public void sendCommand(String type, String cmd, String... params) {
        String[] fields = new String[3 + params.length];
        fields[0] = "C";
        fields[1] = type;
        fields[2] = cmd;
        System.arraycopy(params, 0, fields, 3, params.length);
        send(fields);
    }

    /** Writes one line; nothing happens when no link is open. */
    private void send(String... fields) {
        byte[] line = (String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8);
        mExecutor.execute(() -> {
            if (mSocket == null) return;
            try {
                OutputStream out = mSocket.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                close();
            }
        });
    }

    private void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    /** Turns each line from the device into a StateInfo for the listener; ends when the link does. */
    private void read(Socket socket, int generation) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length < 2) continue;
                StateInfo info = new StateInfo();
                info.setType(f[0]);
                info.setCmdNumber(f[1]);
                info.setParam(Arrays.copyOfRange(f, 2, f.length));
                postToMain(() -> {
                    OnDeviceListener l = mListener;
                    if (l != null && generation == mGeneration) l.onReceive(info);
                });
            }
        } catch (IOException ignored) {
            // the link was closed
        }
    }

    private static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
