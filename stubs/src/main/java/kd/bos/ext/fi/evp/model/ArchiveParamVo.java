// Stand-in for the archive service's interface model: what one archive call sends.
package kd.bos.ext.fi.evp.model;

import java.util.List;

public class ArchiveParamVo {
    private final Long orgid;
    private final String orgnumber;
    private final String orgname;
    private final Long periodid;
    private final String periodnumber;
    private final String periodname;
    private final String yearandmonth;
    private final String tickettype;
    private List<ArchiveParamDetail> details;

    public ArchiveParamVo(Long orgid, String orgnumber, String orgname, Long periodid, String periodnumber,
        String periodname, String yearandmonth, String tickettype, List<ArchiveParamDetail> details) {
        this.orgid = orgid;
        this.orgnumber = orgnumber;
        this.orgname = orgname;
        this.periodid = periodid;
        this.periodnumber = periodnumber;
        this.periodname = periodname;
        this.yearandmonth = yearandmonth;
        this.tickettype = tickettype;
        this.details = details;
    }

    public List<ArchiveParamDetail> getDetails() {
        return details;
    }

    public void setDetails(List<ArchiveParamDetail> details) {
        this.details = details;
    }
}
