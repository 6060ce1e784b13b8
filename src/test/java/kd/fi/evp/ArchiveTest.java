/*
 * Exercises archive and reverse archive on ordinary invoices through the registered operations.
 * Rows are grouped by organisation and period, each group gets one batch code, an archive log and
 * a detail log, and rows in the wrong state are refused with fixed messages. The tests also cover
 * the configured archive class being blank or unknown, and runs started from a page, which report
 * into the export cache instead of failing. Each test seeds its rows with data and checks the
 * stored rows afterwards.
 */
package kd.fi.evp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.evp.common.cache.CacheHelper;
import kd.fi.evp.common.cache.CacheModule;
import kd.fi.evp.common.cache.DistributeCache;

import org.junit.jupiter.api.Test;

class ArchiveTest extends EvpTestBase {
    /**
     * A row ready to archive: organisation 1, period 3, pooled, with an XBRL path. Tests derive
     * variants by text replacement, such as period 8 for a second group or an empty xbrlurl.
     */
    private static final String POOLED = "org:1,period:3,isintopool:true,xbrlurl:'/x.xbrl',bookdate:'2024-01-15'";

    private static boolean archived(long id) {
        return row("evp_ordinvoice", id).getBoolean("isarchive");
    }

    private static DynamicObject detail(String opdesc) {
        // Takes the first detail log whose opdesc matches, so it suits tests that write a single
        // log of that kind.
        return rows("evp_archivedetaillog", "opdesc", opdesc).get(0);
    }

    @Test
    void archiveLogsEachGroupOfOrgAndPeriod() {
        // 901 and 902 share organisation 1 and period 3, while 903 is in period 8, so the run
        // forms two groups.
        data("evp_ordinvoice", "[{id:901," + POOLED + "},{id:902," + POOLED + "},{id:903," + POOLED.replace("period:3", "period:8") + "}]");
        assertEquals(Arrays.asList(901L, 902L, 903L), op("archive", "evp_ordinvoice", "[901,902,903]").getSuccessPkIds());
        assertTrue(archived(901) && archived(902) && archived(903));
        String batch = row("evp_ordinvoice", 901).getString("archivebatchcode");
        assertEquals(batch, row("evp_ordinvoice", 902).getString("archivebatchcode"));
        // Rows in the same group share a batch code and rows in different groups don't.
        assertNotEquals(batch, row("evp_ordinvoice", 903).getString("archivebatchcode"));
        List<DynamicObject> logs = rows("evp_archivelog", "opdesc", "archive");
        // Logs come in group order: the two-row group first, then the one-row group.
        assertEquals(2, logs.get(0).getInt("allcount"));
        assertEquals(1, logs.get(1).getInt("allcount"));
        assertEquals("示例公司", logs.get(0).getString("orgname"));
        DynamicObject detail = rows("evp_archivedetaillog", "archivebatchcode", batch).get(0);
        assertEquals("1", detail.getString("status"));
        assertEquals(2, detail.getInt("successcnt"));
        // The detail log points at the archive log of its own group.
        assertEquals(logs.get(0).getLong("id"), detail.getLong("parentid"));
    }

    @Test
    void archiveRefusesArchivedAndUnpooledRows() {
        data("evp_ordinvoice", "[{id:911,isintopool:true,isarchive:true},{id:912}]");
        // 911 is already archived and 912 is not pooled; the messages come in row order.
        assertEquals(Arrays.asList("已归档，无需再归档。", "只有已入池的数据才能归档。"), errors(op("archive", "evp_ordinvoice", "[911,912]")));
        assertFalse(archived(912));
    }

    @Test
    void rowsTheArchiveServiceRefusesAreLeftUnchanged() {
        // 922 differs only by an empty xbrlurl. The run archives 921, leaves 922 untouched, marks
        // the group "0" with one success, and names 922 in the error message.
        data("evp_ordinvoice", "[{id:921," + POOLED + "},{id:922," + POOLED.replace("/x.xbrl", "") + "}]");
        op("archive", "evp_ordinvoice", "[921,922]");
        assertTrue(archived(921));
        assertFalse(archived(922));
        assertEquals("", row("evp_ordinvoice", 922).getString("archivebatchcode"));
        DynamicObject detail = detail("archive");
        assertEquals("0", detail.getString("status"));
        assertEquals(1, detail.getInt("successcnt"));
        assertTrue(detail.getString("errmsg").contains("922"));
    }

