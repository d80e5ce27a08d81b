package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.MFProxyException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This is the wrapper for the process.exec() system call.
 * It execs a process and drains the process standard output and error
 * streams in separate threads so the process can not be blocked on write.
 */

public class ExecUtility
{	

    public static final String NEWLINE = System.getProperty( "line.separator" );
	
	/**
	 * Holds one child process with a daemon reader thread for stdout, one for stderr, and an
	 * optional stdin writer thread, so the child never blocks on a full pipe.
	 */
	private static class ExecProcess
	{
		/**
		 * Drains one process stream into a list of chunks until the process exits; the chunks are
		 * joined into one array only once the loop ends.
		 */
		private final class OutputReader extends Thread
		{
			private InputStream m_stream;
			private ArrayList<byte[]> m_buffers;
			private byte[] m_buffer;
			private byte[] m_data;
			private boolean m_outputReady;
			private IOException m_exception;
			private boolean m_stop;
			/**
			 * Only this flag is volatile because it is set from the thread calling waitFor(); the
			 * other fields are read by that thread only after waitForOutput() returns.
			 */
			private volatile boolean m_stopRequest;
			
			private OutputReader( String name, InputStream stream )
			{
				super( name );
				setDaemon( true );
				m_stream = stream;
				m_buffer = new byte[8196];
				m_buffers = new ArrayList();
				m_outputReady = false;
				m_stopRequest = false;
				m_stop = false;
			}
			
			byte[] getData()
			{
				return m_data;
			}
			
			IOException getException()
			{
				return m_exception;
			}
			
			/**
			 * Joins the chunks in read order, for example chunks of 8196 and 100 bytes give one
			 * 8296-byte array.
			 */
			void prepareData()
			{
                int length = 0;
                
                for( int i = 0; i < m_buffers.size(); i++ )
                	length += m_buffers.get( i ).length;
                
                m_data = new byte[length];
                int offset = 0;
                
                for( int i = 0; i < m_buffers.size(); i++ )
                {
                	byte[] buf = m_buffers.get( i );
                	
                	System.arraycopy( buf, 0, m_data, offset, buf.length );
                	offset += buf.length;
                }
			}
			
			void processExited()
			{
				// request stop data gathering, let's try to finish the job first
				m_stopRequest = true;
			}

			/**
			 * Blocks until run() has finished, whether by normal end or by an IOException;
			 * interrupts are ignored so the caller never sees partial data.
			 */
			private synchronized void waitForOutput()
			{
				while( !m_outputReady )
				{
					try
					{
						wait();
					}
					catch( InterruptedException ex )
					{
					}
				}
			}
			
			private synchronized void outputReady()
			{
				m_outputReady = true;
				notifyAll();
			}
			
			public void run()
			{
				int len;   // length of data available in stream in a single read
				byte[] buf;
				try
				{
					for( ;; )
					{
						// Polls available() rather than blocking in read(), so the loop can notice
						// the stop request even when the stream stays open.
						len = m_stream.available();
						if( len > 0 )
						{
							// A single read is capped at the scratch buffer size; any remainder is
							// picked up on the next pass.
							if( len > m_buffer.length )
							{
								len = m_buffer.length;
							}
							int bytesRead = m_stream.read( m_buffer, 0, len );
							  
							if ( bytesRead < 0 )
							{ 
								// nothing more to read 
								break;
							}
							if ( bytesRead == 0 )
							{
								// Couldn't read any bytes from the stream.  We should continue 
								// on and not to add anything to the buffer
								continue;
							}
							// Copies out of the shared scratch buffer because it is overwritten on
							// the next read.
							buf = new byte[bytesRead];
							System.arraycopy( m_buffer, 0, buf, 0, bytesRead );
							m_buffers.add( buf );
						}
						else
						{
							try
							{
								Thread.sleep( 100 );
							}
							catch( InterruptedException t )
							{
							}
						}
						// Stopping takes at least two passes: after the stop request the loop keeps
						// reading what the process wrote before it exited, and ends only at a pass
						// that finds no data left.
						if( m_stop && len <= 0 )
						{
							break;
						}
						if( m_stopRequest )
						{
							m_stop = true;
						}
					}
					// prepare data from buffer list
					prepareData();
				}
				catch( IOException ex )
				{
					m_exception = ex;
				}
				finally
				{
					// Runs in finally so a waiter is released even when reading failed; m_data
					// then stays null.
					outputReady();
				}
			}
		}
		
		/**
		 * Writes the whole input to the process stdin and closes it, so a child reading to end of
		 * input sees EOF.
		 */
		private final class InputWriter extends Thread
		{
			private OutputStream m_stream;
			private byte[] m_outputBytes;
			private IOException m_exception;
			
			private InputWriter( String name, OutputStream stream, byte[] outputBytes )
			{
				super( name );
				setDaemon( true );
				m_stream = stream;
				m_outputBytes = outputBytes;
			}
			
			IOException getException()
			{
				return m_exception;
			}
			
