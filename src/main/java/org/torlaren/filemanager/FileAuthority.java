/*
 * Defines the contract an upload policy implements for FileManager. init receives the request
 * context. The size, count, path and name getters steer whether and where files are saved. check
 * accepts or refuses each new file, and error or end send the outcome. The int constants are the
 * codes passed between check, error and end.
 */
package org.torlaren.filemanager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.auth.UserInfo;

/**
 * 文件上传的核心接口，文件的保存规则以及对文件的要求都由实现类管理
 * 实现类由FileManager通过类名创建，必须有一个无参数的构造函数
 * 
 * 检查方法：
 * check(UploadFile files[],UploadFile file);
 * 一个已有文件序列以及新上传的文件，返回为错误码（无错误为AUTH_OK）
 * 
 * 上传结束方法
 * end(UploadFile files[],int errorcode);
 * 一次操作结束，将上传的文件包装为UploadFile对象，供应用程序处理文件之用
 * 
 * 错误输出：
 * error(int errorcode);
 */
public interface FileAuthority {
    /** 初始化方法 */
    public void init(UserInfo userinfo, HttpServletRequest request,
            HttpServletResponse response, String jsp,
            String errorjsp, String tables[]);

    /** 用户登录认证 */
    public int authorityCheck();

    /** 上传文件数量限制 */
    public int getMaxAttachCount();

    /** 上传文件大小限制 */
    public long getMaxSize();

    /** 文件保存的文件名 */
    public String getSaveFileName(UploadFile file);

    /** 文件保存的本地路径 */
    public String getPath();

    /** 临时文件目录 */
    public String getTempPath();

    /** 对上传文件的检查 */
    public int check(UploadFile files[], UploadFile file);

    /** 错误输出 */
    public void error(int errorcode);

    /** 所有上传操作结束 */
    public void end(UploadFile[] files, int errorcode);

    /** 上次文件的文件名 */
    public String getLastFileName();

    /**
     * 检查返回的错误代码
     */
    public static final int AUTH_OK = 0;
    /**
     * Check results share the 0 success value with UPLOAD_OK and DELETE_OK, so FileManager can
     * pass a check result straight to error or end.
     */
    public static final int AUTH_FAIL = 1;

    /**
     * 上传错误代码
     */
    public static final int UPLOAD_OK = 0;
    /**
     * UPLOAD_DENY has the same value as AUTH_FAIL, so a failed check read as an upload code means
     * a denied upload.
     */
    public static final int UPLOAD_DENY = 1;
    public static final int UPLOAD_TOOMANY = 2;
    public static final int UPLOAD_QUOTA = 3;
    public static final int UPLOAD_INTERNALERROR = 4;

    /**
     * 删除错误
     */
    public static final int DELETE_OK = 0;
    /**
     * Delete codes start at 5, so they never overlap the upload codes 1 to 4 that the same error
     * method receives.
     */
    public static final int DELETE_EMPTYNAME = 5;
    public static final int DELETE_WRONGNAME = 6;
}
