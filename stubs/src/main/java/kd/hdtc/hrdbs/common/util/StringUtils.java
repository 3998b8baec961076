// Sibling-app replacement: string helpers.
package kd.hdtc.hrdbs.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