    @Test
    void pageRunsPutTheirErrorsInTheCache() {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.export);
        data("evp_ordinvoice", "[{id:931,org:1,isintopool:true},{id:932,org:1,isintopool:true}]");
        // With isfrompage, pageid and archivelogid set, errors go to cache keys prefixed by the
        // page id, and errorCnt accumulates across runs on the same page: 1, then 2.
        op("archive", "evp_ordinvoice", "[931]", "isfrompage", "1", "pageid", "p93", "archivelogid", "5");
        assertEquals("1", cache.get("p93errorCnt"));
        op("archive", "evp_ordinvoice", "[932]", "isfrompage", "1", "pageid", "p93", "archivelogid", "5");
        assertEquals("2", cache.get("p93errorCnt"));

        data("evp_ordinvoice", "[{id:933," + POOLED + "}]");
        archiveClass("");
        // With a blank archive class, a page run still records isFinish "true" and puts the
        // configuration message into errorMsg; the row stays unarchived.
        op("archive", "evp_ordinvoice", "[933]", "isfrompage", "1", "pageid", "p933", "archivelogid", "5");
        assertEquals("true", cache.get("p933isFinish"));
        assertTrue(cache.get("p933errorMsg").contains("请在配置参数中配置归档实现类。"));
        assertFalse(archived(933));
    }

    @Test
    void archiveThatFailsOutsideAPageFailsTheOperation() {
        data("evp_ordinvoice", "[{id:935," + POOLED + "}]");
        archiveClass("");
        // Without the page options, the same missing class fails the whole operation, with the
        // message as its only error.
        OperationResult result = op("archive", "evp_ordinvoice", "[935]");
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("请在配置参数中配置归档实现类。"), errors(result));
        assertFalse(archived(935));
    }

    @Test
    void reverseArchiveTakesRowsBackOut() {
        data("evp_ordinvoice", "[{id:941," + POOLED + "}]");
        op("archive", "evp_ordinvoice", "[941]");
        assertEquals(Collections.singletonList(941L), op("reversearchive", "evp_ordinvoice", "[941]").getSuccessPkIds());
        assertFalse(archived(941));
        assertEquals("1", detail("reversearchive").getString("status"));
        // The reverse detail log carries the batch code left on the row.
        assertEquals(row("evp_ordinvoice", 941).getString("archivebatchcode"), detail("reversearchive").getString("archivebatchcode"));
        assertEquals(1, rows("evp_archivelog", "opdesc", "reversearchive").size());
    }

    @Test
    void reverseArchiveRefusesUnarchivedRowsAndKeepsFailedOnes() {
        data("evp_ordinvoice", "[{id:951,org:1,period:3,isarchive:true},{id:952}]");
        // Only 952, which is not archived, is refused with a message; 951 passes that check, but
        // its group fails, stays archived and is named in errmsg.
        OperationResult result = op("reversearchive", "evp_ordinvoice", "[951,952]");
        assertEquals(Collections.singletonList("未归档，无需反归档。"), errors(result));
        assertTrue(archived(951));
        assertEquals("0", detail("reversearchive").getString("status"));
        assertTrue(detail("reversearchive").getString("errmsg").contains("951"));
    }

    @Test
    void reverseArchiveCallThatFailsKeepsTheGroupArchived() {
        data("evp_ordinvoice", "[{id:961," + POOLED + "},{id:962," + POOLED + "}]");
        op("archive", "evp_ordinvoice", "[961,962]");
        // An unknown class makes every reverse-archive call fail, so both rows stay archived,
        // successcnt is 0 and errmsg is the class name.
        archiveClass("no.such.ArchiveClass");
        op("reversearchive", "evp_ordinvoice", "[961,962]");
        assertTrue(archived(961) && archived(962));
        DynamicObject detail = detail("reversearchive");
        assertEquals("0", detail.getString("status"));
        assertEquals(0, detail.getInt("successcnt"));
        assertEquals("no.such.ArchiveClass", detail.getString("errmsg"));
    }
}
