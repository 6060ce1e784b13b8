/*
 * Archives pooled evidence rows of the current entity type by passing them to an archive class
 * named in system configuration, then marking the accepted rows as archived. A validator first
 * rejects rows that are already archived or not yet in the pool. executeOperate takes one of two
 * paths. A page run archives the whole selection in one call and adds its failure count to a
 * distributed cache keyed by the page id. Any other run splits the rows into groups, writes an
 * evp_archivelog header per group in its own transaction and archives each group against that
 * header. executedyns makes the archive call, writes the detail log, saves the row status and
 * records rejected ids in the shared errids list.
 */
package kd.fi.evp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.evp.model.ArchiveParamDetail;
import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.cache.CacheHelper;
import kd.fi.evp.common.cache.CacheModule;
import kd.fi.evp.common.cache.DistributeCache;
import kd.fi.evp.common.util.ArchiveUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.SysConfigUtil;
import kd.fi.evp.entity.ArchiveDetailLogVo;

/**
 * @description：归档
 */
public class ArchivepoolOpService extends EntityOperateService {

    private static final Log logger = LogFactory.getLog(ArchivepoolOpService.class);

    /**
     * Carries the outcome of page runs. Keys are the pageid option value plus the suffix errorCnt,
     * isFinish or errorMsg, and every value is stored as a string.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.export);
    /**
     * Entity name, set in addDefaultValidator so that the validator's queries run against the same
     * entity as the operation.
     */
    private String billType;
    /**
     * Ids that the archive class rejected. The list lives as long as this instance, so it grows
     * with every executedyns call, and each later call also leaves unmarked any id rejected
     * earlier.
     */
    private List<Long> errids = new ArrayList();

    public static final int BATCHNUM = 1000;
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
    private static final String ISDELETE = "isdelete";
    private static final String ORG = "org";
    private static final String BOOKDATE = "bookdate";
    private static final String SEQNO = "seqno";
    private static final String ARCHIVEBATCHCODE = "archivebatchcode";

