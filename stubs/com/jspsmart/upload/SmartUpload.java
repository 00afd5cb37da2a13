/*
 * Stand-in for the com.jspsmart.upload library (not served by any registry): parses a
 * multipart/form-data request with commons-fileupload into files and form fields.
 */
package com.jspsmart.upload;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload
{
    private HttpServletRequest request;
    private Files files = new Files();
    private Request form = new Request();

    public void initialize(PageContext pageContext) throws ServletException
    {
        request = (HttpServletRequest) pageContext.getRequest();
    }

    public void upload() throws SmartUploadException, IOException, ServletException
    {
        try {
            List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
            String encoding = request.getCharacterEncoding();
            for (FileItem item : items) {
                if (item.isFormField())
                    form.putParameter(item.getFieldName(),
                            (encoding == null) ? item.getString() : item.getString(encoding));
                else
                    files.addFile(new File(item.getFieldName(), item.getName(), item.getContentType(), item.get()));
            }
        } catch (FileUploadException e) {
            throw new SmartUploadException(e.getMessage());
        }
    }

    /** Writes each uploaded file as dir/its name; returns how many were written. */
    public int save(String dir) throws SmartUploadException, IOException
    {
        // The directory is used as a plain file system path here. The library's save(String) first
        // tries it as a path inside the web application, through the servlet context's real path.
        new java.io.File(dir).mkdirs();
        int count = 0;
        for (int i = 0; i < files.getCount(); i++) {
            File file = files.getFile(i);
            if (!file.isMissing()) {
                file.saveAs(dir + java.io.File.separator + file.getFileName());
                count++;
            }
        }
        return count;
    }

    public Files getFiles()
    {
        return files;
    }

    public Request getRequest()
    {
        return form;
    }
}
