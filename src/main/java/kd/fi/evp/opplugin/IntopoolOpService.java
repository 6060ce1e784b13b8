/*
 * Puts selected source records into the pool. A validator checks each record first. Then each
 * record's source data and voucher data are merged into JSON, converted to XBRL and uploaded, and
 * the record is marked as pooled. The validator and executeOperate share state through instance
 * fields. addDefaultValidator sets billType, and the voucher lookup inside validation fills
 * voucherids, voucherIdVoucherNo and voucherIdAndPeriod, which executeOperate reads later.
 * Validation must therefore run on the same instance before executeOperate, or those maps are
 * empty when the records are built.
 */
package kd.fi.evp.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.common.util.BuildFileUtils;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.FileUtils;

public class IntopoolOpService extends EntityOperateService {

    /**
     * 记录日志 便于监控
     */
    private static final Log logger = LogFactory.getLog("evp.IntopoolOpService");

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 凭证id 凭证号 Map
     */
    private Map<Object, String> voucherIdVoucherNo = new HashMap<>(16);

    /**
     * Maps each voucher id to the period read from evp_voucher. It is filled by noVoucherids and
     * copied onto each record's period field in executeOperate.
     */
    private Map<Object, Long> voucherIdAndPeriod = new HashMap<>(16);

    /**
     * 凭证id
     */
    private List<Object> voucherids = new ArrayList<>();

    public static final int BATCHNUM = 1000;

    private static final String ID = "id";

    private static final String BILLID = "billid";

    private static final String VOUCHERNO = "voucherno";

    private static final String ISINTOPOOL = "isintopool";

    private static final String ISDELETE = "isdelete";

    private static final String VOUCHERID = "voucherid";

    private static final String OPERATOR = "operator";

    private static final String XBRLURL = "xbrlurl";

    private static final String INTOPOOLDATE = "intopooldate";