			public void run()
			{
				try
				{
					if( m_outputBytes.length > 0 )
					{
						m_stream.write( m_outputBytes );
					}
					m_stream.close();
				}
				catch( IOException ex )
				{
						m_exception = ex;
				}
			}
		}		

		private String[] m_execCommand;
		private File m_workDir;
		private String[] m_envp;
		private Process m_systemProcess;
		private byte[] m_inputBytes;
		private OutputReader m_stdOutputReader;
		private OutputReader m_stdErrorReader;
		private InputWriter m_stdInputWriter;
		
		ExecProcess( String[] execCommand, String[] envp, String workingDir, byte[] inputBytes )
			throws Exception
		{
			m_execCommand = execCommand;
			
			if( workingDir == null )
			{
				m_workDir = new File( "." );
			}
			else
			{
				m_workDir = new File( workingDir );
			}
						
			m_envp = envp;
			m_inputBytes = inputBytes;

			// Checked before exec so a missing directory fails with a clear message rather than an
			// exec error.
			if( !m_workDir.exists() )
			{
				throw new Exception( "Working directory \"" + m_workDir.getAbsolutePath() + "\" does not exist." );
			}
		}

		byte[] getErrData()
		{
			return m_stdErrorReader.getData();
		}
		
		byte[] getOutData()
		{
			return m_stdOutputReader.getData();
		}

		/**
		 * Collects failures from the stream threads into one text; returns null when none failed.
		 * The stdin writer is never joined, so its failure shows only if it has already happened.
		 */
		String getIOExceptionsTrace()
		{
			StringBuffer buf = new StringBuffer();
			IOException ex = m_stdOutputReader.getException();
			
			if( ex != null )
			{
				buf.append(
					printStackTrace( ex, "Reading the std output from the process failed:" ) );
			}
			
			ex = m_stdErrorReader.getException();
			
			if( ex != null )
			{
				buf.append(
					printStackTrace( ex, "Reading the std error from the process failed:" ) );
			}
				
			ex = ( m_stdInputWriter != null )? m_stdInputWriter.getException(): null;
			
			if( ex != null )
			{
				buf.append(
					printStackTrace( ex, "Writing the input to the process failed:" ) );
			}
			
			String str = buf.toString();
			
			return ( str.length() > 0 )? str: null;
		}
		
		public void exec() throws Exception 
		{
			m_systemProcess =
				Runtime.getRuntime().exec( m_execCommand, m_envp, m_workDir );
					
			// create the reader threads for the process output and error streams
			m_stdOutputReader =
				new OutputReader( "com.bradetec.mf.framework.agent.ExecUtility Standard Output",
					m_systemProcess.getInputStream() );
			m_stdErrorReader =
				new OutputReader( "com.bradetec.mf.framework.agent.ExecUtility Standard Error",
					m_systemProcess.getErrorStream() );
			// start reader threads for the process
			m_stdOutputReader.start();
			m_stdErrorReader.start();
	
			// start writer thread if need to send input data to the process
			if( m_inputBytes != null )
			{
				m_stdInputWriter =
						new InputWriter( "com.bradetec.mf.framework.agent.ExecUtility Standard Input",
							m_systemProcess.getOutputStream(), m_inputBytes );
				m_stdInputWriter.start();
			}
			else
			{
				// close input stream
				m_systemProcess.getOutputStream().close();            
			}
		}
	
		/**
		 * Returns only after the process has exited and both readers have finished preparing their
		 * data. If the calling thread is interrupted the process is destroyed and the wait is
		 * retried.
		 */
		int waitFor()
		{
			for( ;; )
			{
				try
				{
					int retCode = m_systemProcess.waitFor();
					// signal the reader threads to stop data gathering
					m_stdOutputReader.processExited();
					m_stdErrorReader.processExited();
					// make sure that the data buffers are ready
					m_stdOutputReader.waitForOutput();
					m_stdErrorReader.waitForOutput();
					return retCode;					
				}
				catch( InterruptedException ex )
				{
					m_systemProcess.destroy();
				}
			}
		}
	}
	
	/**
	 * Returns msg, a line separator and the full stack trace of e, including nested causes, as one
	 * string.
	 */
	public static String printStackTrace( Throwable e, String msg )
	{
		StringBuffer msgBuf = new StringBuffer( msg );
		msgBuf.append( NEWLINE );

		ByteArrayOutputStream excStrm = new ByteArrayOutputStream();
		printStackTrace( e, new PrintWriter( excStrm, true ) );
		byte[] excBuf = excStrm.toByteArray();
		try
		{
			excStrm.close();
		}
		catch( IOException ex )
		{
		}        
		
		msgBuf.append( new String( excBuf ) );
		
		return msgBuf.toString();
	}
	
