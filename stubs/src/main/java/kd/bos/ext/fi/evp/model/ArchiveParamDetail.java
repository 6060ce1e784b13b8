// Stand-in for the archive service's interface model: one row to archive.
package kd.bos.ext.fi.evp.model;

public class ArchiveParamDetail {
    private Long id;
    private Object billid;
    private String billno;
    private String voucherno;
    private String billdate;
    private String xbrlurl;
    private String fileurl;
    private Object voucherid;
    private String bookdate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBillid(Object billid) {
        this.billid = billid;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public void setVoucherno(String voucherno) {
        this.voucherno = voucherno;
    }

    public void setBilldate(String billdate) {
        this.billdate = billdate;
    }

    public String getXbrlurl() {
        return xbrlurl;
    }

    public void setXbrlurl(String xbrlurl) {
        this.xbrlurl = xbrlurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public void setVoucherid(Object voucherid) {
        this.voucherid = voucherid;
    }

    public void setBookdate(String bookdate) {
        this.bookdate = bookdate;
    }
}
