/*
 * Carries either a value or a KafkaException, along with a status and a message for display.
 * Callers test isSuccess, or call throwIfFailed to turn a failure into a CtFxException. The value
 * constructor runs through the private chain into the exception constructor with null, which
 * clears value and error. The chain then sets the value and finally SUCCESS.
 */
package app.result;

import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.kafkio.logic.kafka.client.KafkaException;

import java.net.ConnectException;

import lombok.Getter;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class Result<Y> {
	@Getter
	private Y value;
	@Getter
	private final KafkaException error;
	private Status status;
	private String message;
	private boolean passCause = true;

	public enum Status { SUCCESS, ACCESS_DENIED, TIMEOUT_FROM_MISCONFIGURATION, FAILURE, TIMEOUT }

	public Result(Y value) {
		this(Status.SUCCESS, value);
	}

	private Result(Status status, Y value) {
		this(status, value, (byte) 0);
	}

	/**
	 * The byte parameter only tells the overloads apart; the order of steps is exception
	 * constructor, then value, then status.
	 */
	private Result(Status status, Y value, byte foo) {
		this(value, (byte) 0);
		this.status = status;
	}

	private Result(Y value, byte foo) {
		this((KafkaException) null);
		this.value = value;
	}

	public Result(KafkaException ex) {
		this.value = null;
		this.error = ex;
		if (ex != null) {
			if (ex instanceof KafkaException) {
				// Uses the first ConnectException in the cause chain, falling back to the root
				// cause; ExceptionUtils.getMessage prefixes the simple class name, giving
				// "ConnectException: ..." style text.
				this.message =
					ExceptionUtils.getMessage(ExceptionUtils.getThrowableList(ex)
						.stream()
						.filter(t -> t instanceof ConnectException)
						.findFirst()
						.orElse(
							ExceptionUtils.getRootCause(ex)));
				this.status = Status.FAILURE;
				this.passCause = true;
			} else {
				this.message = ExceptionUtils.getRootCauseMessage(ex);
				this.status = Status.FAILURE;
				this.passCause = true;
			}
		}
	}

	/**
	 * Success results never set a message, so only failures receive the prefix; returns this for
	 * chaining.
	 */
	public final Result<Y> prependMessage(String prepend) {
		if (message != null) {
			message = prepend + message;
		}
		return this;
	}

	public final boolean isSuccess() {
		return status == Status.SUCCESS ? true : false;
	}

	/**
	 * Fails if an error is held or the status is anything but SUCCESS; on success it returns this
	 * so calls can be chained.
	 */
	public final Result<Y> throwIfFailed() throws CtFxException {
		if (error != null || status != Status.SUCCESS) {
			if (passCause) {
				throw new CtFxException(message, error);
			} else {
				throw new CtFxException(message);
			}
		}
		return this;
	}
}
