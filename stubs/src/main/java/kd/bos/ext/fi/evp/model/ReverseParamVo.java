// Stand-in for the archive service's interface model: what one reverse archive call sends.
package kd.bos.ext.fi.evp.model;

import java.util.List;

public class ReverseParamVo {
    private Long orgid;
    private String orgname;
    private String orgnumber;
    private Long periodid;
    private String periodname;
    private String periodnumber;
    private String yearandmonth;
    private String tickettype;
    private List<Long> ids;

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public void setPeriodname(String periodname) {
        this.periodname = periodname;
    }

    public void setPeriodnumber(String periodnumber) {
        this.periodnumber = periodnumber;
    }

    public void setYearandmonth(String yearandmonth) {
        this.yearandmonth = yearandmonth;
    }

    public void setTickettype(String tickettype) {
        this.tickettype = tickettype;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
