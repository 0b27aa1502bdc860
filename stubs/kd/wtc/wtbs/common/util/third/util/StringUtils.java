/*
 * Stand-in for a sibling module's string helper: hands on to commons-lang3.
 */
package kd.wtc.wtbs.common.util.third.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
