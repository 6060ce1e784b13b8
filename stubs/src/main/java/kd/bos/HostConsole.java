// Stand-in for the kd.bos host platform: the console that plays the user at the form and the open API caller.
// Reads one command a line from the file named by its argument, or standard input, and prints what each does:
//   user <id> <name> | data <entity> <json array> | [api] <opKey> <entity> <json array> [name=value ...]
//   show <entity> | cache <key>
package kd.bos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.common.cache.CacheHelper;
import kd.fi.evp.common.cache.CacheModule;

public class HostConsole {

    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
        }
    }

    private static void run(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "user":
                RequestContext.get().setUser(Long.parseLong(words[1]), words.length > 2 ? words[2] : "");
                System.out.println("user: " + words[1]);
                return;
            case "show":
                MemoryStore.rows(words[1]).forEach(row -> System.out.println(JSON.toJSONStringWithDateFormat(row.getValues(), "yyyy-MM-dd HH:mm:ss")));
                return;
            case "cache":
                System.out.println(words[1] + " = " + CacheHelper.getDistributeCache(CacheModule.export).get(words[1]));
                return;
            case "data":
                DynamicObject[] rows = rows(words[1], JSON.parseArray(words[2]));
                SaveServiceHelper.save(rows);
                System.out.println("stored " + rows.length + " " + words[1]);
                return;
            default:
                boolean api = "api".equals(words[0]);
                String[] op = (api ? line.substring(3).trim() : line).split("\\s+", 3);
                int end = endOfJson(op[2]);
                OperateOption option = OperateOption.create();
                for (String pair : op[2].substring(end).trim().split("\\s+")) {
                    if (pair.contains("=")) {
                        option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                }
                ServiceApiContext.setContext(api ? new ServiceApiContext() : null);
                try {
                    print(operate(op[0], op[1], JSON.parseArray(op[2].substring(0, end)), option,
                        text -> System.out.println("tip: " + text)));
                } finally {
                    ServiceApiContext.setContext(null);
                }
        }
    }

    /** An array of objects is the rows of the operation; an array of ids runs the form operation on those ids. */
    public static OperationResult operate(String opKey, String entity, JSONArray json, OperateOption option, IFormView view) {
        if (!json.isEmpty() && json.get(0) instanceof JSONObject) {
            return OperationServiceHelper.executeOperate(opKey, entity, rows(entity, json), option);
        }
        JSONObject registration = EntityMetadataCache.getDataEntityType(entity).getOperation(opKey);
        String client = registration == null ? null : registration.getString("client");
        DefaultEntityOperate operate;
        try {
            operate = client == null ? new DefaultEntityOperate()
                : (DefaultEntityOperate) Class.forName(client).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        operate.setContext(entity, opKey, (List<Object>) json, view, option);
        return operate.invokeOperation();
    }

    /** Rows from JSON objects: an object whose id is stored starts from the stored row, others as new rows. */
    public static DynamicObject[] rows(String entity, JSONArray json) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] rows = new DynamicObject[json.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject values = json.getJSONObject(i);
            DynamicObject stored = values.get("id") == null ? null : MemoryStore.load(entity, values.get("id"));
            rows[i] = stored != null ? stored : new DynamicObject(type);
            values.forEach(rows[i]::set);
        }
        return rows;
    }

    private static void print(OperationResult result) {
        System.out.println("success: " + result.isSuccess() + ", ids: " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("error " + info.getPkValue() + ": " + info.getMessage());
        }
    }

    private static int endOfJson(String text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth == 0) {
                return i + 1;
            }
        }
        return text.length();
    }
}
