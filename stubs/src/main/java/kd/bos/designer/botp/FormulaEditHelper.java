// Stand-in for the platform's formula editing helper: edits an expression field at its cursor, and checks and translates expressions.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.formula.excel.FormulaException;

public class FormulaEditHelper {

    private static final String CURSOR = "formulaedit_cursor_";

    /**
     * Inserts the text at the field's cursor (the end unless set), with a space where it would
     * run into a word beside it, and moves the cursor behind it.
     */
    public static void insertExpression(IFormView view, String ctrlKey, String fieldKey, String text) {
        String value = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        String before = value.substring(0, cursor);
        String after = value.substring(cursor);
        String lead = joins(before, text) ? " " : "";
        String trail = joins(text, after) ? " " : "";
        view.getModel().setValue(fieldKey, before + lead + text + trail + after);
        setCursorIndex(view, fieldKey, cursor + lead.length() + text.length());
    }

    /** Removes the token in front of the field's cursor, with the spaces around it. */
    public static void backSpaceExpression(IFormView view, String ctrlKey, String fieldKey) {
        String value = value(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        String before = value.substring(0, cursor).stripTrailing();
        List<int[]> tokens = tokens(before);
        String kept = tokens.isEmpty() ? "" : before.substring(0, tokens.get(tokens.size() - 1)[0]).stripTrailing();
        view.getModel().setValue(fieldKey, kept + value.substring(cursor));
        setCursorIndex(view, fieldKey, kept.length());
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey, String.valueOf(index));
    }

    /**
     * Checks the expression (operands, arithmetic, comparisons, and/or, brackets, function calls)
     * and writes each identifier that names a field by the field's text; a bad expression throws.
     */
    static String translate(String expression, Map<String, String> fieldNames) {
        String text = expression == null ? "" : expression;
        List<int[]> tokens = tokens(text);
        if (!tokens.isEmpty()) {
            int end = new Parser(text, tokens).parse();
            if (end < tokens.size()) {
                throw error(text, tokens, end);
            }
        }
        StringBuilder translated = new StringBuilder();
        int done = 0;
        for (int[] token : tokens) {
            String word = text.substring(token[0], token[1]);
            if (fieldNames.containsKey(word)) {
                translated.append(text, done, token[0]).append(fieldNames.get(word));
                done = token[1];
            }
        }
        return translated.append(text.substring(done)).toString();
    }

    private static String value(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String fieldKey, String value) {
        String stored = view.getPageCache().get(CURSOR + fieldKey);
        return stored == null ? value.length() : Math.min(Integer.parseInt(stored), value.length());
    }

    private static boolean joins(String left, String right) {
        return !left.isEmpty() && !right.isEmpty() && wordish(left.charAt(left.length() - 1)) && wordish(right.charAt(0));
    }

    private static boolean wordish(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '[' || c == ']';
    }

    /** Start and end of each token: a word, a [bracketed item], a quoted text, a two-character operator or one character. */
    private static List<int[]> tokens(String text) {
        List<int[]> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '[' || c == '\'' || c == '"') {
                int close = text.indexOf(c == '[' ? ']' : c, i + 1);
                i = close < 0 ? text.length() : close + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
            } else if (i + 1 < text.length() && List.of("<=", ">=", "<>", "!=").contains(text.substring(i, i + 2))) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(new int[] {start, i});
        }
        return tokens;
    }

    private static FormulaException error(String text, List<int[]> tokens, int at) {
        String near = at < tokens.size() ? text.substring(tokens.get(at)[0], tokens.get(at)[1]) : "";
        return new FormulaException("表达式错误：" + (near.isEmpty() ? "表达式不完整" : "“" + near + "”附近有误"));
    }

    /** Recursive descent over the tokens; each method returns the index after what it read. */
    private static final class Parser {
        private final String text;
        private final List<int[]> tokens;

        Parser(String text, List<int[]> tokens) {
            this.text = text;
            this.tokens = tokens;
        }

        int parse() {
            return or(0);
        }

        private String at(int i) {
            return i < tokens.size() ? text.substring(tokens.get(i)[0], tokens.get(i)[1]) : "";
        }

        private int or(int i) {
            i = and(i);
            while ("or".equals(at(i).toLowerCase(Locale.ROOT))) {
                i = and(i + 1);
            }
            return i;
        }

        private int and(int i) {
            i = comparison(i);
            while ("and".equals(at(i).toLowerCase(Locale.ROOT))) {
                i = comparison(i + 1);
            }
            return i;
        }

        private int comparison(int i) {
            i = sum(i);
            return List.of("=", "<>", "!=", "<", ">", "<=", ">=").contains(at(i)) ? sum(i + 1) : i;
        }

        private int sum(int i) {
            i = product(i);
            while ("+".equals(at(i)) || "-".equals(at(i))) {
                i = product(i + 1);
            }
            return i;
        }

        private int product(int i) {
            i = unary(i);
            while ("*".equals(at(i)) || "/".equals(at(i))) {
                i = unary(i + 1);
            }
            return i;
        }

        private int unary(int i) {
            String token = at(i);
            if ("-".equals(token) || "not".equals(token.toLowerCase(Locale.ROOT))) {
                return unary(i + 1);
            }
            if ("(".equals(token)) {
                return expect(or(i + 1), ")");
            }
            if (!operand(token)) {
                throw error(text, tokens, i);
            }
            if ("(".equals(at(i + 1)) && Character.isLetter(token.charAt(0))) {
                i += 2;
                if (!")".equals(at(i))) {
                    i = or(i);
                    while (",".equals(at(i))) {
                        i = or(i + 1);
                    }
                }
                return expect(i, ")");
            }
            return i + 1;
        }

        /** A number, a name, a [bracketed item] or a quoted text. */
        private static boolean operand(String token) {
            if (token.isEmpty() || List.of("and", "or", "not").contains(token.toLowerCase(Locale.ROOT))) {
                return false;
            }
            char first = token.charAt(0);
            char last = token.charAt(token.length() - 1);
            if (Character.isDigit(first)) {
                return token.matches("\\d+(\\.\\d+)?");
            }
            return Character.isLetter(first) || first == '_'
                    || token.length() > 1 && (first == '[' && last == ']' || (first == '\'' || first == '"') && last == first);
        }

        private int expect(int i, String token) {
            if (!token.equals(at(i))) {
                throw error(text, tokens, i);
            }
            return i + 1;
        }
    }
}
