// Stand-in for the host platform's query service: flat rows keyed by the selected names, one per entry line.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).collect(Collectors.toList());
        List<String> used = new ArrayList<>(names);
        for (QFilter filter : filters) {
            used.add(filter.getField());
            filter.getAnds().forEach(and -> used.add(and.getField()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject bill : DataStore.all(entity)) {
            for (DynamicObject view : views(bill, used)) {
                if (Arrays.stream(filters).allMatch(filter -> filter.test(view))) {
                    DynamicObject row = new DynamicObject(entity);
                    names.forEach(name -> row.set(name, view.get(name)));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    private static List<DynamicObject> views(DynamicObject bill, List<String> used) {
        for (String name : used) {
            int dot = name.indexOf('.');
            DynamicObjectCollection lines = dot > 0 ? asLines(bill.get(name.substring(0, dot))) : null;
            if (lines != null) {
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject line : lines) {
                    DynamicObject view = bill.copy();
                    view.set(name.substring(0, dot), line);
                    views.add(view);
                }
                return views;
            }
        }
        return Collections.singletonList(bill);
    }

    private static DynamicObjectCollection asLines(Object value) {
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }
}
