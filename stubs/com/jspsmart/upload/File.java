/* Stand-in for the com.jspsmart.upload library (not served by any registry): one uploaded file, held in memory. */
package com.jspsmart.upload;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class File
{
    private String fieldName;
    private String filePathName;
    private String contentType;
    private byte[] data;

    File(String fieldName, String filePathName, String contentType, byte[] data)
    {
        this.fieldName = fieldName;
        this.filePathName = (filePathName == null) ? "" : filePathName;
        this.contentType = (contentType == null) ? "" : contentType;
        this.data = data;
    }

    /** Writes the file to the given path; the mode (virtual or physical path) is not told apart. */
    public void saveAs(String destFilePathName, int optionSaveAs) throws SmartUploadException, IOException
    {
        saveAs(destFilePathName);
    }

    public void saveAs(String destFilePathName) throws SmartUploadException, IOException
    {
        if (isMissing())
            throw new SmartUploadException("No file to save for field " + fieldName);
        OutputStream out = new FileOutputStream(destFilePathName);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public boolean isMissing()
    {
        return getFileName().length() == 0;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    /** The name without the client's directories. */
    public String getFileName()
    {
        int i = Math.max(filePathName.lastIndexOf('/'), filePathName.lastIndexOf('\\'));
        return filePathName.substring(i + 1);
    }

    public String getFilePathName()
    {
        return filePathName;
    }

    public String getFileExt()
    {
        String name = getFileName();
        int i = name.lastIndexOf('.');
        return (i < 0) ? "" : name.substring(i + 1);
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getContentDisp()
    {
        return "form-data; name=\"" + fieldName + "\"; filename=\"" + filePathName + "\"";
    }

    public String getContentString()
    {
        return new String(data);
    }

    public String getTypeMIME() throws IOException
    {
        int i = contentType.indexOf('/');
        return (i < 0) ? contentType : contentType.substring(0, i);
    }

    public String getSubTypeMIME()
    {
        int i = contentType.indexOf('/');
        return (i < 0) ? "" : contentType.substring(i + 1);
    }

    public int getSize()
    {
        return data.length;
    }

    public byte getBinaryData(int index)
    {
        return data[index];
    }
}
