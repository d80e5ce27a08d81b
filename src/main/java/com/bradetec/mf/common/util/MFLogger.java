package com.bradetec.mf.common.util;

import com.bradetec.mf.common.IComponentContext;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Routes the records of a java.util.logging logger (e.g. "pse", the storage engine's) into the
 * log of a component, with the logger name as prefix. The levels map onto the component's log
 * levels: SEVERE 1, WARNING 2, INFO 3, CONFIG 4, FINE 5, FINER 6, FINEST 7.
 */
public class MFLogger extends Handler
{
    private IComponentContext m_context;
    private String m_prefix;

    public MFLogger(IComponentContext context, String loggerName)
    {
        m_context = context;
        m_prefix = "(" + loggerName + ") ";
        Logger logger = Logger.getLogger(loggerName);
        // Parent handlers are switched off so the logger's records go only to the component log
        // and are not also written by the root logger's handlers.
        logger.setUseParentHandlers(false);
        logger.addHandler(this);
    }

    public void publish(LogRecord record)
    {
        // isLoggable applies this handler's own level and filter before anything is forwarded.
        if (record == null || !isLoggable(record))
            return;

        String message = m_prefix + record.getMessage();
        int level = toLogLevel(record.getLevel());
        if (record.getThrown() != null)
            m_context.logMessage(message, record.getThrown(), level);
        else
            m_context.logMessage(message, level);
    }

    static int toLogLevel(Level level)
    {
        // A level between two standard ones rounds down: a value of 850, between INFO (800) and
        // WARNING (900), maps to 3. Anything below FINER, ALL included, maps to 7.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue())
            return 1;
        if (value >= Level.WARNING.intValue())
            return 2;
        if (value >= Level.INFO.intValue())
            return 3;
        if (value >= Level.CONFIG.intValue())
            return 4;
        if (value >= Level.FINE.intValue())
            return 5;
        if (value >= Level.FINER.intValue())
            return 6;
        return 7;
    }

    public void flush()
    {
    }

    public void close()
    {
    }
}
