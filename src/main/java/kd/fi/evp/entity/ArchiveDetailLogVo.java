/*
 * Carries the fields of one archive detail log row, which ArchiveUtils.saveDetail copies one to
 * one into evp_archivedetaillog. Only status, errmsg and successcnt can change after construction,
 * so a run can record its outcome on an object built before the outcome is known.
 */
package kd.fi.evp.entity;

/**
 * 归档明细日志
 */
public class ArchiveDetailLogVo {
    /**
     * In the tests this equals the id of the evp_archivelog row written for the same group.
     */
    private final Long parentid;
    private final String opname;
    private final String opdesc;
    private final String orgnumber;
    private final String entitynumber;
    private final String entityname;
    /**
     * Tests read "1" for a group where every row succeeded and "0" when any failed.
     */
    private String status;
    private final String archivebatchcode;
    private String errmsg;
    /**
     * Rows in the group, against successcnt for those that succeeded: a group of 2 with one
     * refused row gives 2 and 1.
     */
    private final int allcount;
    private int successcnt;

    /**
     * Arguments follow the field order, and several neighbouring ones are Strings, so a swap still
     * compiles.
     */
    public ArchiveDetailLogVo(Long parentid, String opname, String opdesc, String orgnumber, String entitynumber,
        String entityname, String status, String archivebatchcode, String errmsg, int allcount, int successcnt) {
        this.parentid = parentid;
        this.opname = opname;
        this.opdesc = opdesc;
        this.orgnumber = orgnumber;
        this.entitynumber = entitynumber;
        this.entityname = entityname;
        this.status = status;
        this.archivebatchcode = archivebatchcode;
        this.errmsg = errmsg;
        this.allcount = allcount;
        this.successcnt = successcnt;
    }

    public Long getParentid() {
        return parentid;
    }

    public String getOpname() {
        return opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public String getEntityname() {
        return entityname;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getArchivebatchcode() {
        return archivebatchcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getAllcount() {
        return allcount;
    }

    public int getSuccesscnt() {
        return successcnt;
    }

    public void setSuccesscnt(int successcnt) {
        this.successcnt = successcnt;
    }
}
