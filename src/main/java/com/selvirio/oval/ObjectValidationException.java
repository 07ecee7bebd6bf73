package com.selvirio.oval;

import java.util.List;

import net.sf.oval.ConstraintViolation;

/**
 * Thrown when an object fails one or more of its OVal constraints
 */
public class ObjectValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final List<ConstraintViolation> violations;

	/**
	 * @param violations the failed constraints
	 */
	public ObjectValidationException(final List<ConstraintViolation> violations) {
		super("Object validation failed: " + violations);
		this.violations = violations;
	}

	/**
	 * The failed constraints
	 *
	 * @return the violations
	 */
	public List<ConstraintViolation> getViolations() {
		return violations;
	}
}
