/*
 * Builds JSON objects for vouchers and for source bills, keyed by billid, by querying the rows
 * whose billid is in the given set. It also turns JSON text into a UTF-8 XBRL instance document
 * with one element per key, recursing into nested objects.
 */
package kd.fi.evp.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成xbrl文件的数据
 */
public class BuildFileUtils {

    private static final String XBRL_NAMESPACE = "http://www.xbrl.org/2003/instance";

    /**
     * @param billids 凭证的billid
     * @return 凭证billid 对应 凭证json
     */
    public static Map<Object, JSONObject> getVoucherJson(Set<Object> billids) {
        Map<Object, JSONObject> returnmap = new HashMap<>(16);
        for (DynamicObject voucher : QueryServiceHelper.query("evp_voucher",
            "billid,voucherno,bookdate,org.uniformsocialcreditcode,org.name", new QFilter("billid", "in", billids).toArray())) {
            JSONObject json = new JSONObject();
            json.put("UnifiedSocialCreditCodeOfAccountingEntity", voucher.getString("org.uniformsocialcreditcode"));
            json.put("NameOfAccountingEntity", voucher.getString("org.name"));
            json.put("billid", voucher.getString("billid"));
            json.put("voucherno", voucher.getString("voucherno"));
            json.put("bookdate", DateFomatUtils.format(voucher.getDate("bookdate"), "yyyy-MM-dd"));
            // The map key is billid as the query returns it, while the JSON holds its string form,
            // so lookups must use the same value type.
            returnmap.put(voucher.get("billid"), json);
        }
        return returnmap;
    }

    /**
     * @param entity  原始数据实体
     * @param billids 原始数据的billid
     * @return billid 对应 原始单据json
     */
    public static Map<Object, JSONObject> getInvoiceJson(String entity, Set<Object> billids) {
        boolean bkrs = "evp_bkrs".equals(entity);
        Map<Object, JSONObject> returnmap = new HashMap<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(entity, "billid,billno,voucherno,bookdate,createdate"
            + (bkrs ? ",reconyear,reconmonth" : ""), new QFilter("billid", "in", billids).toArray())) {
            JSONObject json = new JSONObject();
            json.put("billid", bill.getString("billid"));
            json.put("billno", bill.getString("billno"));
            json.put("voucherno", bill.getString("voucherno"));
            json.put("bookdate", DateFomatUtils.format(bill.getDate("bookdate"), "yyyy-MM-dd"));
            // Unlike bookdate, this is kept as a Date rather than a formatted string, so its text
            // form depends on how this JSON is later serialized.
            json.put("RequestTime", bill.getDate("createdate"));
            if (bkrs) {
                json.put("reconyear", bill.getString("reconyear"));
                json.put("reconmonth", bill.getString("reconmonth"));
            }
            returnmap.put(bill.get("billid"), json);
        }
        return returnmap;
    }

    /**
     * @param json       单据json
     * @param ticketType 票据类型
     * @return xbrl实例文档，每个键一个元素，嵌套的对象为包含其元素的元素
     */
    public static byte[] json2Xbrl(String json, String ticketType) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The root element carries the XBRL instance namespace and takes the ticket type as its id
        // attribute.
        xml.append("<xbrl xmlns=\"").append(XBRL_NAMESPACE).append("\" id=\"").append(ticketType).append("\">");
        appendElements(xml, JSON.parseObject(json));
        xml.append("</xbrl>\n");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void appendElements(StringBuilder xml, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            // Each key is used directly as the element name, so keys must be valid XML names.
            xml.append('<').append(entry.getKey()).append('>');
            if (value instanceof JSONObject) {
                // A nested object becomes an element wrapping its own elements: {"T":{"a":1}}
                // gives <T><a>1</a></T>.
                appendElements(xml, (JSONObject) value);
            } else if (value != null) {
                // & is replaced first so that the entities added for < and > are not escaped
                // again: "a<b&c" becomes "a&lt;b&amp;c". A null value leaves an empty element.
                xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            xml.append("</").append(entry.getKey()).append('>');
        }
    }
}
