/*
 * Tests RedisServer by starting real servers through its builder and sending inline commands over
 * a plain TCP socket, then checking the raw replies. Each test stores its server in the field so
 * that stopServer stops it after the test, even when an assertion fails. The tests cover running
 * state, port choice, config lines versus a config file, and failure on a port already in use.
 */
package io.redis.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.redis.embedded.exception.RedisServerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class RedisServerTest {
	private RedisServer server;

	@After
	public void stopServer() throws RedisServerException {
		// The field stays null in tests that never assign it, such as failsToStartOnTakenPort.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Send one command to the server and read its reply
	 * @return The last of the given number of reply lines
	 */
	private static String send(int port, String command, int lines) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write((command + "\r\n").getBytes());
			final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line = null;
			// CONFIG GET maxmemory replies with five lines: "*2", "$9", "maxmemory", "$7" and
			// "1048576", so asking for 5 returns the value. PING needs only 1 line for "+PONG".
			// With 0 lines the method returns null.
			for (int i = 0; i < lines; i++) {
				line = reader.readLine();
			}
			return line;
		}
	}

	@Test
	public void startsAndStops() throws Exception {
		server = RedisServer.builder().build().start();
		assertTrue(server.isRunning());
		assertEquals("+PONG", send(server.getPort(), "PING", 1));
		// Starting a server that is already running must throw.
		assertThrows(RedisServerException.class, server::start);
		assertTrue(server.stop());
		// Once the server is stopped, the connection is refused.
		assertThrows(IOException.class, () -> send(server.getPort(), "PING", 1));
		assertFalse(server.stop());
	}

	@Test
	public void choosesPort() throws Exception {
		// The builder exposes a port before start, so that port can be fed back through setPort.
		final int port = RedisServer.builder().build().getPort();
		server = RedisServer.builder().setPort(port).build().start();
		assertEquals(port, server.getPort());
		assertEquals("+PONG", send(port, "PING", 1));
		assertTrue(RedisServer.builder().setPort(-1).build().getPort() > 0);
	}

	@Test
	public void appliesConfigLines() throws Exception {
		server = RedisServer.builder().addConfig("maxmemory 1048576").build().start();
		assertEquals("1048576", send(server.getPort(), "CONFIG GET maxmemory", 5));
		assertThrows(IllegalStateException.class,
				() -> RedisServer.builder().setConfigFile("redis.conf").addConfig("maxmemory 1mb"));
		assertThrows(IllegalStateException.class,
				() -> RedisServer.builder().addConfig("maxmemory 1mb").setConfigFile("redis.conf"));
		assertThrows(NullPointerException.class, () -> RedisServer.builder().addConfig((String[]) null));
	}

	@Test
	public void appliesConfigFile() throws Exception {
		final File file = File.createTempFile("redis", ".conf");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "maxmemory 2097152\n");
		server = RedisServer.builder().setConfigFile(file.getPath()).build().start();
		assertEquals("2097152", send(server.getPort(), "CONFIG GET maxmemory", 5));
	}

	@Test
	public void failsToStartOnTakenPort() throws Exception {
		// Port 0 lets the OS pick a free port, and the socket holds it open while start is tried.
		try (ServerSocket taken = new ServerSocket(0)) {
			final RedisServer blocked = RedisServer.builder().setPort(taken.getLocalPort()).build();
			assertThrows(RedisServerException.class, blocked::start);
			assertFalse(blocked.isRunning());
		}
	}
}
