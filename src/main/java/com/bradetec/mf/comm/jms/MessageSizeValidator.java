/*
 * Checks the body size of outgoing management messages against a warning threshold and a maximum
 * taken from system properties. Findings are logged through the IDurableConnectorConsumer given at
 * construction, and messages over the maximum are rejected with MgmtMsgTooBigException.
 * Thresholds, log limits and the dump file prefix are fixed when the class loads. The counters
 * guarded by s_countLock are shared by all instances, so the limits apply to the whole process. A
 * logged message may also be written to a file by writeMsgToFile, and s_fileLock lets only one
 * dump run at a time.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IDurableConnectorConsumer;
import com.bradetec.mf.common.MgmtMsgTooBigException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Validate a management message before sending it out on the wire.  If there
 * are problems, the specified logger is notified.  If the message is too large,
 * it's not sent out at all.
 *
 * @hidden
 */
public class MessageSizeValidator
{
    
    //
    // Default max size in MB of a mgmt message within a single jms message body.  Larger
    // messages are not sent out.
    //
    public static final String MESSAGE_SIZE_MAX_MB_PROPERTY = "bradetec.mf.msgSizeMaxMb";
    /**
     * The 9.9 MB default is 1048576 × 9.9f, which truncates to 10380902 bytes.
     */
    private static final int MESSAGE_SIZE_MAX_BYTES = (int)(1024 * 1024 *
        getFloatProperty(MESSAGE_SIZE_MAX_MB_PROPERTY, 9.9f));

    //
    // Warning threshold, never above the max size.
    //
    public static final String MESSAGE_SIZE_WARN_MB_PROPERTY = "bradetec.mf.msgSizeWarnMb";
    /**
     * The 8 MB default is 8388608 bytes. min caps the result at the maximum; for example, a
     * warning setting of 12 MB yields the 10380902-byte maximum.
     */
    private static final int MESSAGE_SIZE_WARN_BYTES = 
        Math.min( 
                  (int)(1024 * 1024 * getFloatProperty(
                      MESSAGE_SIZE_WARN_MB_PROPERTY, 8f)),
                  MESSAGE_SIZE_MAX_BYTES
                );    
    
    public static final String MESSAGE_SIZE_MAX_WARNINGS_PROPERTY = "bradetec.mf.msgSizeMaxWarnings";
    /**
     * Integer.getInteger falls back to 25 when the property is missing or is not a valid integer.
     */
    private static final int MAX_LOG_WARNINGS = Integer.getInteger( 
        MESSAGE_SIZE_MAX_WARNINGS_PROPERTY, 25 );

    public static final String MESSAGE_SIZE_MAX_ERRORS_PROPERTY = "bradetec.mf.msgSizeMaxErrors";
    private static final int MAX_LOG_ERRORS = Integer.getInteger( 
        MESSAGE_SIZE_MAX_ERRORS_PROPERTY, 25 );

    public static final String MESSAGE_SIZE_MAX_DUMPS_PROPERTY = "bradetec.mf.msgSizeMaxDumps";
    /**
     * A single limit shared by dumps from warnings and from errors, one by default.
     */
    private static final int MAX_MSG_DUMPS = Integer.getInteger( 
        MESSAGE_SIZE_MAX_DUMPS_PROPERTY, 1 );

    public static final String MESSAGE_SIZE_DUMP_DIR_PROPERTY = "bradetec.mf.msgSizeDumpDir";
    public static final String MESSAGE_SIZE_DUMP_PREFIX_PROPERTY = "bradetec.mf.msgSizeDumpPrefix";
    /**
     * Set in the static block to an optional directory plus a file name prefix.
     */
    private static final String MESSAGE_DUMP_PREFIX;
    
    private static final String MESSAGE_DUMP_EXTENSION = ".mdump";     
    
    /**
     * Counts of oversized messages seen since the class loaded, with warnings and errors kept
     * separately; s_dumpCount counts only messages that were logged.
     */
    private static int s_warningCount = 0;
    private static int s_errorCount = 0;
    private static int s_dumpCount = 0;
    /**
     * Guards the three counters so that each increment and its limit checks happen together.
     */
    private static Object s_countLock = new Object();
    /**
     * Serializes dump writing, so only one large message body is copied to disk at a time.
     */
    private static Object s_fileLock = new Object();
    
    static
    {
        String dumpDir = System.getProperty( MESSAGE_SIZE_DUMP_DIR_PROPERTY );
        String dumpPrefix = System.getProperty( MESSAGE_SIZE_DUMP_PREFIX_PROPERTY, "MgmtMsg" );
        
        // Example: a dump directory of "dumps" gives "dumps", the platform separator, then
        // "MgmtMsg". With no directory, the prefix is relative to the working directory.
        MESSAGE_DUMP_PREFIX = (dumpDir != null ? dumpDir + File.separatorChar : "") + dumpPrefix;
    }

