package io.redis.embedded;

import io.redis.embedded.exception.RedisServerException;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.ServerSocket;

import lombok.NonNull;

import redis.embedded.RedisServerBuilder;
import redis.embedded.exceptions.RedisBuildingException;

public class RedisServer {
	@NonNull
	private redis.embedded.RedisServer delegate;

	private final Object lock = new Object();

	/**
	 * Get redis server builder
	 * @return Builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Start server
	 * @return Server
	 * @throws RedisServerException on error
	 */
	public RedisServer start() throws RedisServerException {
		synchronized (lock) {
			// The check and the start share the lock, so two callers cannot both start it.
			if (isRunning()) {
				throw new RedisServerException("Server is already running");
			}
			try {
				delegate.start();
			} catch (RuntimeException e) {
				throw new RedisServerException("Failed to start server", e);
			}
		}
		return this;
	}

	/**
	 * Stop running server
	 * @return True if server was running
	 * @throws RedisServerException on error
	 */
	public boolean stop() throws RedisServerException {
		synchronized (lock) {
			// Stopping a server that is not running is not an error.
			if (!isRunning()) {
				return false;
			}
			try {
				delegate.stop();
				return true;
			} catch (RuntimeException e) {
				throw new RedisServerException("Failed to stop server", e);
			}
		}
	}

	/**
	 * Check if server is running
	 * @return True if running
	 */
	public boolean isRunning() {
		synchronized (lock) {
			return delegate.isActive();
		}
	}

	/**
	 * Get server port
	 * @return Port
	 */
	public int getPort() {
		// build always sets exactly one port, so the first entry is the server's port.
		return delegate.ports().get(0);
	}

	@ConstructorProperties("delegate")
	protected RedisServer(@NonNull final redis.embedded.RedisServer delegate) {
		this.delegate = delegate;
	}

	public static class Builder {
		private RedisServerBuilder delegate = redis.embedded.RedisServer.builder();

		private int port = 0;

		/**
		 * Set port
		 * @param port Port
		 * @return Builder
		 */
		public Builder setPort(int port) {
			this.port = port;
			return this;
		}

		/**
		 * Set config file
		 * @param configFile Path of the config file
		 * @return Builder
		 */
		public Builder setConfigFile(String configFile) {
			try {
				this.delegate.configFile(configFile);
				return this;
			} catch (RedisBuildingException e) {
				throw new IllegalStateException("Failed to set config file", e);
			}
		}

		/**
		 * Add one or more config lines
		 * @param configs Config lines
		 * @return Builder
		 */
		public Builder addConfig(@NonNull String... configs) {
			// If one line is rejected, the lines before it stay in the builder.
			try {
				for (String config : configs) {
					this.delegate.setting(config);
				}
				return this;
			} catch (RedisBuildingException e) {
				throw new IllegalStateException("Failed to add configs", e);
			}
		}

		/**
		 * Build redis server
		 * @return Server instance
		 */
		public RedisServer build() {
			// The port is fixed when build runs. Each call without a set port may pick a different
			// one.
			final int port = detectPort();
			try {
				return new RedisServer(this.delegate.port(port).build());
			} catch (RuntimeException e) {
				throw new IllegalStateException("Failed to build server", e);
			}
		}

		/**
		 * Detect free system port
		 * @return Free port
		 */
		protected int detectPort() {
			// Any value of 0 or below means a port is chosen automatically.
			if (this.port > 0) {
				return this.port;
			}
			// Bind to port 0 so the OS picks a free port, then close the socket so the server can
			// take it. The port is only known free at this moment.
			try (ServerSocket socket = new ServerSocket(0)) {
				final int port = socket.getLocalPort();
				socket.setReuseAddress(true);
				return port;
			} catch (IOException e) {
				throw new IllegalStateException("Failed to detect port", e);
			}
		}

		protected Builder() {}
	}
}
