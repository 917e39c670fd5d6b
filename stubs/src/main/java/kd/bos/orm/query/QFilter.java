/*
 * Stand-in for the host platform's query filter: property, comparison (=, !=, <, <=, >, >=, in) and
 * value, joined by and(). A property may name a header field, an entry field (entry.field) or read
 * through a reference (ref.field); a reference compares by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** This filter's property and those of the filters joined to it. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(filter -> properties.addAll(filter.getProperties()));
        return properties;
    }

    /** Tests the filter with the property values the resolver gives. */
    public boolean test(Function<String, Object> resolver) {
        if (!compare(resolver.apply(property))) {
            return false;
        }
        return ands.stream().allMatch(filter -> filter.test(resolver));
    }

    private boolean compare(Object actual) {
        if ("in".equals(cp)) {
            Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            return options.stream().anyMatch(option -> compareValues(actual, option) == 0);
        }
        int result = compareValues(actual, value);
        switch (cp) {
            case "=":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case "<":
                return result < 0 && result != NOT_COMPARABLE;
            case "<=":
                return result <= 0 && result != NOT_COMPARABLE;
            case ">":
                return result > 0 && result != NOT_COMPARABLE;
            case ">=":
                return result >= 0 && result != NOT_COMPARABLE;
            default:
                // Any other operator, such as like, throws here, although the platform's filter
                // accepts it.
                throw new IllegalArgumentException("Unsupported comparison " + cp);
        }
    }

    private static final int NOT_COMPARABLE = Integer.MIN_VALUE;

    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : NOT_COMPARABLE;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(isTrue(left), isTrue(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null && (left instanceof Number || right instanceof Number)) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().compareTo(right.toString());
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
