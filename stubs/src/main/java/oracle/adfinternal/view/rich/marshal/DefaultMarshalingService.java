// Stand-in for ADF Faces' oracle.adfinternal.view.rich.marshal.DefaultMarshalingService: reads a
// marshaled value; here a map written as {name=value, name=value}, other text as itself.
package oracle.adfinternal.view.rich.marshal;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultMarshalingService {

    public static Object unmarshalValue(String text) {
        String value = text.trim();
        if (!value.startsWith("{") || !value.endsWith("}")) {
            return text;
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : value.substring(1, value.length() - 1).split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                map.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
