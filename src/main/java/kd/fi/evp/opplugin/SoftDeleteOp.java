/*
 * Soft-deletes voucher-pool records: after the operation's transaction each record is flagged
 * isdelete "1" and isintopool "0" and saved. SoftDeleteValidator is added to check the records.
 * For evp_voucher records whose originsys_id is 100000, getLinkBillids finds the linked records of
 * every ticket-type entity, and their "delete" operation is run. Vouchers stop there. For other
 * entities the attachment rows are deleted in a new transaction, and the stored files named in
 * fileurl_tag and xbrlurl are then removed from the attachment file service.
 */
package kd.fi.evp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.validate.SoftDeleteValidator;

/**
 * @Description 软删除操作
 */
public class SoftDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * A voucher whose originsys_id equals this value also has its linked records deleted.
     */
    private static final Long ORIGINSYSID = 100000L;
    private static final String ORIGINSYS = "originsys";
    private static final String ORIGINSYS_ID = "originsys_id";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("isdelete");
        e.getFieldKeys().add("isintopool");
        e.getFieldKeys().add("fileurl_tag");
        e.getFieldKeys().add("xbrlurl");
        e.getFieldKeys().add("ishandle");
        e.getFieldKeys().add(ORIGINSYS);
        e.getFieldKeys().add("billid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SoftDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String entity = this.billEntityType.getName();
        DynamicObject[] dyns = e.getDataEntities();
        List<Long> enableids = new ArrayList<>(16);
        List<String> fileurls = new ArrayList<>(16);
        List<String> originVoucherIds = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dyns) {
            dynamicObject.set("isdelete", "1");
            dynamicObject.set("isintopool", "0");
            // 直联单据
            if ("evp_voucher".equals(entity) && ORIGINSYSID.equals(dynamicObject.getLong(ORIGINSYS_ID))) {
                originVoucherIds.add(dynamicObject.getString("billid"));
            }
        }
        SaveServiceHelper.save(dyns);
        // Once any linked voucher is found, the method returns after the linked deletes, so the
        // attachment and file cleanup below does not run for that call.
        if (originVoucherIds.size() > 0) {
            Map<String, List<Long>> billmap = getLinkBillids(originVoucherIds);
            for (Map.Entry<String, List<Long>> entry : billmap.entrySet()) {
                String billtype = entry.getKey();
                List<Long> ids = entry.getValue();
                // One delete operation per ticket type, covering all matched ids of that type at
                // once.
                OperationServiceHelper.executeOperate("delete", billtype, ids.toArray(), OperateOption.create());
            }
            return;
        }
        // 凭证不能进行物理删除
        if ("evp_voucher".equals(entity)) {
            return;
        }
        for (DynamicObject dynamicObject : dyns) {
            enableids.add(dynamicObject.getLong("id"));
            // fileurl_tag may hold several paths joined by ';'; e.g. "a;b" adds "a" and "b", and
            // the xbrlurl is added after them.
            List<String> urls = Arrays.asList(dynamicObject.getString("fileurl_tag").split(";"));
            for (String part : urls) {
                fileurls.add(part);
            }
            fileurls.add(dynamicObject.getString("xbrlurl"));
        }
        // Attachment rows are removed in their own transaction; on failure it is marked for
        // rollback and the exception propagates, so no files are deleted.
        try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.SoftDeleteOp")) {
            try {
                QFilter qFilter = new QFilter("fbilltype", "=", entity);
                // finterid is matched against the string forms of the ids.
                qFilter.and(new QFilter("finterid", "in", enableids.stream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
                DeleteServiceHelper.delete("bos_attachment", new QFilter[] { qFilter });
            } catch (Exception err) {
                txHandle.markRollback();
                throw err;
            }
        }
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // Files are deleted only after the attachment rows are committed; blank entries, such as
        // empty segments or a null xbrlurl, are skipped.
        for (String url : fileurls) {
            if (StringUtils.isNotBlank(url)) {
                attachmentFileService.delete(url);
            }
        }
    }

    /**
     * @param billids 直联的billids
     * @return 每种单据类型对应的要删除的凭证id
     */
    private Map<String, List<Long>> getLinkBillids(List<String> billids) {
        Map<String, List<Long>> returnmap = new HashMap<>(16);
        // Searches every entity in TICKETTYPEMAP for rows whose voucherid is one of the given
        // billids; a type with no match gets no map entry, so no empty delete is run.
        Set<String> tables = EVoucherModel.TICKETTYPEMAP.keySet();
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("voucherid", "in", billids));
        for (String ticketType : tables) {
            try (DataSet dataset = QueryServiceHelper.
                    queryDataSet("SoftDeleteOp.getLinkBillids", ticketType, "id,voucherid,billid",
                            qFilters.toArray(new QFilter[0]), "id")) {
                for (Row row : dataset) {
                    Long id = row.getLong("id");
                    returnmap.computeIfAbsent(ticketType, value -> new ArrayList<>()).add(id);
                }
            }
        }
        return returnmap;
    }

}