	/**
	 * Prints e and then the first nested throwable found through the accessor methods, in the
	 * order they are tried below. A nested throwable equal to getCause() is skipped because
	 * printStackTrace already showed it as the cause.
	 */
	public static void printStackTrace( Throwable e, PrintWriter out )
	{
		if ( e == null )
		{
			out.println( "Exception = null" );
			return;
		}
		
		e.printStackTrace( out );

		Throwable t2 = null;
		
		// This is a major hack to make sure that most important informtion is not lost as there still might be exceptions
		// which are not handled client side and will just print stack trace
		Throwable t = e.getCause();
		Class exceptionClass = e.getClass();
        
		try  // get nested exception
		{
			Method m = exceptionClass.getMethod("getTargetException", IEmptyArray.EMPTY_CLASS_ARRAY );
			t2 = (Throwable)m.invoke( e, IEmptyArray.EMPTY_OBJECT_ARRAY );			
			if ( t2 != null )
			{
    			if ( !t2.equals( t ) )
    			{
    				out.print("Caused by: ");
        			printStackTrace(t2, out);
    			}
        		return;
			}
		} 
		catch (NoSuchMethodException e1)
		{				
		}
		catch (IllegalAccessException e2)
		{
		}
		catch (InvocationTargetException e3)
		{
		}
		
		try    // get nested error
		{
		 	Method m = exceptionClass.getMethod("getTargetError", IEmptyArray.EMPTY_CLASS_ARRAY );
			t2 = (Throwable)m.invoke( e, IEmptyArray.EMPTY_OBJECT_ARRAY );
			if ( t2 != null )
			{
    			if ( !t2.equals( t ) )
    			{
    				out.print("Caused by: ");
        			printStackTrace(t2, out);
    			}
        		return;
			}
		} 
		catch (NoSuchMethodException e1)
		{				
		}
		catch (IllegalAccessException e2)
		{
		}
		catch (InvocationTargetException e3)
		{
		}
		
		try
		{	
		 	Method m = exceptionClass.getMethod("getLinkedException", IEmptyArray.EMPTY_CLASS_ARRAY );
			t2 = (Throwable)m.invoke( e, IEmptyArray.EMPTY_OBJECT_ARRAY );
			if ( t2 != null )
			{
    			if ( !t2.equals( t ) )
    			{
    				out.print("Caused by: ");
        			printStackTrace(t2, out);
    			}
        		return;
			}
		} 
		catch (NoSuchMethodException e1)
		{				
		}
		catch (IllegalAccessException e2)
		{
		}
		catch (InvocationTargetException e3)
		{
		}
		
		// Matched by class name, so subclasses of these two types still go on to the
		// getActualException lookup.
		if ( ( exceptionClass.getName().equals( MFProxyRuntimeException.class.getName() ) ) ||
			 ( exceptionClass.getName().equals( MFProxyException.class.getName() ) )
		   )

		{
			return;
		}
		
		try
		{
		 	Method m = exceptionClass.getMethod("getActualException", IEmptyArray.EMPTY_CLASS_ARRAY );
			t2 = (Throwable)m.invoke( e, IEmptyArray.EMPTY_OBJECT_ARRAY );					 
			if ( t2 != null )
			{
    			if ( !t2.equals( t ) )
    			{
    				out.print("Caused by: ");
        			printStackTrace(t2, out);
    			}
			}
		} 
		catch (NoSuchMethodException e1)
		{				
		}
		catch (IllegalAccessException e2)
		{
		}
		catch (InvocationTargetException e3)
		{
		}
	}
	
    /**
     * Executes a command. The command to be executed is specified as an array of strings. The
     * environment variables can also be defined if needed.
     * 
     * @param execCommand
     *            command to be executed, specified as an array of strings
     * @param envp
     *            environment variables
     * @param workingDir
     *            working dir for that command
     * @param inputBytes
     *            data that can be used as std input for the command to be executed
     * @return the result of the execution.
     */
	public static RemoteExecResult exec( String[] execCommand, String[] envp, String workingDir, byte[] inputBytes )
	{
		ExecProcess proc = null;
		
		try
		{
			proc = new ExecProcess( execCommand, envp, workingDir, inputBytes );
						
			proc.exec();

			// wait for the process to exit
			int retCode = proc.waitFor();
											
			return new RemoteExecResult( true, proc.getIOExceptionsTrace(), retCode,
					proc.getOutData(), proc.getErrData() );
		}
		catch( Exception passThroughEx )
		{
			return new RemoteExecResult( false,
					printStackTrace( passThroughEx, "com.bradetec.mf.framework.agent.ExecUtility failed:" ), 1, null, null );
		}
	}
	
    /**
     * Gets the string representation of the process output including both standard output and error.
     * 
     * @param result
     *            The result of remote exec.
     * @return a string representing the output of the remote exec.
     */
	public static String execResultOutputToString( IRemoteExecResult result )
	{
		byte[] stdBuf = result.getProcessStdOutput();
        String stdStr = null;
        if ( stdBuf != null && stdBuf.length > 0 ) 
        {
            stdStr = new String( stdBuf );
        }
        byte[] errBuf = result.getProcessStdError();
        String errStr = null;
        if ( errBuf != null && errBuf.length > 0 ) 
        {
            errStr = new String( errBuf );
        }        
        String ret = stdStr;
        if ( errStr != null )
        {
            ret = (ret == null) ? errStr : ret + System.getProperty("line.separator") + errStr;
        }
        return ret != null ? ret : "";
	}
	
}
