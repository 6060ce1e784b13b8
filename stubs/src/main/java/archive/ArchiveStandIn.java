// Stand-in for the archive service that the setting archiveclass names: keeps the archived ids in this process.
package archive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.evp.model.ArchiveParamDetail;
import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.ReverseParamVo;

public class ArchiveStandIn {
    private static final Set<Long> ARCHIVED = ConcurrentHashMap.newKeySet();

    /** Archives each detail that has an xbrl file; the others are reported as failed. */
    public ArchiveReturnVo archive(ArchiveParamVo paramVo) {
        List<Long> errids = new ArrayList<>();
        for (ArchiveParamDetail detail : paramVo.getDetails()) {
            if (StringUtils.isBlank(detail.getXbrlurl())) {
                errids.add(detail.getId());
            } else {
                ARCHIVED.add(detail.getId());
            }
        }
        return result(errids, "no xbrl file: ");
    }

    /** Takes the ids back out; ids that were not archived here are reported as failed. */
    public ArchiveReturnVo reversearchive(ReverseParamVo paramVo) {
        List<Long> errids = new ArrayList<>();
        for (Long id : paramVo.getIds()) {
            if (!ARCHIVED.remove(id)) {
                errids.add(id);
            }
        }
        return result(errids, "not archived: ");
    }

    private static ArchiveReturnVo result(List<Long> errids, String reason) {
        ArchiveReturnVo returnVo = new ArchiveReturnVo();
        returnVo.setErrids(errids);
        returnVo.setErrmsg(errids.isEmpty() ? null : reason + errids);
        return returnVo;
    }
}
