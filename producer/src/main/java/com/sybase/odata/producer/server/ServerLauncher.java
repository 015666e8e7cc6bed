/*
 * Starts the standalone OData HTTP server from a properties file and keeps the calling thread
 * until the server stops. launchServer first sets up log sinks: a stderr ConsoleHandler when nogui
 * is set or there is no display, otherwise a Swing Console. It then sets the verbosity and an
 * optional log file, starts a localhost shutdown listener, builds a Jetty server with one servlet
 * under /odata, and blocks in join. shutdown, reached from the listener thread, sets the shared
 * serverStopping flag once and stops both the Jetty server and the console. Any launch failure is
 * logged after making sure some visible log sink exists.
 */
package com.sybase.odata.producer.server;

import com.sybase.odata.producer.servlets.SAPSybaseODataServlet;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.EnvVarSubstitution;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.Verbosity;

import java.awt.GraphicsEnvironment;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;

import javax.servlet.UnavailableException;
import javax.swing.UIManager;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Launches and shuts down the standalone OData server.
 */
class ServerLauncher {

    /**
     * Static state shared by launchServer and shutdown; server stays null until the Jetty setup
     * steps are reached, which is why shutdown checks it.
     */
    private static Server server;
    private static ServerLogger serverLogger;
    private static Console console;
    private static ConsoleHandler consoleHandler;
    /**
     * Set only by shutdown; volatile so the wait loop in launchServer's finally block sees the
     * change made on the listener thread.
     */
    private static volatile boolean serverStopping = false;
    
