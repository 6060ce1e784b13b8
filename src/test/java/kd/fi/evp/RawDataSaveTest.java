/*
 * Runs the save operation on vouchers, received invoices and bank statements through both op and
 * api, then reads back the stored rows, the bos_attachment and evp_oridata_log rows and the stored
 * files to check what each save derived or refused. The invoice tests first store voucher V1
 * through voucher(), so that voucherid:'V1' can be resolved. Files uploaded before a save and
 * files written by a save are both read through the attachment file service held in a field.
 */
package kd.fi.evp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.FileUtils;

import org.junit.jupiter.api.Test;

class RawDataSaveTest extends EvpTestBase {
    /**
     * Used to upload source files before a save and to download what a save stored.
     */
    private final FileService files = FileServiceFactory.getAttachmentFileService();

    /**
     * Saves voucher V1 through api and returns its id. formSaveOfReceivedInvoice relies on its
     * voucherno '记-1' being copied onto the invoice.
     */
    private long voucher() {
        return id(api("save", "evp_voucher",
            "[{billid:'V1',voucherno:'记-1',org:1,booktype:4,bookdate:'2024-01-15',originsys:100000}]"));
    }

    @Test
    void formSaveOfReceivedInvoice() throws IOException {
        voucher();
        // The content arrives as a base64 data URL in basetext_tag, and filename has a folder
        // part. The assertions below show the stored file reads 'hello' under a URL ending in
        // /a.txt, so only the last segment of filename is kept.
        OperationResult result = op("save", "evp_ordinvoice", "[{voucherid:'V1',org:1,bookdate:'2024-01-15',"
            + "basetext_tag:'data:text/plain;base64,aGVsbG8=',filename:'dir/a.txt'}]");
        DynamicObject row = row("evp_ordinvoice", id(result));
        // Neither billid nor billno is given, so the save fills both from the row's own id.
        assertEquals(row.getString("id"), row.getString("billid"));
        assertEquals(row.getString("id"), row.getString("billno"));
        assertEquals("记-1", row.getString("voucherno"));
        // The save derives period_id 3 from bookdate 2024-01-15. Unlike a voucher, the invoice is
        // not pooled.
        assertEquals(3L, row.getLong("period_id"));
        assertFalse(row.getBoolean("isintopool"));
        String url = row.getString("fileurl_tag");
        assertTrue(url.endsWith("/a.txt"));
        assertEquals("hello", new String(files.download(url), StandardCharsets.UTF_8));
        // The uploaded file is registered in bos_attachment with finterid set to the invoice id.
        assertEquals(row.getString("id"), rows("bos_attachment", "ffileid", url).get(0).getString("finterid"));
        // The save writes a log row with status '1', opdesc 'add' for a new row, and successcnt 1
        // for the one saved row.
        DynamicObject log = rows("evp_oridata_log", "entitynumber", "evp_ordinvoice").get(0);
        assertEquals("1", log.getString("status"));
        assertEquals("add", log.getString("opdesc"));
        assertEquals(1, log.getInt("successcnt"));
    }

