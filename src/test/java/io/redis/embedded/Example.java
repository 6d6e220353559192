package io.redis.embedded;

import io.redis.embedded.exception.RedisServerException;

/**
 * Example: start a server with a config line, print its port and state, then stop it.
 */
public class Example {
	public static void main(String[] args) throws RedisServerException {
		final RedisServer server = RedisServer.builder().addConfig("maxmemory 64mb").build().start();
		System.out.println("Redis server on port " + server.getPort() + ", running: " + server.isRunning());
		server.stop();
		// The embedded-redis package leaves a worker thread behind, so end the program here.
		System.exit(0);
	}
}
