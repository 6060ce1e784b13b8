/*
 * Removes source records from the pool, undoing what IntopoolOpService sets. A validator refuses
 * archived records and records whose isintopool is "0". executeOperate then clears the pool
 * fields, deletes the matching bos_attachment rows, saves the records, and finally deletes the
 * XBRL files by URL. Because the steps run in that order, a failure in an earlier step stops the
 * later ones.
 */
package kd.fi.evp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OutpoolOpService extends EntityOperateService {

    /**
     * Entity name set in addDefaultValidator. executeOperate uses it to select attachment rows, so
     * validation must run first.
     */
    private String billType;

    private static final String ID = "id";
    private static final String BILLID = "billid";
    private static final String VOUCHERNO = "voucherno";

    private static final String ISINTOPOOL = "isintopool";

    private static final String ISARCHIVE = "isarchive";

    private static final String XBRLURL = "xbrlurl";

    private static final String OPERATOR = "operator";

    private static final String INTOPOOLDATE = "intopooldate";

    private static final String PERIOD = "period";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // These are the fields read by the checks or reset by executeOperate.
        fieldKeys.add(ID);
        fieldKeys.add(BILLID);
        fieldKeys.add(VOUCHERNO);
        fieldKeys.add(ISINTOPOOL);
        fieldKeys.add(ISARCHIVE);
        fieldKeys.add(OPERATOR);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        fieldKeys.add(XBRLURL);
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(final List<AbstractValidator> validators) {
        billType = billEntityType.getName();
        AbstractValidator validatorHandler = new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] exDatas = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId())
                        .collect(Collectors.toList());
                // Ids whose isintopool is 0, which are the records not yet in the pool.
                List<Long> notPoolids = this.getNotPoolids(billType, pkIds);
                // Archived records are refused.
                List<Long> archivedids = this.getArchivedids(billType, pkIds);
                for (ExtendedDataEntity exData : exDatas) {
                    // Both checks run for every record, so an archived record that is not in the
                    // pool gets both errors.
                    Long tempId = (Long) exData.getBillPkId();
                    Object billid = exData.getValue(BILLID);
                    // 已经归档
                    if (archivedids.contains(tempId)) {
                        String err = String.format(
                                ResManager.loadKDString("已归档，不可以反入池。", "OutpoolOpService_0", "fi-evp-common"),
                                billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                    // 未入池
                    if (notPoolids.contains(tempId)) {
                        String err = String.format(
                                ResManager.loadKDString("未入池，不可以反入池。", "OutpoolOpService_1", "fi-evp-common"),
                                billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                }
            }

            private List<Long> getNotPoolids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                // isintopool is compared as the string "0", so a record whose flag holds any other
                // value passes this check.
                QFilter qFilter = new QFilter(ISINTOPOOL, QCP.equals, "0");
                QFilter idFilter = new QFilter(ID, QCP.in, pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] { qFilter, idFilter }, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            private List<Long> getArchivedids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                // Archived means isarchive equals "1". These ids are refused even when the record
                // is in the pool.
                QFilter qFilter = new QFilter(ISARCHIVE, QCP.equals, "1");
                QFilter idFilter = new QFilter(ID, QCP.in, pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] { qFilter, idFilter }, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

        };
        validators.add(validatorHandler);
        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(final DynamicObject[] dynamicObjects) {
        // The files are deleted from the attachment file service only after the database changes
        // are saved.
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // The record ids and XBRL URLs collected here form the attachment-delete filter and the
        // list of files to remove.
        List<String> enableids = new ArrayList<>(16);
        List<String> xbrlurls = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString(ID);
            enableids.add(id);
            String xbrlurl = dynamicObject.getString(XBRLURL);
            // 附件中的xbrl在保存后删除
            if (StringUtils.isNotBlank(xbrlurl)) {
                // Blank URLs are left out, so a record pooled without a file only has its fields
                // reset.
                xbrlurls.add(xbrlurl);
            }
            // The pool fields, including operator set to 0 and xbrlurl set to empty, are reset in
            // memory here. They reach the database only at the save below.
            dynamicObject.set(ISINTOPOOL, "0");
            dynamicObject.set(INTOPOOLDATE, null);
            dynamicObject.set(OPERATOR, 0L);
            dynamicObject.set(XBRLURL, "");

        }
        // The attachment rows are deleted in a new transaction of their own, separate from any
        // transaction the operation itself runs in.
        try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.SoftDeleteOp")) {
            try {
                // A row is deleted only if it matches this bill type, has one of the record ids as
                // its interid and one of the collected URLs as its file id, so only the XBRL
                // attachments go.
                QFilter qFilter = new QFilter("fbilltype", QCP.equals, this.billType);
                qFilter.and(new QFilter("finterid", QCP.in, enableids));
                qFilter.and(new QFilter("ffileid", QCP.in, xbrlurls));
                DeleteServiceHelper.delete("bos_attachment", new QFilter[] { qFilter });
            } catch (Exception err) {
                // The rollback covers only the attachment rows. No file has been deleted yet.
                txHandle.markRollback();
                // Rethrowing ends executeOperate, so the records are not saved and no file is
                // deleted.
                throw err;
            }
        }
        // Records are saved after the attachment rows are gone and before the files are deleted.
        SaveServiceHelper.save(dynamicObjects);
        for (String xbrlurl : xbrlurls) {
            // Each URL is deleted from the attachment file service one at a time, outside the
            // transaction above.
            attachmentFileService.delete(xbrlurl);
        }
    }

}
