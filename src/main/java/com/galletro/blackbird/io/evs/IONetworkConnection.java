/*
 * Wraps one non-blocking network port as a packet connection that is either active (connects and
 * carries packets) or passive (only accepts new connections). Connect, accept and receive block by
 * posting the operation on a private dispatcher, with a small context object that the completion
 * callback marks done, and then dispatching until it is done. Streaming reads run through an input
 * stream that calls handlePacket, which forwards to the current packet handler. Writes and flushes
 * go through the ping manager. The flags flgConnected, flgForceFailed, flgFailed and flgClosed
 * gate every operation, and when the connection is threaded each public operation except fail and
 * the plain getters runs its *Internal counterpart under the object's monitor.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.evs.EEvsException;
import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIOPendingException;
import com.galletro.blackbird.evs.EEvsNotOwnerException;
import com.galletro.blackbird.evs.EEvsObjectBusyException;
import com.galletro.blackbird.evs.EEvsObjectHotException;
import com.galletro.blackbird.evs.EEvsTimeoutException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsNetworkPortPortEvent;
import com.galletro.blackbird.evs.IEvsPortEvent;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.evs.IEvsTimerPort;
import com.galletro.blackbird.evs.nio.EvsDispatcher;
import com.galletro.blackbird.evs.nio.EvsNetworkPort;
import com.galletro.blackbird.evs.nio.EvsTimerPort;
import com.galletro.blackbird.io.EIOConnectionAlreadyConnectedException;
import com.galletro.blackbird.io.EIOConnectionClosedException;
import com.galletro.blackbird.io.EIOConnectionFailedException;
import com.galletro.blackbird.io.EIOConnectionNotConnectedException;
import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.EIOFlushPendingException;
import com.galletro.blackbird.io.EIOInboundStreamClosedException;
import com.galletro.blackbird.io.EIOInboundStreamOpenException;
import com.galletro.blackbird.io.EIOTimeoutException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOConnectionPacketHandler;
import com.galletro.blackbird.io.IIOConnectionStatistics;
import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.IIOPacketSerializer;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.ISysIoctl;
import com.galletro.blackbird.sys.SysConfig;
import com.galletro.blackbird.sys.SysListElement;
import com.galletro.blackbird.sys.SysListHead;
import com.galletro.blackbird.sys.SysStatistics;
import com.galletro.blackbird.sys.SysTrace;

import java.text.NumberFormat;
import java.util.Random;

/**
 * Concrete class implementation for IIOConnection which is based on
 * the corresponding Evs network port.
 */

