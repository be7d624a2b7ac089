// Stand-in for the host platform's query filter: field, compare operator and value, joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class QFilter {

    private final String field;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        this.field = field.trim();
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String field, String cp, Object value) {
        ands.add(new QFilter(field, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getField() {
        return field;
    }

    public List<QFilter> getAnds() {
        return ands;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(field);
        boolean match;
        if (QCP.in.equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            match = values.stream().anyMatch(v -> same(actual, v));
        } else if (QCP.equals.equals(cp)) {
            match = same(actual, value);
        } else if (QCP.not_equals.equals(cp)) {
            match = !same(actual, value);
        } else {
            // Only in, = and != are handled here; the platform's filter also supports other
            // compare operators, such as like or greater-than.
            throw new KDBizException("unsupported compare: " + cp);
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static boolean same(Object a, Object b) {
        return Objects.equals(a, b) || a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}