    /**
     * Launches the OData server using the given configuration file.
     */
    public static void launchServer(String configFileName, boolean nogui) {
        // Declared outside the try so the catch block can read it; if loading the config fails it
        // stays false and a sink is still added for the error.
        boolean quietConsole = false;
        serverLogger = new ServerLogger();
        Log.setLog(serverLogger);
        try {
            Properties props = ProducerConfig.loadConfigFile(configFileName);
            // Only "true" or "false", in any case, is accepted; a value such as "yes" raises
            // ConfigException 50001 naming the key and the value.
            String temp = props.getProperty("QuietConsole", "false");
            if ("true".equalsIgnoreCase(temp))
                quietConsole = true;
            else if ("false".equalsIgnoreCase(temp))
                quietConsole = false;
            else
                throw new ConfigException(50001, "QuietConsole", temp);
            // When headless or nogui, log to stderr unless QuietConsole is set. With a display a
            // Swing Console is built instead, and on Windows it is built even when quiet, with the
            // quiet flag passed to it.
            if (nogui || GraphicsEnvironment.isHeadless()) {
                if (!quietConsole) {
                    consoleHandler = new ConsoleHandler();
                    serverLogger.addHandler(consoleHandler);
                }
            }
            else {
                if (!quietConsole || System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
                    try {
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    }
                    catch (Exception e) {
                        // ignore. default look&feel will be used
                    }
                    console = new Console(ProducerMessage.message(10001), quietConsole);
                    serverLogger.addHandler(console.getLogHandler());
                }
            }
            temp = props.getProperty("LogVerbosity", "2");
            Verbosity v;
            // Maps "1".."4" to WARNING, INFO, REQUEST and DEBUG; the default "2" gives INFO, and
            // anything else, such as "5" or "info", is rejected.
            if ("1".equals(temp))
                v = Verbosity.WARNING;
            else if ("2".equals(temp))
                v = Verbosity.INFO;
            else if ("3".equals(temp))
                v = Verbosity.REQUEST;
            else if ("4".equals(temp))
                v = Verbosity.DEBUG;
            else
                throw new ConfigException(50001, "LogVerbosity", temp);
            // Both loggers get the same level, so producer messages and Jetty messages are
            // filtered alike.
            ProducerLogger.setVerbosity(v);
            serverLogger.setVerbosity(v);
            temp = props.getProperty("LogFile");
            if (temp != null) { // add file handler
                temp = EnvVarSubstitution.substitute(temp);
                // append is false, so each launch overwrites an earlier log file at the
                // substituted path.
                FileHandler fileHandler = new FileHandler(temp, false/*append*/);
                serverLogger.addHandler(fileHandler);
                ProducerLogger.info(10003, temp);
            }

            ProducerLogger.info(10002, EnvVarSubstitution.substitute(configFileName));

            temp = props.getProperty("ShutdownListenerPort", String.valueOf(Constants.CONF_SHUTDOWN_PORT_DEFAULT));
            int port = -1;
            try {
                port = Integer.parseInt(temp);
            }
            catch (NumberFormatException ex) {
                throw new ConfigException(50001, "ShutdownListenerPort", temp);
            }
            // Started before Jetty so that a shutdown request can arrive while the server is still
            // starting; it is a daemon thread and does not keep the JVM alive.
            ServerShutdown shutdownListener = new ServerShutdown(port);
            shutdownListener.start();
            ProducerLogger.info(10005, temp);

            temp = props.getProperty("ServerPort", String.valueOf(Constants.CONF_SERVER_PORT_DEFAULT));
            port = -1;
            try {
                port = Integer.parseInt(temp);
            }
            catch (NumberFormatException ex) {
                throw new ConfigException(50001, "ServerPort", temp);
            }
            // Setting SSLKeyStore switches the connector to HTTPS, with the same password used for
            // both the key store and the key manager; without it a plain connector is used.
            String keyStore = props.getProperty("SSLKeyStore");
            String keyPassword = props.getProperty("SSLKeyStorePassword");
            Connector connector;
            if (keyStore != null) {
                keyStore = EnvVarSubstitution.substitute(keyStore);
                ProducerLogger.info(10007, keyStore);
                SslContextFactory sslContextFactory = new SslContextFactory();
                sslContextFactory.setKeyStorePath(keyStore);
                sslContextFactory.setKeyStorePassword(keyPassword);
                sslContextFactory.setKeyManagerPassword(keyPassword);
                connector = new SslSelectChannelConnector(sslContextFactory);
            }
            else
                connector = new SelectChannelConnector();
            connector.setPort(port);

            HandlerCollection handlers = new HandlerCollection();
            RequestLogHandler requestLogHandler;

            ProducerLogger.info(10008);
            SAPSybaseODataServlet servlet = new SAPSybaseODataServlet();
            ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
            ServletHolder servletHolder = new ServletHolder(servlet);
            // The servlet reads the same configuration file again during its init, using this
            // parameter.
            servletHolder.setInitParameter("odataConfigFile", configFileName);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/odata");
            // Lets a request for /odata with no trailing slash reach the servlet instead of being
            // redirected by Jetty.
            context.setAllowNullPathInfo(true);
            context.setDisplayName(ProducerMessage.message(10001));
            context.addServlet(servletHolder, "/*");
            contextHandlers.addHandler(context);
            handlers.addHandler(contextHandlers);
            // The request-log handler is added only when ProducerLogger reports REQUEST records as
            // loggable under the verbosity set above.
            if (ProducerLogger.isLoggable(Verbosity.REQUEST)) {
                requestLogHandler = new RequestLogHandler();
                requestLogHandler.setRequestLog(new RequestLogger());
                handlers.addHandler(requestLogHandler);
            }
            
            // Set up the jetty server configuration
            server = new Server();

            server.addConnector(connector);
            // On stop, in-flight requests get up to 1000 ms; setStopAtShutdown also stops the
            // server from a JVM shutdown hook.
            server.setGracefulShutdown(1000);
            server.setStopAtShutdown(true);
            server.setHandler(handlers);

            // Start listening
            server.start();
        
            // If the servlet's init threw, the holder records it while Jetty still starts. The
            // server is stopped and the exception is rethrown, so the catch block reports it
            // instead of the server serving failures.
            UnavailableException uEx = servletHolder.getUnavailableException();
            if (uEx != null) {
                server.stop();
                throw uEx;
            }

            // temp still holds the ServerPort text, so the startup message reports the HTTP port;
            // join then blocks until the server stops.
            ProducerLogger.info(10009, temp);
            server.join();
        }
        catch (Throwable t) {
            // Repeats the sink setup for failures that happened before it ran, so the error still
            // reaches the user; here the GUI console is opened with quiet off.
            if (nogui || GraphicsEnvironment.isHeadless()) {
                if (consoleHandler == null) {
                    if (!quietConsole) {
                        consoleHandler = new ConsoleHandler();
                        serverLogger.addHandler(consoleHandler);
                    }
                }
            }
            else {
                if (console == null) {
                    if (!quietConsole) {
                        console = new Console(ProducerMessage.message(10001), false);
                        serverLogger.addHandler(console.getLogHandler());
                    }
                }
            }
            // A ConfigException carries its own message, while any other throwable is reported as
            // 50004 with its text; message 50020 follows in both cases.
            if (t instanceof ConfigException)
                ProducerLogger.error((ConfigException) t);
            else
                ProducerLogger.error(50004, t.getMessage());
            ProducerLogger.error(50020);
        }
        finally {
            // keep the console window alive until the server is shut down
            while (!serverStopping && console != null) {
                // Polls every 500 ms while a GUI console exists and shutdown has not run; without
                // a console the method returns right after join or the error. Interrupts are
                // ignored.
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * Shuts down the OData server.
     */
    public static void shutdown() {
        try {
            // The check-and-set under the class lock makes shutdown run only once, even when
            // callers race; later calls return at once.
            synchronized (ServerLauncher.class) {
                if (serverStopping)
                    return;
                serverStopping = true;
            }
            ProducerLogger.info(10010);
            if (server != null)
                server.stop();
            if (console != null)
                console.close();
        }
        catch (Exception descr) {
            // Failures while stopping are logged at info level and not rethrown.
            ProducerLogger.info(10006, descr.toString());
        }
    }
}
