/*
 * Stores bytes in the attachment file service and registers each stored file as a bos_attachment
 * row linked to a bill id and entity. It also lists the files registered for a set of bills and
 * downloads bytes either from any URL or from the file service. The two upload methods differ only
 * in the folder they build, and both go through upload, whose returned path is what the lookup and
 * download methods later use.
 */
package kd.fi.evp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.evp.entity.Attach;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 附件文件：存入文件服务并登记附件
 */
public class FileUtils {

    /**
     * 存入单据生成的文件（如xbrl）
     *
     * @return 文件服务中的路径
     */
    public static String uploadFile(byte[] bytes, String id, String entity, String filename) {
        // Entity evp_ordinvoice and id 811 give /evp/evp_ordinvoice/811/<uid>/<filename>.
        return upload(bytes, id, entity, filename, "/evp/" + entity + "/" + id + "/");
    }

    /**
     * 存入原始数据的文件，按来源系统和单据标识存放
     *
     * @return 文件服务中的路径
     */
    public static String uploadOriFile(byte[] bytes, String id, String entity, String filename, String originsys,
        String billid) {
        // The folder uses the source system and billid, yet the attachment is still registered
        // under id.
        return upload(bytes, id, entity, filename, "/evp/" + entity + "/" + originsys + "/" + billid + "/");
    }

    private static String upload(byte[] bytes, String id, String entity, String filename, String folder) {
        // A fresh uid is a folder level, so uploading the same filename twice lands at separate
        // paths; it is also stored as fnumber.
        String uid = AttachmentServiceHelper.generateUid();
        // The path the service returns, not the requested one, goes into ffileid and is returned.
        String path = FileServiceFactory.getAttachmentFileService().upload(folder + uid + "/" + filename, bytes);
        DynamicObject attachment = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        attachment.set("fattachmentname", filename);
        // "a.xbrl" gives "xbrl"; a name without a dot gives "".
        attachment.set("fextname", FilenameUtils.getExtension(filename));
        attachment.set("fnumber", uid);
        attachment.set("fcreatemen", UserServiceHelper.getCurrentUserId());
        attachment.set("fcreatetime", new Date());
        attachment.set("fattachmentsize", bytes.length);
        // finterid and fbilltype tie the attachment to its bill, and getIdAndAttacheFiles filters
        // on exactly these two fields.
        attachment.set("finterid", id);
        attachment.set("fbilltype", entity);
        attachment.set("ffileid", path);
        attachment.set("fattachmentpanel", "attachmentpanel");
        SaveServiceHelper.save(new DynamicObject[] {attachment});
        return path;
    }

    public static byte[] Base64toByte(String base64) {
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
        // wrapped text decodes.
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * @return 单据id 对应 该单据的附件
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String entity, Set<Long> ids) {
        Map<Long, List<Attach>> returnmap = new HashMap<>(16);
        QFilter filter = new QFilter("fbilltype", "=", entity);
        filter.and(new QFilter("finterid", "in", ids));
        for (DynamicObject attachment : QueryServiceHelper.query("bos_attachment", "finterid,ffileid", filter.toArray())) {
            // Bills without attachments are absent from the map rather than mapped to empty lists.
            returnmap.computeIfAbsent(attachment.getLong("finterid"), k -> new ArrayList<>())
                .add(new Attach(attachment.getString("ffileid")));
        }
        return returnmap;
    }

    public static byte[] downLoadAnyUrl(String url) throws IOException {
        // The whole body is read into memory, and try-with-resources closes the stream even when
        // reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * @param path 文件服务中的路径
     */
    public static byte[] downLoadHttpsFile(String path) throws IOException {
        return FileServiceFactory.getAttachmentFileService().download(path);
    }
}
