/*
 * Saves original-data records of several entity types, validating them first and then stamping
 * defaults, ids, periods and stored files before the platform writes them. The `initialize` method
 * and the validator record shared state in option variables: `ishandle` (data source), `opdate`,
 * `opdesc` (`add` or `update`) and `batchcode`. The transaction hooks read that state later in the
 * operation. Before the transaction, rows get their creator and date defaults, a derived period or
 * voucher number, and file content uploaded from base64 or from URL lists. After the transaction,
 * bank statement rows get a regenerated XBRL file, and rows from manual entry get their attachment
 * URLs written back. The return hook then inserts one log record summarising the whole call.
 */
package kd.fi.evp.opplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.util.AccountingSysUtil;
import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.FileUtils;
import kd.fi.evp.entity.Attach;

import org.apache.commons.io.FilenameUtils;

// 原始数据保存服务
public class BaseOriginDataSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by the validator, the transaction hooks and the return hook; several failures, such
     * as file downloads and the log insert, are written here instead of being rethrown.
     */
    private static Log logger = LogFactory.getLog(BaseOriginDataSaveOp.class);
    // 常量-数据来源类型
    private static final String ISHANDLE = "ishandle";
    // 常量-主键
    private static final String ID = "id";
    // 常量-是否入池
    private static final String ISINTOPOOL = "isintopool";
    // 常量-文件base64
    private static final String BASETEXT_TAG = "basetext_tag";
    // 常量-文件名
    private static final String FILENAME = "filename";
    // 常量-文件链接
    private static final String FILEURL_TAG = "fileurl_tag";
    // 常量-文件链接
    private static final String FILEURL = "fileurl";
    // 常量-是否删除
    private static final String ISDELETE = "isdelete";
    // 常量-创建时间
    private static final String CREATEDATE = "createdate";
    // 常量-入池时间
    private static final String INTOPOOLDATE = "intopooldate";
    // 常量-创建人
    private static final String CREATOR = "creator";
    // 常量-行号
    private static final String SEQNO = "seqno";
    // 常量-来源系统标识
    private static final String ORIGINSYS = "originsys";
    // 常量-单据标识
    private static final String BILLID = "billid";
    // 常量-凭证标识
    private static final String VOUCHERID = "voucherid";
    // 常量-操作人
    private static final String OPERATOR = "operator";
    // xbrl文件链接
    private static final String XBRLURL = "xbrlurl";
    // 常量-核算组织ID
    private static final String ORG = "org";

    // 常量-账簿类型
    private static final String BOOKTYPE = "booktype";
    // 常量-期间类型
    private static final String PERIODTYPE = "periodtype";
    // 常量-记账日期
    private static final String BOOKDATE = "bookdate";
    //常量-期间
    private static final String PERIOD = "period";
    //常量-单据编号
    private static final String BILLNO = "billno";

    /**
     * Registers the fields that the validator and transaction hooks read or set, so they are
     * loaded with each data entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(BASETEXT_TAG);
        e.getFieldKeys().add(FILENAME);
        e.getFieldKeys().add(FILEURL);
        e.getFieldKeys().add(FILEURL_TAG);
        e.getFieldKeys().add(ISINTOPOOL);
        e.getFieldKeys().add(ISDELETE);
        e.getFieldKeys().add(CREATEDATE);
        e.getFieldKeys().add(CREATOR);
        e.getFieldKeys().add(SEQNO);
        e.getFieldKeys().add(BASETEXT_TAG);
        e.getFieldKeys().add(ORIGINSYS);
        e.getFieldKeys().add(BILLID);
        e.getFieldKeys().add(VOUCHERID);
        e.getFieldKeys().add(ORG);
        e.getFieldKeys().add(BOOKTYPE);
        e.getFieldKeys().add(PERIODTYPE);
        e.getFieldKeys().add(BOOKDATE);
        e.getFieldKeys().add(PERIOD);
        e.getFieldKeys().add(BILLNO);

    }

    /**
     * Runs before validation, so the API marker set here takes priority over the manual-entry
     * default that the validator applies only when the variable is still absent.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // A present open-API service context is what marks the whole call as API-sourced.
        if (ServiceApiContext.getContext() != null) {
            getOption().setVariableValue(ISHANDLE, DataFromType.API.getValue());
        }
        // The start time is kept as text in the option and parsed back with the same pattern in
        // onReturnOperation to fill the log's opdate.
        getOption().setVariableValue("opdate", DateFomatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
    }


    /**
     * Registers one anonymous validator that first records operation metadata from the first
     * entity, then checks every row by entity type.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 注册并执行校验器
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 记录操作类型
                if (e.getDataEntities().length > 0) {
                    // A call without the API marker is treated as manual addition; this value
                    // later decides whether stored rows may be changed, whether ids are
                    // regenerated and which file path runs.
                    if (!getOption().containsVariable(ISHANDLE)) {
                        getOption().setVariableValue(ISHANDLE, DataFromType.ADD.getValue());
                    }
                    // Only the first entity supplies batchcode and decides whether the whole batch
                    // is logged as add or update, so a mixed batch is reported by its first row.
                    DynamicObject firstRow = e.getDataEntities()[0];
                    boolean fromDatabase = firstRow.getDataEntityState().getFromDatabase();
                    String batchcode = firstRow.getString("batchcode");
                    getOption().setVariableValue("batchcode", batchcode);
                    if (fromDatabase) {
                        getOption().setVariableValue("opdesc", "update");
                    } else {
                        getOption().setVariableValue("opdesc", "add");
                    }
                }
                // The entity key chooses which type-specific check runs below.
                String entity = getEntityKey();
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    // billno mirrors billid from the start; beforeExecuteOperationTransaction sets
                    // it again and, for vouchers, replaces it with voucherno.
                    dataEntity.getDataEntity().set(BILLNO, dataEntity.getDataEntity().getString("billid"));
                    boolean isdelete = dataEntity.getDataEntity().getBoolean(ISDELETE);
                    boolean frombase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
                    // Stored rows not flagged deleted are rejected unless the source is manual
                    // addition; for example an API call resaving a stored row with isdelete false
                    // gets the error and skips the value checks through continue.
                    if (frombase && !isdelete && !DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE))) {
                        String mString = ResManager.loadKDString("不支持修改数据。", "BaseOriginDataSaveOp_8", "fi-evp-common");
                        addMessage(dataEntity, mString, ErrorLevel.Error);
                        continue;
                    }
                    // 校验值
                    if ("evp_voucher".equals(entity)) {
                        // Vouchers only get the period checks and never the filename check below.
                        checkVoucherParam(dataEntity);
                    } else {
                        if ("evp_bkrs".equals(entity)) {
                            // Bank reconciliation rows get the year and month checks and then
                            // still fall through to the filename check.
                            checkBkrsParam(dataEntity);
                        }

                        String base64 = dataEntity.getDataEntity().getString(BASETEXT_TAG);
                        // A filename is required only with base64 content, because
                        // beforeExecuteOperationTransaction uploads that content under this name.
                        if (StringUtils.isNotBlank(base64)) {
                            String filename = dataEntity.getDataEntity().getString("filename");
                            if (StringUtils.isBlank(filename)) {
                                String mString = ResManager.loadKDString("请填写文件名。", "BaseOriginDataSaveOp_2", "fi-evp-common");
                                addMessage(dataEntity, mString, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }


            // API calls must yield a nonzero period from the book date, while manual entries only
            // need the matching account book to carry a period type.
            private void checkVoucherParam(ExtendedDataEntity dataEntity) {
                Long orgid = dataEntity.getDataEntity().getLong(ORG + "_id");
                Long booktypeid = dataEntity.getDataEntity().getLong(BOOKTYPE + "_id");
                QFilter orgF = new QFilter("org", "=", orgid);
                QFilter typeB = new QFilter("bookstype", "=", booktypeid);
                // The API branch computes the period now, so a bad book date is reported during
                // validation instead of failing later in writePeriod.
                if (DataFromType.API.getValue().equals(getOption().getVariableValue(ISHANDLE))) {
                    Long periodtypeid = dataEntity.getDataEntity().getLong(PERIODTYPE + "_id");
                    Date bookdate = dataEntity.getDataEntity().getDate(BOOKDATE);
                    String billid = dataEntity.getDataEntity().getString(BILLID);
                    Long period = 0L;
                    try {
                        // A zero period type means the caller sent none, so the one on the account
                        // book for this org and book type is used.
                        if (periodtypeid == 0L) {
                            DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod," + "periodtype,startperiod", new QFilter[]{orgF, typeB});
                            periodtypeid = dyn.getLong("periodtype");
                            period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
                        } else {
                            // 接口传了期间类型
                            period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
                        }

                        // Null or zero means the book date maps to no period of that type; only
                        // this row gets an error and the other rows are still checked.
                        if (period == null || period == 0L) {
                            logger.error("voucher : {}, bookdate illegal {}", billid, bookdate);
                            String mString = ResManager.loadKDString("记账日期不合法，请检查。", "BaseOriginDataSaveOp_7", "fi-evp-common");
                            addMessage(dataEntity, mString, ErrorLevel.Error);
                        }
                    } catch (Exception e) {
                        // Any exception from the account book lookup or the period calculation
                        // becomes a row-level error instead of stopping validation.
                        logger.error("voucher : {}, bookdate illegal {}", billid, e);
                        String mString = ResManager.loadKDString("记账日期不合法。", "BaseOriginDataSaveOp_6", "fi-evp-common");
                        addMessage(dataEntity, mString, ErrorLevel.Error);
                    }
                } else {
                    //界面录入需要检查 账簿是否有默认的期间类型
                    DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod," + "periodtype,startperiod", new QFilter[]{orgF, typeB});
                    // Manual entry depends on the account book's period type, since writePeriod
                    // falls back to it when the row has none.
                    if (dyn == null || dyn.getLong("periodtype") == 0) {
                        String mString = ResManager.loadKDString("该账簿没有期间类型。", "BaseOriginDataSaveOp_9", "fi-evp-common");
                        addMessage(dataEntity, mString, ErrorLevel.Error);
                    }
                }
            }

            // Both problems can be reported for the same row, because the year check does not
            // return early.
            private void checkBkrsParam(ExtendedDataEntity dataEntity) {
                String year = dataEntity.getDataEntity().getString("reconyear");
                String month = dataEntity.getDataEntity().getString("reconmonth");
                String regex = "\\d{4}";
                // Pattern.matches needs the whole string to match, so "2024" passes while "24" or
                // "2024a" fails.
                boolean matches = Pattern.matches(regex, year);
                if (!matches) {
                    String mString = ResManager.loadKDString("请填写正确的对账单年份。", "BaseOriginDataSaveOp_4", "fi-evp-common");
                    addMessage(dataEntity, mString, ErrorLevel.Error);
                }
                try {
                    // Leading zeros are accepted: "03" parses to 3 and passes, while "13" is out
                    // of range and "Mar" fails to parse; both give the same month message.
                    int imonth = Integer.parseInt(month);
                    if (imonth > 12 || imonth < 1) {
                        String mString = ResManager.loadKDString("请填写正确的对账单月份。", "BaseOriginDataSaveOp_5", "fi-evp-common");
                        addMessage(dataEntity, mString, ErrorLevel.Error);
                    }
                } catch (Exception ex) {
                    String mString = ResManager.loadKDString("请填写正确的对账单月份。", "BaseOriginDataSaveOp_5", "fi-evp-common");
                    addMessage(dataEntity, mString, ErrorLevel.Error);
                }
            }
        });


        super.onAddValidators(e);

    }

    /**
     * Builds and inserts one evp_oridata_log record per operation call, covering all entities of
     * the batch.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Everything is wrapped so a logging failure only reaches the logger and never changes the
        // operation result.
        try {
            OperationResult operationResult = e.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            MainEntityType logEntityType = MetadataServiceHelper.getDataEntityType("evp_oridata_log");
            DynamicObject logEntity = new DynamicObject(logEntityType);
            logEntity.set("username", RequestContext.get().getUserName());
            logEntity.set("opname", ResManager.loadKDString("保存", "BaseOriginDataSaveOp_1", "fi-evp-common"));
            // opdesc and batchcode stay null when the validator saw no entities.
            String opdesc = getOption().getVariableValue("opdesc");
            logEntity.set("opdesc", opdesc);
            String opdate = getOption().getVariableValue("opdate");
            Date opDate = DateFomatUtils.stringToDate(opdate, "yyyy-MM-dd HH:mm:ss");
            logEntity.set("opdate", opDate);
            logEntity.set("endtime", new Date());
            // recordcnt is the total number of bills in the call, and successcnt counts only the
            // keys that were saved.
            logEntity.set("recordcnt", operationResult.getBillCount());
            logEntity.set("successcnt", successPkIds.size());
            logEntity.set("entitynumber", billEntityType.getName());
            logEntity.set("entityname", billEntityType.getDisplayName().getLocaleValue());
            String batchcode = getOption().getVariableValue("batchcode");
            logEntity.set("batchcode", batchcode);

            if (operationResult.isSuccess()) {
                logEntity.set("status", "1");
            } else {
                logEntity.set("status", "0");

                // Errors are grouped by primary key so each failing bill yields one line; two
                // messages "A" and "B" on a bill titled X become "billId=X:AB".
                List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
                Map<Object, List<IOperateInfo>>
                        billErrorGroup = errorList.stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue));
                List<String> errorInfos = new ArrayList<>(billErrorGroup.size());

                for (Map.Entry<Object, List<IOperateInfo>> billErrorList : billErrorGroup.entrySet()) {
                    List<IOperateInfo> bills = billErrorList.getValue();
                    if (bills == null || bills.size() == 0) {
                        continue;
                    }
                    StringBuilder errorBuilder = new StringBuilder();
                    String billTitle = bills.get(0).getTitle();
                    errorBuilder.append("billId=").append(billTitle).append(":");
                    for (IOperateInfo opInfo : billErrorList.getValue()) {
                        errorBuilder.append(opInfo.getMessage());
                    }
                    errorInfos.add(errorBuilder.toString());
                }
                String join = String.join("\r\n", errorInfos);
                // The joined text is cut to its first 1000 characters before storing.
                join = join.length() > 1000 ? join.substring(0, 1000) : join;
                logEntity.set("errmsg", join);
            }
            // The log goes through LogORM as a separate insert, apart from the business data save.
            LogORM.create().insert(Collections.singletonList(logEntity));
        } catch (Throwable ex) {
            logger.error("日志记录失败", ex);
        }
    }

    /**
     * Prepares every row before the save transaction; per-type work depends on the option
     * variables recorded during validation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dyns = e.getDataEntities();
        Date date = new Date();
        long uid = UserServiceHelper.getCurrentUserId();
        // isadd comes from the first entity's state recorded in the validator, so it applies to
        // the whole batch.
        boolean isadd = "add".equals(getOption().getVariableValue("opdesc"));

        // 查询关联凭证信息
        Map<String, DynamicObject> voucherNos = getVoucherFields(dyns);
        // The voucher lookup above was done once for the batch, so this loop only reads from that
        // map.
        for (DynamicObject dynamicObject : dyns) {

            // 新增方式的单据，需要重写ID。原始表id确认唯一；
            if (DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE)) && isadd) {
                // Only new rows from manual addition get a fresh global id, and billid gets the
                // same value, so id equals billid for those rows.
                Long id = DBServiceHelper.genGlobalLongId();
                dynamicObject.set(ID, id);
                dynamicObject.set(BILLID, id);
            }
            // 单据编号统一功能。billno
            dynamicObject.set(BILLNO, dynamicObject.get(BILLID));

            // Every row, stored or new, is reset to not deleted and gets the current time and user
            // as creator.
            dynamicObject.set(ISDELETE, "0");
            dynamicObject.set(CREATEDATE, date);
            dynamicObject.set(CREATOR + "_id", uid);
            // Rows default to not in the pool; only vouchers are put into the pool immediately
            // below.
            dynamicObject.set(ISINTOPOOL, "0");
            if ("evp_voucher".equals(billEntityType.getName())) {
                dynamicObject.set(ISINTOPOOL, "1");
                dynamicObject.set(INTOPOOLDATE, date);
                dynamicObject.set(OPERATOR + "_id", uid);
                dynamicObject.set(CREATOR + "_id", uid);
                // Vouchers use their voucher number as billno, replacing the billid copied just
                // above.
                dynamicObject.set(BILLNO, dynamicObject.getString("voucherno"));
                // The period is derived only when the row has none, for instance from a manual
                // entry or an API call that sent no period.
                if (dynamicObject.get(PERIOD) == null || dynamicObject.getLong(PERIOD + "_id") == 0L) {
                    writePeriod(dynamicObject);
                }
            } else {
                if ("evp_bkrs".equals(billEntityType.getName())) {
                    // The whole entity array is passed, so every reconciliation row gets its dates
                    // and defaults from this call.
                    buildrecondate(e.getDataEntities());
                } else {
                    // 设置voucherno 字段
                    String voucherid = dynamicObject.getString("voucherid");
                    // Other types copy voucherno and period from the linked undeleted voucher; a
                    // voucherid with no match leaves both fields unchanged.
                    if (StringUtils.isNotEmpty(voucherid)) {
                        DynamicObject vDyn = voucherNos.get(voucherid);
                        if (vDyn != null) {
                            dynamicObject.set("voucherno", vDyn.getString("voucherno"));
                            dynamicObject.set(PERIOD + "_id", vDyn.getLong("period"));
                        }
                    }
                }

                // 二进制写入文件服务
                String base64 = dynamicObject.getString(BASETEXT_TAG);
                String filename = dynamicObject.getString(FILENAME);
                String originsys = dynamicObject.getString(ORIGINSYS);
                String billid = dynamicObject.getString(BILLID);
                //文件1/如果有，写入附件
                if (StringUtils.isNotBlank(base64)) {
                    // A data-URL prefix is dropped: for "data:application/pdf;base64,AAAA" only
                    // "AAAA" is decoded.
                    if (base64.contains(",")) {
                        base64 = base64.split(",")[1];
                    }
                    byte[] bytes = FileUtils.Base64toByte(base64);
                    //获取真实文件名
                    String url = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID), billEntityType.getName(), FilenameUtils.getName(filename), originsys, billid);
                    dynamicObject.set(FILEURL_TAG, url);
                } else if (!DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE))) {
                    writeFileUrl(dynamicObject);
                }

            }

        }

    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    /**
     * Runs after the save, so the rows already have their final ids when files and attachments are
     * linked to them.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Bank statement rows get their XBRL file regenerated after every save.
        if ("evp_bkrs".equals(billEntityType.getName())) {
            writeBkrsXbrl(e.getDataEntities());
        }

        // 回写附件链接（排除xbrl文件）
        if (DataFromType.ADD.getValue().equals(getOption().getVariableValue(ISHANDLE)) && !"evp_voucher".equals(billEntityType.getName())) {
            DynamicObject[] dyns = e.getDataEntities();
            List<Long> ids = new ArrayList<>(16);
            List<String> xbrls = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dyns) {
                Long id = dynamicObject.getLong(ID);
                ids.add(id);
                // XBRL URLs are collected across the whole batch, so an attachment matching any
                // row's xbrlurl is left out of every row.
                xbrls.add(dynamicObject.getString(XBRLURL));
            }
            Map<Long, List<Attach>> attachmap = FileUtils.getIdAndAttacheFiles(billEntityType.getName(), new HashSet<>(ids));
            for (DynamicObject dynamicObject : dyns) {
                Long id = dynamicObject.getLong(ID);
                if (attachmap.containsKey(id)) {
                    List<Attach> attachs = attachmap.get(id);
                    attachs.removeIf(attach -> xbrls.contains(attach.getUrl()));

                    StringBuilder fileBuilder = new StringBuilder();
                    for (Attach attach : attachs) {
                        fileBuilder.append(attach.getUrl()).append(";");
                    }
                    // URLs are joined with ';' and the trailing separator is cut, so u1 and u2
                    // give "u1;u2"; a row with no remaining attachments keeps its earlier
                    // fileurl_tag.
                    if (StringUtils.isNotBlank(fileBuilder)) {
                        dynamicObject.set(FILEURL_TAG, fileBuilder.substring(0, fileBuilder.length() - 1));
                    }
                }
            }
            // A separate update is needed because the operation's own save has already finished.
            SaveServiceHelper.update(dyns);
        }

    }

    /**
     * Replaces each bank statement's XBRL file: it deletes the old attachment rows and files,
     * builds JSON per billid, converts it to XBRL, uploads it and saves the new URL with the pool
     * flags.
     */
    private void writeBkrsXbrl(DynamicObject[] dataEntities) {
        //删除旧的xbrl，重新生成并回写 xbrlurl
        List<DynamicObject> dyns = Arrays.asList(dataEntities);
        Date date = new Date();
        // The JSON is keyed by billid, and the loop below looks it up with the same key.
        Set<Object> sourceIds = dyns.stream().map(o -> o.get(BILLID)).collect(Collectors.toSet());
        List<String> oldxbrlurls = dyns.stream().map(o -> o.getString(XBRLURL)).collect(Collectors.toList());
        //删除旧的xbrlurl
        QFilter qFilter = new QFilter("fbilltype", "=", "evp_bkrs");
        // Only attachment rows of evp_bkrs whose file id is one of the old XBRL URLs are matched.
        qFilter.and(new QFilter("ffileid", "in", oldxbrlurls));

        //生成数据
        Map<Object, JSONObject> returnJson = BuildFileUtils.getInvoiceJson("evp_bkrs", sourceIds);

        // 加入事务 保证删除文件的一致性
        try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.base.BaseOriginDataSaveOp.writeBkrsXbrl")) {
            try {
                DeleteServiceHelper.delete("bos_attachment", new QFilter[]{qFilter});
                //  删除文件服务的
                FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                for (String string : oldxbrlurls) {
                    // Per-file delete errors are only logged, so one missing file neither stops
                    // the other deletions nor rolls back the attachment rows.
                    try {
                        attachmentFileService.delete(string);
                    } catch (Exception deleteError) {
                        logger.error(deleteError);
                    }

                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }


        for (DynamicObject dynamicObject : dataEntities) {
            Object billid = dynamicObject.get(BILLID);
            JSONObject json = returnJson.get(billid);
            //组装ticket 名称
            String ticketType = EVoucherModel.TICKETTYPEMAP.get("evp_bkrs");
            byte[] xbrlbytes = BuildFileUtils.json2Xbrl(json.toJSONString(), ticketType);
            //上传文件
            String xbrlurl = FileUtils.uploadFile(xbrlbytes, dynamicObject.getString(ID), "evp_bkrs",
                    EVoucherModel.createXBRLFilename(ticketType, json));
            // A regenerated statement counts as entered into the pool at this time.
            dynamicObject.set(ISINTOPOOL, "1");
            dynamicObject.set(INTOPOOLDATE, date);
            dynamicObject.set(OPERATOR, UserServiceHelper.getCurrentUserId());
            dynamicObject.set(XBRLURL, xbrlurl);
        }
        // Persists the new URLs and pool flags, because this runs after the main save.
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * Fills the period type and period from the book date; when the row has no period type, the
     * account book's type is used through a cached lookup.
     */
    private void writePeriod(DynamicObject dynamicObject) {
        Long orgid = dynamicObject.getLong(ORG + "_id");
        Long booktypeid = dynamicObject.getLong(BOOKTYPE + "_id");
        Long periodtypeid = dynamicObject.getLong(PERIODTYPE + "_id");
        Date bookdate = dynamicObject.getDate(BOOKDATE);
        Long period = 0L;
        if (periodtypeid == 0) {
            QFilter orgF = new QFilter("org", "=", orgid);
            QFilter typeB = new QFilter("bookstype", "=", booktypeid);
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", new QFilter[]{orgF,
                    typeB});
            //   接口未传periodtype，需要获取账簿的期间类型
            periodtypeid = dyn.getDynamicObject(PERIODTYPE).getLong("id");
            period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
        } else {
            period = AccountingSysUtil.getPeriodByDate(periodtypeid, bookdate);
        }

        dynamicObject.set(PERIODTYPE + "_id", periodtypeid);
        dynamicObject.set(PERIOD + "_id", period);
    }

    /**
     * 对账单的特定逻辑
     */
    private void buildrecondate(DynamicObject[] dyns) {
        // One timestamp and user serve all rows of the call.
        Date date = new Date();
        Long uid = UserServiceHelper.getCurrentUserId();
        for (DynamicObject dynamicObject : dyns) {
            String year = dynamicObject.getString("reconyear");
            String month = dynamicObject.getString("reconmonth");
            // Year and month strings are joined before parsing: reconyear "2024" and reconmonth
            // "03" give "202403", which is parsed with the pattern yyyyMM.
            dynamicObject.set("recondate", DateFomatUtils.stringToDate(year + month, "yyyyMM"));
            dynamicObject.set("bookdate", DateFomatUtils.stringToDate(year + month, "yyyyMM"));
            dynamicObject.set(ISDELETE, "0");
            dynamicObject.set(CREATEDATE, date);
            dynamicObject.set(CREATOR + "_id", uid);
        }
    }

    /**
     * Resolves each ';'-separated fileurl entry into a stored file; http URLs and other paths are
     * downloaded and re-uploaded, while known attachment file ids are relinked to this bill.
     */
    private void writeFileUrl(DynamicObject dynamicObject) {
        Date date = new Date();
        // The origin system id is passed as text to the upload helper.
        String originsys = dynamicObject.getString(ORIGINSYS + "_id");
        String billid = dynamicObject.getString(BILLID);
        String fileurl = dynamicObject.getString(FILEURL);
        // A real id is assigned first, because uploads and new attachment rows are linked to it.
        if (dynamicObject.getLong(ID) == 0) {
            dynamicObject.set(ID, DBServiceHelper.genGlobalLongId());
        }
        byte[] bytes = null;
        //处理flieurl
        if (StringUtils.isNotBlank(fileurl)) {

            StringBuilder urlBuild = new StringBuilder();
            StringBuilder nameBuild = new StringBuilder();
            // 以;拆分
            List<String> fileurls = Arrays.asList(fileurl.split(";"));
            // One query fetches existing attachment rows for all entries, keyed by file id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_attachment",
                    "fattachmentname," + "fextname," + "fcreatemen,fcreatetime,fattachmentsize,finterid," + "fbilltype," +
                            "ffileid,fattachmentpanel,id", (new QFilter("ffileid", "in", fileurls)).toArray());
            Map<String, DynamicObject> existMap = new HashMap<>(16);
            for (DynamicObject o : dynamicObjects) {
                existMap.put(o.getString("ffileid"), o);
            }
            logger.info("origin fileurl:{}", fileurls);
            for (String url : fileurls) {
                // Reset for every entry, so bytes from the previous entry are never uploaded
                // again.
                bytes = null;
                // For http URLs, the name comes from the response header; a failed download skips
                // the entry in both lists.
                if (url.startsWith("http")) {
                    //如果以http 开头 下载存储后得url
                    try {
                        bytes = FileUtils.downLoadAnyUrl(url);
                    } catch (IOException ioe) {
                        logger.error(ioe);
                    }
                    String fileName = getFileName(url);
                    if (bytes != null) {
                        String attachurl = FileUtils.uploadOriFile(bytes, dynamicObject.getString(ID),
                                billEntityType.getName(), fileName, originsys, billid);
                        urlBuild.append(attachurl).append(";");
                        nameBuild.append(fileName).append("-----");
                    }
                } else if (existMap.containsKey(url)) {
                    //附件服务中是否存在
                    DynamicObject dyn = existMap.get(url);
                    MainEntityType type = EntityMetadataCache.getDataEntityType("bos_attachment");
                    DynamicObject temp = new DynamicObject(type);
                    // Each relink runs in its own transaction; on failure it is rolled back and
                    // the exception ends the whole call.
                    try (TXHandle txHandle = TX.requiresNew("kd.fi.evp.opplugin.base.BaseOriginDataSaveOp")) {
                        try {
                            temp.set("fattachmentname", dyn.getString("fattachmentname"));

                            temp.set("fextname", dyn.getString("fextname"));

                            temp.set("fnumber", AttachmentServiceHelper.generateUid());

                            temp.set("fcreatemen", UserServiceHelper.getCurrentUserId());

                            temp.set("fcreatetime", date);

                            temp.set("fattachmentsize", dyn.getString("fattachmentsize"));

                            temp.set("finterid", dynamicObject.getString("id"));

                            temp.set("fbilltype", billEntityType.getName());

                            temp.set("ffileid", dyn.getString("ffileid"));

                            temp.set("fattachmentpanel", "attachmentpanel");
                            temp.set("id", DBServiceHelper.genGlobalLongId());

                            SaveServiceHelper.save(new DynamicObject[]{temp});
                            //获取真实路径
                            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                            String realurl = attachmentFileService.getFileServiceExt().getRealPath(dyn.getString("ffileid"));
                            // The URL list keeps the file id, while the name list gets the file's
                            // real path.
                            urlBuild.append(dyn.getString("ffileid")).append(";");
                            nameBuild.append(realurl).append("-----");
                        } catch (Exception ex) {
                            logger.error(ex);
                            txHandle.markRollback();
                            throw ex;
                        }
                    }
                } else {
                    //其他以附件服务唯一标识保存
                    try {
                        bytes = FileUtils.downLoadHttpsFile(url);
                    } catch (IOException io) {
                        logger.error(io);
                    }
                    //获取文件真实路径
                    if (bytes != null) {
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        String realurl = attachmentFileService.getFileServiceExt().getRealPath(url);
                        String attachurl = FileUtils.uploadOriFile(bytes, dynamicObject.getString("id"),
                                billEntityType.getName(), FilenameUtils.getName(realurl), originsys, billid);
                        logger.info("realurl:{}", attachmentFileService.getFileServiceExt().getRealPath(attachurl));
                        urlBuild.append(attachurl).append(";");
                        nameBuild.append(FilenameUtils.getName(realurl)).append("-----");
                    }

                }
            }
            // Removes the trailing ';' from the URL list.
            String finalurl = urlBuild.length() > 0 ? urlBuild.substring(0, urlBuild.length() - 1) : "";
            // Removes the trailing five-character separator, so names "a.pdf" and "b.pdf" give
            // "a.pdf-----b.pdf".
            String finalfilename = nameBuild.length() > 0 ? nameBuild.substring(0, nameBuild.length() - 5) : "";
            logger.info("finalurl:{}, finalfilename:{}", finalurl, finalfilename);
            if (finalfilename.length() > 2000) {
                finalfilename = finalfilename.substring(0, 2000);
            }
            // fileurl is cleared once consumed, and the resolved URLs move to fileurl_tag.
            dynamicObject.set(FILEURL, "");
            dynamicObject.set(FILEURL_TAG, finalurl);
            dynamicObject.set(FILENAME, finalfilename);
        }
    }

    /**
     * Returns the header-supplied name for http URLs, the base name otherwise, and an empty string
     * when the header does not yield a name.
     */
    private String getFileName(String urlStr) {
        String fileName = "";
        if (urlStr.startsWith("http")) {
            URLConnection urlConnection = null;
            try {
                URL url = new URL(urlStr);
                urlConnection = url.openConnection();
                // 从 content-disposition 响应头中解析文件名
                Pattern pattern = Pattern.compile(".*filename=\"?([^\"]+)\"?.*$");
                // Reading the header makes the connection send its request; an absent header ends
                // in the catch, so the result stays empty.
                Matcher matcher = pattern.matcher(urlConnection.getHeaderField("content-disposition"));
                if (matcher.matches()) {
                    fileName = matcher.group(1);
                    logger.info(String.format(ResManager.loadKDString("正则匹配到的文件名：%1$s。", "BaseOriginDataSaveOp_10",
                            "fi-evp-common"), fileName));
                } else {
                    logger.error(String.format(ResManager.loadKDString("正则匹配不到的文件名，URL：%1$s。",
                            "BaseOriginDataSaveOp_11", "fi-evp-common"), urlStr));
                }
            } catch (Exception e) {
                logger.error(String.format(ResManager.loadKDString("通过http开头的地址获取文件名失败，URL：%1$s。",
                        "BaseOriginDataSaveOp_12", "fi-evp-common"), urlStr), e);
            } finally {
                // Disconnects only HTTP connections, whether or not the name was found.
                if (urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }

        } else {
            // Non-http input keeps only its last path segment.
            fileName = FilenameUtils.getName(urlStr);
        }
        return fileName;
    }

    /**
     * Maps the billid of each undeleted evp_voucher that the batch's voucherid values reference to
     * its billid, voucherno and period row.
     */
    private Map<String, DynamicObject> getVoucherFields(DynamicObject[] dyns) {
        Map<String, DynamicObject> returnMap = new HashMap<>(16);
        List<String> voucherids = Arrays.asList(dyns).stream().map(dyn -> dyn.getString(VOUCHERID)).collect(Collectors.toList());
        // Blank voucher ids are removed before building the filter.
        voucherids.removeIf(voucherid -> StringUtils.isEmpty(voucherid));
        QFilter qFilter = new QFilter(BILLID, "in", voucherids);
        qFilter.and(new QFilter("isdelete", "=", "0"));
        // The query runs only when at least one voucher id remains; otherwise an empty map is
        // returned.
        if (voucherids.size() > 0) {
            DynamicObjectCollection voucherDyns = QueryServiceHelper.query("evp_voucher", "billid, voucherno," +
                    " period", qFilter.toArray());
            for (DynamicObject voucherDyn : voucherDyns) {
                // Keyed by billid, so duplicate voucher rows overwrite earlier ones and the last
                // one wins.
                returnMap.put(voucherDyn.getString(BILLID), voucherDyn);
            }
        }
        return returnMap;
    }

}
