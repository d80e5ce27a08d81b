// Stand-in for the event service's network port (com.galletro.blackbird.evs.nio.EvsNetworkPort), on
// java.nio socket channels. The descriptor is "tcp://host:port" followed by "&name=value" options;
// "localifaddr" names the local interface an active port connects from. A passive port (type 0)
// binds its server socket when created; an active one (type 1) connects when connectPost is
// called. Posted operations complete through events queued on the dispatcher they were posted on.
package com.galletro.blackbird.evs.nio;

import com.galletro.blackbird.evs.EEvsException;
import com.galletro.blackbird.evs.EEvsIOCancelledException;
import com.galletro.blackbird.evs.EEvsIOException;
import com.galletro.blackbird.evs.EEvsIOPendingException;
import com.galletro.blackbird.evs.IEvsDispatcher;
import com.galletro.blackbird.evs.IEvsIOBuf;
import com.galletro.blackbird.evs.IEvsNetworkPort;
import com.galletro.blackbird.evs.IEvsPortEventHandler;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.ISysIoctl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class EvsNetworkPort extends EvsPort implements IEvsNetworkPort, ISysIoctl {

    private static final int PORT_TYPE_NETWORK = 1;

    /**
     * A posted operation.
     */
    private static final class Pending {
	final EvsDispatcher dispatcher;
	final byte priority;
	final IEvsPortEventHandler handler;
	final Object data;
	final IEvsIOBuf buffer;

	Pending(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler handler, Object data, IEvsIOBuf buffer) {
	    this.dispatcher = (EvsDispatcher) dispatcher;
	    this.priority = priority;
	    this.handler = handler;
	    this.data = data;
	    this.buffer = buffer;
	}
    }

    private final int networkType;
    private final String descriptor;
    private InetSocketAddress remoteAddress;
    private InetSocketAddress localAddress;
    private SocketChannel socket;
    private ServerSocketChannel server;
    private Pending connectOp;
    private Pending acceptOp;
    private Pending readOp;
    private final Object writeLock = new Object();
    private Selector writeSelector;
    private boolean closed;

    private EvsNetworkPort(int networkType, String descriptor, boolean threaded) throws EEvsIOException {
	super(PORT_TYPE_NETWORK, threaded);
	this.networkType = networkType;
	this.descriptor = descriptor;
	parse(descriptor);
	if (networkType == 0) {
	    try {
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		server.socket().setReuseAddress(true);
		server.bind(remoteAddress);
	    } catch (IOException e) {
		closeQuietly();
		throw new EEvsIOException(e.getMessage() + ": bind " + descriptor);
	    }
	}
    }

    private EvsNetworkPort(SocketChannel accepted, boolean threaded) throws IOException {
	super(PORT_TYPE_NETWORK, threaded);
	this.networkType = 1;
	this.socket = accepted;
	accepted.configureBlocking(false);
	accepted.socket().setTcpNoDelay(true);
	this.remoteAddress = (InetSocketAddress) accepted.getRemoteAddress();
	this.descriptor = "tcp://" + remoteAddress.getHostString() + ":" + remoteAddress.getPort();
    }

    /**
     * @param networkType 1 for an active port, 0 for a passive one
     */
    public static IEvsNetworkPort create(int networkType, String descriptor, boolean threaded) throws EEvsException {
	return new EvsNetworkPort(networkType, descriptor, threaded);
    }

    private void parse(String descriptor) throws EEvsIOException {
	String address = descriptor;
	String options = "";
	int amp = descriptor.indexOf('&');
	if (amp >= 0) {
	    address = descriptor.substring(0, amp);
	    options = descriptor.substring(amp + 1);
	}
	int scheme = address.indexOf("://");
	if (scheme < 0 || !address.substring(0, scheme).equalsIgnoreCase("tcp"))
	    throw new EEvsIOException("unsupported connection descriptor " + descriptor + " (only tcp://host:port)");
	address = address.substring(scheme + 3);
	int colon = address.lastIndexOf(':');
	if (colon < 0)
	    throw new EEvsIOException("no port in connection descriptor " + descriptor);
	String host = address.substring(0, colon);
	if (host.startsWith("[") && host.endsWith("]"))
	    host = host.substring(1, host.length() - 1);
	int port;
	try {
	    port = Integer.parseInt(address.substring(colon + 1));
	} catch (NumberFormatException e) {
	    throw new EEvsIOException("bad port in connection descriptor " + descriptor);
	}
	remoteAddress = (host.length() == 0 || host.equals("*")) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
	String[] pairs = options.split("&");
	for (int i = 0; i < pairs.length; i++) {
	    int eq = pairs[i].indexOf('=');
	    if (eq > 0 && pairs[i].substring(0, eq).equalsIgnoreCase("localifaddr")) {
		String local = pairs[i].substring(eq + 1);
		if (local.length() > 0 && !local.equals("null"))
		    localAddress = new InetSocketAddress(local, 0);
	    }
	}
    }

    public final int getNetworkPortType() {
	return networkType;
    }

    public void connectPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler eventHandler, Object data, int timeout)
	throws EEvsIOException {
	synchronized (this) {
	    if (networkType != 1 || socket != null)
		throw new EEvsIOException("port cannot connect");
	    connectOp = new Pending(dispatcher, priority, eventHandler, data, null);
	    setHot();
	    try {
		socket = SocketChannel.open();
		socket.configureBlocking(false);
		socket.socket().setTcpNoDelay(true);
		if (localAddress != null)
		    socket.bind(localAddress);
		if (socket.connect(remoteAddress))
		    completeConnect(null);
		else
		    connectOp.dispatcher.interest(socket, SelectionKey.OP_CONNECT, this, true);
	    } catch (Exception e) {
		completeConnect(new EEvsIOException(e.getMessage() + ": connect " + descriptor));
	    }
	}
    }

    private void completeConnect(EEvsIOException status) {
	Pending op = connectOp;
	connectOp = null;
	EvsNetworkPortPortEvent event = EvsNetworkPortPortEvent.create(EVENT_CONNECT, this, op.dispatcher, op.priority, op.handler, op.data);
	event.setStatus(status);
	op.dispatcher.postEvent(event);
    }

    public void acceptPost(IEvsDispatcher dispatcher, byte priority, IEvsPortEventHandler eventHandler, Object data, int timeout)
	throws EEvsIOException {
	synchronized (this) {
	    if (networkType != 0 || closed || acceptOp != null)
		throw new EEvsIOException("port cannot accept");
	    acceptOp = new Pending(dispatcher, priority, eventHandler, data, null);
	    setHot();
	    try {
		acceptOp.dispatcher.interest(server, SelectionKey.OP_ACCEPT, this, true);
	    } catch (IOException e) {
		completeAccept(null, new EEvsIOException(e));
	    }
	}
    }

    public void acceptCancel() throws EEvsIOException {
	synchronized (this) {
	    if (acceptOp == null)
		return;
	    try {
		acceptOp.dispatcher.interest(server, SelectionKey.OP_ACCEPT, this, false);
	    } catch (IOException e) {
		// the server socket is closed: nothing left to take back
	    }
	    completeAccept(null, new EEvsIOCancelledException("accept cancelled"));
	}
    }

    private void completeAccept(EvsNetworkPort accepted, EEvsIOException status) {
	Pending op = acceptOp;
	acceptOp = null;
	EvsNetworkPortPortEvent event = EvsNetworkPortPortEvent.create(EVENT_ACCEPT, this, op.dispatcher, op.priority, op.handler, op.data);
	event.setStatus(status);
	event.setNetworkPort(accepted);
	op.dispatcher.postEvent(event);
    }

    public void readPost(IEvsDispatcher dispatcher, byte priority, IEvsIOBuf buffer, IEvsPortEventHandler eventHandler, Object data)
	throws EEvsIOException {
	synchronized (this) {
	    if (networkType != 1 || socket == null || closed)
		throw new EEvsIOException("port is not connected");
	    if (readOp != null)
		throw new EEvsIOPendingException("read already posted");
	    readOp = new Pending(dispatcher, priority, eventHandler, data, buffer);
	    setHot();
	    try {
		readOp.dispatcher.interest(socket, SelectionKey.OP_READ, this, true);
	    } catch (IOException e) {
		completeRead(-1, new EEvsIOException(e));
	    }
	}
    }

    public void readCancel() {
	synchronized (this) {
	    if (readOp == null)
		return;
	    try {
		readOp.dispatcher.interest(socket, SelectionKey.OP_READ, this, false);
	    } catch (IOException e) {
		// closed channel: no interest left
	    }
	    readOp = null;
	    setCold();
	}
    }

    public void readFail(EEvsIOException status) {
	synchronized (this) {
	    if (readOp == null)
		return;
	    try {
		readOp.dispatcher.interest(socket, SelectionKey.OP_READ, this, false);
	    } catch (IOException e) {
		// closed channel: no interest left
	    }
	    completeRead(-1, status);
	}
    }

    private void completeRead(int bytes, EEvsIOException status) {
	Pending op = readOp;
	readOp = null;
	EvsNetworkPortDataEvent event = EvsNetworkPortDataEvent.create(EVENT_READ, this, op.dispatcher, op.priority, op.buffer, op.handler, op.data);
	event.setStatus(status);
	event.setBytesTransferred(Math.max(bytes, 0));
	op.dispatcher.postEvent(event);
    }

    /**
     * Carries out the operations the selector of dispatcher found ready.
     */
    void ready(EvsDispatcher dispatcher, int readyOps) {
	synchronized (this) {
	    try {
		if ((readyOps & SelectionKey.OP_CONNECT) != 0 && connectOp != null && connectOp.dispatcher == dispatcher) {
		    try {
			if (socket.finishConnect()) {
			    dispatcher.interest(socket, SelectionKey.OP_CONNECT, this, false);
			    completeConnect(null);
			}
		    } catch (IOException e) {
			dispatcher.interest(socket, SelectionKey.OP_CONNECT, this, false);
			completeConnect(new EEvsIOException(e.getMessage() + ": connect " + descriptor));
		    }
		}
		if ((readyOps & SelectionKey.OP_ACCEPT) != 0 && acceptOp != null && acceptOp.dispatcher == dispatcher) {
		    try {
			SocketChannel channel = server.accept();
			if (channel != null) {
			    dispatcher.interest(server, SelectionKey.OP_ACCEPT, this, false);
			    completeAccept(new EvsNetworkPort(channel, threaded), null);
			}
		    } catch (IOException e) {
			dispatcher.interest(server, SelectionKey.OP_ACCEPT, this, false);
			completeAccept(null, new EEvsIOException(e));
		    }
		}
		if ((readyOps & SelectionKey.OP_READ) != 0 && readOp != null && readOp.dispatcher == dispatcher) {
		    ByteBuffer buffer = ((EvsIOBuf) readOp.buffer).getBuffer();
		    try {
			int bytes = socket.read(buffer);
			if (bytes != 0) {
			    dispatcher.interest(socket, SelectionKey.OP_READ, this, false);
			    completeRead(bytes, bytes < 0 ? new EEvsIOException("connection closed by peer " + descriptor) : null);
			}
		    } catch (IOException e) {
			dispatcher.interest(socket, SelectionKey.OP_READ, this, false);
			completeRead(-1, new EEvsIOException(e));
		    }
		}
	    } catch (IOException e) {
		// the channel was closed while an operation was posted; its close ends the port
	    }
	}
    }

    final void handleEvent(EvsDispatcherEvent event) {
	setColdAndDispatch((EvsPortEvent) event);
    }

    public void write(byte[] data, int offset, int length) throws EEvsIOException {
	synchronized (writeLock) {
	    SocketChannel channel;
	    synchronized (this) {
		if (socket == null || closed)
		    throw new EEvsIOException("port is not connected");
		channel = socket;
	    }
	    ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
	    try {
		while (buffer.hasRemaining()) {
		    if (channel.write(buffer) == 0) {
			if (writeSelector == null) {
			    writeSelector = Selector.open();
			    channel.register(writeSelector, SelectionKey.OP_WRITE);
			}
			writeSelector.select(1000);
			writeSelector.selectedKeys().clear();
		    }
		}
	    } catch (IOException e) {
		throw new EEvsIOException(e.getMessage() + ": write " + descriptor);
	    }
	}
    }

    public void shutdownOutput() throws EEvsIOException {
	synchronized (writeLock) {
	    try {
		if (socket != null && socket.isConnected() && !closed)
		    socket.shutdownOutput();
	    } catch (IOException e) {
		throw new EEvsIOException(e);
	    }
	}
    }

    public void close() throws EEvsIOPendingException, EEvsIOException {
	synchronized (this) {
	    if (closed)
		return;
	    if (readOp != null || acceptOp != null || connectOp != null)
		throw new EEvsIOPendingException("operation posted on " + descriptor);
	    closed = true;
	}
	closeQuietly();
    }

    private void closeQuietly() {
	try {
	    if (socket != null)
		socket.close();
	    if (server != null)
		server.close();
	    synchronized (writeLock) {
		if (writeSelector != null)
		    writeSelector.close();
	    }
	} catch (IOException e) {
	    // closing anyway
	}
    }

    /**
     * Operations: "localAddress" and "remoteAddress" give the socket addresses as text.
     */
    public Object ioctl(String operation, Object value) throws ESysIoctlException {
	try {
	    if (operation.equals("localAddress"))
		return socket != null ? String.valueOf(socket.getLocalAddress()) : String.valueOf(server.getLocalAddress());
	    if (operation.equals("remoteAddress"))
		return socket != null ? String.valueOf(socket.getRemoteAddress()) : null;
	} catch (IOException e) {
	    throw new ESysIoctlException(e.toString());
	}
	throw new ESysIoctlException("unknown operation " + operation);
    }

    public String toString() {
	return "EvsNetworkPort[" + descriptor + "]";
    }
}
