/*
 * Exercises moving source rows into and out of the pool through intopool and outpool. Pooling
 * copies voucher fields onto the row, stamps operator and date, and stores an XBRL file registered
 * as an attachment. Unpooling undoes these and deletes the file, and both operations refuse rows
 * in the wrong state. The operations also refuse entities or forms they don't serve, and the test
 * checks the tips they report. Each test starts with pooled voucher 801, with billid V1,
 * organisation 1 and period 3.
 */
package kd.fi.evp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.evp.opplugin.IntopoolOp;
import kd.fi.evp.opplugin.OutpoolOp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PoolTest extends EvpTestBase {
    /**
     * The attachment file service the operations upload to, used here to read the stored files
     * back.
     */
    private final FileService files = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    void voucher() {
        data("evp_voucher", "[{id:801,billid:'V1',voucherno:'记-1',org:1,period:3,bookdate:'2024-01-15',isintopool:true}]");
    }

    @Test
    void poolInStoresTheXbrlOfBillAndVoucher() throws IOException {
        // voucherid V1 matches the voucher's billid, which is how the row finds its voucher.
        data("evp_ordinvoice", "[{id:811,billid:'B811',voucherid:'V1',org:1,createdate:'2024-01-16 08:30:00'}]");
        assertEquals(Collections.singletonList(811L), op("intopool", "evp_ordinvoice", "[811]").getSuccessPkIds());
        DynamicObject row = row("evp_ordinvoice", 811);
        assertTrue(row.getBoolean("isintopool"));
        assertEquals("记-1", row.getString("voucherno"));
        assertEquals(3L, row.getLong("period_id"));
        // The voucher number and period come from voucher 801, and the operator is current user
        // 10.
        assertEquals(10L, row.getLong("operator_id"));
        assertNotNull(row.getDate("intopooldate"));
        String url = row.getString("xbrlurl");
        // The file name is the ordinary-invoice ticket type plus billid, as EVoucherModel builds
        // it.
        assertTrue(url.endsWith("/einv_ord_receiver_B811.xbrl"));
        String xbrl = new String(files.download(url), StandardCharsets.UTF_8);
        assertTrue(xbrl.contains("<billid>B811</billid>"));
        // createdate appears in the file as yyyy-MM-dd HH:mm:ss text.
        assertTrue(xbrl.contains("<RequestTime>2024-01-16 08:30:00</RequestTime>"));
        assertTrue(xbrl.contains("<NameOfAccountingEntity>示例公司</NameOfAccountingEntity>"));
        assertTrue(xbrl.contains("<InformationOfAccountingDocumentsTuple>"));
        // The attachment's finterid is the row's id as text.
        assertEquals("811", rows("bos_attachment", "ffileid", url).get(0).getString("finterid"));
    }

    @Test
    void poolInRefusesDeletedPooledAndVoucherlessRows() {
        data("evp_spclinvoice", "[{id:821,voucherid:'V1',isdelete:true},{id:822,voucherid:'V1',isintopool:true},{id:823,voucherid:'V9'}]");
        // Three rows, three reasons, in row order: deleted, already pooled, and voucher V9 not
        // found.
        assertEquals(Arrays.asList("已删除，操作失败。", "已入池，无需再重复入池。", "找不到关联的凭证，入池失败。"),
            errors(op("intopool", "evp_spclinvoice", "[821,822,823]")));
        assertFalse(row("evp_spclinvoice", 823).getBoolean("isintopool"));
    }

    @Test
    void poolOutRemovesTheXbrl() {
        data("evp_ordinvoice", "[{id:831,billid:'B831',voucherid:'V1',org:1}]");
        op("intopool", "evp_ordinvoice", "[831]");
        String url = row("evp_ordinvoice", 831).getString("xbrlurl");
        assertTrue(op("outpool", "evp_ordinvoice", "[831]").isSuccess());
        DynamicObject row = row("evp_ordinvoice", 831);
        assertFalse(row.getBoolean("isintopool"));
        assertEquals("", row.getString("xbrlurl"));
        assertNull(row.getDate("intopooldate"));
        assertEquals(0L, row.getLong("operator_id"));
        // Unpooling clears xbrlurl to "", the date to null and the operator to 0, but keeps the
        // voucher number.
        assertEquals("记-1", row.getString("voucherno"));
        assertTrue(rows("bos_attachment", "ffileid", url).isEmpty());
        // Both the attachment row and the stored file are gone.
        assertFalse(new File(files.getFileServiceExt().getRealPath(url)).exists());
    }

    @Test
    void poolOutRefusesArchivedAndUnpooledRows() {
        data("evp_ordinvoice", "[{id:841,isintopool:true,isarchive:true},{id:842}]");
        // An archived row can't be unpooled and stays in the pool.
        assertEquals(Arrays.asList("已归档，不可以反入池。", "未入池，不可以反入池。"), errors(op("outpool", "evp_ordinvoice", "[841,842]")));
        assertTrue(row("evp_ordinvoice", 841).getBoolean("isintopool"));
    }

    @Test
    void formOperationsRefuseWhatTheyDoNotServe() {
        // Each of these two entities refuses both operations, adding two tips per pass of the
        // loop.
        for (String entity : Arrays.asList("evp_bkrs", "evp_voucher")) {
            assertFalse(op("intopool", entity, "[801]").isSuccess());
            assertFalse(op("outpool", entity, "[801]").isSuccess());
        }
        assertFalse(op("archive", "evp_voucher", "[801]").isSuccess());
        assertFalse(op("reversearchive", "evp_voucher", "[801]").isSuccess());
        assertFalse(form(new IntopoolOp(), "bos_org", "intopool").isSuccess());
        assertFalse(form(new OutpoolOp(), "bos_org", "outpool").isSuccess());
        // A blank archive class makes reverse archive refuse before touching row 851.
        archiveClass(" ");
        data("evp_ordinvoice", "[{id:851,isarchive:true}]");
        assertFalse(op("reversearchive", "evp_ordinvoice", "[851]").isSuccess());
        // Tips in call order: two per loop entity, then archive and reverse archive on the
        // voucher, then the two form operations, then the blank-class message.
        assertEquals(Arrays.asList("所选单据默认已入池，无需进行入池操作。", "所选单据不支持反入池操作。",
            "所选单据默认已入池，无需进行入池操作。", "所选单据不支持反入池操作。", "只有需要上报的电子凭证类型才能进行归档操作。",
            "只有需要上报的电子凭证类型才能进行此操作。", "只有电子凭证池应用下的原始数据能进行入池操作。",
            "只有电子凭证池应用下的原始数据能进行反入池操作。", "请在配置参数中配置归档实现类。"), tips);
        assertTrue(row("evp_ordinvoice", 851).getBoolean("isarchive"));
    }

    @Test
    void pullXinghanDataRuns() {
        // The operation pullxinghandata on voucher 801 reports that row as its only success.
        assertEquals(Collections.singletonList(801L), op("pullxinghandata", "evp_voucher", "[801]").getSuccessPkIds());
    }
}
