/*
 * Unchecked wrapper that carries some underlying failure as its cause, for system-level errors.
 */
package net.java.dev.calvatro;

/**
 * Unchecked exception for system-level failures, such as a web deployment descriptor that cannot
 * be parsed.
 */
public class SysLevelException extends RuntimeException {

    public SysLevelException(Throwable cause) {
        super(cause);
    }
}
