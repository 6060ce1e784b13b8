// Stand-in for the kd.bos host platform: a file service that keeps files under a local folder by their path.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileService {
    private final FileServiceExt ext;

    FileService(String root) {
        this.ext = new FileServiceExt(root);
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }

    public String upload(String path, byte[] bytes) {
        File file = new File(ext.getRealPath(path));
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public byte[] download(String path) throws IOException {
        return Files.readAllBytes(new File(ext.getRealPath(path)).toPath());
    }

    public void delete(String path) {
        new File(ext.getRealPath(path)).delete();
    }
}
