/*
 * Stand-in for the host platform's attachment file service: files under a folder of this machine
 * (the system property kd.attachment.root, the working folder by default); an absolute path is
 * taken as it is.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final File root;

    public FileService(File root) {
        this.root = root;
    }

    private File file(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(root, path);
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String upload(FileItem item) {
        File target = file(item.getPath());
        try {
            Files.copy(item.getInputStream(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }
}
