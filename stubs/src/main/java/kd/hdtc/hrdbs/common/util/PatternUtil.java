// Sibling-app replacement: pattern checks.
package kd.hdtc.hrdbs.common.util;

public class PatternUtil {
    public static boolean containsUppercase(String text) {
        return text != null && text.chars().anyMatch(Character::isUpperCase);
    }
}
