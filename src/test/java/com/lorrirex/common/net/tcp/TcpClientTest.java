/*
 * Checks TcpClient against a one-shot local server on a background thread. The server reads the 4
 * bytes the client sends, writes them back twice 100 ms apart and closes. The client's receive
 * thus sees 8 bytes followed by end of stream. The tests check how receive splits the data into
 * blocks or hands it over whole, and which calls fail with which exception before and after close.
 */
package com.lorrirex.common.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrirex.common.core.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {

    private ServerSocket serverSocket;
    private Thread serverThread;

    /** Reads 4 bytes, answers them twice and closes. */
    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, a backlog of 1 is enough for one client per test, and only
        // loopback is bound.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // When tearDown closes the server socket before any client connects, accept throws and the
        // catch below ends the thread.
        serverThread = new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                InputStream in = socket.getInputStream();
                byte[] data = new byte[4];
                int read = 0;
                while (read < 4) {
                    // A single read may return fewer than 4 bytes, so the loop keeps reading into
                    // the rest of the array.
                    read += in.read(data, read, 4 - read);
                }
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                // The pause makes it likely that the two copies arrive in separate reads on the
                // client side.
                Thread.sleep(100);
                out.write(data);
            } catch (Exception e) {
            }
        });
        serverThread.start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket also frees a thread still blocked in accept, and the join is bounded
        // so a stuck thread cannot hang the suite.
        serverSocket.close();
        serverThread.join(5000);
    }

    /**
     * Returns only after the 4 bytes have gone out, so the server is already answering when a test
     * calls receive.
     */
    private TcpClient connected() throws IOException {
        TcpClient client = new TcpClient("127.0.0.1", serverSocket.getLocalPort());
        client.connect();
        client.send(new byte[] {1, 2, 3, 4});
        return client;
    }

    @Test
    public void sendAndReceiveByBlocks() throws Exception {
        TcpClient client = connected();
        final List<byte[]> blocks = new ArrayList<>();

        // The list is checked right after this call with no wait, so receive is expected to return
        // only after the server has closed the stream.
        client.receive(3, new Action().new One<byte[]>() {
            @Override
            public void invoke(byte[] block) {
                blocks.add(block);
            }
        });

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            // 8 bytes in blocks of at most 3 need at least ceil(8/3) = 3 calls. A split at the
            // server's pause, such as 3, 1, 3, 1, can give more, which is why the count is only
            // bounded from below.
            assertTrue(block.length <= 3);
            all.write(block);
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 2, 3, 4}, all.toByteArray());
        assertTrue(blocks.size() >= 3);
        client.close();
    }

    @Test
    public void receiveTheWholeStreamAtOnce() throws Exception {
        TcpClient client = connected();
        final List<byte[]> calls = new ArrayList<>();

        // Block size 0 delivers the whole stream in one callback: one call carrying all 8 bytes.
        client.receive(0, new Action().new One<byte[]>() {
            @Override
            public void invoke(byte[] data) {
                calls.add(data);
            }
        });

        assertEquals(1, calls.size());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 2, 3, 4}, calls.get(0));
        client.close();
    }

    @Test
    public void theClientsRules() throws Exception {
        TcpClient client = connected();
        Action.One<byte[]> ignore = new Action().new One<byte[]>() {
            @Override
            public void invoke(byte[] data) {
            }
        };
        try {
            // A second connect on a connected client throws SocketException. Bad arguments, a
            // negative block size or a null callback, throw IllegalArgumentException instead.
            client.connect();
            fail("second connect");
        } catch (SocketException expected) {
        }
        try {
            client.receive(-1, ignore);
            fail("negative block size");
        } catch (IllegalArgumentException expected) {
        }
        try {
            client.receive(8, null);
            fail("null callback");
        } catch (IllegalArgumentException expected) {
        }

        // After close the client reports closed and not connected, and send, both receive
        // overloads and connect all throw SocketException, so a closed client cannot be reused.
        client.close();
        assertFalse(client.isConnected());
        assertTrue(client.isClosed());
        try {
            client.send(new byte[] {1});
            fail("send after close");
        } catch (SocketException expected) {
        }
        try {
            client.receive(ignore);
            fail("receive after close");
        } catch (SocketException expected) {
        }
        try {
            client.connect();
            fail("connect after close");
        } catch (SocketException expected) {
        }
    }
}
