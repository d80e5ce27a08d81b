package com.bradetec.mtstorage.replication.ftchannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mtstorage.replication.util.BitUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * The replication channels on localhost, over plain sockets and over the event-driven network
 * library: the passive side accepts, messages go both ways without their 4-byte length header, and
 * the passive side hears when the active side goes away.
 */
public class ChannelPairTest {

    /**
     * Records received messages and the last drop reason. String.valueOf turns a null reason into
     * "null", so even that counts as a drop.
     */
    private static class Listener implements IChannelListener {
        final ArrayList m_messages = new ArrayList();
        String m_dropped;

        public synchronized void connectionDropped(String reason) {
            m_dropped = String.valueOf(reason);
            notifyAll();
        }

        public void reportEvent(String message, boolean isError) {
        }

        public synchronized void messageReceived(byte[] msg) {
            m_messages.add(msg);
            notifyAll();
        }

        /**
         * Polls for up to 10 seconds. The assertion is on the exact count, so extra messages fail
         * too.
         */
        synchronized void awaitMessages(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (m_messages.size() < count && System.currentTimeMillis() < end)
                wait(100);
            assertEquals(count, m_messages.size());
        }

        synchronized void awaitDrop() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (m_dropped == null && System.currentTimeMillis() < end)
                wait(100);
            assertNotNull("drop not reported", m_dropped);
        }
    }

    private static byte[] message(int value) {
        // 12 bytes: a 4-byte length of 8, then value and -value. The receiver sees only the 8 body
        // bytes.
        byte[] msg = new byte[12];
        BitUtil.putInt(msg, 0, 8);
        BitUtil.putInt(msg, 4, value);
        BitUtil.putInt(msg, 8, -value);
        return msg;
    }

    private static void exchange(IPassiveChannel passive, IActiveChannel active) throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket again.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        HashMap address = new HashMap();
        address.put("HOST", "localhost");
        address.put("PORT", new Integer(port));
        address.put("PROTOCOL", "tcp");
        address.put("WEIGHT", new Integer(1));
        final HashMap[] addresses = new HashMap[] {address};

        passive.open(addresses, null, false, false, true);
        final Listener passiveListener = new Listener();
        final IPassiveChannel acceptor = passive;
        final IActiveChannel[] accepted = new IActiveChannel[1];
        // accept waits for the active side, so it runs on its own thread while the active side
        // opens below.
        Thread accepting = new Thread() {
            public void run() {
                try {
                    accepted[0] = acceptor.accept(passiveListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        accepting.start();
        Listener activeListener = new Listener();
        active.open(addresses, null, activeListener, false, false, true);
        for (int i = 1; i <= 3; i++)
            active.send(message(i), 0, 12);
        accepting.join(10000);
        assertNotNull("nothing accepted", accepted[0]);
        passiveListener.awaitMessages(3);
        for (int i = 1; i <= 3; i++) {
            byte[] body = new byte[8];
            System.arraycopy(message(i), 4, body, 0, 8);
            assertArrayEquals(body, (byte[])passiveListener.m_messages.get(i - 1));
        }

        accepted[0].send(message(7), 0, 12);
        activeListener.awaitMessages(1);
        // The header is stripped, so the reply body starts with 7.
        assertEquals(7, BitUtil.getInt((byte[])activeListener.m_messages.get(0), 0));

        // Closing the active side must be reported as a drop on the passive side. The 300 ms wait
        // gives any wrong drop report on the active side time to arrive.
        active.close(false);
        passiveListener.awaitDrop();
        Thread.sleep(300);
        assertNull("a deliberate close is no drop", activeListener.m_dropped);
        accepted[0].close(false);
        passive.close();
    }

    @Test
    public void socketChannels() throws Exception {
        exchange(new com.bradetec.mtstorage.replication.ftchannel.socket.PassiveChannel(),
                 new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel());
    }

    @Test
    public void networkLibraryChannels() throws Exception {
        exchange(new com.bradetec.mtstorage.replication.ftchannel.blackbird.PassiveChannel(),
                 new com.bradetec.mtstorage.replication.ftchannel.blackbird.ActiveChannel());
    }

    @Test
    public void socketChannelClosesWhileASendIsBlocked() throws Exception {
        ServerSocket server = new ServerSocket(0);
        HashMap address = new HashMap();
        address.put("HOST", "localhost");
        address.put("PORT", new Integer(server.getLocalPort()));
        final IActiveChannel active = new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel();
        active.open(new HashMap[] {address}, null, new Listener(), false, false, true);
        // The peer never reads, so 1 MiB sends fill the socket buffers and block.
        Socket peer = server.accept(); // never reads
        Thread sender = new Thread() {
            public void run() {
                byte[] msg = new byte[1 << 20];
                try {
                    while (true)
                        active.send(msg, 0, msg.length);
                } catch (Exception e) {
                }
            }
        };
        // Daemon threads, so a thread stuck in send or close doesn't keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
        // Gives the sender time to block inside send before close is called.
        Thread.sleep(500);
        Thread closer = new Thread() {
            public void run() {
                active.close(false);
            }
        };
        closer.setDaemon(true);
        closer.start();
        closer.join(5000);
        // close must return within 5 seconds while a send is blocked, and the sender must end
        // after it.
        assertTrue("close blocked behind the send", !closer.isAlive());
        sender.join(5000);
        assertTrue(!sender.isAlive());
        peer.close();
        server.close();
    }
}
