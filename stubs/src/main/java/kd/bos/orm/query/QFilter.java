// Stand-in for the platform's query filter: evaluated in Java against the in-memory store.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile(
            "\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<|(?i:not in|in|like))\\s*(.+?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    /** The result of a literal expression such as 1=1; null for a filter on a property. */
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.constant = constant;
    }

    /**
     * A filter from an expression "left op right": left a property or a number, right a number,
     * a quoted text or ? for the next parameter.
     */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = matcher.group(3);
        // Only params[0] is ever read, so any further parameters are ignored. The platform's
        // QFilter.of accepts a whole filter text joined by and/or, with each ? taking the next
        // parameter.
        Object value = "?".equals(right) ? params[0]
                : right.startsWith("'") ? right.substring(1, right.length() - 1) : Values.number(right);
        Object left = Values.number(matcher.group(1));
        if (left instanceof Number) {
            String cp = matcher.group(2).toLowerCase(Locale.ROOT);
            String positive = positive(cp);
            return new QFilter(null, cp, value, positive.equals(cp) == compare(left, positive, value));
        }
        return new QFilter(matcher.group(1), matcher.group(2), value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as a text that fromSerializedString reads back. */
    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, constant);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /**
     * Whether a row passes, given the values that each property path reads in it; the nested
     * filters join as in SQL, and before or.
     */
    public boolean matches(Function<String, List<Object>> valuesOf) {
        boolean any = false;
        boolean group = matchesSelf(valuesOf);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(valuesOf);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    private boolean matchesSelf(Function<String, List<Object>> valuesOf) {
        if (constant != null) {
            return constant;
        }
        List<Object> values = valuesOf.apply(property);
        String positive = positive(cp);
        if (!positive.equals(cp)) {
            return values.stream().noneMatch(v -> compare(v, positive, value));
        }
        return values.stream().anyMatch(v -> compare(v, cp, value));
    }

    /** The operator that a negative operator denies, or the operator itself. */
    private static String positive(String cp) {
        switch (cp) {
            case "!=":
            case "<>":
                return "=";
            case "not in":
                return "in";
            case "is null":
                return "is not null";
            default:
                return cp;
        }
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return Values.same(left, right);
            case "in":
                return Values.items(right).stream().anyMatch(item -> Values.same(left, item));
            case "is not null":
                return left != null && !"".equals(left);
            case "like":
                String pattern = Pattern.quote(String.valueOf(right)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return left != null && String.valueOf(left).matches(pattern);
            case ">":
                return Values.compare(left, right) > 0;
            case ">=":
                return Values.compare(left, right) >= 0;
            case "<":
                return Values.compare(left, right) < 0;
            case "<=":
                return Values.compare(left, right) <= 0;
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }
}
