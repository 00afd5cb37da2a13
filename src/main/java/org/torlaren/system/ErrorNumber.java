/*
 * Integer codes passed with a module name to CICException and ErrorInformation: 0 to 10 are
 * errors, 500 to 504 are operation messages, and 1001 to 1002 are file-manager codes. ERR_UNKNOWN
 * is the fallback number used when no code or text is available.
 */
package org.torlaren.system;

public class ErrorNumber
{
	public static final int ERR_UNKNOWN=0;		//未知错误
	public static final int ERR_NEEDLOGIN=1;	//需要登录
	public static final int ERR_ACCESSDENIED=2;	//访问拒绝
	public static final int ERR_BADPARAMETER=3;	//参数不正确
	public static final int ERR_BADENCODING=4;	//编码不正确
	public static final int ERR_BADUSERPASSWORD=5;	//用户密码不匹配
	public static final int ERR_CANTAUTH=6;	//不能安全认证
	public static final int ERR_DATABASE=7;	//数据库错误
	public static final int ERR_NETWORKIO=8;	//网络IO错误
	public static final int ERR_DELETECONFIRM=9;	//删除确认
	public static final int ERR_BADAPPLICATION=10;	//模块不存在或者未注册

	public static final int MSG_MODIFY=500;		//修改
	public static final int MSG_DELETE=501;		//删除
	public static final int MSG_INSERT=502;		//添加
	public static final int MSG_SUCCESS=503;	//成功
	public static final int MSG_FAIL=504;		//失败

	public static final int FILEMANAGER_CLASSNOTFOUND=1001;
	public static final int FILEMANAGER_CLASSWRONG=1002;
}