public final class IONetworkConnection extends IOObject
									   implements IEvsPortEventHandler,
									   			  IIOConnection,
									   			  ISysIoctl 
{
	/**
	 * Base for the blocking-call contexts. A dispatch loop polls done, and the completion callback
	 * sets done and, on failure, status.
	 */
	private class SyncContext {
		
		/**
		 * Set by the completion callback. The waiting loop exits only after seeing it true.
		 */
		boolean				done;
		/**
		 * Failure reported by the completed operation, or null on success. Callers turn a non-null
		 * value into an EIOException.
		 */
		Exception			status;
		
		void				reset() {
			
			done = false;
			status = null;
			return;
		}
	}
	
	private final class SyncConnectContext extends SyncContext {
	}
	
	private final class SyncAcceptContext extends SyncContext {
		
		/**
		 * Port of the newly accepted peer, filled in by handleEvent on EVENT_ACCEPT and used to
		 * build the returned connection.
		 */
		IEvsNetworkPort	acceptedPort;
		
		void			reset() {
			
			super.reset();
			acceptedPort = null;
			return;
		}
	}
	
	private final class SyncReadContext extends SyncContext {
		
		/**
		 * Collects every packet delivered during one receive call. A single dispatch can deliver
		 * more than one, so the list may hold several packets.
		 */
		SysListHead		packetList;
		
		SyncReadContext() {
			packetList = SysListHead.create(null);
		}
		
		void			reset() {
			
			super.reset();
			packetList = null;
			return;
		}
	}
	
	/**
	 * Installed as the packet handler for the length of a receive call. It records into the
	 * connection's current syncReadContext, so it must only run while receiveInternal has that
	 * field set. Both success and error end the wait, because done is set either way.
	 */
	private final class SyncReadPacketHandler implements IIOConnectionPacketHandler {
	
		public final void 
						handlePacket(EIOException status,
							 				  IIOPacket packet) {
			
			syncReadContext.done = true;
			if (status != null) {
				syncReadContext.status = status;
			} else {
				syncReadContext.packetList.append((SysListElement)packet);
			}
				
			return;
		}
	}
	
	//
	// Configurable parameter class
	//
	
	public static final class Parameters {
		
		/**
		 * A zero argument means "use the system property bb.io.nwconn.pingInterval", which
		 * defaults to -1 when unset, so an explicit non-zero value always wins over the property.
		 */
		final int							pingInterval;
		final int							autoFlushSize;
		
		private Parameters(int pingInterval,
						 	int autoFlushSize) {
			
			// Example: create(0, 4096) reads the ping interval from properties but keeps 4096 as
			// the flush size. create() reads both.
			this.pingInterval =
				pingInterval == 0
					?	(int)SysConfig.getConfigValue
							(System.getProperties(),
							 "bb.io.nwconn.pingInterval",
							 -1.0)
					:	pingInterval;
			// Zero selects the property bb.io.conn.autoFlushSize, default 8192. The value is
			// handed to the output stream in the constructor.
			this.autoFlushSize =
				autoFlushSize == 0 
					?	(int)SysConfig.getConfigValue
							(System.getProperties(),
							 "bb.io.conn.autoFlushSize",
							 8192.0)
					:	autoFlushSize;
			return;
		}
		
		public final int	getPingInterval() {
			return this.pingInterval;
		}
		
		public final int	getAutoFlushSize() {
			return this.autoFlushSize;
		}
		
		public static Parameters
							create(int pingInterval, int autoFlushSize) {
			return new Parameters(pingInterval, autoFlushSize);
		}
		
		public static Parameters
							create() {
			return new Parameters(0, 0);
		}
		
		/**
		 * Builds a new instance from the already resolved values, so the copy does not consult the
		 * properties again.
		 */
		public final Object	clone() {
			return create(this.pingInterval, this.autoFlushSize);
		}
		
		public final String	toString() {
			
			return "[pingInterval=" + this.pingInterval + " " +
			       "autoFlushSize=" + this.autoFlushSize + "]";
		}
	}
	
	/**
	 * Implementation for IIOConnectionStatistics interface
	 */
	
	public final class Statistics extends SysStatistics implements IIOConnectionStatistics {
		
		/**
		 * Formats every counter and rate for the periodic dump, with at most two fraction digits.
		 */
		private NumberFormat				format;
		private long						startTime;
		/**
		 * Start of the current reporting interval. dump moves it forward so that the delta figures
		 * cover only the time since the previous dump.
		 */
		private long						deltaStartTime;
		/**
		 * Snapshots of the counters taken at the previous dump, or at init. Each delta is the
		 * current counter minus its snapshot.
		 */
		private long						numReadsPostedLast;
		private long						numPacketsReadLast;
		private long						numBytesReadLast;
		private long						numPacketsWrittenLast;
		private long						numFlushesLast;
		private long						numFlushesSyncLast;
		
		/**
		 * Running totals. They are package-private; writeInternal increments numPacketsWritten.
		 */
		long								numReadsPosted;
		long								numPacketsRead;
		long								numBytesRead;
		long								numPacketsWritten;
		long								numFlushes;
		long								numFlushesSync;
		
		private
		Statistics(boolean threaded)
		{
			this.format = NumberFormat.getInstance();
			this.format.setMaximumFractionDigits(2);
		}
		
		/**
		 * Starts both time bases at now and snapshots the current counters, so the first dump's
		 * deltas count from this point.
		 */
		protected void init() {
			
			startTime =
			deltaStartTime = System.currentTimeMillis();
			numReadsPostedLast = numReadsPosted;
			numPacketsReadLast = numPacketsRead;
			numBytesReadLast = numBytesRead;
			numPacketsWrittenLast = numPacketsWritten;
			numFlushesLast = numFlushes;
			numFlushesSyncLast = numFlushesSync;
			
			return;
		}
		
		/**
		 * Copies every counter into a local first, so all figures in one report come from one
		 * consistent reading even if the counters keep moving. It then formats totals, interval
		 * deltas, per-second rates and averages, rolls the snapshots forward and writes one trace
		 * record.
		 */
		protected void dump() {
			
			long	timeNow = System.currentTimeMillis();
			long	_numReadsPosted = numReadsPosted;
			long	_numPacketsRead = numPacketsRead;
			long	_numBytesRead = numBytesRead;
			long	_numPacketsWritten = numPacketsWritten;
			long	_numFlushes = numFlushes;
			long	_numFlushesSync = numFlushesSync;
			long	totalTimeDelta = timeNow - startTime;
			long	timeDelta = timeNow - deltaStartTime;
			
			StringBuffer statBuf =
				new StringBuffer(1024);
			
			String numReadsPostedStr = format.format(_numReadsPosted);
			String numReadsPostedDeltaStr = format.format(_numReadsPosted - numReadsPostedLast);
			// Rates are long arithmetic, count times 1000 divided by elapsed milliseconds. For
			// example, 5000 reads over 2500 ms gives 2000 per second, with the remainder
			// truncated.
			String numReadsPostedPerSecStr =
				format.format(_numReadsPosted * 1000 / totalTimeDelta);
			String numReadsPostedDeltaPerSecStr =
				format.format(
					(_numReadsPosted - numReadsPostedLast) * 1000 / timeDelta);
			
			String numPacketsReadStr = format.format(_numPacketsRead);
			String numPacketsReadDeltaStr = format.format(_numPacketsRead - numPacketsReadLast);
			String numPacketsReadPerSecStr =
				format.format(_numPacketsRead * 1000 / totalTimeDelta);
			String numPacketsReadDeltaPerSecStr =
				format.format(
					(_numPacketsRead - numPacketsReadLast) * 1000 / timeDelta);
					
			String numBytesReadStr = format.format(_numBytesRead);
			String numBytesReadDeltaStr = format.format(_numBytesRead - numBytesReadLast);
			String numBytesReadPerSecStr =
				format.format(_numBytesRead * 1000 / totalTimeDelta);
			String numBytesReadDeltaPerSecStr =
				format.format(
					(_numBytesRead - numBytesReadLast) * 1000 / timeDelta);
			
			// Average packets or bytes per posted read. When no reads were posted in the total or
			// in the interval, it prints "0" instead of dividing.
			String numPacketsPerReadStr = _numReadsPosted > 0
				?	format.format(_numPacketsRead / _numReadsPosted)
				:	"0";
			String numPacketsPerReadDeltaStr = _numReadsPosted - numReadsPostedLast > 0
				?	format.format((_numPacketsRead - numPacketsReadLast) / (_numReadsPosted - numReadsPostedLast))
				:	"0";
			String numBytesPerReadStr = _numReadsPosted > 0
				?	format.format(_numBytesRead / _numReadsPosted)
				:	"0";
			String numBytesPerReadDeltaStr = _numReadsPosted - numReadsPostedLast > 0
				?	format.format((_numBytesRead - numBytesReadLast) / (_numReadsPosted - numReadsPostedLast))
				:	"0";
			
			String numPacketsWrittenStr = format.format(_numPacketsWritten);
			String numPacketsWrittenDeltaStr = format.format(_numPacketsWritten - numPacketsWrittenLast);
			String numPacketsWrittenPerSecStr =
				format.format(_numPacketsWritten * 1000 / totalTimeDelta);
			String numPacketsWrittenDeltaPerSecStr =
				format.format(
					(_numPacketsWritten - numPacketsWrittenLast) * 1000 / timeDelta);
			
			String numFlushesStr = format.format(_numFlushes);
			String numFlushesDeltaStr = format.format(_numFlushes - numFlushesLast);
			String numFlushesPerSecStr =
				format.format(_numFlushes * 1000 / totalTimeDelta);
			String numFlushesDeltaPerSecStr =
				format.format(
					(_numFlushes - numFlushesLast) * 1000 / timeDelta);
					
			String numFlushesSyncStr = format.format(_numFlushesSync);
			String numFlushesSyncDeltaStr = format.format(_numFlushesSync - numFlushesSyncLast);
			String numFlushesSyncPerSecStr =
				format.format(_numFlushesSync * 1000 / totalTimeDelta);
			String numFlushesSyncDeltaPerSecStr =
				format.format(
					(_numFlushesSync - numFlushesSyncLast) * 1000 / timeDelta);
					
			// Share of flushes that were synchronous, in whole percent. For example, 10 sync
			// flushes out of 40 gives 25. Zero flushes yields 0.
			String numFlushesSyncPctStr =
				format.format(_numFlushes > 0 ? _numFlushesSync * 100 / _numFlushes : 0);
			String numFlushesSyncDeltaPctStr =
				format.format(
					_numFlushes - numFlushesLast > 0 
						? (_numFlushesSync - numFlushesSyncLast) * 100 / (_numFlushes - numFlushesLast)
						: 0);
			
			// The snapshots roll forward only after every delta has been computed, so this report
			// still measures against the previous interval.
			deltaStartTime = timeNow;
			numReadsPostedLast = _numReadsPosted;
			numPacketsReadLast = _numPacketsRead;
			numBytesReadLast = _numBytesRead;
			numPacketsWrittenLast = _numPacketsWritten;
			numFlushesLast = _numFlushes;
			numFlushesSyncLast = _numFlushesSync;
				
					
			statBuf.append("[")
				   .append(IONetworkConnection.this)
				   .append(" STATS] ")
				   .append("DT=")
				   .append(timeDelta)
				   .append("\n");
			
			statBuf.append(" Read{")
				   .append(numReadsPostedStr).append("(").append(numReadsPostedDeltaStr).append(") ")
				   .append(numReadsPostedPerSecStr).append("(").append(numReadsPostedDeltaPerSecStr).append(") ")
				   
				   .append(numPacketsReadStr).append("(").append(numPacketsReadDeltaStr).append(") ")
				   .append(numPacketsReadPerSecStr).append("(").append(numPacketsReadDeltaPerSecStr).append(") ")
			   	   
			   	   .append(numBytesReadStr).append("(").append(numBytesReadDeltaStr).append(") ")
			   	   .append(numBytesReadPerSecStr).append("(").append(numBytesReadDeltaPerSecStr).append(") ")
			   
			   	   .append(numPacketsPerReadStr).append("(").append(numPacketsPerReadDeltaStr).append(") ")
			   	   .append(numBytesPerReadStr).append("(").append(numBytesPerReadDeltaStr).append(")")
			   	   
			   	   .append("}");
			
			statBuf.append(" Write{")
				   .append(numPacketsWrittenStr).append("(").append(numPacketsWrittenDeltaStr).append(") ")
				   .append(numPacketsWrittenPerSecStr).append("(").append(numPacketsWrittenDeltaPerSecStr).append(")")
				   .append("}");
			
			statBuf.append(" Flush{")
				   .append(numFlushesStr).append("(").append(numFlushesDeltaStr).append(") ")
				   .append(numFlushesPerSecStr).append("(").append(numFlushesDeltaPerSecStr).append(") ")
				   
				   .append(numFlushesSyncStr).append("(").append(numFlushesSyncDeltaStr).append(") ")
				   .append(numFlushesSyncPerSecStr).append("(").append(numFlushesSyncDeltaPerSecStr).append(") ")
				   
				   .append(numFlushesSyncPctStr).append("%").append("(").append(numFlushesSyncDeltaPctStr).append("%)")
				   .append("}");
				   
			// Appends the streams' own statistics to the same record.
			statBuf.append(inputStream.getStatisticsString());
			statBuf.append(outputStream.getStatisticsString());
			statBuf.append("\n");
			
			trace.out(statBuf.toString(), -1);
			
			return;
		}
	}
	
	//
	// Class used to simulate connection failures
	//
	
	public final class FailureGovernor {
		
		/**
		 * Adapts timer-port events to the governor's handleTimerEvent.
		 */
		private final class TimerEventHandler implements IEvsPortEventHandler {
			
			public void
				handleEvent(IEvsPortEvent event) {
				handleTimerEvent();
				return;
			}
		}
		
		/**
		 * The configured value is a percentage taken to three decimals and clamped to 0..100000.
		 * For example, 2.5 becomes 2500, and nextInt(100000) < 2500 then fires about 2.5% of the
		 * time.
		 */
		private final int		writeFailPct =
			Math.max(
				Math.min(
					(int)(SysConfig.getConfigValue
						(SysConfig.getProperties(),
						 "bb.io.nwconn.randomFailures.writeFailPct",
						 0.0) * 1000),
					100000),
				0);
		private final int		readFailPct =
			Math.max(
				Math.min(
					(int)(SysConfig.getConfigValue
						(SysConfig.getProperties(),
						 "bb.io.nwconn.randomFailures.readFailPct",
						 0.0) * 1000),
					100000),
				0);
		private final int		timerFailPct =
			Math.max(
				Math.min(
					(int)(SysConfig.getConfigValue
						(SysConfig.getProperties(),
						 "bb.io.nwconn.randomFailures.timerFailPct",
						 0.0) * 1000),
					100000),
				0);
		
		/**
		 * Created only when the matching percentage is above zero, and otherwise null. That is why
		 * every failOn* method tests the percentage before touching its generator.
		 */
		private final Random
								writeRandom;
		private final Random
								readRandom;
		private final Random
								timerRandom;
		
		/**
		 * Exists only when timer failures are configured. start and stop do nothing without it.
		 */
		private final IEvsTimerPort
								timer;
								
		/**
		 * One-shot flags that can be set from any thread. The next failOnRead or failOnWrite
		 * consumes the flag and resets it.
		 */
		private volatile boolean
								forceFailOnNextRead;
		private volatile boolean
								forceFailOnNextWrite;
		
		/**
		 * A time-seeded master generator adds a different offset to each seed, so the three
		 * generators created in the same millisecond do not produce identical sequences.
		 */
		FailureGovernor() {
			
			Random masterRandom = new Random(System.currentTimeMillis());
			this.writeRandom = this.writeFailPct > 0 
				?	new Random(System.currentTimeMillis() + masterRandom.nextInt(Integer.MAX_VALUE))
				:	null;
			this.readRandom = this.readFailPct > 0 
				?	new Random(System.currentTimeMillis() + masterRandom.nextInt(Integer.MAX_VALUE))
				:	null;
			this.timerRandom = this.timerFailPct > 0
				?	new Random(System.currentTimeMillis() + masterRandom.nextInt(Integer.MAX_VALUE))
				:	null;
			
			this.timer = this.timerFailPct > 0
				?	EvsTimerPort.create(true)
				:	null;
				
			IONetworkConnection.this.trace.outln
				("Connection - Random failures parameters:" +
					"\n  Write failure=" + (this.writeFailPct / 1000.0) + "%" +
					"\n  Read failure=" + (this.readFailPct / 1000.0) + "%" +
					"\n  Timer failure=" + (this.timerFailPct / 1000.0) + "%",
					 4);
			return;
		}
		
		/**
		 * On each timer tick, draws against timerFailPct and, on a hit, fails the enclosing
		 * connection. An exception from fail is only traced, so the timer handler never throws.
		 */
		private
		void handleTimerEvent() {
			
			if (IONetworkConnection.this.trace.debug) {
				IONetworkConnection.this.trace.debugln
					("Received failure timer event...");
			}
			
			if (this.failOnTimer()) {
				IONetworkConnection.this.trace.outln
					("Intentionally failing connection (random on timer)...", 2);
				try {
					IONetworkConnection.this.fail
						(new Exception("Random force fail on timer"));
				} catch (EIOException e) {
					IONetworkConnection.this.trace.outln
						("Failed to intentionally fail connection [" +
							 e.getMessage() + "]", 2);
				}
			} else if (IONetworkConnection.this.trace.debug) {
				IONetworkConnection.this.trace.debugln
					("Not failing connection.");
			}

			return;
		}
		
		/**
		 * Registers the tick handler on the caller's dispatcher. readInternal calls this when it
		 * opens the inbound stream.
		 */
		final void
			start(IEvsDispatcher dispatcher) {
			
			if (this.timer != null) {
				try {
					this.timer.start
						(dispatcher,
						 (byte)15,
						 1000,
						 new TimerEventHandler(),
						 null);
				} catch (EEvsObjectHotException e) {
					// Ignored; the failure timer is simply not started.
				}
			}
			
			return;
		}
		
		/**
		 * A pending forced failure takes priority and is consumed. Otherwise it draws against
		 * writeFailPct.
		 */
		final boolean
			failOnWrite() {
			
			if (this.forceFailOnNextWrite) {
				this.forceFailOnNextWrite = false;
				return true;
			} else {
				return this.writeFailPct > 0
					?	this.writeRandom.nextInt(100000) < this.writeFailPct
					:	false;
			}
		}
		
		/**
		 * A coin flip with probability 50000 out of 100000, used only after a random write failure
		 * has already been injected.
		 */
		final boolean
			failWriteCall() {
			
			return this.writeFailPct > 0
				? this.writeRandom.nextInt(100000) < 50000
				: false;
		}
		
		final boolean
			failOnRead() {
		
			if (this.forceFailOnNextRead) {
				this.forceFailOnNextRead = false;
				return true;
			} else {
				return this.readFailPct > 0
					? this.readRandom.nextInt(100000) < this.readFailPct
					: false;
			}
		}
		
		/**
		 * Draws once per timer tick. With timerFailPct of 1000, about one tick in a hundred fails
		 * the connection.
		 */
		final boolean
			failOnTimer() {
			
			return this.timerFailPct > 0
				?	this.timerRandom.nextInt(100000) < this.timerFailPct
				:	false;
		}
		
		/**
		 * Stops the timer. readInternal calls it when the inbound stream is closed, and
		 * handleConnectionFailure calls it when the stream reports an error.
		 */
		final void
			stop() {
			
			if (this.timer != null) {
				this.timer.stop();
			}
			
			return;
		}
		
		public void
			forceFailOnNextRead() {
			
			this.forceFailOnNextRead = true;
			return;
		}
		
		public void
			forceFailOnNextWrite() {
			
			this.forceFailOnNextWrite = true;
			return;
		}
		
		/**
		 * Fails the enclosing connection at once through the same path as the random failures.
		 */
		public void
			forceFail() throws EIOException {
			
			fail(new Exception("Explicit force failed by user"));
			return;
		}
	}
	
	/**
	 * A private copy, or defaults when null was passed, so the resolved values stay fixed for this
	 * connection and are handed on to connections it accepts.
	 */
	private final Parameters			parameters;
	private final IIOPacketSerializer	packetSerializer;
	private final IEvsNetworkPort		port;
	/**
	 * Owned by this connection and used only for its blocking calls. closeInternal closes it
	 * together with the port.
	 */
	private final IEvsDispatcher		dispatcher;
	
	/**
	 * Built in both modes. A passive connection needs it to pass the ping packet manager to the
	 * connections it accepts.
	 */
	private final IONetworkConnectionPingManager
								pingManager;
	private final IONetworkConnectionOutputStream
								outputStream;
	private final IONetworkConnectionInputStream
								inputStream;
	private final SysTrace		packetTrace;
	private final Statistics	statistics;
	private final FailureGovernor
								failureGovernor;
	
	/**
	 * True for a connecting port and false for a listening one. Most *Internal methods throw
	 * IllegalStateException when called in the wrong mode.
	 */
	private final boolean		active;
	
	/**
	 * Non-null only while receiveInternal is running. SyncReadPacketHandler writes into it.
	 */
	private SyncReadContext		syncReadContext;
	/**
	 * flgConnected is set by a successful connect or by the constructor for accepted connections.
	 * flgForceFailed is set once by failInternal and makes later writes and flushes quietly do
	 * nothing and stops delivery of good packets. flgFailed is set when the input stream reports
	 * an error. flgClosed is set by closeInternal and rejects almost every later call.
	 */
	private boolean				flgConnected;
	private boolean				flgForceFailed;
	private boolean				flgFailed;
	private boolean				flgClosed;
	
	/**
	 * Receives inbound packets and errors from handlePacket. It is set by readInternal or
	 * setPacketHandlerInternal and replaced by SyncReadPacketHandler during a receive.
	 */
	private IIOConnectionPacketHandler
								packetHandler;
	
	/**
	 * The streams, statistics and failure governor exist only for an active port and stay null for
	 * a passive one, so every path that uses them first checks active.
	 */
	private
	IONetworkConnection(IEvsNetworkPort port,
	 					 		  boolean threaded,
	 					 		  IIOPacketSerializer packetSerializer,
	 					 		  IIONetworkConnectionPingPacketManager pingPacketManager,
	 					 		  Parameters parameters,
	 					 		  boolean flgConnected) throws EEvsIOException
	{
		super(threaded);
		
		this.parameters =
			parameters == null ? Parameters.create() : (Parameters)parameters.clone();
		
		this.port = port;
		// Port type 1 is the value that create passes when active is true.
		this.active = (port.getNetworkPortType() == 1);
		this.packetSerializer = packetSerializer;
		this.dispatcher = EvsDispatcher.create("Internal IO Dispatcher", false, null);
		
		this.pingManager = new IONetworkConnectionPingManager
			(this, 
			 pingPacketManager,
			 this.parameters.pingInterval,
			 threaded);
		
		if (this.active) {
		
			this.packetTrace =
				SysTrace.create
					(SysConfig.getProperties(),
					 "bb.io.packet.trace");
			this.statistics = new Statistics(threaded);
			// The IO-layer-specific key bb.io.evs.packetStatsInterval is tried first, and
			// bb.io.packetStatsInterval is used only when it is zero. A positive result starts
			// periodic dumps at that interval.
			int packetStatsInterval = 
				(int)SysConfig.getConfigValue
					(SysConfig.getProperties(),
					 "bb.io.evs.packetStatsInterval",
					 0);
			if (packetStatsInterval == 0) {
				packetStatsInterval = 
					(int)SysConfig.getConfigValue
					(SysConfig.getProperties(),
					 "bb.io.packetStatsInterval",
					 0);
			}
			if (packetStatsInterval > 0) {
				this.statistics.startDump(packetStatsInterval);
			}
			
			// The governor must exist before any stream opens, because readInternal starts it and
			// writeInternal consults it.
			this.failureGovernor = new FailureGovernor();
			this.outputStream =
				new IONetworkConnectionOutputStream
					(this, port, this.dispatcher, packetSerializer,
					 this.trace,
					 this.packetTrace,
					 this.parameters.autoFlushSize);
			this.inputStream = new IONetworkConnectionInputStream
				(this, port, packetSerializer,
				 this.pingManager,
				 this.trace,
				 this.packetTrace);
			// Binding happens only after both streams exist, because the ping manager needs the
			// input stream and output stream it is given here.
			this.pingManager.bind(this.inputStream, this.outputStream);
			this.flgConnected = flgConnected;
			this.flgFailed = false;
		} else {
			
			// A listening connection only accepts, so flgConnected stays false and the stream
			// fields stay null.
			this.packetTrace = null;
			this.statistics = null;
			this.failureGovernor = null;
			this.inputStream = null;
			this.outputStream = null;
		}
		
		this.trace.outln
			("Created network connection (active=" + this.active + ")" +
				" with parameters " + this.parameters,
			 4);
			
		return;
	}
	
	/**
	 * Blocking connect. It posts the connect with this object as event handler and a fresh context
	 * as the event data, then runs the private dispatcher with no time limit until handleEvent
	 * marks the context done.
	 */
	private
	void		connectInternal() 
		throws EIOConnectionAlreadyConnectedException,
			   EIOConnectionClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		if (this.flgConnected) {
			throw new EIOConnectionAlreadyConnectedException();
		}
		
		this.trace.outln("Establishing connection...", 3);
		
		try {
			SyncConnectContext conCtx = new SyncConnectContext();
			try {
				// The dispatcher must be acquired by this thread before it can be dispatched, and
				// the catches below treat any failure to do so as an internal error.
				this.dispatcher.acquire();
				if (this.trace.debug) {
					this.trace.debugln("Posting connect...");
				}
				this.port.connectPost
					(this.dispatcher,
					 (byte)15,
					 this,
					 conCtx,
					 0);
				if (this.trace.debug) {
					this.trace.debugln("Waiting for connect to complete...");
				}
				while (!conCtx.done) {
					this.dispatcher.dispatch(-1);
				}
			} catch (EEvsObjectHotException e) {
				throw new InternalError
					("Acquisition of internal dispatcher failed - " +
					 e.getMessage());
			} catch (EEvsObjectBusyException e) {
				throw new InternalError
					("Acquisition of internal dispatcher failed - " +
					 e.getMessage());
			} catch (EEvsTimeoutException e) {
				throw new InternalError
					("Dispatch of internal dispatcher failed - " +
					 e.getMessage());
			} catch (EEvsNotOwnerException e) {
				throw new InternalError
					("Dispatch of internal dispatcher failed - " +
					 e.getMessage());
			}
			// The connection counts as connected only when the completion carried no error. On
			// error flgConnected stays false, so connect may be attempted again.
			if (conCtx.status != null) {
				this.trace.outln
					("Connection establishment failed [" + 
					 	conCtx.status.getMessage() + "]",
					 3);
				throw new EIOException(conCtx.status);
			}
			this.flgConnected = true;
			this.trace.outln
				("Connection successfully established.", 3);
		} catch (EEvsIOException e) {
			throw new EIOException(e);
		}
			
		return;
	}
	
	/**
	 * A connection that was failed only through fail still reports connected until flgFailed is
	 * set by an error from the input stream.
	 */
	private
	boolean		isConnectedInternal()
		throws EIOConnectionClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		return (this.flgConnected && !this.flgFailed);
	}
	
	/**
	 * Blocking accept with a timeout in milliseconds. On success it returns a new active, already
	 * connected connection for the peer, sharing this one's serializer, ping packet manager,
	 * parameters and threading mode.
	 */
	private
	IIOConnection
				acceptInternal(int timeout)
		throws EIOConnectionClosedException,
			   EIOTimeoutException,
			   EIOException
	{
		if (this.active) {
			throw new IllegalStateException
				("operation not permitted on an active connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		IIOConnection	retConnection = null;
		this.trace.outln
			("Accepting connection with timeout=" + timeout + " ms...",
			 3);
			
		try {
			SyncAcceptContext acceptCtx = new SyncAcceptContext();
			try {
				this.dispatcher.acquire();
				if (this.trace.debug) {
					this.trace.debugln("Posting accept...");
				}
				this.port.acceptPost
					(this.dispatcher,
					 (byte)15,
					 this,
					 acceptCtx,
					 0);
				// Each pass dispatches with the time remaining since dispatchStart. When dispatch
				// times out, the accept is cancelled, and the next pass restarts the clock and
				// dispatches until the cancellation completes and sets done.
				while (true) {
					try {
						long dispatchStart = System.currentTimeMillis();
						while (!acceptCtx.done) {
							int timeRemaining =
								Math.max
									(0, 
									 timeout - 
									 	 (int)(System.currentTimeMillis() -
									 	 	   dispatchStart));
							if (this.trace.debug) {
								this.trace.debugln
									("Entering dispatch (remaining=" +
										timeRemaining +
										")...");
							}
							this.dispatcher.dispatch(timeRemaining);
						}
						break;
					} catch (EEvsTimeoutException e) {
						if (this.trace.debug) {
							this.trace.debugln
								("Accept timed out. Cancelling...");
						}
						this.port.acceptCancel();
					}
				}
			} catch (EEvsObjectHotException e) {
				throw new InternalError
					("Acquisition of internal dispatcher failed - " +
					 e.getMessage());
			} catch (EEvsObjectBusyException e) {
				throw new InternalError
					("Acquisition of internal dispatcher failed - " +
					 e.getMessage());
			} catch (EEvsNotOwnerException e) {
				throw new InternalError
					("Dispatch of internal dispatcher failed - " +
					 e.getMessage());
			}
			// A cancelled accept means the time ran out and becomes EIOTimeoutException. Any other
			// status is a real failure and is wrapped in EIOException.
			if (acceptCtx.status != null) {
				if (acceptCtx.status instanceof EEvsIOCancelledException) {
					this.trace.outln
						("Accept timed out.", 3);
					throw new EIOTimeoutException
						("Timeout occured during accept");
				} else {
					this.trace.outln
						("Connection acceptance failed [" + 
							acceptCtx.status.getMessage() + "]",
							 3);
					throw new EIOException(acceptCtx.status);
				}
			}
			this.trace.outln
				("Successfully accepted connection.", 3);
				
			// The accepted port's constructor is passed flgConnected true, so the new connection
			// can read and write without calling connect.
			retConnection = new IONetworkConnection
				(acceptCtx.acceptedPort,
				 this.threaded,
				 this.packetSerializer,
				 this.pingManager.getPingPacketManager(),
				 this.parameters,
				 true);
			
		} catch (EEvsIOException e) {
			throw new EIOException(e);
		}
			
		return retConnection;
	}
	
	/**
	 * Blocking receive built on the streaming read. It installs SyncReadPacketHandler, dispatches
	 * the private dispatcher until a packet or error arrives or the time runs out, then closes the
	 * inbound stream again. It returns every packet delivered in that window.
	 */
	private
	SysListHead	receiveInternal(int timeout)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOInboundStreamOpenException,
			   EIOTimeoutException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		// Receive needs the inbound stream for itself, so it refuses while a streaming read is
		// already open.
		if (this.inputStream.isOpen()) {
			throw new EIOInboundStreamOpenException();
		}
		
		long	dispatchStart = 0;
		int		timeRemaining = timeout;
		if (this.trace.debug) {
			this.trace.debugln
				("Receiving packet with timeout=" + timeout + " ms");
		}
		// Must be set before readInternal installs the handler, because packets may arrive during
		// the first dispatch.
		this.syncReadContext =
			new SyncReadContext();
		SyncReadContext retReadCtx;
			
		try {
			this.dispatcher.acquire();
			if (this.trace.debug) {
				this.trace.debugln("Receive starting async read...");
			}
			this.readInternal(this.dispatcher,
							  new SyncReadPacketHandler(),
							  false);
			try {	
				// Example with timeout 500: if a dispatch returns after 200 ms with nothing
				// delivered, timeRemaining becomes 300. If the next dispatch uses all 300 ms, it
				// becomes 0 and the loop ends without a packet. A negative timeout is passed
				// unchanged to each dispatch and never reaches the zero exit.
				while (!this.syncReadContext.done) {
					dispatchStart = System.currentTimeMillis();
					this.dispatcher.dispatch(timeRemaining);
					timeRemaining =
						timeout < 0
							?	timeout
							:	Math.max
									(0, 
									 timeRemaining -
									 	 (int)(System.currentTimeMillis() -
									 	 	   dispatchStart));
					if (timeRemaining == 0) {
						break;
					}
				}				
			} catch (EEvsTimeoutException e) {
				// A dispatch timeout is treated as the time running out, so the finally block
				// closes the stream and the code below reports a timeout.
				timeRemaining = 0;
			} finally {
				// On success or timeout the stream is still open and is closed here, dispatching
				// until it reports closed, so the connection is left ready for the next receive or
				// read. On a reported error this close is skipped.
				if (!this.syncReadContext.done ||
					 this.syncReadContext.status == null)
				{
					if (this.trace.debug) {
						this.trace.debugln("Receive cancelling async read...");
					}
					this.readInternal(this.dispatcher, null, false);
					while (this.isInboundStreamOpen()) {
						this.dispatcher.dispatch(-1);
					}
				} else {
					if (this.trace.debug) {
						this.trace.debugln
							("Receive encountered error on connection." +
							 " Async read implicitly cancelled.");
					}
				}
			}
			retReadCtx = this.syncReadContext;
		} catch (EIOConnectionClosedException e) {
			throw new InternalError
				("Starting/stopping async read failed - " +
				 e.getMessage());
		} catch (EIOConnectionFailedException e) {
			throw new InternalError
				("Starting/stopping async read failed - " +
				 e.getMessage());
		} catch (EIOInboundStreamOpenException e) {
			throw new InternalError
				("Starting/stopping async read failed - " +
				 e.getMessage());
		} catch (EIOInboundStreamClosedException e) {
			throw new InternalError
				("Starting/stopping async read failed - " +
				 e.getMessage());
		} catch (EEvsObjectHotException e) {
			throw new InternalError
				("Acquisition of internal dispatcher failed - " +
				 e.getMessage());
		} catch (EEvsObjectBusyException e) {
			throw new InternalError
				("Acquisition of internal dispatcher failed - " +
				 e.getMessage());
		} catch (EEvsNotOwnerException e) {
			throw new InternalError
				("Dispatch of internal dispatcher failed - " +
				 e.getMessage());
		} catch (EEvsTimeoutException e) {
			throw new InternalError
				("Dispatch of internal dispatcher failed - " +
				 e.getMessage());
		} finally {
			// Cleared on every exit path, so a handler call after receive returns does not write
			// into a stale context.
			this.syncReadContext = null;
		}
			
		if (retReadCtx.status != null) {
			if (this.trace.debug) {
				this.trace.debugln
					("Receive encountered error [" + 
						retReadCtx.status.getMessage() +
						"]");
			}
			throw new EIOException(retReadCtx.status);
		}
		// Not done and no error means no packet came before the time ran out. In checked mode, a
		// finish with time still remaining is treated as an internal error.
		if (!retReadCtx.done) {
			if (this.checked && timeRemaining != 0) {
				throw new InternalError
					("Completed sync receive with no error on connection," +
					 " no packet received and no timeout!");
			}
			if (this.trace.debug) {
				this.trace.debugln
					("Timed out in receive.");
			}
			throw new EIOTimeoutException
				("timed out on receive");
		}
		
		if (this.trace.debug) {
			this.trace.debugln
				("Received packet successfully.");
		}
		
		return retReadCtx.packetList;
	}
	
	/**
	 * A non-null handler opens the inbound stream on the given dispatcher and starts the ping
	 * manager and failure governor. A null handler stops them in reverse order and closes the
	 * stream. The reinstall argument does not change what this method does.
	 */
	private
	void		readInternal(IEvsDispatcher dispatcher,
							IIOConnectionPacketHandler packetHandler,
							boolean reinstall)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOInboundStreamOpenException,
			   EIOInboundStreamClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		// The handler is stored after the stream, ping manager and governor are started. The state
		// checks above apply to both opening and closing.
		if (packetHandler != null) {
			if (this.trace.debug) {
				this.trace.debugln
					("Opening inbound stream...");
			}
			this.inputStream.open(dispatcher);
			this.pingManager.start(dispatcher);
			this.failureGovernor.start(dispatcher);
			this.packetHandler = packetHandler;
		} else {
			if (this.trace.debug) {
				this.trace.debugln
					("Closing inbound stream...");
			}
			// Teardown runs in the reverse order of startup: the governor, then the ping manager,
			// then the stream.
			this.failureGovernor.stop();
			this.pingManager.stop();
			this.inputStream.cloze();
		}
	
		return;
	}
	
	/**
	 * Swaps the handler of an open streaming read and returns the one it replaces. It rejects null
	 * so that handlePacket always has a handler to call.
	 */
	private
	IIOConnectionPacketHandler
				setPacketHandlerInternal(IIOConnectionPacketHandler packetHandler)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOInboundStreamClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (packetHandler == null) {
			throw new IllegalArgumentException
				("replacement packet handler cannot null");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		if (!this.inputStream.isOpen()) {
			throw new EIOInboundStreamClosedException();
		}
		
		if (this.trace.debug) {
			this.trace.debugln
				("Replacing packet handler...");
		}
		IIOConnectionPacketHandler prevHandler = this.packetHandler;
		this.packetHandler = packetHandler;
		
		return prevHandler;
	}
	
	/**
	 * Counts the packet and passes it to the ping manager with the flush context and timeout,
	 * returning whatever that call returns. A connection failed through fail accepts the write and
	 * returns false without sending.
	 */
	private
	boolean		writeInternal(IIOPacket packet,
						   FlushContext ctx,
						   int timeout)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOFlushPendingException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		// Random failure injection runs before the packet is counted. Once it succeeds,
		// flgForceFailed is set, so this same packet is dropped below.
		if (this.failureGovernor.failOnWrite()) {
			this.trace.outln
				("Intentionally failing connection (random on write)...", 2);
			try {
				this.fail
					(new Exception("Random force fail on write"));
				// An exception thrown here is caught by the catch below, so it is traced and the
				// write goes on to the flgForceFailed check.
				if (this.failureGovernor.failWriteCall()) {
					throw new EIOException
						("random force fail on write");
				}
			} catch (EIOException e) {
				this.trace.outln
					("Failed to intentionally fail connection [" +
						 e.getMessage() + "]", 2);
			}
		}
		
		boolean retFlush;
		if (!this.flgForceFailed) {
			this.statistics.numPacketsWritten++;
			retFlush = this.pingManager.write(packet, ctx, timeout);
		} else {
			retFlush = false;
		}
			
		return retFlush;
	}
	
	/**
	 * Hands the flush to the ping manager unless the connection was failed through fail, in which
	 * case the call returns quietly.
	 */
	private
	void		flushInternal(FlushContext ctx)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOFlushPendingException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		if (!this.flgForceFailed) {
			this.pingManager.flush(ctx);
		}
		
		return;
	}
	
	/**
	 * Callable in any state except closed, which is how receiveInternal waits for the stream to
	 * finish closing.
	 */
	private
	boolean	isInboundStreamOpenInternal()
		throws EIOConnectionClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		return this.inputStream.isOpen();
	}
	
	/**
	 * Reports the output stream's buffer size, and only on a live connected connection.
	 */
	private
	int			getOutboundStreamBufferSizeInternal()
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
			
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		return this.outputStream.getBufferSize();
	}
	
	/**
	 * Triggers failure from outside the input stream. The exception goes to the input stream's
	 * fail and flgForceFailed is set. A second call, while flgFailed is still false, does nothing
	 * further.
	 */
	private
	void		failInternal(Exception e)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOInboundStreamClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		if (!this.flgConnected) {
			throw new EIOConnectionNotConnectedException();
		}
		
		if (!this.flgForceFailed) {
			this.inputStream.fail(e);
			this.flgForceFailed = true;
		}
		
		return;
	}
	
	/**
	 * Closing twice is allowed and returns quietly. An active connection must have its inbound
	 * stream closed first, and its output stream is shut down before the dispatcher and port are
	 * closed.
	 */
	private
	void		closeInternal() 
		throws EIOInboundStreamOpenException,
			   EIOFlushPendingException,
			   EIOException
	{
		if (this.flgClosed) {
			return;
		}
		
		if (this.active) {
			if (this.inputStream.isOpen()) {
				throw new EIOInboundStreamOpenException();
			}
			this.outputStream.shutdown();
		}
		
		// The dispatcher must be acquired before it can be closed. No blocking call should own it
		// at this point, which is why busy or hot states become internal errors.
		try {
			this.dispatcher.acquire();
			this.dispatcher.close();
			this.port.close();
		} catch (EEvsObjectBusyException e) {
			throw new InternalError
				("Dispatcher busy with no sync operation in progress!");
		} catch (EEvsNotOwnerException e) {
			throw new InternalError
				("Dispatcher hot with no sync operation in progress!");
		} catch (EEvsObjectHotException e) {
			throw new InternalError
				("Dispatcher hot with no sync operation in progress!");
		} catch (EEvsIOPendingException e) {
			throw new InternalError
				("I/O operation pending on port with " +
				 "input and output streams shut down!");
		} catch (EEvsIOException e) {
			throw new EIOException(e);
		} finally {
			// Runs whether closing succeeded or threw: statistics dumps stop and the connection is
			// marked closed, so a failed close is not retried.
			if (this.statistics != null) {
				this.statistics.stopDump();
			}
			this.flgClosed = true;
			this.trace.outln("Connection closed.", 3);
		}
		
		return;
	}
	
	/**
	 * Unlike most queries, this one does not throw once the connection is closed, because the
	 * closed state is exactly what it reports.
	 */
	private
	boolean		isClosedInternal()
		throws EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		return this.flgClosed;
	}
	
	/**
	 * True only after the input stream has reported an error through handlePacket.
	 */
	private
	boolean		isFailedInternal()
		throws EIOConnectionClosedException,
			   EIOException
	{
		if (!this.active) {
			throw new IllegalStateException
				("operation not permitted on a passive connection");
		}
		
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		return this.flgFailed;
	}
	
	/**
	 * Passes the request to the port, which must implement ISysIoctl. Ioctl errors pass through
	 * unchanged and anything else is wrapped. There is no active check, so listening connections
	 * accept it too.
	 */
	private
	Object	ioctlInternal(String operation,
								   Object value)
		throws ESysIoctlException,
			   EIOConnectionFailedException,
			   EIOConnectionClosedException,
			   EIOException
	{
		if (this.flgClosed) {
			throw new EIOConnectionClosedException();
		}
		
		if (this.flgFailed) {
			throw new EIOConnectionFailedException();
		}
		
		try {
			return ((ISysIoctl)this.port).ioctl(operation, value);
		} catch (ESysIoctlException e) {
			throw e;
		} catch (Exception e) {
			throw new EIOException(e);
		}
	}
	
	/**
	 * Handles failures that occur during the processing of a packet
	 * activity.  Handling here is strictly limited to setting internal
	 * status flags and terminating certain activities so that the object
	 * is in a state which supports close/shutdown.
	 */
	
	private void
	handleConnectionFailure(EIOException cause) {
		
		// Only flags the failure and stops the random-failure timer, leaving the rest of the
		// teardown to close.
		this.flgFailed = true;
		this.failureGovernor.stop();
		
		return;
	}
	
	/**
	 * IONetworkConnectionInputStream callback used to deliver
	 * packets when inbound packet streaming is on as well as to
	 * signal error conditions.
	 */
	
	final void
		handlePacket(EIOException status, IIOPacket packet) {
			
		// A null status means a good packet. Random read-failure injection may fail the connection
		// first, and then flgForceFailed stops this packet from reaching the handler.
		if (status == null) {
			if (this.failureGovernor.failOnRead()) {
				this.trace.outln
					("Intentionally failing connection (random on read)...", 2);
				try {
					this.fail
						(new Exception("Random force fail on read"));
				} catch (EIOException e) {
					this.trace.outln
						("Failed to intentionally fail connection [" +
							 e.getMessage() + "]", 2);
				}
			}
			if (!this.flgForceFailed) {
				this.packetHandler.handlePacket(status, packet);
			}
		} else {
			// An error status is recorded under the monitor when threaded, matching the locking of
			// the public methods, and is then always forwarded to the handler so that a waiting
			// receive or streaming reader sees it.
			if (this.threaded) {
				synchronized (this) {
					handleConnectionFailure(status);
				}
			} else {
				handleConnectionFailure(status);
			}
			this.packetHandler.handlePacket(status, packet);
		}
	}
	
	/**
	 * Wraps an existing port. connected is true for a port that is already linked to a peer.
	 */
	public static
	IIOConnection
				create(IEvsNetworkPort port,
							  boolean threaded,
							  boolean connected,
					 		  IIOPacketSerializer packetSerializer,
					 		  IIONetworkConnectionPingPacketManager pingPacketManager,
					 		  Parameters parameters)
	 	throws EIOException
	{
		try {
			return new IONetworkConnection(port, threaded, packetSerializer, pingPacketManager, parameters, connected);
		} catch (EEvsIOException e) {
			throw new EIOException(e);
		}
	}
	
	public static
	IIOConnection
			create(boolean active,
					 		  String localAddress,
					 		  boolean threaded,
					 		  IIOPacketSerializer packetSerializer,
					 		  IIONetworkConnectionPingPacketManager pingPacketManager,
					 		  Parameters parameters)
		throws EIOException
	{
		IEvsNetworkPort port = null;
		try {
			// Creates a connecting port (type 1) or a listening port (type 0) on the local
			// address. If building the connection fails, the port is closed before the error is
			// rethrown.
			port =
				EvsNetworkPort.create
					(active ? 1 : 0,
					 localAddress,
					 false);
					 
			return create
				(port, threaded, false, packetSerializer, pingPacketManager, parameters);
		} catch (EEvsException e) {
			if (port != null) {
				try {
					port.close();
				} catch (Exception closeException) {
					throw new InternalError("Closing of port failed - " + closeException.getMessage());
				}
			}
			throw new EIOException(e);
		}
	}
	
	/**
	 * Null for a passive connection, since only active connections create a governor.
	 */
	public final FailureGovernor
			getFailureGovernor() {
		
		return this.failureGovernor;
	}
	
	/* @name		IEvsPortEventHandler
	 * @purpose		Handle connect/accept completions
	 */
	
	public final void
		handleEvent(IEvsPortEvent rawEvent) {
		
		// Receives completions for the connect and accept that this object posts. The event data
		// is the context passed to connectPost or acceptPost, so marking it done ends that
		// method's dispatch loop.
		switch (rawEvent.getType()) {
			case IEvsNetworkPort.EVENT_CONNECT: {
				IEvsNetworkPortPortEvent	ctEvent =
					(IEvsNetworkPortPortEvent)rawEvent;
				SyncConnectContext conCtx =
					(SyncConnectContext)ctEvent.getData();
				conCtx.done = true;
				conCtx.status = ctEvent.getStatus();
			} break;
			
			case IEvsNetworkPort.EVENT_ACCEPT: {
				IEvsNetworkPortPortEvent	ctEvent =
					(IEvsNetworkPortPortEvent)rawEvent;
				SyncAcceptContext acceptCtx =
					(SyncAcceptContext)ctEvent.getData();
				acceptCtx.done = true;
				acceptCtx.status = ctEvent.getStatus();
				// Copied on every accept completion. It is only used when status is null.
				acceptCtx.acceptedPort = ctEvent.getNetworkPort();
			} break;
			
			//
			// The following should never occur.  Asynchronous reads are
			// performed by the IONetworkConnectionInputStream class.
			//
			
			default: {
			}
		}
	
		return;
	}
	
	/* @name		Synchronization methods
	 * @purpose		Return true if this connection serializes method
	 *				invocations on itself.
	 */

	public final boolean	isThreaded() {
		// Chosen at construction. When true, the public methods serialize on this object.
		return this.threaded;
	}
	
	public final IIOConnectionStatistics
							getStatistics() {
		// Null for a passive connection.
		return this.statistics;
	}
	
	// @name		Connect/accept methods
		
	public final void	connect() throws EIOConnectionAlreadyConnectedException,
										 EIOConnectionClosedException,
										 EIOException
	{
		// The same pattern is used by every public operation below: take the monitor only when
		// threaded, otherwise call the internal method directly.
		if (this.threaded) {
			synchronized (this) {
				connectInternal();
			}
		} else {
			connectInternal();
		}
		
		return;
	}
	
	public final boolean	isConnected() throws EIOConnectionClosedException,
												 EIOException
	{
		if (this.threaded) {
			synchronized (this) {
				return isConnectedInternal();
			}
		}
		return isConnectedInternal();
	}
	
	public final IIOConnection
					accept(int timeout)
		throws EIOConnectionClosedException,
			   EIOTimeoutException,
			   EIOException
	{
		IIOConnection retConn;
		
		// Accept rejects negative timeouts here because its time-remaining arithmetic assumes a
		// non-negative budget.
		if (timeout < 0) {
			throw new IllegalArgumentException
				("timeout must be non-negative");
		}
		
		if (this.threaded) {
			synchronized (this) {
				retConn = acceptInternal(timeout);
			}
		} else {
			retConn = acceptInternal(timeout);
		}
		
		return retConn;
	}
	
	// @name		Streaming and non-streaming methods

	public final SysListHead
					receive(int timeout)
		throws EIOConnectionNotConnectedException, 
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
		   	   EIOTimeoutException,
		   	   EIOInboundStreamOpenException,
		   	   EIOException
	{
		SysListHead	packetList;
		// Holding the monitor for the whole receive keeps other threaded calls out while the
		// private dispatcher runs.
		if (this.threaded) {
			synchronized (this) {
				packetList = receiveInternal(timeout);
			}
		} else {
			packetList = receiveInternal(timeout);
		}
		
		return packetList;
	}
	
	public final void
					read(IEvsDispatcher dispatcher,
						 IIOConnectionPacketHandler packetHandler)
		throws EIOConnectionNotConnectedException, 
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
		   	   EIOInboundStreamOpenException,
		   	   EIOInboundStreamClosedException,
		   	   EIOException
	{
		// Passing null as the handler closes a running streaming read, and a non-null handler
		// opens one.
		if (this.threaded) {
			synchronized (this) {
				readInternal(dispatcher, packetHandler, true);
			}
		} else {
			readInternal(dispatcher, packetHandler, true);
		}
		
		return;
	}
	
	public IIOConnectionPacketHandler
							setPacketHandler(IIOConnectionPacketHandler packetHandler)
		throws EIOConnectionNotConnectedException,
			   EIOConnectionClosedException,
			   EIOConnectionFailedException,
			   EIOInboundStreamClosedException,
			   EIOException
	{
		// Returns the handler that was replaced.
		if (this.threaded) {
			synchronized (this) {
				return setPacketHandlerInternal(packetHandler);
			}
		}
		return setPacketHandlerInternal(packetHandler);
	}
	
	public final boolean
					write(IIOPacket packet,
							  FlushContext ctx,
						  int timeout)
		throws EIOConnectionNotConnectedException, 
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
		   	   EIOFlushPendingException,
		   	   EIOException
	{
		// Returns the value of writeInternal.
		if (this.threaded) {
			synchronized (this) {
				return writeInternal(packet, ctx, timeout);
			}
		}
		return writeInternal(packet, ctx, timeout);
	}
	
	public final void
					flush(FlushContext ctx)
		throws EIOConnectionNotConnectedException,
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
			   EIOFlushPendingException,
		   	   EIOException
	{
		if (this.threaded) {
			synchronized (this) {
				flushInternal(ctx);
			}
		} else {
			flushInternal(ctx);
		}
		
		return;
	}
	
	public final boolean
							isInboundStreamOpen()
		throws EIOConnectionClosedException,
			   EIOException
	{
		if (this.threaded) {
			synchronized (this) {
				return isInboundStreamOpenInternal();
			}
		}
		return isInboundStreamOpenInternal();
	}
	
	public final int	getOutboundStreamBufferSize()
		throws EIOConnectionNotConnectedException,
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
		   	   EIOException
	{
		if (this.threaded) {
			synchronized (this) {
				return getOutboundStreamBufferSizeInternal();
			}
		}
		return getOutboundStreamBufferSizeInternal();
	}
	
	public final void	fail(Exception e)
		throws EIOConnectionNotConnectedException,
		   	   EIOConnectionClosedException,
		   	   EIOConnectionFailedException,
		   	   EIOInboundStreamClosedException,
		   	   EIOException
	{
		// Calls failInternal directly without taking the monitor, even when threaded.
		failInternal(e);
		return;
	}
		
	// @name 		Close method
	
	public final void	close() throws EIOInboundStreamOpenException,
									   EIOFlushPendingException,
									   EIOException
	{
		// Close must follow the end of any streaming read, otherwise closeInternal throws
		// EIOInboundStreamOpenException.
		if (this.threaded) {
			synchronized (this) {
				closeInternal();
			}
		} else {
			closeInternal();
		}
		
		return;
	}
	
	public final boolean
							isClosed() throws EIOException {
		
		// Still throws IllegalStateException on a passive connection.
		if (this.threaded) {
			synchronized (this) {
				return isClosedInternal();
			}
		}
		return isClosedInternal();
	}
	
	public final boolean
							isFailed()
		throws EIOConnectionClosedException,
			   EIOException
	{
		if (this.threaded) {
			synchronized (this) {
				return isFailedInternal();
			}
		}
		return isFailedInternal();
	}
	
	/**
	 * Delegates the ioctl operation to the underlying network port.
	 */
	
	public final Object
						ioctl(String operation, Object value)
		throws ESysIoctlException,
			   EIOConnectionFailedException,
			   EIOConnectionClosedException,
			   EIOException
	{
		// Runs under the monitor when threaded, like the other operations, before reaching the
		// port.
		if (this.threaded) {
			synchronized (this) {
				return ioctlInternal(operation, value);
			}
		}
		return ioctlInternal(operation, value);
	}
}

/**
 * Properties:
 *		flgClosed			Connection has been shutdown and closed
 *		flgFailed			Connection has failed, all that remains is close
 */
