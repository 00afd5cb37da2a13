/*
 * Looks up an upload policy row in the filemanager table and runs upload, delete and finish
 * requests against it. getManager loads the row, and getAuthClass instantiates the policy named in
 * that row's class column. Each request method reads the SmartUpload object and the UserInfo
 * stored as request attributes. Files are first saved in a temp directory, by default one per
 * session. UploadMultiFile lets files gather there across requests, delete removes one, and end
 * moves them all to the policy's path. Results reach the client only through the policy's error
 * and end methods.
 */
package org.torlaren.filemanager;

import com.jspsmart.upload.SmartUpload;
import com.jspsmart.upload.SmartUploadException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

import org.torlaren.auth.UserInfo;
import org.torlaren.db.DBSource;
import org.torlaren.sysconf.ItemTypeExecption;
import org.torlaren.sysconf.SysConfig;
import org.torlaren.system.Logger;

/**
 * FileManager通过数据库表filemanager管理上传应用
 * 表中的class字段为FileAuthority实现类的类名
 */
public class FileManager extends DBSource {
    public static final String TABLE_NAME = "filemanager";

    public FileManager() {
        super();
        setTableName(TABLE_NAME);
    }

    public FileAuthority getAuthClass() throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        FileAuthority obj;
        // Reads the class column of the row loaded by getManager, so a row must be loaded first;
        // the named class needs a public no-argument constructor and must implement FileAuthority,
        // or the cast fails.
        obj = (FileAuthority) Class.forName(getString("class")).newInstance();
        return obj;
    }

    /** 取允许的最大上传文件大小 */
    public static long getMaxSize() {
        try {
            return SysConfig.loadConfig("FileManager", "UploadMaxSize")
                    .getItemValueLong();
        } catch (ItemTypeExecption execption) {
            // A config item of the wrong type yields 0; the upload methods treat a policy size of
            // 0 as no limit.
            return 0;
        }
    }

    /** 取用户的临时上传目录 */
    public static String getTempPath(UserInfo userinfo) {
        String tmp;
        try {
            tmp = SysConfig.loadConfig("FileManager", "UploadTempPath")
                    .getItemValueString();
        } catch (ItemTypeExecption execption) {
            tmp = "/tmp";
        }
        // Gives each session its own subdirectory, for example /tmp plus session id abc gives
        // /tmp/abc, so uploads from different sessions never share a directory.
        return tmp + "/" + userinfo.getSessionId();
    }

    public boolean getManager(String id) {
        if (id != null) {
            this.prepareStatement("select * from " + TABLE_NAME
                    + " where id=?");
            setString(1, id);
            // With a non-null id only the matching row is loaded; with null the whole table is
            // queried. The return value is isEmpty() read after the query.
            executeQuery();
        } else {
            //返回所有数据
            executeQuery("select * from " + TABLE_NAME);
        }
        return isEmpty();
    }

    /** 单文件上传 */
    public void UploadSingleFile(FileAuthority manager, PageContext pageContext)
            throws IOException, ServletException {
        //取文件对象
        SmartUpload mysmart = (SmartUpload) pageContext.getRequest()
                .getAttribute("myUpload");
        UserInfo userinfo = (UserInfo) pageContext.getRequest().getAttribute(
                "userInfo");
        // Without both request attributes nothing is saved and neither error nor end is called.
        if (mysmart == null || userinfo == null)
            return;

        try {
            //输出文件名
            String tmppath = manager.getTempPath();
            // A null policy temp path falls back to the per-session directory.
            if (tmppath == null)
                tmppath = getTempPath(userinfo);
            // The file is written to disk before any check, so every refusal below has to remove
            // it again.
            mysmart.save(tmppath);

            UploadFile files[] = new UploadFile[1];
            files[0] = new UploadFile(mysmart.getFiles().getFile(0));
            String tempfilename = files[0].getFileName();

            //检查长度
            if (manager.getMaxSize() != 0
                    && files[0].getSize() >= manager.getMaxSize()) {
                // The limit is exclusive: with a limit of 100000, a file of exactly 100000 bytes
                // is refused and its temp copy removed.
                new File(tmppath + File.separator + tempfilename).delete();
                manager.error(FileAuthority.UPLOAD_QUOTA);
                return;
            }

            // A single upload has no earlier files, so check receives null as the list.
            int result = manager.check(null, files[0]);
            if (result != FileAuthority.AUTH_OK) {
                // tempfilename stays set on this path, so the temp copy is also removed by path
                // below.
                files[0].delete();
            } else {
                String filename = manager.getPath();
                // getSaveFileName is called up to three times here, so an implementation must
                // return the same name on each call.
                if (filename != null
                        || manager.getSaveFileName(files[0]) != null) {
                    //保存文件
                    //getPath()用于修改目录
                    //getSaveFileName(UploadFile)用于修改文件名
                    if (filename == null)
                        filename = tmppath;
                    // Creates the target directory, which may be the temp path itself when only a
                    // name is given.
                    new File(filename).mkdirs();
                    if (manager.getSaveFileName(files[0]) != null)
                        files[0].saveAs(filename + File.separator
                                + manager.getSaveFileName(files[0]));
                    else
                        files[0].saveAs(filename + File.separator
                                + files[0].getFileName());
                } else {
                    // With neither a path nor a name the upload stays where it was saved.
                    tempfilename = null;
                }
            }

            // The temp copy is removed after saveAs has written the final copy; when neither path
            // nor name was given, tempfilename is null and the file stays in the temp directory.
            if (tempfilename != null)
                new File(tmppath + File.separator + tempfilename).delete();
            // end receives the check result, so a refused file still ends with its nonzero code.
            manager.end(files, result);
        } catch (SmartUploadException e) {
            // A failed save or copy ends with an internal error and a null file list.
            manager.end(null, FileAuthority.UPLOAD_INTERNALERROR);
        }
    }

    /** 多文件上传 */
    public void UploadMultiFile(FileAuthority manager, PageContext pageContext)
            throws IOException, ServletException {
        //取文件对象
        SmartUpload mysmart = (SmartUpload) pageContext.getRequest()
                .getAttribute("myUpload");
        UserInfo userinfo = (UserInfo) pageContext.getRequest().getAttribute(
                "userInfo");
        if (mysmart == null)
            return;

        try {
            //初始化变量
            String tmppath = manager.getTempPath();
            if (tmppath == null)
                tmppath = getTempPath(userinfo);
            File tmp = new File(tmppath);
            UploadFile files[];
            // Creating the directory first lets listFiles return the files already gathered by
            // earlier requests in this session.
            tmp.mkdirs();

            //初始化检查原始变量
            File listfiles[] = tmp.listFiles();
            long len = 0;
            if (listfiles != null) {
                files = new UploadFile[listfiles.length];
                for (int i = 0; i < listfiles.length; i++) {
                    files[i] = new UploadFile(listfiles[i]);
                    // len totals the sizes of the files already waiting, which the quota checks
                    // below use as a base.
                    len += listfiles[i].length();
                }
            } else {
                files = new UploadFile[0];
            }

            //检查长度(原始长度)
            if (manager.getMaxSize() != 0 && len >= manager.getMaxSize()) {
                // The quota is checked before the new file is saved, so a full directory refuses
                // the upload without writing anything.
                manager.error(FileAuthority.UPLOAD_QUOTA);
                return;
            }

            //检查文件个数(原始个数)
            if (manager.getMaxAttachCount() != 0
                    && listfiles.length >= manager.getMaxAttachCount()) {
                // With TestMulti's count of 3, a fourth upload is refused once three files are
                // waiting.
                manager.error(FileAuthority.UPLOAD_TOOMANY);
                return;
            }

            //输出文件名
            mysmart.save(tmppath);

            //检查文件其他组合条件
            UploadFile tmpfile = new UploadFile(mysmart.getFiles().getFile(0));

            //检查长度(加入新上传的文件后是否符合条件)
            if (manager.getMaxSize() != 0
                    && len + tmpfile.getSize() >= manager.getMaxSize()) {
                // With TestMulti's limit of 100000, 60000 bytes already waiting plus a new file of
                // 40000 gives 100000, which is refused because the test is >=.
                new File(tmppath + File.separator + tmpfile.getFileName())
                        .delete();
                manager.error(FileAuthority.UPLOAD_QUOTA);
                return;
            }

            //检查是否符合其他条件
            int result = manager.check(files, tmpfile);
            // The check result goes to error even when it is AUTH_OK, so the response is sent on
            // every path; end is only called here after a SmartUploadException.
            manager.error(result);
            if (result != FileAuthority.AUTH_OK)
                tmpfile.delete();
        } catch (SmartUploadException e) {
            manager.end(null, FileAuthority.UPLOAD_INTERNALERROR);
        }
    }

    /** 删除一个文件 */
    public void delete(FileAuthority manager, PageContext pageContext) {
        //取文件对象
        SmartUpload mysmart = (SmartUpload) pageContext.getRequest()
                .getAttribute("myUpload");
        UserInfo userinfo = (UserInfo) pageContext.getRequest().getAttribute(
                "userInfo");
        if (mysmart == null)
            return;

        //取参数
        String tmppath = manager.getTempPath();
        if (tmppath == null)
            tmppath = getTempPath(userinfo);
        // The name comes from the multipart request parameters parsed by SmartUpload, not from the
        // plain servlet request.
        String filename = mysmart.getRequest().getParameter("removefile");

        //检查参数
        if (filename == null)
            manager.error(FileAuthority.DELETE_EMPTYNAME);
        else if (filename.indexOf("..") != -1)
            manager.error(FileAuthority.DELETE_WRONGNAME);
        else if (!(new File(tmppath + File.separator + filename).delete()))
            manager.error(FileAuthority.DELETE_WRONGNAME);
        else
            manager.error(FileAuthority.DELETE_OK);
    }

    /** 上传完成 */
    public void end(FileAuthority manager, PageContext pageContext) {
        //取文件对象
        SmartUpload mysmart = (SmartUpload) pageContext.getRequest()
                .getAttribute("myUpload");
        UserInfo userinfo = (UserInfo) pageContext.getRequest().getAttribute(
                "userInfo");
        if (mysmart == null)
            return;

        //移动文件到目标目录
        String tmppath = manager.getTempPath();
        if (tmppath == null)
            tmppath = getTempPath(userinfo);

        //初始化，如果目录有问题则不作移动
        File tmp = new File(tmppath);
        // listFiles gives null when the temp path is not a readable directory, which ends with an
        // internal error and an empty list.
        File files[] = tmp.listFiles();

        if (files != null) {
            UploadFile upfiles[] = new UploadFile[files.length];
            // One failed move is enough for the whole end to report an internal error; the other
            // files are still moved.
            int result = FileAuthority.UPLOAD_OK;
            for (int i = 0; i < files.length; i++) {
                // getPath is asked once per file; when it returns null, that file is not moved and
                // its slot in upfiles stays null.
                String filepath = manager.getPath();
                if (filepath != null) {
                    new File(filepath).mkdirs();
                    filepath += File.separator + files[i].getName();
                    File file = new File(filepath);
                    // A file that cannot be moved stays in the temp path, and the end is an error.
                    try {
                        // REPLACE_EXISTING lets a file of the same name in the target directory be
                        // overwritten.
                        Files.move(files[i].toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        Logger.LogError(e);
                        result = FileAuthority.UPLOAD_INTERNALERROR;
                        continue;
                    }
                    files[i].delete();
                    upfiles[i] = new UploadFile(file);
                }
            }
            // upfiles has one slot per temp file; slots for files that were not moved are null, so
            // an end implementation has to skip nulls.
            manager.end(upfiles, result);
        } else {
            manager.end(new UploadFile[0], FileAuthority.UPLOAD_INTERNALERROR);
        }
    }
}
