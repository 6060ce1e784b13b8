// Stand-in for the archive service's interface model: the ids an archive call could not take, and why.
package kd.bos.ext.fi.evp.model;

import java.util.List;

public class ArchiveReturnVo {
    private List<Long> errids;
    private String errmsg;

    public List<Long> getErrids() {
        return errids;
    }

    public void setErrids(List<Long> errids) {
        this.errids = errids;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
