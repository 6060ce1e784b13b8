// Stand-in for the kd.bos host platform: the entity metadata, read from metadata/host.json (stubs) and
// metadata/evp.json (project); the preset rows they name are stored at start.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import org.apache.commons.io.IOUtils;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        JSONObject all = new JSONObject();
        all.putAll(read("metadata/host.json"));
        all.putAll(read("metadata/evp.json"));
        all.remove("_comment");
        for (String name : all.keySet()) {
            type(name, all);
        }
        for (String name : all.keySet()) {
            JSONArray rows = all.getJSONObject(name).getJSONArray("rows");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(TYPES.get(name));
                rows.getJSONObject(i).forEach(row::set);
                MemoryStore.put(row);
            }
        }
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            throw new KDBizException("unknown entity: " + name);
        }
        return type;
    }

    private static MainEntityType type(String name, JSONObject all) {
        MainEntityType type = TYPES.get(name);
        if (type != null) {
            return type;
        }
        JSONObject def = all.getJSONObject(name);
        Map<String, String> fields = new LinkedHashMap<>();
        JSONObject operations = new JSONObject();
        String like = def.getString("like");
        if (like != null) {
            MainEntityType base = type(like, all);
            fields.putAll(base.fields);
            operations.putAll(base.operations);
        }
        fields.put("id", "long");
        JSONObject own = def.getJSONObject("fields");
        if (own != null) {
            own.forEach((k, v) -> fields.put(k, (String) v));
        }
        if (def.getJSONObject("operations") != null) {
            operations.putAll(def.getJSONObject("operations"));
        }
        type = new MainEntityType(name, def.getString("name"), fields, operations);
        TYPES.put(name, type);
        return type;
    }

    private static JSONObject read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("metadata not readable: " + resource, e);
        }
    }
}