    /**
     * Reads a size in MB from a system property. A missing value, one that fails to parse or a
     * negative one gives defaultVal; zero is kept.
     */
    private static float getFloatProperty( String property, float defaultVal )
    {        
        float val = -1.0f;
        try
        {
            String propVal = System.getProperty( property );
            if( propVal != null )
            {
                val = Float.parseFloat( propVal );
            }
        }
        catch( Exception e )
        {
            // ignore
        }
        // The -1 starting value sends the missing case to the default as well.
        return (val < 0.0f ? defaultVal : val);
    }
    
    private IDurableConnectorConsumer m_consumer;

    public MessageSizeValidator( IDurableConnectorConsumer consumer )
    {
        m_consumer = consumer;
    }
    
    public void validate( Message msg, String subject )
        throws JMSException, MgmtMsgTooBigException
    {

        // Only this message type exposes getBodySize; other messages pass without any check.
        if( !( msg instanceof progress.message.jclient.Message ) )
        {
            return;
        }        
        progress.message.jclient.Message jMsg = (progress.message.jclient.Message)msg;
        
        //
        // See if the message has surpassed a threshold.
        //
        
        int bytes = jMsg.getBodySize();
        // A body exactly at the warning size is not returned here, so it counts as a warning.
        if( bytes < MESSAGE_SIZE_WARN_BYTES )
        {
            return;
        }
        
        boolean warning;
        String msgStr;
        // Sizes above the maximum are errors. Sizes from the warning size up to the maximum,
        // inclusive, are warnings.
        if( bytes > MESSAGE_SIZE_MAX_BYTES )
        {
            warning = false;
            msgStr = "Management message in excess of the %1.1fMb limit was generated. " +
            "The message was rejected.";
        }
        else
        {
            warning = true;
            msgStr = "Management message in excess of the %1.1fMb warning threshold was generated.";
        } 
        
        //
        // Cursory check to make sure we haven't blown our limits on logging errors,
        // warnings, or file dumps.
        //
        boolean okToLog;
        boolean okToDump;
        boolean justHitLogLimit;
        boolean justHitDumpLimit;
        synchronized( s_countLock )
        {
            if( warning )
            {
                s_warningCount++;
                // The counters keep rising past the limit. With the default of 25, the 25th
                // warning is logged along with a limit notice, and from the 26th on nothing is
                // logged.
                okToLog = s_warningCount <= MAX_LOG_WARNINGS;
                justHitLogLimit = s_warningCount == MAX_LOG_WARNINGS;    
            }
            else
            {
                s_errorCount++;
                okToLog = s_errorCount <= MAX_LOG_ERRORS;
                justHitLogLimit = s_errorCount == MAX_LOG_ERRORS;
            }
            // Only logged messages count toward dumps, so with the default of one dump only the
            // first logged oversized message is dumped.
            s_dumpCount += (okToLog) ? 1 : 0;
            okToDump = s_dumpCount <= MAX_MSG_DUMPS;
            justHitDumpLimit = s_dumpCount == MAX_MSG_DUMPS;
        }
      
        //
        // Log problems.
        //
        int threshold = warning ? MESSAGE_SIZE_WARN_BYTES : MESSAGE_SIZE_MAX_BYTES;
        // Converts the threshold back to MB for the text; for example, 8388608 bytes prints as
        // 8.0.
        String problem = String.format( msgStr, threshold / (1024f*1024f) );
        
        if( okToLog )
        {
            StringBuilder sb = new StringBuilder( problem );
            // The body size is added after the message properties, and the LinkedHashMap keeps
            // that insertion order in the text.
            HashMap<String, String> logProperties = getDisplayProperties( jMsg, subject );
            logProperties.put( "Msg body", Integer.toString( bytes ) + " bytes" );
            for( Map.Entry<String, String> entry : logProperties.entrySet() )
            {
                sb.append( "\n    " ).append( entry.getKey() ).append( ": " )
                    .append( entry.getValue() );
            }
            
            if( okToDump )
            {
                // Logging still happens if the dump fails; only the dump line is left out.
                String dumpFile = writeMsgToFile( jMsg );
                if( dumpFile != null )
                {
                    sb.append( "\nMessage dumped to " + dumpFile );
                }                
            }
                        
            int level = warning ? 2 : 1;
            m_consumer.logMessage( sb.toString(), level );
            
            if( justHitLogLimit )
            {
                m_consumer.logMessage( "Reached max log limit for large mgmt message " + 
                        (warning ? "warnings" : "errors") + ", limit is " + 
                        (warning ? MAX_LOG_WARNINGS : MAX_LOG_ERRORS), 
                        3 );
            }
            
            if( justHitDumpLimit )
            {
                m_consumer.logMessage( "Reached max msg dump limit for large mgmt messages, limit is " + 
                        MAX_MSG_DUMPS, 
                        3 );
            }            
        }
        
        //
        // If an error level threshold, throw an exception
        //
        if( !warning )
        {
            // Thrown whether or not this message was logged, so every message above the maximum is
            // rejected.
            throw new MgmtMsgTooBigException( problem );
        }
    }
    
