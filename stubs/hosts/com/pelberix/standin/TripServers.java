/*
 * Stand-in for the dash-cam's FTP side and the trip-data upload server (neither is rebuilt): a
 * small working replacement written from their caller, DVRCarManager. Both listen on 127.0.0.1
 * with free ports and point the app at themselves through System properties.
 */
package com.pelberix.standin;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TripServers {
    private FtpServer mFtpServer;
    private HttpServer mHttpServer;
    private final List<String> mUploads = new CopyOnWriteArrayList<>();

    /**
     * Serves folder by FTP (user FTPX, password 12345678, read only) and sets dvr.ftp.host and
     * dvr.ftp.port. Answers the port.
     */
    public int startFtp(File folder) throws IOException, FtpException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTPX");
        user.setPassword("12345678");
        user.setHomeDirectory(folder.getAbsolutePath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        mFtpServer = factory.createServer();
        mFtpServer.start();
        System.setProperty("dvr.ftp.host", "127.0.0.1");
        System.setProperty("dvr.ftp.port", String.valueOf(port));
        return port;
    }

    /**
     * Stores the body of each POST in folder, under the name in the "file" query parameter, and
     * answers 200; sets dvr.upload.url. Answers the port.
     */
    public int startUpload(File folder) throws IOException {
        folder.mkdirs();
        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttpServer.createContext("/upload", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("file=")) {
                    name = new File(URLDecoder.decode(pair.substring(5), "UTF-8")).getName();
                }
            }
            int code = 400;
            if ("POST".equals(exchange.getRequestMethod()) && name != null && !name.isEmpty()) {
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                mUploads.add(query);
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        mHttpServer.start();
        int port = mHttpServer.getAddress().getPort();
        System.setProperty("dvr.upload.url", "http://127.0.0.1:" + port + "/upload");
        return port;
    }

    /**
     * Query strings of the uploads stored so far, e.g. "device_id=X&user=chainway&file=A.csv".
     */
    public List<String> uploads() {
        return mUploads;
    }

    public void stop() {
        if (mFtpServer != null) {
            mFtpServer.stop();
            mFtpServer = null;
        }
        if (mHttpServer != null) {
            mHttpServer.stop(0);
            mHttpServer = null;
        }
    }

    /**
     * Runnable stand-in: TripServers <folder served by FTP> <folder receiving uploads>.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: TripServers <ftp folder> <upload folder>");
            return;
        }
        TripServers servers = new TripServers();
        servers.startFtp(new File(args[0]));
        servers.startUpload(new File(args[1]));
        System.out.println("-Ddvr.ftp.host=" + System.getProperty("dvr.ftp.host")
                + " -Ddvr.ftp.port=" + System.getProperty("dvr.ftp.port")
                + " -Ddvr.upload.url=" + System.getProperty("dvr.upload.url"));
        Thread.currentThread().join();
    }
}
