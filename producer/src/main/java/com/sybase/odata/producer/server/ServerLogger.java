package com.sybase.odata.producer.server;

import com.sybase.odata.producer.servlets.LogFormatter;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.Verbosity;

import java.util.logging.Handler;
import java.util.logging.Level;

import org.eclipse.jetty.util.log.Logger;

/**
 * Jetty's log, and the register of the log handlers: Jetty's records and the program's own go to
 * the same handlers, formatted by LogFormatter.
 */
class ServerLogger implements Logger
{
    private volatile Verbosity verbosity = Verbosity.INFO;
    private volatile boolean debugEnabled = false;

    /**
     * Every record reaches the handler; the verbosity alone filters them.
     */
    public void addHandler(Handler handler)
    {
        handler.setFormatter(new LogFormatter());
        handler.setLevel(Level.ALL);
        ProducerLogger.getLogger().addHandler(handler);
    }

    public void setVerbosity(Verbosity v)
    {
        verbosity = v;
    }

    public String getName()
    {
        return "jetty";
    }

    public void warn(String msg, Object... args)
    {
        log(Verbosity.WARNING, format(msg, args));
    }

    public void warn(Throwable t)
    {
        log(Verbosity.WARNING, t.toString());
    }

    public void warn(String msg, Throwable t)
    {
        log(Verbosity.WARNING, msg + " " + t);
    }

    public void info(String msg, Object... args)
    {
        log(Verbosity.INFO, format(msg, args));
    }

    public void info(Throwable t)
    {
        log(Verbosity.INFO, t.toString());
    }

    public void info(String msg, Throwable t)
    {
        log(Verbosity.INFO, msg + " " + t);
    }

    /**
     * Jetty's debug output is large, so it needs debug verbosity and setDebugEnabled(true).
     */
    public boolean isDebugEnabled()
    {
        return debugEnabled && verbosity == Verbosity.DEBUG;
    }

    public void setDebugEnabled(boolean enabled)
    {
        debugEnabled = enabled;
    }

    public void debug(String msg, Object... args)
    {
        if (isDebugEnabled())
            log(Verbosity.DEBUG, format(msg, args));
    }

    public void debug(Throwable t)
    {
        if (isDebugEnabled())
            log(Verbosity.DEBUG, t.toString());
    }

    public void debug(String msg, Throwable t)
    {
        if (isDebugEnabled())
            log(Verbosity.DEBUG, msg + " " + t);
    }

    /**
     * One logger serves every Jetty class.
     */
    public Logger getLogger(String name)
    {
        return this;
    }

    public void ignore(Throwable t)
    {
        debug(t);
    }

    private void log(Verbosity v, String text)
    {
        if (v.getLevel().intValue() >= verbosity.getLevel().intValue())
            ProducerLogger.log(v, text);
    }

    /**
     * Replaces each "{}" by the next argument; the arguments left over are appended.
     */
    private static String format(String msg, Object... args)
    {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        int pos = 0;
        for (Object arg : args) {
            int at = text.indexOf("{}", pos);
            if (at < 0) {
                text.append(' ').append(arg);
            } else {
                String value = String.valueOf(arg);
                text.replace(at, at + 2, value);
                pos = at + value.length();
            }
        }
        return text.toString();
    }
}
