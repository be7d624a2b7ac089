// The host's part, for trying the module: stores a scenario's rows, calls its services as the platform does
// and prints each result and the rows asked for.
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.mservice.ServiceFactory;

public class ExampleHost {

    /**
     * Runs the scenario named by the first argument in a fixed order: it saves the data rows, then
     * makes the calls, then prints the rows listed under show. This order lets calls see the
     * stored rows and lets show see what the calls wrote.
     */
    public static void main(String[] args) throws Exception {
        // OrderedField keeps JSON keys in file order, so entities under data are saved, and
        // entities under show are printed, in the order written. longs then turns each whole
        // number the parser gave as Integer into Long.
        JSONObject scenario = (JSONObject) longs(JSON.parse(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), Feature.OrderedField));
        if (scenario.containsKey("userId")) {
            RequestContext.get().setUserId(scenario.getString("userId"));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            // Each key of data is an entity name whose array of rows is built by bills and saved
            // as one batch.
            data.keySet().forEach(entity -> SaveServiceHelper.save(bills(entity, data.getJSONArray(entity))));
        }
        for (Object item : scenario.getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            String name = call.getString("service");
            JSONArray callArgs = call.containsKey("args") ? call.getJSONArray("args") : new JSONArray();
            // A name with a dot is taken as a class name, and its method is invoked with a null
            // target, so it must be static. Any other name is looked up in ServiceFactory, which
            // throws for unknown names.
            Object target = name.contains(".") ? null : ServiceFactory.getService(name);
            Class<?> type = target == null ? Class.forName(name) : target.getClass();
            Method method = find(type, call.getString("method"), callArgs.size());
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A DynamicObject[] parameter takes an argument shaped as {entity, rows}, which is
                // built into new unsaved objects; every other argument is converted to the
                // parameter's generic type.
                values[i] = types[i] == DynamicObject[].class
                        ? bills(callArgs.getJSONObject(i).getString("entity"), callArgs.getJSONObject(i).getJSONArray("rows"))
                        : TypeUtils.cast(callArgs.get(i), types[i], ParserConfig.getGlobalInstance());
            }
            System.out.println(name + "." + method.getName() + " -> " + JSON.toJSONString(method.invoke(target, values)));
        }
        JSONObject show = scenario.getJSONObject("show");
        if (show != null) {
            for (String entity : show.keySet()) {
                List<String> fields = show.getJSONArray(entity).toJavaList(String.class);
                // An empty filter array queries every row of the entity; values print in the order
                // the fields are listed, with dates formatted.
                for (DynamicObject row : QueryServiceHelper.query(entity, String.join(",", fields), new QFilter[0])) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    fields.forEach(field -> values.put(field, row.get(field)));
                    System.out.println(entity + " " + JSON.toJSONString(values, SerializerFeature.WriteDateUseDateFormat));
                }
            }
        }
    }

    /**
     * Builds one new DynamicObject of the entity per row and copies each key of the row into the
     * field of that name; nothing is saved here.
     */
    private static DynamicObject[] bills(String entity, JSONArray rows) {
        DynamicObject[] bills = new DynamicObject[rows.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            rows.getJSONObject(i).forEach(bills[i]::set);
        }
        return bills;
    }

    /**
     * Returns the first public method, inherited ones included, with this name and argument count.
     * Overloads are told apart only by count, and getMethods lists them in no set order.
     */
    private static Method find(Class<?> type, String name, int count) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments on " + type.getName());
    }

    /**
     * Recurses through objects and arrays, replacing values in place, so a 300 anywhere in the
     * scenario becomes 300L; other values come back unchanged.
     */
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((key, item) -> longs(item));
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).replaceAll(ExampleHost::longs);
        }
        return value;
    }
}
