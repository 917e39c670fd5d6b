/*
 * Stand-in for the host platform's file service factory.
 */
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(new File(System.getProperty("kd.attachment.root", ".")));
    }
}