    private HashMap<String, String> getDisplayProperties( Message jMsg, String subject )
    {
        // A LinkedHashMap, so the entries print in the order they are added.
        HashMap<String, String> props = new LinkedHashMap<String, String>();
        try
        {
            props.put( "Subject", subject ); 
            String val = jMsg.getStringProperty( "JMS_SonicMQ_mf_comms_type" );
            props.put( "JMS_SonicMQ_mf_comms_type", val );
            
            short type = jMsg.getShortProperty( "JMS_SonicMQ_mf_content_type" );
            // Maps the content type code to a label; any other code reads as unknown.
            switch( type )
            {
            case 0:
                val = "notification";
                break;
            case 1:
                val = "request";
                break;
            case 2:
                val = "reply";
                break;
            default:
                val = "unknown";
            }

            if( jMsg.getBooleanProperty( "JMS_SonicMQ_mf_oneway_request" ) )
            {
                val = val + " (oneway)";
            }
            props.put( "JMS_SonicMQ_mf_content_type", val );
            
            val = jMsg.getStringProperty( "JMS_SonicMQ_mf_target" );
            props.put( "JMS_SonicMQ_mf_target", val );

            // in case this is a oneway request and we don't really care about the subject... it's ok,
            // this is best effort
            val = jMsg.getStringProperty( "JMS_SonicMQ_mf_reply_subject" );
            props.put( "JMS_SonicMQ_mf_reply_subject", val );

            val = jMsg.getStringProperty( "JMS_SonicMQ_mf_operation" );
            props.put( "JMS_SonicMQ_mf_operation", val );
        }
        catch( Throwable t )
        {
            // Any failure stops the gathering, and the entries put before it are still returned
            // and logged.
            m_consumer.logMessage( "Diagnostics failure: unable to get mgmt message properties", 
                    t, 2 );                
        }         
        
        return props;
    }
    
    private String writeMsgToFile( Message jMsg )
    {
        String dumpFile = null;        
        String dumpPath;
        OutputStream out = null;
        Throwable exception = null;          
        
        //
        // Mgmt messages can be up to the size of a jms message.  Need
        // to limit one caller to access the file system at a time to
        // keep from exhausting process memory.
        //
        synchronized( s_fileLock )
        {        
        
            try
            {
                String opName = jMsg.getStringProperty( "JMS_SonicMQ_mf_operation" );
                // The name is the prefix, the current milliseconds and the operation name, for
                // example MgmtMsg-<millis>-setElement.mdump. A null operation appears as "null".
                dumpFile = MESSAGE_DUMP_PREFIX + '-' + System.currentTimeMillis() + '-' + 
                    opName + MESSAGE_DUMP_EXTENSION;

                File file = new File( dumpFile );
                dumpPath = file.getAbsolutePath();
                
                // A message that is not a BytesMessage fails this cast and is reported like any
                // other dump failure.
                BytesMessage bMsg = (BytesMessage)jMsg;
                // reset puts the body in read mode at its start, so the copy begins at the first
                // byte whatever was read before.
                bMsg.reset();
                // An existing file is never overwritten; the failure is logged and no path is
                // returned.
                if( file.exists() )
                {
                    throw new IOException( "File already exists: " + dumpPath );    
                }
                out = new BufferedOutputStream( new FileOutputStream( file ) );
                byte[] buffer = new byte[16384];
                // readBytes returns -1 at the end of the body, which ends the loop; each pass
                // writes up to 16384 bytes.
                int bytesRead = bMsg.readBytes( buffer );
                while( bytesRead > 0 )
                {
                    out.write( buffer, 0, bytesRead );
                    bytesRead = bMsg.readBytes( buffer );
                }
            }
            catch( Throwable t )
            {
                // No path is returned on failure, so validate adds no dump line.
                dumpPath = null;
                exception = t;
            }
            finally
            {
                try
                {
                    if( out != null )
                    {
                        out.close();
                    }
                }
                catch( IOException ioe )
                {
                    // ignore
                }
            }
        }
        
        // Logged after the lock is released, so other dumps are not held up by logging.
        if( exception != null )
        {
            m_consumer.logMessage( "Diagnostics failure: unable to dump mgmt message to '" + dumpFile + "'", 
                    exception, 2 );                
        }
        
        // The absolute path of the written file, or null.
        return dumpPath;
    }
}
