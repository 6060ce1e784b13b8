// Stand-in for the kd.bos host platform: where the file service keeps a file on disk.
package kd.bos.fileservice;

import java.io.File;

public class FileServiceExt {
    private final String root;

    FileServiceExt(String root) {
        this.root = root;
    }

    public String getRealPath(String path) {
        return new File(root, path).getAbsolutePath();
    }
}
