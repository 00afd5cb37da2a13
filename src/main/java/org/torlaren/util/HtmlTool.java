/*
 * Builds small script responses that alert a message and then go back in history or meta-refresh
 * to a URL after one second, and finds the first missing request parameter.
 */
package org.torlaren.util;

import javax.servlet.http.HttpServletRequest;

public class HtmlTool {
	// 出错后弹出窗口
	public static String errorBack(String message) {
		return "\n        <script>\n        alert(\"" + message + "\");\n" + "        history.back();\n" + "        </script>";
	}

	// 重定向页面
	public static String redirectBack(String message, String url) {
		return "\n" + "<script>\n" + "alert(" + "\"" + message + "\");\n" + "</script>\n" + "<html>" + "<head>" + "<meta HTTP-EQUIV=REFRESH CONTENT='1; URL=" + url + "'>" + "</head>" + "</html>";
	}

	/**
	 * 检查参数是否为空
	 * 
	 * @param name 待检查的参数列表
	 * @param req http请求参数列表
	 * @return 第一个为空的参数下标，没有则返回-1
	 */
	public static int checkEmpty(String[] name, HttpServletRequest req) {

		int rc = -1; // 检查是否有空参数
		for (int i=0; i<name.length; i++) {
			// Uses the two-argument isNull, so only null or "" count.
			if (Functions.isNull(name[i], req)) {
				return i;
			}
		}
		return rc;
	}
}
