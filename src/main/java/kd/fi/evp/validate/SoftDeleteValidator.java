/*
 * Blocks deletion of electronic-voucher records and their related documents, with rules that
 * depend on the entity type. validate first collects the billid of every entity. For the
 * evp_voucher entity it then runs two batched queries over every ticket table in
 * EVoucherModel.TICKETTYPEMAP, and checkVoucherDyn turns any hit into a message listing the linked
 * tickets. evp_bkrs records are blocked only when archived. Any other entity is blocked when it is
 * archived, already in the pool, or originates from the current system. Each non-empty message is
 * attached to its entity as an error.
 */
package kd.fi.evp.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.util.EVoucherModel;

/**
 * 删除校验器
 */
public class SoftDeleteValidator extends AbstractValidator {
    /**
     * Origin-system id treated as the current system. checkBillDyn blocks records with this id,
     * and getOtherBillids counts tickets with any other id as foreign.
     */
    private static final Long ORIGINSYSID = 100000L;
    private static final String ORIGINSYS = "originsys";
    private static final String ORIGINSYS_ID = "originsys_id";
    private static final String BILLID = "billid";
    private static final String VOUCHERNO = "voucherno";
    private static final String ISHANDLE = "ishandle";
    private static final String ISARCHIVE = "isarchive";
    private static final String EBILL_VOUCHER = "evp_voucher";

    @Override
    public Set<String> preparePropertys() {
        // Adds the fields the checks below read, so they are loaded on each data entity before
        // validate runs.
        Set<String> set = super.preparePropertys();
        set.add(ORIGINSYS);
        set.add(BILLID);
        set.add(VOUCHERNO);
        set.add(ISHANDLE);
        set.add(ISARCHIVE);
        set.add("isintopool");
        return set;
    }

    @Override
    public void validate() {
        // Duplicates collapse in the set, so each billid is queried only once even when several
        // entities share it.
        Set<Object> billids = new HashSet<>(getDataEntities().length);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            billids.add(dataEntity.getDataEntity().get(BILLID));
        }
        String entity = this.getEntityKey();
        Map<Object, Map<String, List<String>>> errBillIds = new HashMap<>(16);
        Map<Object, Map<String, List<String>>> otherBillIds = new HashMap<>(16);
        // Only vouchers need the ticket lookups. For other entities both maps stay empty and are
        // never read.
        if (EBILL_VOUCHER.equals(entity)) {
            errBillIds = geterrBillids(billids);
            otherBillIds = getOtherBillids(billids);
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dyn = dataEntity.getDataEntity();
            String errMsg = "";
            switch (entity) {
                case EBILL_VOUCHER:
                    errMsg = checkVoucherDyn(dyn, errBillIds, otherBillIds);
                    break;
                case "evp_bkrs":
                    errMsg = checkBkrsDyn(dyn);
                    break;
                default:
                    errMsg = checkBillDyn(dyn);
                    break;
            }
            if (StringUtils.isNotEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 凭证单据关联业务单据删除校验
     */
    private String checkVoucherDyn(DynamicObject dyn, Map<Object, Map<String, List<String>>> errBillIds, Map<Object, Map<String, List<String>>> otherBillIds) {
        String billid = dyn.getString(BILLID);
        // In-pool links are checked first, so a voucher linked to both in-pool and foreign tickets
        // reports only the in-pool ones.
        if (errBillIds.containsKey(billid)) {
            Map<String, List<String>> map = errBillIds.get(dyn.get(BILLID));
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                // Builds one segment per ticket type. For example, a label with billids [A1, A2]
                // becomes label:“[A1, A2]” followed by a space.
                stringBuilder.append(entry.getKey()).append(":“").append(entry.getValue()).append("” ");
            }
            String voucherno = dyn.getString(VOUCHERNO);
            String mString = String.format(ResManager.loadKDString("凭证:“%1$s”已关联入池数据:%2$s，不能删除。", "SoftDeleteValidator_1", "fi-evp-common"), voucherno, stringBuilder.toString());
            return mString;
        }
        // Reached only when no in-pool ticket is linked. These foreign-origin tickets must be
        // deleted before the voucher can be.
        if (otherBillIds.containsKey(billid)) {
            Map<String, List<String>> map = otherBillIds.get(dyn.get(BILLID));
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                stringBuilder.append(entry.getKey()).append(":“").append(entry.getValue()).append("” ");
            }
            String voucherno = dyn.getString(VOUCHERNO);
            String mString = String.format(ResManager.loadKDString("凭证:“%1$s”已关联来源于非当前系统的票据:%2$s，不可以删除，请先删除关联票据。", "SoftDeleteValidator_5", "fi-evp-common"), voucherno, stringBuilder.toString());
            return mString;
        }
        // A null result means no error, and validate skips it through isNotEmpty.
        return null;
    }

