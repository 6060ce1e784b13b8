/*
 * Reverses the archiving of voucher-pool records as an entity operation. The validator first
 * rejects any selected record whose isarchive flag is already "0". executeOperate then takes the
 * groups built by ArchiveUtils.splitReversedata. For each group it writes an evp_archivelog entry,
 * calls the reverse-archive service through reverse and records a detail log, all in a new
 * transaction. Afterwards each record not reported as failed gets isarchive "0" and the batch code
 * shared by the whole run. Failed ids gather in the errids field across groups.
 */
package kd.fi.evp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.ReverseParamVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.util.ArchiveUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.SysConfigUtil;
import kd.fi.evp.entity.ArchiveDetailLogVo;

/**
 * @Description 反归档操作
 */
public class ReverseArchiveOpService extends EntityOperateService {

    private static final Log logger = LogFactory.getLog(ReverseArchiveOpService.class);

    /**
     * Name of the bill entity being operated on; it is set in addDefaultValidator and read by the
     * validator's query, so it must be assigned before validation runs.
     */
    private String billType;

    /**
     * Ids the service reported as failed, collected over every group of one run; a record listed
     * here keeps its archived state.
     */
    private List<Long> errids = new ArrayList<>(16);

    public static final int BATCHNUM = 1000;

    /**
     * Field keys loaded for the operation; ISARCHIVE and ARCHIVEBATCHCODE are the two fields the
     * reverse step writes back.
     */
    private static final String ID = "id";
    private static final String BILLID = "billid";
    private static final String VOUCHERNO = "voucherno";
    private static final String ISINTOPOOL = "isintopool";
    private static final String VOUCHERID = "voucherid";
    private static final String OPERATOR = "operator";
    private static final String XBRLURL = "xbrlurl";
    private static final String INTOPOOLDATE = "intopooldate";
    private static final String PERIOD = "period";
    private static final String FILEURL = "fileurl_tag";
    private static final String ISARCHIVE = "isarchive";
    private static final String ARCHIVEBATCHCODE = "archivebatchcode";
    private static final String BOOKDATE = "bookdate";
    private static final String ORG = "org";
    private static final String SEQNO = "seqno";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        fieldKeys.add(ID);
        fieldKeys.add(BILLID);
        fieldKeys.add(VOUCHERNO);
        fieldKeys.add(ISINTOPOOL);
        fieldKeys.add(VOUCHERID);
        fieldKeys.add(OPERATOR);
        fieldKeys.add(XBRLURL);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        fieldKeys.add(FILEURL);
        fieldKeys.add(ISARCHIVE);
        fieldKeys.add(BOOKDATE);
        fieldKeys.add(ORG);
        fieldKeys.add(BOOKDATE);
        fieldKeys.add(SEQNO);
        fieldKeys.add(FILEURL);
        fieldKeys.add(ARCHIVEBATCHCODE);
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        // Captured here because the anonymous validator needs the entity name to query the same
        // table.
        billType = billEntityType.getName();
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] exDatas = getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                // Collects the primary keys of all records in the operation, so one query decides
                // which of them are not archived.
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                List<Long> notarchiveids = getnotarchiveids(ReverseArchiveOpService.this.billType, pkIds);

                for (ExtendedDataEntity exData : exDatas) {
                    Long tempId = (Long) exData.getBillPkId();
                    Object billid = exData.getValue(BILLID);
                    // A record is rejected when the query returned its id, meaning its isarchive
                    // is "0"; e.g. of ids 1, 2 and 3 with only 2 stored as "0", only 2 gets the
                    // error.
                    if (notarchiveids.contains(tempId)) {
                        String err = String.format(ResManager.loadKDString("未归档，无需反归档。",
                                "ReverseArchiveOpService_0", "fi-evp-common"), billid);
                        addMessage(exData, err, ErrorLevel.Error);
                    }
                }
            }

            // Returns the ids among pkIds whose isarchive equals "0", read in one query of
            // billType; try-with-resources closes the data set.
            private List<Long> getnotarchiveids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                QFilter qFilter = new QFilter("isarchive", "=", "0");
                QFilter idFilter = new QFilter("id", "in", pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, "id", new QFilter[] { qFilter, idFilter }, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong("id"));
                    }
                }
                return ids;
            }
        });
        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        // Read once per run and passed to the service for each group; reverse converts it to a
        // string.
        Object archiveclass = SysConfigUtil.getString("archiveclass");
        // Groups the records into a two-level map; each inner group is reversed and logged on its
        // own, and each inner key must parse as a long or parseLong throws.
        Map<Long, Map<String, List<DynamicObject>>> tempdyns = ArchiveUtils.splitReversedata(dataEntities, this.billEntityType.getName());
        // One batch code for the whole run, so all records reversed together share it.
        String archivebatchcode = UUID.randomUUID().toString();
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : tempdyns.entrySet()) {
            Map<String, List<DynamicObject>> map = entry.getValue();
            for (Map.Entry<String, List<DynamicObject>> typeEntry : map.entrySet()) {
                Long templibraryid = Long.parseLong(typeEntry.getKey());
                List<DynamicObject> dyns = typeEntry.getValue();
                // Builds the summary log entry for this group; org number and name come from the
                // group's first record, so the group must not be empty.
                MainEntityType type = EntityMetadataCache.getDataEntityType("evp_archivelog");
                DynamicObject logEntity = type.createInstance();
                logEntity.set("username", RequestContext.get().getUserName());
                logEntity.set("opname", ResManager.loadKDString("反归档", "ReverseArchiveOpService_1", "fi-evp-common"));
                logEntity.set("opdesc", "reversearchive");
                logEntity.set("opdate", new Date());
                logEntity.set("orgnumber", dyns.get(0).get("org.number"));
                logEntity.set("orgname", dyns.get(0).get("org.name"));
                logEntity.set("archivedate", new Date());
                logEntity.set("allcount", dyns.size());
                // A new transaction holds this group's log writes: if saving the logs, the service
                // call or the detail save throws, the transaction is marked for rollback and the
                // exception propagates, ending the run.
                try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.ReverseArchiveOpService")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[] { logEntity });
                        // The id exists only after the save, and it links the detail log to this
                        // summary entry.
                        Long logid = logEntity.getLong("id");
                        ArchiveReturnVo returnVo = reverse(dyns, archiveclass);
                        // The detail log starts as a full success, with status "1" and a success
                        // count equal to the group size.
                        ArchiveDetailLogVo archiveDetailLogVo = new ArchiveDetailLogVo(logid,
                                ResManager.loadKDString("反归档", "ReverseArchiveOpService_1", "fi-evp-common"),
                                "reversearchive", dyns.get(0).getString("org.number"), this.billEntityType.getName(),
                                this.billEntityType.getDisplayName().toString(), "1", archivebatchcode, "", dyns.size(), dyns.size());
                        // Any failed id turns the detail into a partial failure; e.g. a group of
                        // 10 with 3 failed ids gets status "0", the service message and a success
                        // count of 7.
                        if ((returnVo.getErrids() != null) && (returnVo.getErrids().size() > 0)) {
                            this.errids.addAll(returnVo.getErrids());
                            archiveDetailLogVo.setStatus("0");
                            archiveDetailLogVo.setErrmsg(returnVo.getErrmsg());
                            archiveDetailLogVo.setSuccesscnt(dyns.size() - returnVo.getErrids().size());
                        }
                        ArchiveUtils.saveDetail(archiveDetailLogVo);
                    } catch (Exception ex) {
                        logger.error(ex);
                        txHandle.markRollback();
                        throw ex;
                    }
                }
                // Runs after the transaction closes, so the flag updates are outside the log
                // transaction; a record whose id is in errids, from this group or an earlier one,
                // keeps its archived state.
                for (DynamicObject dynamicObject : dyns) {
                    Long id = dynamicObject.getLong("id");
                    if (this.errids.contains(id)) {
                        continue;
                    }
                    dynamicObject.set(ISARCHIVE, "0");
                    dynamicObject.set(ARCHIVEBATCHCODE, archivebatchcode);
                }
                // Saves the whole array passed to the operation, not only this group.
                SaveServiceHelper.save(dataEntities);
            }
        }
    }

    /**
     * @param dyns         凭证数据
     * @param archiveclass 系统参数archiveclass的值
     * @return ArchiveReturnVo 凭证反归档返回的数据
     */
    private ArchiveReturnVo reverse(List<DynamicObject> dyns, Object archiveclass) {
        ReverseParamVo reverseParamVo = new ReverseParamVo();
        List<Long> ids = dyns.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Org, period and book month come from the first record only, so every record of a group
        // is expected to share them.
        DynamicObject dynamicObject = dyns.get(0);
        Long orgid = dynamicObject.getLong("org_id");
        String orgnumber = dynamicObject.getString("org.number");
        String orgname = dynamicObject.getString("org.name");
        Long period = null;
        String periodnumber = null;
        String periodname = null;
        // For evp_bkrs records no period is read, so the three period values stay null.
        if (!"evp_bkrs".equals(billEntityType.getName())) {
            period = dynamicObject.getLong("period_id");
            periodnumber = dynamicObject.getString("period.number");
            periodname = dynamicObject.getString("period.name");
        }
        reverseParamVo.setOrgid(orgid);
        reverseParamVo.setOrgname(orgname);
        reverseParamVo.setOrgnumber(orgnumber);
        reverseParamVo.setPeriodid(period);
        reverseParamVo.setPeriodname(periodname);
        reverseParamVo.setPeriodnumber(periodnumber);
        // Book month as six characters: a four-digit year, then a two-digit month.
        reverseParamVo.setYearandmonth(DateFomatUtils.format(dynamicObject.getDate("bookdate"), "yyyyMM"));
        // The ticket type is looked up by entity name; an entity missing from the map sends null.
        reverseParamVo.setTickettype(EVoucherModel.TICKETTYPEMAP.get(this.billEntityType.getName()));
        reverseParamVo.setIds(ids);
        ArchiveReturnVo returnVo = new ArchiveReturnVo();
        // On an exception the error is logged and the whole group is returned as failed, with the
        // exception's message, so the caller keeps every record of it archived.
        try {
            returnVo = InvokeBizQueryService.reversearchive(reverseParamVo, archiveclass.toString());
        } catch (Exception e) {
            logger.error(e);
            returnVo.setErrids(ids);
            returnVo.setErrmsg(e.getMessage());
        }
        return returnVo;
    }
}
