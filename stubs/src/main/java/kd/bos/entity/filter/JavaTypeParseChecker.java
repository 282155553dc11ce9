// Stand-in for the platform's value checker: parses a filter value typed by the user.
package kd.bos.entity.filter;

import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("“" + text + "”不是整数。");
        }
    }
}
