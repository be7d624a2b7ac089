// Stand-in for the host platform's data entity: an entity name and its properties.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && properties.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) properties.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        if (value instanceof Map) {
            DynamicObject nested = new DynamicObject(name);
            ((Map<String, Object>) value).forEach(nested::set);
            value = nested;
        } else if (value instanceof List && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (List<Object>) value) {
                DynamicObject line = new DynamicObject(name);
                ((Map<String, Object>) row).forEach(line::set);
                rows.add(line);
            }
            value = rows;
        }
        properties.put(name, value);
    }

    public long getLong(String name) {
        Long value = TypeUtils.castToLong(get(name));
        return value == null ? 0L : value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean value = TypeUtils.castToBoolean(get(name));
        return value != null && value;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = TypeUtils.castToBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        properties.forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.properties.put(name, value);
        });
        return copy;
    }

    @Override
    public String toString() {
        return entityName + properties;
    }
}
