/*
 * Checks save and delete on origin systems and on settings. It covers editing a saved system,
 * deleting a new system while the preset CURRENT system with id 100000 is refused, the rule that a
 * number must be present and unique, and a setting that SysConfigUtil reads until it is deleted.
 */
package kd.fi.evp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.evp.common.util.SysConfigUtil;

import org.junit.jupiter.api.Test;

class OriginSysAndSettingTest extends EvpTestBase {

    @Test
    void originSystemsAreSavedAndDeleted() {
        long id = id(op("save", "evp_originsys", "[{number:'ERP',name:'外部系统'}]"));
        assertTrue(op("save", "evp_originsys", "[{id:" + id + ",name:'ERP系统'}]").isSuccess());
        assertEquals("ERP系统", row("evp_originsys", id).getString("name"));

        // Only the new id is deleted; the preset row 100000 is refused and keeps its number.
        OperationResult deleted = op("delete", "evp_originsys", "[" + id + ",100000]");
        assertEquals(Collections.singletonList(id), deleted.getSuccessPkIds());
        assertNull(row("evp_originsys", id));
        assertEquals(Collections.singletonList("预置数据不能删除。"), errors(deleted));
        assertEquals("CURRENT", row("evp_originsys", 100000).getString("number"));
    }

    @Test
    void originSystemNumberIsRequiredAndUnique() {
        op("save", "evp_originsys", "[{number:'ERP'}]");
        // A blank number counts as empty, and a number already in use, including the preset
        // CURRENT, is refused. Errors come in row order, and ERP is not saved a second time.
        OperationResult result = op("save", "evp_originsys", "[{number:' '},{number:'ERP'},{number:'CURRENT'}]");
        assertEquals(Arrays.asList("编码不能为空。", "编码值：ERP已存在，请设置其他值。", "编码值：CURRENT已存在，请设置其他值。"),
            errors(result));
        assertEquals(1, rows("evp_originsys", "number", "ERP").size());
    }

    @Test
    void settingsAreSavedReadAndDeleted() {
        long id = id(op("save", "evp_sysconfig", "[{number:'pagesize',value:'50'}]"));
        assertEquals("50", SysConfigUtil.getString("pagesize"));
        assertTrue(op("delete", "evp_sysconfig", "[" + id + "]").isSuccess());
        assertNull(SysConfigUtil.getString("pagesize"));
    }
}
