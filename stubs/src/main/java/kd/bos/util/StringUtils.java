// Host stand-in: string helpers.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
