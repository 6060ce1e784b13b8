/*
 * Groups rows by organisation and then by period key, and cuts each group into batches of at most
 * BATCHNUM rows. splitdata builds on splitReversedata, so both see the same groups in the same
 * order. saveDetail writes one evp_archivedetaillog row per call from a log value object.
 */
package kd.fi.evp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.entity.ArchiveDetailLogVo;

/**
 * 归档数据的分组和明细日志
 */
public class ArchiveUtils {

    public static final int BATCHNUM = 1000;

    /**
     * @return 按组织和期间（对账单按记账年月）分组，每组最多BATCHNUM条
     */
    public static List<List<DynamicObject>> splitdata(DynamicObject[] dyns, String entity) {
        List<List<DynamicObject>> lists = new ArrayList<>(16);
        for (Map<String, List<DynamicObject>> periods : splitReversedata(dyns, entity).values()) {
            for (List<DynamicObject> group : periods.values()) {
                // A group of 2500 rows yields slices 0–1000, 1000–2000 and 2000–2500. Each slice
                // is a subList view backed by the grouped list, not a copy.
                for (int i = 0; i < group.size(); i += BATCHNUM) {
                    lists.add(group.subList(i, Math.min(i + BATCHNUM, group.size())));
                }
            }
        }
        return lists;
    }

    /**
     * @return 组织id 对应 （期间id，对账单为记账年月yyyyMM）对应 数据
     */
    public static Map<Long, Map<String, List<DynamicObject>>> splitReversedata(DynamicObject[] dyns, String entity) {
        Map<Long, Map<String, List<DynamicObject>>> returnmap = new LinkedHashMap<>(16);
        for (DynamicObject dyn : dyns) {
            // For bank statements the key is the book date as yyyyMM, so 2024-01-15 gives
            // "202401". A null book date gives a null key, and those rows share one group. Every
            // other entity uses period_id.
            String period = "evp_bkrs".equals(entity) ? DateFomatUtils.format(dyn.getDate("bookdate"), "yyyyMM")
                : dyn.getString("period_id");
            // Linked maps keep the order in which each organisation and period first appears, so
            // batches, and the logs written per batch, follow the input order.
            returnmap.computeIfAbsent(dyn.getLong("org_id"), k -> new LinkedHashMap<>(16))
                .computeIfAbsent(period, k -> new ArrayList<>(16)).add(dyn);
        }
        return returnmap;
    }

    /**
     * 保存归档明细日志
     */
    public static void saveDetail(ArchiveDetailLogVo vo) {
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("evp_archivedetaillog"));
        detail.set("parentid", vo.getParentid());
        detail.set("opname", vo.getOpname());
        detail.set("opdesc", vo.getOpdesc());
        detail.set("orgnumber", vo.getOrgnumber());
        detail.set("entitynumber", vo.getEntitynumber());
        detail.set("entityname", vo.getEntityname());
        detail.set("status", vo.getStatus());
        detail.set("archivebatchcode", vo.getArchivebatchcode());
        detail.set("errmsg", vo.getErrmsg());
        detail.set("allcount", vo.getAllcount());
        detail.set("successcnt", vo.getSuccesscnt());
        SaveServiceHelper.save(new DynamicObject[] {detail});
    }
}