    @Test
    void apiSaveCopiesTheFilesItNames() throws IOException {
        voucher();
        // The three fileurl sources are a plain upload, a file already uploaded as an
        // evp_ordinvoice attachment, and an HTTP URL served by a local server.
        String plain = files.upload("/outside/b.pdf", new byte[] {1, 2});
        String attached = FileUtils.uploadFile(new byte[] {3}, "9", "evp_ordinvoice", "c.pdf");
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/d", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"d.txt\"");
            // The length 1 matches the single byte written next.
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(4);
            exchange.close();
        });
        server.start();
        String http = "http://localhost:" + server.getAddress().getPort() + "/d";
        OperationResult result;
        // The server is stopped in finally, so a failing save does not leave it running.
        try {
            result = api("save", "evp_ordinvoice", "[{id:601,billid:'B1',voucherid:'V1',org:1,originsys:100000,fileurl:'"
                + plain + ";" + attached + ";" + http + "'}]");
        } finally {
            server.stop(0);
        }
        assertEquals(Collections.singletonList(601L), result.getSuccessPkIds());
        DynamicObject row = row("evp_ordinvoice", 601);
        assertEquals("B1", row.getString("billid"));
        // After the save, fileurl is emptied and the resolved URLs are in fileurl_tag, in the
        // order they were listed.
        assertEquals("", row.getString("fileurl"));
        String[] urls = row.getString("fileurl_tag").split(";");
        assertEquals(3, urls.length);
        // The plain upload is copied to a new URL that keeps the name b.pdf. The attachment URL is
        // kept as it is. The HTTP file is named from its Content-Disposition header.
        assertTrue(urls[0].endsWith("/b.pdf") && !urls[0].equals(plain));
        assertArrayEquals(new byte[] {1, 2}, files.download(urls[0]));
        assertEquals(attached, urls[1]);
        assertTrue(urls[2].endsWith("/d.txt"));
        assertArrayEquals(new byte[] {4}, files.download(urls[2]));
        assertEquals(3, rows("bos_attachment", "finterid", 601).size());
        // filename starts with the first file's name followed by '-----'.
        assertTrue(row.getString("filename").startsWith("b.pdf-----"));

        // A fileurl that names no stored file does not fail the save; fileurl_tag is simply left
        // empty.
        assertTrue(api("save", "evp_ordinvoice", "[{id:603,billid:'B3',voucherid:'V1',org:1,fileurl:'/no/such.pdf'}]").isSuccess());
        assertEquals("", row("evp_ordinvoice", 603).getString("fileurl_tag"));
    }

    @Test
    void apiSaveOfAStoredRowIsRefusedUnlessItIsDeleted() {
        voucher();
        api("save", "evp_ordinvoice", "[{id:602,billid:'B2',voucherid:'V1',org:1}]");
        // Saving the stored id 602 again is an update, which the save refuses.
        OperationResult refused = api("save", "evp_ordinvoice", "[{id:602,billid:'B2',seqno:'2'}]");
        assertEquals(Collections.singletonList("不支持修改数据。"), errors(refused));
        // The refusal is logged with status '0' and opdesc 'update', and errmsg is prefixed with
        // the billId.
        DynamicObject log = rows("evp_oridata_log", "status", "0").get(0);
        assertEquals("update", log.getString("opdesc"));
        assertEquals("billId=B2:不支持修改数据。", log.getString("errmsg"));

        // Once the stored row is flagged isdelete, a save of the same id succeeds, clears the flag
        // and applies the new seqno.
        data("evp_ordinvoice", "[{id:602,isdelete:true}]");
        assertTrue(api("save", "evp_ordinvoice", "[{id:602,seqno:'2'}]").isSuccess());
        assertFalse(row("evp_ordinvoice", 602).getBoolean("isdelete"));
        assertEquals("2", row("evp_ordinvoice", 602).getString("seqno"));
    }

    @Test
    void voucherIsPooledAtOnceWithThePeriodOfItsBook() {
        // No billid is given; billno is taken from voucherno, and the voucher is pooled at once.
        DynamicObject row = row("evp_voucher", id(op("save", "evp_voucher",
            "[{voucherno:'记-2',org:1,booktype:4,bookdate:'2024-02-20'}]")));
        assertTrue(row.getBoolean("isintopool"));
        // The save derives period_id 8 and periodtype_id 2 from booktype 4 and bookdate
        // 2024-02-20, and sets operator_id to 10.
        assertEquals(8L, row.getLong("period_id"));
        assertEquals(2L, row.getLong("periodtype_id"));
        assertEquals("记-2", row.getString("billno"));
        assertEquals(10L, row.getLong("operator_id"));
    }

    @Test
    void voucherWithoutAPeriodIsRefused() {
        assertEquals(Collections.singletonList("该账簿没有期间类型。"),
            errors(op("save", "evp_voucher", "[{voucherno:'记-3',org:1,booktype:6,bookdate:'2024-01-20'}]")));
        // Each of the two rows fails with its own bookdate message.
        assertEquals(Arrays.asList("记账日期不合法，请检查。", "记账日期不合法。"), errors(api("save", "evp_voucher",
            "[{billid:'V4',org:1,booktype:4,bookdate:'2024-03-01'},{billid:'V5',org:1,booktype:99,bookdate:'2024-01-20'}]")));
        // No voucher row exists that is not flagged deleted, so none of the refused rows was
        // stored.
        assertTrue(rows("evp_voucher", "isdelete", "0").isEmpty());
    }

    @Test
    void bankStatementGetsItsDateAndXbrlAndIsPooled() throws IOException {
        // Only the year and month are given. The save sets recondate to the first day of that
        // month and copies it into bookdate.
        DynamicObject row = row("evp_bkrs", id(op("save", "evp_bkrs", "[{org:1,reconyear:'2024',reconmonth:'2'}]")));
        assertEquals("2024-02-01", DateFomatUtils.format(row.getDate("recondate"), "yyyy-MM-dd"));
        assertEquals(row.getDate("recondate"), row.getDate("bookdate"));
        assertTrue(row.getBoolean("isintopool"));
        // The save also writes an XBRL instance document at xbrlurl, holding reconyear and the
        // row's id as billid.
        String xbrl = new String(files.download(row.getString("xbrlurl")), StandardCharsets.UTF_8);
        assertTrue(xbrl.contains("<reconyear>2024</reconyear>") && xbrl.contains("<billid>" + row.getLong("id") + "</billid>"));
        assertTrue(xbrl.contains("xmlns=\"http://www.xbrl.org/2003/instance\""));
        assertEquals("", row.getString("fileurl_tag"));
    }

    @Test
    void rawDataValuesAreChecked() {
        // Each of the four rows breaks one rule: a two-digit year, month 13, a non-numeric month,
        // and content without a file name. Each row gives one error, in row order, and no row is
        // saved.
        OperationResult result = op("save", "evp_bkrs", "[{reconyear:'24',reconmonth:'1'},{reconyear:'2024',reconmonth:'13'},"
            + "{reconyear:'2024',reconmonth:'x'},{reconyear:'2024',reconmonth:'1',basetext_tag:'aGVsbG8='}]");
        assertEquals(Arrays.asList("请填写正确的对账单年份。", "请填写正确的对账单月份。", "请填写正确的对账单月份。", "请填写文件名。"),
            errors(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