    /**
     * 档案单据删除校验
     */
    private String checkBkrsDyn(DynamicObject dyn) {
        // Archive records are checked only for the archived flag; the pool and origin rules do not
        // apply to them.
        Boolean isarchive = dyn.getBoolean(ISARCHIVE);
        if (isarchive) {
            return ResManager.loadKDString("已归档，不可以删除。", "SoftDeleteValidator_2", "fi-evp-common");
        }
        return null;
    }

    /**
     * 除凭证和档案单据删除校验
     */
    private String checkBillDyn(DynamicObject dyn) {
        Long originsysid = dyn.getLong(ORIGINSYS_ID);
        Boolean isarchive = dyn.getBoolean(ISARCHIVE);
        // The rules run in the order archived, in pool, current-system origin, so only the first
        // failing rule is reported.
        if (isarchive) {
            return ResManager.loadKDString("已归档，不可以删除。", "SoftDeleteValidator_2", "fi-evp-common");
        }
        if (dyn.getBoolean("isintopool")) {
            return ResManager.loadKDString("已入池，不可以删除。", "SoftDeleteValidator_3", "fi-evp-common");
        }
        if (ORIGINSYSID.equals(originsysid)) {
            return ResManager.loadKDString("来源于当前系统的数据，不可以删除，请通过关联凭证删除。", "SoftDeleteValidator_4", "fi-evp-common");
        }
        return null;
    }

    /**
     * 获取入池且被关联的票据信息
     */
    private Map<Object, Map<String, List<String>>> geterrBillids(Set<Object> billids) {
        Map<Object, Map<String, List<String>>> returnmap = new HashMap<>(16);
        // Each ticket table is queried separately with the same filters. namemap turns the table
        // key into the label shown in the message.
        Set<String> tables = EVoucherModel.TICKETTYPEMAP.keySet();
        Map<String, String> namemap = EVoucherModel.getNameMap();
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("isintopool", "=", "1"));
        qFilters.add(new QFilter("isdelete", "=", "0"));
        // A ticket's voucherid holds the billid of its voucher, which is how tickets are matched
        // to the vouchers being deleted.
        qFilters.add(new QFilter("voucherid", "in", billids));
        for (String table : tables) {
            try (DataSet dataset = QueryServiceHelper.queryDataSet("SoftDeleteValidator.geterrBillids", table,
                "id,voucherid,billid", qFilters.toArray(new QFilter[0]), "id")) {
                String tablename = namemap.get(table);
                for (Row row : dataset) {
                    Object voucherid = row.get("voucherid");
                    String billid = row.getString("billid");
                    // Groups rows by voucher id and then by ticket-type label, appending ticket
                    // billids in id order. For example, two rows for voucher 5 in one table give
                    // {5={label=[b1, b2]}}.
                    returnmap.computeIfAbsent(voucherid, value -> new HashMap<>())
                        .computeIfAbsent(tablename, value -> new ArrayList<>()).add(billid);
                }
            }
        }
        return returnmap;
    }

    /**
     * 获取来源为非当前系统的票据信息
     */
    private Map<Object, Map<String, List<String>>> getOtherBillids(Set<Object> billids) {
        Map<Object, Map<String, List<String>>> returnmap = new HashMap<>(16);
        Set<String> tables = EVoucherModel.TICKETTYPEMAP.keySet();
        Map<String, String> namemap = EVoucherModel.getNameMap();
        List<QFilter> qFilters = new ArrayList<>(3);
        // Same shape as geterrBillids, but it selects undeleted tickets from any origin other than
        // the current system, whatever their pool state.
        qFilters.add(new QFilter("originsys", "!=", ORIGINSYSID));
        qFilters.add(new QFilter("isdelete", "=", "0"));
        qFilters.add(new QFilter("voucherid", "in", billids));
        for (String table : tables) {
            try (DataSet dataset = QueryServiceHelper.queryDataSet("SoftDeleteValidator.getOtherBillids", table,
                "id,voucherid,billid", qFilters.toArray(new QFilter[0]), "id")) {
                String tablename = namemap.get(table);
                for (Row row : dataset) {
                    Object voucherid = row.get("voucherid");
                    String billid = row.getString("billid");
                    returnmap.computeIfAbsent(voucherid, value -> new HashMap<>())
                        .computeIfAbsent(tablename, value -> new ArrayList<>()).add(billid);
                }
            }

        }
        return returnmap;
    }
}
