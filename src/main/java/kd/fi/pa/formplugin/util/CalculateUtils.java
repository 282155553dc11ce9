package kd.fi.pa.formplugin.util;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 公式: a formula's items stand in it as "[item]"; the expression beside it writes the item alone.
 */
public class CalculateUtils {

    public static String formulaItemFormat(String item) {
        return "[" + item + "]";
    }

    /** Writes each "[item]" of the formula as the function gives it; an unclosed item is an error. */
    public static String format(String formula, Function<String, String> itemFormat) {
        if (formula == null) {
            return "";
        }
        StringBuilder formatted = new StringBuilder();
        int done = 0;
        // Items are taken left to right; done marks the first character not yet written.
        for (int open = formula.indexOf('['); open >= 0; open = formula.indexOf('[', done)) {
            int close = formula.indexOf(']', open);
            // An item must close, hold no '[', and no ']' may stand between it and the previous
            // item; "[a[b]" and "a]b[c]" both fail.
            if (close < 0 || formula.substring(open + 1, close).indexOf('[') >= 0 || formula.substring(done, open).indexOf(']') >= 0) {
                throw new KDBizException(ResManager.loadKDString("表达式错误。", "CalculateUtils_0", "fi-pa-formplugin", new Object[0]));
            }
            // For example "[x]+1" with s -> "v_" + s gives "v_x+1".
            formatted.append(formula, done, open).append(itemFormat.apply(formula.substring(open + 1, close)));
            done = close + 1;
        }
        // A ']' after the last item has no opening '[', so "[a]b]" fails too.
        if (formula.indexOf(']', done) >= 0) {
            throw new KDBizException(ResManager.loadKDString("表达式错误。", "CalculateUtils_0", "fi-pa-formplugin", new Object[0]));
        }
        return formatted.append(formula.substring(done)).toString();
    }
}
