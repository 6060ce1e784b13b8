/*
 * Holds the file-service path of one attachment, as FileUtils.getIdAndAttacheFiles fills it from
 * ffileid.
 */
package kd.fi.evp.entity;

/**
 * 附件
 */
public class Attach {
    private final String url;

    public Attach(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