    /**
     * Loads the fields that the validator, executedyns and buildDetails read from the entities.
     * isdelete is used only in query filters and is not loaded here.
     */
    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        fieldKeys.add(ID);
        fieldKeys.add(BILLID);
        fieldKeys.add(VOUCHERNO);
        fieldKeys.add(ISINTOPOOL);
        fieldKeys.add(VOUCHERID);
        fieldKeys.add(OPERATOR);
        fieldKeys.add(XBRLURL);
        fieldKeys.add(PERIOD);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        fieldKeys.add(ORG);
        fieldKeys.add(BOOKDATE);
        fieldKeys.add(SEQNO);
        fieldKeys.add(FILEURL);
        fieldKeys.add(ARCHIVEBATCHCODE);
        fieldKeys.add(ISARCHIVE);
        super.preparePropertys(fieldKeys);
    }

    /**
     * Adds a validator ahead of the platform defaults. It reads the archive and pool flags from
     * the database by primary key, ignores deleted rows, and can give one row both errors.
     */
    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        // Has to be set here, before validate runs, because the inner queries take the entity name
        // from this field.
        billType = billEntityType.getName();
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] exDatas = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                //已归档
                List<Long> archivedids = this.getArchivedids(billType, pkIds);
                //未入池
                List<Long> notPoolids = this.getnotPoolids(billType, pkIds);
                for (ExtendedDataEntity exData : exDatas) {
                    // The primary key is cast to Long, so this entity's key must be a long id. It
                    // is then matched against the query results with contains.
                    Long tempId = (Long) exData.getBillPkId();
                    Object billid = exData.getValue(BILLID);
                    if (archivedids.contains(tempId)) {
                        String err = String.format(ResManager.loadKDString("已归档，无需再归档。",
                            "ArchivepoolOpService_3", "fi-evp-common"), billid);
                        addMessage(exData, err, ErrorLevel.Error);
                    }
                    if (notPoolids.contains(tempId)) {
                        String err = String.format(ResManager.loadKDString("只有已入池的数据才能归档。",
                            "ArchivepoolOpService_2", "fi-evp-common"), billid);
                        addMessage(exData, err, ErrorLevel.Error);
                    }
                }
            }

            // Returns the ids in pkIds whose isarchive is 1 and isdelete is 0. An id with no such
            // row is simply left out.
            private List<Long> getArchivedids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<Long>(16);
                QFilter qFilter = new QFilter(ISARCHIVE, "=", "1");
                QFilter qFilter1 = new QFilter(ISDELETE, "=", "0");
                QFilter idFilter = new QFilter(ID, "in", pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                    new QFilter[] {qFilter, idFilter,qFilter1}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            // Same query shape as getArchivedids, but selects the non-deleted rows still flagged
            // isintopool 0.
            private List<Long> getnotPoolids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<Long>(16);
                QFilter qFilter = new QFilter(ISINTOPOOL, "=", "0");
                QFilter qFilter1 = new QFilter(ISDELETE, "=", "0");
                QFilter idFilter = new QFilter(ID, "in", pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                    new QFilter[] {qFilter, idFilter, qFilter1}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }
        });

        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        // executedyns reads dataEntities[0], so an empty selection must return before that call.
        if (dataEntities.length == 0) {
            return;
        }
        OperateOption option = this.getOption();
        try {
            // A caller that sets isfrompage gets the single-batch path. Its failures are reported
            // through the cache, not by throwing.
            if (option.containsVariable("isfrompage")) {
                //来自页面
                executedyns(dataEntities);
                // The new count is added to any earlier count for the same page: a stored "2" plus
                // 3 new rejected ids gives "5".
                if (errids.size() > 0) {
                    if (cache.get(option.getVariableValue("pageid") + "errorCnt") != null) {
                        int errcnt = Integer.parseInt(cache.get(option.getVariableValue("pageid") + "errorCnt"));
                        errcnt += errids.size();
                        cache.put(option.getVariableValue("pageid") + "errorCnt", errcnt + "");
                    } else {
                        cache.put(option.getVariableValue("pageid") + "errorCnt", errids.size() + "");
                    }
                }
            } else {

                //生成归档log的id
                //自定义事务处理，事务自动关闭，异常时自动回滚事务
                List<List<DynamicObject>> lists = ArchiveUtils.splitdata(dataEntities, billEntityType.getName());
                // Each group gets its own log header. The header id is written to the option as
                // archivelogid, and executedyns reads it as the parent of its detail log.
                for (List<DynamicObject> dynamicObjects : lists) {
                    // The header is saved in a new transaction that closes before executedyns
                    // runs, so the header stays even if archiving the group fails afterwards.
                    try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.ArchivepoolOpService")) {
                        try {

                            MainEntityType type = EntityMetadataCache.getDataEntityType("evp_archivelog");
                            DynamicObject logEntity = type.createInstance();
                            logEntity.set("username", RequestContext.get().getUserName());
                            logEntity.set("opname", ResManager.loadKDString("归档", "ArchiveUtils",
                                "fi-evp-common"));
                            logEntity.set("opdesc", "archive");
                            logEntity.set("opdate", new Date());
                            // The organisation number and name come from the first row of the
                            // group.
                            logEntity.set("orgnumber", dynamicObjects.get(0).get("org.number"));
                            logEntity.set("orgname", dynamicObjects.get(0).get("org.name"));
                            logEntity.set("archivedate", new Date());
                            logEntity.set("allcount", dynamicObjects.size());
                            SaveServiceHelper.save(new DynamicObject[] {logEntity});
                            option.setVariableValue("archivelogid", Long.toString(logEntity.getLong("id")));
                        } catch (Exception e) {
                            logger.error("archiveevp error : " + e);
                            txHandle.markRollback();
                            throw e;
                        }
                    }
                    // If this throws, earlier groups stay archived and saved, and the exception
                    // goes to the outer catch, which stops the remaining groups.
                    executedyns(dynamicObjects.toArray(new DynamicObject[0]));

                }

            }
        } catch (Exception e) {
            // Every exception ends here. A page run records it as isFinish and errorMsg; any other
            // run rethrows it, so the operation fails.
            logger.error("archiveevp executeOperate error : " + e);
            if (option.containsVariable("isfrompage")) {
                cache.put(option.getVariableValue("pageid") + "isFinish", "true");
                cache.put(option.getVariableValue("pageid") + "errorMsg", "" + e);
            } else {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Archives one batch. Preconditions: dataEntities is not empty, and the option holds a numeric
     * archivelogid. The page path creates no header, so its caller must supply that variable.
     */
    private void executedyns(DynamicObject[] dataEntities) throws Exception {

        //生成归档批次号
        String archivebatchcode = UUID.randomUUID().toString();
        DynamicObject dynamicObject = dataEntities[0];
        Long orgid = dynamicObject.getLong("org_id"); // 会计主体id
        String orgnumber = dynamicObject.getString("org.number"); // 会计主体number
        String orgname = dynamicObject.getString("org.name"); // 会计主体name
        Long period = null; // 期间id
        String periodnumber = null; // 期间number
        String periodname = null; // 期间name
        // evp_bkrs rows have no period, so for that entity the request's period fields stay null.
        if (!"evp_bkrs".equals(billEntityType.getName())) {
            period = dynamicObject.getLong("period_id"); // 期间id
            periodnumber = dynamicObject.getString("period.number"); // 期间number
            periodname = dynamicObject.getString("period.name"); // 期间name
        }

        // A blank configured class name fails the call before any transaction is opened.
        Object archiveclass = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isBlank(archiveclass)) {
            throw new KDBizException(ResManager.loadKDString("请在配置参数中配置归档实现类。",
                "ArchivepoolOpService_5", "fi-evp-common"));
        }

        // 获取调用业务方接口的参数对象
        ArchiveParamVo archiveParamVo =
            new ArchiveParamVo(orgid, orgnumber, orgname, period, periodnumber, periodname,
                DateFomatUtils.format(dynamicObject.getDate(BOOKDATE), "yyyyMM"),
                EVoucherModel.TICKETTYPEMAP.get(billEntityType.getName()), null);

        // The details carry per-row fields. The request values built above come from the first
        // row, including the yyyyMM month of its bookdate, and apply to the whole batch; the
        // ticket type is looked up by entity name.
        List<ArchiveParamDetail> details = buildDetails(dataEntities);

        // The archive call and the detail log share one new transaction. Any exception marks it
        // for rollback and is rethrown, so no row status is changed.
        try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.ArchivepoolOpService")) {
            try {
                archiveParamVo.setDetails(details);
                ArchiveReturnVo archiveReturnVo =
                    InvokeBizQueryService.archive(archiveParamVo, archiveclass.toString());
                // Long.parseLong throws if archivelogid is absent or not numeric.
                Long parentid = Long.parseLong(getOption().getVariableValue("archivelogid"));
                // The detail log starts as status 1, with every row counted both in the total and
                // as a success.
                ArchiveDetailLogVo archiveDetailLogVo =
                    new ArchiveDetailLogVo(parentid, ResManager.loadKDString("归档",
                        "ArchivepoolOpService_0", "fi-evp-common"), "archive", orgnumber,
                        billEntityType.getName(), billEntityType.getDisplayName().toString(), "1",
                        archivebatchcode, "", dataEntities.length, dataEntities.length);
                // Rejected ids lower the result: with 10 rows and 3 rejected ids, the status
                // becomes 0 and successcnt becomes 7, while the total stays 10.
                if (archiveReturnVo.getErrids() != null && archiveReturnVo.getErrids().size() > 0) {
                    errids.addAll(archiveReturnVo.getErrids());
                    //以上处理失败要提示用户
                    archiveDetailLogVo.setStatus("0");
                    archiveDetailLogVo.setErrmsg(archiveReturnVo.getErrmsg());
                    archiveDetailLogVo
                        .setSuccesscnt(dataEntities.length - archiveReturnVo.getErrids().size());
                }

                ArchiveUtils.saveDetail(archiveDetailLogVo);
            } catch (Exception e) {
                logger.error("executedyns error : " + e);
                txHandle.markRollback();
                throw e;
            }

        }

        //将单据更是归档状态，归档批次号
        for (DynamicObject dyn : dataEntities) {
            // A row whose id is in errids, from this call or an earlier one, keeps its flags.
            // Every other row gets isarchive 1 and this call's batch code.
            Long id = dyn.getLong(ID);
            if (!errids.contains(id)) { //没有问题的更改状态
                dyn.set(ISARCHIVE, "1");
                dyn.set(ARCHIVEBATCHCODE, archivebatchcode);
            }
        }

        // Runs after the archive transaction has closed, so if this save fails, the archive result
        // and detail log stay committed while the rows are left unchanged.
        SaveServiceHelper.save(dataEntities);

    }

    /**
     * Builds one request detail per row, in input order. The linked vouchers' book dates are
     * fetched from evp_voucher in a single query over all voucherids.
     */
    private List<ArchiveParamDetail> buildDetails(DynamicObject[] dataEntities) {
        List<ArchiveParamDetail> list = new ArrayList<>(16);

        List<Object> voucherids =
            Arrays.asList(dataEntities).stream().map(o -> o.get("voucherid")).collect(Collectors.toList());
        // Maps an evp_voucher billid to its yyyy-MM-dd book date. A voucherid with no matching
        // voucher leaves bookdate null in its detail.
        Map<Object, String> dateMap = new HashMap<>(16);
        DynamicObjectCollection dyns = QueryServiceHelper.query("evp_voucher",
            "billid, bookdate", new QFilter("billid", "in", voucherids).toArray());
        for (DynamicObject dynamicObject : dyns) {
            dateMap.put(dynamicObject.get("billid"),
                DateFomatUtils.format(dynamicObject.getDate("bookdate"), "yyyy-MM-dd"));
        }
        for (DynamicObject dynamicObject : dataEntities) {
            ArchiveParamDetail archiveParamDetail = new ArchiveParamDetail();
            archiveParamDetail.setId(dynamicObject.getLong(ID));
            archiveParamDetail.setBillid(dynamicObject.get(BILLID));
            // billno is filled from seqno.
            archiveParamDetail.setBillno(dynamicObject.getString(SEQNO));
            archiveParamDetail.setVoucherno(dynamicObject.getString(VOUCHERNO));
            archiveParamDetail.setBilldate(
                DateFomatUtils.format(dynamicObject.getDate(BOOKDATE), "yyyy-MM-dd"));
            archiveParamDetail.setXbrlurl(dynamicObject.getString(XBRLURL));
            archiveParamDetail.setFileurl(dynamicObject.getString(FILEURL));
            archiveParamDetail.setVoucherid(dynamicObject.get(VOUCHERID));
            // billdate holds the row's own bookdate, while bookdate holds the date of the linked
            // voucher.
            archiveParamDetail.setBookdate(dateMap.get(dynamicObject.get(VOUCHERID)));
            list.add(archiveParamDetail);
        }
        return list;
    }

    /**
     * Builds a failed result with one FatalError entry that is marked to be shown. The message is
     * set only when errorMsg is not null.
     */
    private OperationResult createErrorResult(String errorMsg) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.FatalError);
        if (errorMsg != null)
            errorInfo.setMessage(errorMsg);
        result.addErrorInfo(errorInfo);
        result.setShowMessage(true);
        return result;
    }
}
