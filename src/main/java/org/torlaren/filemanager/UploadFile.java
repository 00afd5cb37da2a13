/*
 * Wraps either a file still held by SmartUpload or a file already on disk behind one interface, so
 * FileManager and policies treat both alike. Each method branches on which of the two fields is
 * set. Upload-only metadata such as content type reads as empty for disk files. saveAs and
 * renameTo either write the uploaded data or move the disk file.
 */
package org.torlaren.filemanager;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUploadException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

//包装可保存的文件
public class UploadFile {
    /**
     * Exactly one of file and realfile is non-null, fixed by the constructor used.
     */
    File file;
    java.io.File realfile;
    // Where saveAs last wrote the uploaded file, for renameTo.
    String savedpath;

    /**
     * Wraps an upload still held by SmartUpload, so saveAs writes its data out.
     */
    public UploadFile(File _file) {
        this.file = _file;
        this.realfile = null;
    }

    /**
     * Wraps a file already on disk, as listed from the temp directory.
     */
    public UploadFile(java.io.File _file) {
        this.realfile = _file;
        this.file = null;
    }

    public void saveAs(String filename) throws SmartUploadException, IOException {
        if (this.file != null) {
            this.file.saveAs(filename);
            // Recorded so that a later renameTo can delete the copy written here.
            this.savedpath = filename;
        }
        else {
            // A move also works across file systems and over an existing file, and fails loudly.
            java.io.File tmpfile = new java.io.File(filename);
            // realfile is left pointing at the source path after the move.
            Files.move(this.realfile.toPath(), tmpfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void saveAs(String filename, int iFileName)
            throws SmartUploadException, IOException {
        if (this.file != null) {
            // iFileName is passed through unchanged to the SmartUpload saveAs overload.
            this.file.saveAs(filename, iFileName);
            this.savedpath = filename;
        }
        else {
            java.io.File tmpfile = new java.io.File(filename);
            Files.move(this.realfile.toPath(), tmpfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * For an upload, the data is written again at the new name after any earlier saved copy is
     * removed; for a disk file, this is the same move as saveAs.
     */
    public void renameTo(String filename) throws SmartUploadException, IOException {
        if (this.file != null)
        {
            // The copy saved earlier, if any, is the one to remove.
            String oldfilename;
            oldfilename = this.savedpath;
            // With no earlier saveAs there is nothing to remove, and only the new copy is written.
            if (oldfilename != null)
                new java.io.File(oldfilename).delete();
            this.file.saveAs(filename);
            this.savedpath = filename;
        }
        else {
            java.io.File tmpfile = new java.io.File(filename);
            Files.move(this.realfile.toPath(), tmpfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public boolean isMissing() {
        if (this.file != null)
            return this.file.isMissing();
        else
            return !this.realfile.isFile();
    }

    public String getFieldName() {
        if (this.file != null)
            return this.file.getFieldName();
        else
            return "";
    }

    public String getFileName() {
        if (this.file != null)
            return this.file.getFileName();
        else
            return this.realfile.getName();
    }

    public String getFilePathName() {
        if (this.file != null)
            return this.file.getFilePathName();
        else
            return this.realfile.getPath();
    }

    public String getFileExt() {
        if (this.file != null)
            return this.file.getFileExt();
        else {
            String name = this.realfile.getName();
            // With no dot, lastIndexOf returns -1 and the whole name is returned; for a.tar.gz the
            // result is gz.
            return name.substring(name.lastIndexOf(".") + 1);
        }
    }

    public String getContentType() {
        if (this.file != null)
            return this.file.getContentType();
        else
            return "";
    }

    public String getContentDisp() {
        if (this.file != null)
            return this.file.getContentDisp();
        else
            return "";
    }

    public String getContentString() {
        if (this.file != null)
            return this.file.getContentString();
        else
            return "";
    }

    public String getTypeMIME() throws IOException {
        if (this.file != null)
            return this.file.getTypeMIME();
        else
            return "";
    }

    public String getSubTypeMIME() {
        if (this.file != null)
            return this.file.getSubTypeMIME();
        else
            return "";
    }

    public long getSize() {
        if (this.file != null)
            return this.file.getSize();
        else
            return this.realfile.length();
    }

    public byte getBinaryData(int index) {
        if (this.file != null)
            return this.file.getBinaryData(index);
        else
            return 0;
    }

    public void delete() {
        // Only disk files are removed here; for an upload this does nothing, so a saved copy must
        // be removed by its path.
        if (this.file == null)
            this.realfile.delete();
    }
}
