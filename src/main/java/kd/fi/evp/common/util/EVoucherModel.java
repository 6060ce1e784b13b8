/*
 * Lists the source-data entities to be reported, each mapped to its ticket type. From that one
 * table it derives the entities' display names and the names of their XBRL files.
 */
package kd.fi.evp.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

/**
 * 电子凭证类型
 */
public class EVoucherModel {

    /**
     * 需要上报的原始数据实体 对应 票据类型
     */
    public static final Map<String, String> TICKETTYPEMAP;

    static {
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("evp_ordinvoice", "einv_ord_receiver");
        map.put("evp_spclinvoice", "einv_spcl_receiver");
        map.put("evp_bkrs", "bank_statement");
        // Insertion order is kept and the map can't be changed, so getNameMap returns the entities
        // in this same order.
        TICKETTYPEMAP = Collections.unmodifiableMap(map);
    }

    /**
     * @return 原始数据实体 对应 实体名称
     */
    public static Map<String, String> getNameMap() {
        Map<String, String> namemap = new LinkedHashMap<>(4);
        for (String entity : TICKETTYPEMAP.keySet()) {
            // Reads each entity's metadata and takes its display name in the current locale.
            namemap.put(entity, EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue());
        }
        return namemap;
    }

    /**
     * @return xbrl文件名：票据类型_单据标识.xbrl
     */
    public static String createXBRLFilename(String ticketType, JSONObject json) {
        // ("einv_ord_receiver", billid B811) gives "einv_ord_receiver_B811.xbrl"; a missing billid
        // puts "null" in the name.
        return ticketType + "_" + json.getString("billid") + ".xbrl";
    }
}
