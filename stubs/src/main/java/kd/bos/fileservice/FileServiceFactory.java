// Stand-in for the kd.bos host platform: the attachment file service, on a local folder (system property
// fileservice.root, default target/fileservice).
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(System.getProperty("fileservice.root", "target/fileservice"));
    }
}
