package io.redis.embedded.exception;

public class RedisServerException extends Exception {
	/**
	 * Create exception
	 * @param message Message
	 */
	public RedisServerException(String message) {
		super(message);
	}

	/**
	 * Create exception
	 * @param message Message
	 * @param cause Cause
	 */
	public RedisServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
