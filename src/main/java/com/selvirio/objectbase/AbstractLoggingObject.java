package com.selvirio.objectbase;

import com.selvirio.oval.ObjectValidationException;

import java.util.List;

import net.sf.oval.ConstraintViolation;
import net.sf.oval.Validator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of most objects: gives a logger for the concrete class, a
 * {@link ToStringBuilder} that subclasses extend for {@link #toString()},
 * and validation of the object's OVal constraint annotations.
 */
public abstract class AbstractLoggingObject {
	private static final Validator VALIDATOR = new Validator();

	private final transient Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The logger of the concrete class
	 *
	 * @return the logger
	 */
	protected Logger getLog() {
		return log;
	}

	/**
	 * The builder used by {@link #toString()}; subclasses append their own fields
	 *
	 * @return the builder
	 */
	protected ToStringBuilder getToStringBuilder() {
		return new ToStringBuilder(this);
	}

	/**
	 * Checks the OVal constraints declared on this object's fields
	 *
	 * @throws ObjectValidationException when one or more constraints fail
	 */
	public void validate() {
		final List<ConstraintViolation> violations = VALIDATOR.validate(this);
		if (getLog().isTraceEnabled()) {
			getLog().trace("Validated {}, violations: {}", getClass().getSimpleName(), violations);
		}
		if (!violations.isEmpty()) {
			throw new ObjectValidationException(violations);
		}
	}

	@Override
	public String toString() {
		return getToStringBuilder().toString();
	}
}
