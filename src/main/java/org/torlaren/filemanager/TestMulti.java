/*
 * Provides a test upload policy. It accepts every file, allows at most 3 waiting files totalling
 * under 100000 bytes, and moves finished uploads to a per-user directory. Every outcome is
 * reported by redirecting to /test.jsp with the code.
 */
package org.torlaren.filemanager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.auth.UserInfo;

public class TestMulti implements FileAuthority {
    UserInfo userinfo;
    HttpServletRequest request;
    HttpServletResponse response;

    @Override
    public String getSaveFileName(UploadFile file) {
        return null;
    }

    @Override
    public void init(UserInfo _userinfo, HttpServletRequest request,
            HttpServletResponse response, String jsp, String errorjsp,
            String fields[]) {
        // The fields kept here are used later by getPath and error, so init must run before
        // either.
        this.userinfo = _userinfo;
        this.request = request;
        this.response = response;
    }

    @Override
    public int authorityCheck() {
        // FileManager never calls this method, so the test policy runs without it.
        throw new UnsupportedOperationException(
                "Method authorityCheck() not yet implemented.");
    }

    @Override
    public int getMaxAttachCount() {
        return 3;
    }

    @Override
    public long getMaxSize() {
        return 100000;
    }

    @Override
    public String getTempPath() {
        // Returning null makes FileManager use the per-session temp directory.
        return null;
    }

    @Override
    public String getPath() {
        // Each user gets a separate target directory under /tmp/files/test.
        return "/tmp/files/test/" + this.userinfo.getUserId();
    }

    @Override
    public int check(UploadFile[] files, UploadFile file) {
        // Always returns AUTH_OK, so only the size and count limits can refuse a file.
        return 0;
    }

    @Override
    public void error(int errorcode) {
        try {
            // The code goes into the query string, so the page tells success from failure by the
            // error value; a failed redirect is silently ignored.
            this.response.sendRedirect("/test.jsp?error="
                    + new Integer(errorcode).toString());
        } catch (IOException e) {
        }

    }

    @Override
    public void end(UploadFile[] files, int errorcode) {
        // Finishing is reported the same way as an error, and the file list is not used.
        this.error(errorcode);
    }

    @Override
    public String getLastFileName() {
        return null;
    }

}
