/*
 * Stand-in for the host platform's log, handed on to slf4j by LogFactory.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... arguments);
}
