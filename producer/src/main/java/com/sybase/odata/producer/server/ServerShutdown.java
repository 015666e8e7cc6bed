package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The class <code>ServerShutdown</code> implements a <i>shutdown listener</i>
 * which is used to shut down the OData server
 */
class ServerShutdown extends Thread {

    private static final String PASSPHRASE = "shutdown";
    private static final String LOCALHOST = "127.0.0.1";

    private ServerSocket socket;

    /**
     * Creates a new shutdown listener running on a specific port
     */
    public ServerShutdown(int port) throws IOException {
        super();
        // A daemon thread, so the listener never keeps the JVM alive on its own.
        setDaemon(true);
        setName("Shutdown Listener");
        // Bound to loopback only, with a backlog of 1, so only local processes can connect.
        socket = new ServerSocket(port, 1, InetAddress.getByName(LOCALHOST));
    }

    /**
     * The run method of a shutdown listener
     */
    @Override
    public void run() {
        byte[] buffer = new byte[PASSPHRASE.length()];
        while (true) {
            try (Socket client =  socket.accept()) {
                // A client that sends nothing is dropped after 10 s, so it can't block the listener.
                client.setSoTimeout(10000);
                InputStream in = client.getInputStream();
                // This is one read call. A passphrase split across packets arrives short and is
                // rejected, and bytes after the first eight are ignored.
                int read = in.read(buffer);
                if (read >= buffer.length) {
                    String passphrase = new String(buffer, "UTF-8");
                    if (PASSPHRASE.equals(passphrase)) {
                        ProducerLogger.info(10024);
                        // The listener closes its socket and ends the thread after a valid
                        // passphrase. Every other connection is dropped with a warning.
                        ServerLauncher.shutdown();
                        client.close();
                        socket.close();
                        socket = null;
                        return;
                    }
                }
                ProducerLogger.warning(20002);
                client.close();
            }
            catch (IOException ex) {
                // stopListening closed the socket: the listener ends
                if (socket.isClosed())
                    return;
                ProducerLogger.error(30123);
                // The 2 s pause keeps a repeating I/O error from spinning the loop.
                try { Thread.sleep(2000); } catch (Exception e) {}
            }
        }
    }

    /**
     * Stops the shutdown listener
     */
    public void stopListening() {
        try {
            if (socket != null)
                socket.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
