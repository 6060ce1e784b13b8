/*
 * Checks the delete operation, which flags rows with isdelete instead of removing them. Deleting a
 * ticket also drops its attachment rows and stored files. Refusals come from archive, pool and
 * origin checks applied in a fixed order. Rows are stored directly with data(...), so each test
 * sets exactly the flags those checks read.
 */
package kd.fi.evp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.evp.common.util.FileUtils;

import org.junit.jupiter.api.Test;

class SoftDeleteTest extends EvpTestBase {

    @Test
    void ticketIsFlaggedAndItsFilesRemoved() {
        // uploadOriFile stores a real file, so the test can check afterwards that the file on disk
        // is gone.
        String file = FileUtils.uploadOriFile(new byte[] {1}, "701", "evp_ordinvoice", "a.txt", "9", "701");
        data("evp_ordinvoice", "[{id:701,billid:'701',originsys:9,fileurl_tag:'" + file + "'}]");
        assertTrue(op("delete", "evp_ordinvoice", "[701]").isSuccess());
        assertTrue(row("evp_ordinvoice", 701).getBoolean("isdelete"));
        assertTrue(rows("bos_attachment", "finterid", 701).isEmpty());
        assertFalse(new File(FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(file)).exists());
    }

    @Test
    void bankStatementIsRefusedOnlyWhenArchived() {
        // 711 is archived and 712 is pooled. Only 711 is refused; 712 is flagged deleted and taken
        // out of the pool.
        data("evp_bkrs", "[{id:711,isarchive:true},{id:712,isintopool:true,originsys:100000}]");
        OperationResult result = op("delete", "evp_bkrs", "[711,712]");
        assertEquals(Collections.singletonList("已归档，不可以删除。"), errors(result));
        assertTrue(row("evp_bkrs", 712).getBoolean("isdelete"));
        assertFalse(row("evp_bkrs", 712).getBoolean("isintopool"));
        assertFalse(row("evp_bkrs", 711).getBoolean("isdelete"));
    }

    @Test
    void ticketChecksComeInOrder() {
        data("evp_spclinvoice", "[{id:721,isarchive:true,isintopool:true,originsys:100000},"
            + "{id:722,isintopool:true,originsys:100000},{id:723,originsys:100000}]");
        // Each row gets only the first check it fails, in the order archived, pooled, then
        // originsys 100000. So 721, which is both archived and pooled, gets only the archive
        // message.
        assertEquals(Arrays.asList("已归档，不可以删除。", "已入池，不可以删除。", "来源于当前系统的数据，不可以删除，请通过关联凭证删除。"),
            errors(op("delete", "evp_spclinvoice", "[721,722,723]")));
        // None of the three refused rows was flagged.
        assertTrue(rows("evp_spclinvoice", "isdelete", "1").isEmpty());
    }

    @Test
    void voucherDeleteRunsTheDeleteOfItsLinkedTickets() {
        String file = FileUtils.uploadFile(new byte[] {1}, "731", "evp_ordinvoice", "a.txt");
        data("evp_voucher", "[{id:730,billid:'V730',voucherno:'记-30',originsys:100000}]");
        // The linked ticket is already flagged deleted but still has its attachment. Deleting
        // voucher 730 runs the ticket delete, which removes that attachment row.
        data("evp_ordinvoice", "[{id:731,billid:'T731',voucherid:'V730',originsys:9,isdelete:true,fileurl_tag:'" + file + "'}]");
        assertTrue(op("delete", "evp_voucher", "[730]").isSuccess());
        assertTrue(row("evp_voucher", 730).getBoolean("isdelete"));
        assertTrue(rows("bos_attachment", "finterid", 731).isEmpty());
    }

    @Test
    void voucherWithPooledOrOtherSystemTicketsIsRefused() {
        data("evp_voucher", "[{id:740,billid:'V740',voucherno:'记-40',originsys:100000},{id:741,billid:'V741',voucherno:'记-41'}]");
        data("evp_ordinvoice", "[{id:742,billid:'T742',voucherid:'V740',isintopool:true,originsys:9}]");
        data("evp_bkrs", "[{id:743,billid:'T743',voucherid:'V741',originsys:9}]");
        // 740 is refused because of a pooled linked invoice, and 741 because of a linked bank
        // statement with originsys 9. Each message names the voucher number, the ticket entity and
        // the ticket billids.
        assertEquals(Arrays.asList("凭证:“记-40”已关联入池数据:收票普通发票:“[T742]” ，不能删除。",
            "凭证:“记-41”已关联来源于非当前系统的票据:银行对账单:“[T743]” ，不可以删除，请先删除关联票据。"),
            errors(op("delete", "evp_voucher", "[740,741]")));
    }
}