    private static final String PERIOD = "period";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // These are the fields read by the three checks or written by executeOperate, so they must
        // be loaded on the entities the operation receives.
        fieldKeys.add(ID);
        fieldKeys.add(BILLID);
        fieldKeys.add(VOUCHERNO);
        fieldKeys.add(ISINTOPOOL);
        fieldKeys.add(VOUCHERID);
        fieldKeys.add(OPERATOR);
        fieldKeys.add(XBRLURL);
        fieldKeys.add(INTOPOOLDATE);
        fieldKeys.add(PERIOD);
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(final List<AbstractValidator> validators) {
        // Captured here because executeOperate also uses billType to fetch the source JSON and to
        // look up the ticket type. It is set only when validators are added.
        billType = billEntityType.getName();
        AbstractValidator validatorHandler = new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] exDatas = getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                // Primary keys of all selected records, so each check runs as one batched query
                // instead of one query per record.
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                // 检查入池状态
                List<Long> isintopoolids = this.getIntopoolids(billType, pkIds);
                // 检查原始数据没有关联凭证
                List<Long> noVoucherids = this.noVoucherids(billType, pkIds);
                // 检查原始数据是否已经删除
                List<Long> deletedids = this.getDeletedids(billType, pkIds);
                // The three checks are independent, so one record can collect more than one Error
                // message.
                for (ExtendedDataEntity exData : exDatas) {
                    // The primary key is cast to Long so that contains matches the Long ids the
                    // queries return.
                    Long tempId = (Long) exData.getBillPkId();
                    Object billid = exData.getValue(BILLID);
                    // 已经删除
                    if (deletedids.contains(tempId)) {
                        String err = String.format(ResManager.loadKDString("已删除，操作失败。", "IntopoolOpService_0",
                                "fi-evp-common"), billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                    // 已经入池
                    if (isintopoolids.contains(tempId)) {
                        String err = String.format(
                                ResManager.loadKDString("已入池，无需再重复入池。", "IntopoolOpService_1", "fi-evp-common"),
                                billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                    if (noVoucherids.contains(tempId)) {
                        String err = String.format(
                                ResManager.loadKDString("找不到关联的凭证，入池失败。", "IntopoolOpService_2", "fi-evp-common"),
                                billid);
                        this.addMessage(exData, err, ErrorLevel.Error);
                    }
                }
            }

            /**
             * 获取已经入池的原始数据id
             */
            private List<Long> getIntopoolids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                // Returns only those selected ids whose isintopool flag equals the string "1".
                QFilter qFilter = new QFilter(ISINTOPOOL, QCP.equals, "1");
                QFilter idFilter = new QFilter(ID, QCP.in, pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] {qFilter, idFilter}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            /**
             * 获取已经删除的原始数据id
             */
            private List<Long> getDeletedids(String billType, List<Object> pkIds) {
                List<Long> ids = new ArrayList<>(16);
                QFilter qFilter = new QFilter(ISDELETE, QCP.equals, "1");
                QFilter idFilter = new QFilter(ID, QCP.in, pkIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType, ID,
                        new QFilter[] {qFilter, idFilter}, null)) {
                    for (Row row : ds) {
                        ids.add(row.getLong(ID));
                    }
                }
                return ids;
            }

            /**
             * 获取没有凭证的原始数据id
             */
            private List<Long> noVoucherids(String billType, List<Object> pkIds) {
                // Maps each non-deleted record id to its voucher id. Deleted records are left out,
                // so they get only the deletion error and not also the missing-voucher one.
                Map<Long, Object> billAndVoucher = new HashMap<>(16);
                QFilter idFilter = new QFilter(ID, QCP.in, pkIds);
                QFilter notDeletedFilter = new QFilter(ISDELETE, QCP.equals, "0");
                // 先查询原始数据的凭证id
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), billType,
                        "id,voucherid", new QFilter[] {idFilter, notDeletedFilter}, null)) {
                    for (Row row : ds) {
                        billAndVoucher.put(row.getLong(ID), row.get(VOUCHERID));
                    }
                }
                // 再根据凭证id查询凭证表
                QFilter voucherFilter = new QFilter(BILLID, QCP.in, billAndVoucher.values());
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "evp_voucher",
                        "id,billid,voucherno,period", new QFilter[] {voucherFilter, notDeletedFilter}, null)) {
                    for (Row row : ds) {
                        Object voucherid = row.get(BILLID);
                        // These writes are what executeOperate later reads. The voucher number and
                        // the period are both keyed by the voucher id stored on the source record.
                        voucherids.add(voucherid);
                        voucherIdVoucherNo.put(voucherid, row.getString(VOUCHERNO));
                        voucherIdAndPeriod.put(voucherid, row.getLong(PERIOD));
                    }
                }
                // 移除有凭证的原始数据id
                billAndVoucher.entrySet().removeIf(entry -> voucherids.contains(entry.getValue()));
                return new ArrayList<>(billAndVoucher.keySet());
            }
        };
        // 添加校验
        validators.add(validatorHandler);
        // The custom validator goes into the list before the superclass appends its default ones.
        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(final DynamicObject[] dynamicObjects) {
        // 凭证id 对应 凭证json
        Map<Object, JSONObject> voucherjson = BuildFileUtils.getVoucherJson(new HashSet<>(voucherids));
        List<DynamicObject> dyns = Arrays.asList(dynamicObjects);
        // Duplicate source ids collapse into one set entry, so each source JSON is fetched once,
        // keyed by that source id.
        Set<Object> sourceIds = dyns.stream().map(o -> o.get(BILLID)).collect(Collectors.toSet());
        // 原始单据的json数据
        Map<Object, JSONObject> returnJson = BuildFileUtils.getInvoiceJson(billType, sourceIds);
        // One timestamp is used for the whole batch, so every record pooled in this call gets the
        // same intopooldate.
        Date date = new Date();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 原始单据id
            Object billid = dynamicObject.get(BILLID);
            // 凭证id
            Object voucherid = dynamicObject.get(VOUCHERID);
            // 完整的原始单据分录数据的json
            JSONObject json = returnJson.get(billid);
            // vjson comes from the voucher JSON fetched for the vouchers found during validation.
            JSONObject vjson = voucherjson.get(voucherid);
            if (vjson == null) {
                logger.error("IntopoolOpService error billtype : {} billid : {}", billType, billid);
                // A record with no voucher JSON is logged and skipped. Its fields stay unchanged,
                // but it is still passed to the save at the end.
                continue;
            }
            JSONObject voucherPart = new JSONObject();
            voucherPart.put("UnifiedSocialCreditCodeOfAccountingEntity",
                    vjson.get("UnifiedSocialCreditCodeOfAccountingEntity"));
            voucherPart.put("NameOfAccountingEntity", vjson.get("NameOfAccountingEntity"));
            voucherPart.put("InformationOfAccountingDocumentsTuple", vjson);
            // The voucher's entity code, entity name and the whole voucher JSON are merged into
            // the source JSON, overwriting any keys of the same name already there.
            json.putAll(voucherPart);

            // The ticket type is looked up by bill type and selects both the XBRL conversion and
            // the file name.
            String ticketType = EVoucherModel.TICKETTYPEMAP.get(billType);
            // 收票类型的请求时间格式化
            if ("einv_ord_receiver".equals(ticketType) || "einv_spcl_receiver".equals(ticketType)) {
                // For the two receiver ticket types, RequestTime is rewritten as a formatted date
                // string before conversion.
                json.put("RequestTime",
                        DateFomatUtils.format(json.getDate("RequestTime"), "yyyy-MM-dd HH:mm:ss"));
            }
            byte[] xbrlbytes = BuildFileUtils.json2Xbrl(json.toJSONString(), ticketType);
            // The XBRL is uploaded under the record's id and bill type. The returned URL is stored
            // in xbrlurl, which OutpoolOpService later uses to delete the file.
            String xbrlurl = FileUtils.uploadFile(xbrlbytes, dynamicObject.getString(ID), billType,
                    EVoucherModel.createXBRLFilename(ticketType, json));
            // 修改数据
            dynamicObject.set(VOUCHERNO, voucherIdVoucherNo.get(voucherid));
            // Voucher number and period come from the maps filled during validation, keyed by this
            // record's voucher id.
            dynamicObject.set(PERIOD, voucherIdAndPeriod.get(voucherid));
            // The flag is set as the string "1", the same form the validator queries for.
            dynamicObject.set(ISINTOPOOL, "1");
            dynamicObject.set(INTOPOOLDATE, date);
            dynamicObject.set(OPERATOR, UserServiceHelper.getCurrentUserId());
            dynamicObject.set(XBRLURL, xbrlurl);
        }
        // All records are saved in one call after the loop, including any that were skipped.
        SaveServiceHelper.save(dynamicObjects);
    }

}
