/*
 * Static helpers shared by servlets and JSP pages: building links that carry the current request's
 * lang, cid and sid parameters, picking a charset from a language code, testing strings and
 * request parameters for emptiness, writing alert-and-redirect script pages, turning paths into
 * underscore-joined module names, rounding, parsing date strings into Timestamps, reading Blobs
 * and fetching a sequence value. generateLink is the hub for links: generateCruise and
 * showMsgWindow both pass their target through it. The encoding helpers feed a language lookup
 * into getCharset. The class has no fields beyond two constants, so calls need no particular
 * order.
 */
package org.torlaren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

public class Functions {
    /**
     * Used by getCharset for null and for every language code except "en".
     */
    public final static String DEFAULT_CHARSET = "GBK";
    public final static String DEFAULT_LANGUAGE = "gb";
    

    
    /***********************************************************************************
     * 函数生成一个基于当前页面的新的地址。增加语言参数
     * 
     * @param request
     *            来源于哪个请求.
     * @param link
     *            要生成的地址相对于根目录(绝对地址 or
     *            "/servlet/blur")
     * @return 返回一个带语言标记的地址 "/zh/servlet/blur", "/zh/idx/blur",
     *         带get参数的绝对地址
     ************************************************************************************/
    public static String generateLink(HttpServletRequest request, String link, String sid) {
        String lang = request.getParameter("lang");
        String cid = request.getParameter("cid");
        boolean m = false;
        
        // Links shorter than three characters are returned untouched; this also keeps the
        // charAt(2) test below in range.
        if (link.length() < 3) {
            return link;
        }
        
        // m marks a root-relative link, the only kind that can get the /lang path prefix.
        if (link.charAt(0) == '/') {
            m = true;
        }

        // lang参数处理
        String getParam = "";
        // Pairs are added in the fixed order lang, cid, sid, each only when non-empty; lang=zh
        // with no cid and sid=42 gives "lang=zh&sid=42".
        if ((lang != null) && (!lang.equals(""))) {
            getParam = "lang" + "=" + lang;
        }

        // cid参数处理
        String tmpCID = "";
        if ((cid != null) && (!cid.equals(""))) {
            tmpCID = "cid" + "=" + cid;
            if (getParam.equals("")) {
                getParam = tmpCID;
            } else {
                getParam += "&" + tmpCID;
            }
        }

        // sid参数处理
        if ((sid != null) && (!sid.equals(""))) {
            tmpCID = "sid" + "=" + sid;
            if (getParam.equals("")) {
                getParam = tmpCID;
            } else {
                getParam += "&" + tmpCID;
            }
        }

        // 把g_lang设置为空,页面跳转到另一页面时
        if ((link.charAt(2) == '/') || (link.startsWith("/servlet"))) {
            lang = null;
        }

        // 处理get参数
        String sign = "";

        // java的URL类有时会把&解码为&amp,有时有实际解码为&,
        String includeGet = "";
        String linkHost = "";
        String linkAddr = link;

        try {
            // Only absolute URLs parse; a root-relative link such as "/idx/a.jsp" throws
            // MalformedURLException and takes the catch branch.
            URL linkURL = new URL(link);

            // 处理链接字符
            includeGet = linkURL.getQuery();
            if (includeGet == null)
                includeGet = "";

            // 计算是否带?或&号,(然后再添加get参数)
            if (includeGet.equals("")) {
                // sign goes before the added parameters: '?' when the link has no query yet, '&'
                // when it has one.
                sign = "?";
            } else {
                sign = "&";
            }

            // 处理链接内容
            linkHost = "";
            linkAddr = linkURL.getProtocol(); // Protocol
            if (linkAddr == null)
                linkAddr = "";
            if (!(linkAddr.equals("")))
                linkHost += linkURL.getProtocol() + "://";

            linkAddr = linkURL.getHost(); // Server Name
            if (linkAddr == null)
                linkAddr = "";
            if (!(linkAddr.equals("")))
                linkHost += linkURL.getHost();

            // Server Port
            if (linkURL.getPort() != -1)
                linkHost += ":" + linkURL.getPort();

            // URI(不带host和port,此处可能是file,ref等部分)
            linkAddr = linkURL.getPath();
            // getPath leaves out the query and any #fragment; the query is re-attached below, the
            // fragment is not carried into the result.
            if (linkAddr == null)
                linkAddr = "";
            // 组建URI部分
            if (includeGet.equals(""))
                linkAddr += "";
            else
                linkAddr += "?" + includeGet;
        } catch (MalformedURLException e) {
            // link语法不对，一般认为是系统内部的跳转
            // 计算是否带?或&号,(然后再添加get参数)
            if (link.lastIndexOf("?") == -1) {
                // For an unparsable link, any '?' in it decides the separator, and the whole link
                // is kept as the address with no host part.
                sign = "?";
            } else {
                sign = "&";
            }
            includeGet = "";
            linkHost = "";
            linkAddr = link;
        }

        String returnStr = "";
        // Example: link "/idx/a.jsp" with lang=zh gives returnStr "/zh" and result
        // "/zh/idx/a.jsp?lang=zh"; link "/servlet/blur" loses the prefix and gives
        // "/servlet/blur?lang=zh".
        if (m) {
            if (lang == null) {
                lang = "";
            }
            if (!lang.equals("")) {
                returnStr += linkHost + "/" + lang;
            } else {
                returnStr += linkHost;
            }
        } else {
            returnStr = linkHost;
        }

        // 组建GET参数
        if (getParam.equals("")) {
            returnStr += linkAddr;
        } else {
            returnStr += linkAddr + sign + getParam;
        }
        return returnStr;
    }

    /**
     * sid is looked for first as a request parameter, then as a request attribute, and falls back
     * to "", which generateLink treats as absent.
     */
    public static String generateLink(HttpServletRequest request, String link) {
        String sid = request.getParameter("sid");
        if (sid == null) {
            sid = (String) request.getAttribute("sid");
            if (sid == null) {
                sid = "";
            }
        }
        return generateLink( request,  link,  sid);
    }
    /************************************************************************************
     * 该函数生成一个cruise地址
     * 
     * @param request
     * @param linkUrl
     *            输入的参数地址
     * @param misModuleName
     *            所属模块名(表名)
     * @return 返回生成的链接地址
     ************************************************************************************/
    public static String generateCruise(HttpServletRequest request, String linkUrl, String misModuleName) {
        // When the eesmodule attribute is missing, a log entry is written and "EES" is used.
        String eesModuleName = (String) request.getAttribute("eesmodule");
        if (eesModuleName == null) {
            Logger.Log(4, "generateCruise " + request.getRequestURI() + ":Can't find modulename");
            eesModuleName = "EES";
        }

        String module = misModuleName;

        // desturl is URL-encoded in UTF-8 so its own '?', '&' and '=' stay inside one parameter
        // value; module is appended unencoded.
        String tempLink = "/servlet/cruise?from=" + eesModuleName.toUpperCase() + "&desturl=";
        try {
            tempLink += URLEncoder.encode(linkUrl, "UTF-8");
            tempLink += "&module=" + module;

            // tempLink starts with /servlet and already has '?', so no /lang prefix is added and
            // lang/cid/sid follow '&': linkUrl "/a.jsp?x=1", module T, lang=zh gives
            // "/servlet/cruise?from=EES&desturl=%2Fa.jsp%3Fx%3D1&module=T&lang=zh".
            tempLink = Functions.generateLink(request, tempLink);
        } catch (Exception e) {
            // Any exception yields an empty link.
            return "";
        }

        return tempLink;
    }

    /************************************************************************************
     * 获取jsp页面语言
     * 
     * @param request
     * @return
     ************************************************************************************/
    public static String getjspLang(HttpServletRequest request) {
        // A servlet path shaped /xx/... yields its two characters, so "/zh/index.jsp" gives "zh";
        // otherwise the lang parameter, and "" when neither exists.
        String url = request.getServletPath();
        if (url == null) {
            return "";
        }
        if ((url.length() >= 4) && (url.charAt(0) == '/') && (url.charAt(3) == '/')) {
            String lang = url.substring(1, 3);
            return lang;
        }
        url = request.getParameter("lang");
        if (url != null) {
            return url;
        }
        return "";
    }

    /************************************************************************************
     * 获取servlet语言
     * 
     * @param httpServletRequest
     * @return
     ************************************************************************************/
    public static String getServletLang(HttpServletRequest httpServletRequest) {
        String lang;
        lang = httpServletRequest.getParameter("lang");
        if (lang != null) {
            return lang;
        } else {
            return "";
        }
    }

    /************************************************************************************
     * 获取encoding
     * 
     * @param lang
     * @return
     ************************************************************************************/
    public static String getCharset(String lang) {
        // Only the exact code "en" maps to US-ASCII.
        if (lang == null) {
            return DEFAULT_CHARSET;
        }
        String charset = DEFAULT_CHARSET;
        if (lang.equals("en")) {
            charset = "US-ASCII";
        }
        return charset;
    }

    /************************************************************************************
     * 获取jsp页面encoding
     * 
     * @param request
     * @return
     ************************************************************************************/
    public static String getjspEncoding(HttpServletRequest request) {
        String url = request.getServletPath();
        if (url == null) {
            return DEFAULT_CHARSET;
        }
        String charset = DEFAULT_CHARSET;
        charset = getCharset(getjspLang(request));
        return charset;
    }

    /************************************************************************************
     * 获取servlet页面encoding
     * 
     * @param httpServletRequest
     * @return
     ************************************************************************************/
    public static String getServletEncoding(HttpServletRequest httpServletRequest) {
        String charset = DEFAULT_CHARSET;
        charset = getCharset(getServletLang(httpServletRequest));
        return charset;
    }
    
    /************************************************************************************
     * 判断输入字符串是否为 null、"" 或 "NULL"
     * 
     * @param para
     * @return
     ************************************************************************************/
    public static boolean isNull(String para){
      // True for null, "" and the text null in any letter case with surrounding whitespace, e.g. "
      // Null "; a string of only spaces is not null here.
      if (para == null)
        return true;
      else if ("".equals(para))
        return true;
      // 判断字符串
      else if ("NULL".equals((para.toUpperCase()).trim()))
        return true;
     else 
       return false;
    }
    
    /************************************************************************************
     * 输入一个request对象来判断提交的参数是否为""或为null
     * 
     * @param paraName
     * @param request
     * @return
     ************************************************************************************/
    public static boolean isNull(String paraName,HttpServletRequest request){
      // Only null or "" count as missing; a submitted "NULL" counts as present, unlike the
      // single-argument isNull.
      String para = request.getParameter(paraName);
      if (para == null)
        return true;
      else if ("".equals(para))
        return true;
      else 
        return false;
    }
    
    
    /************************************************************************************
     * 判断A源中是否包含B串
     * 
     * @param fieldvalue
     * @param selfname
     * @return
     ************************************************************************************/
    public static boolean isInclude(String fieldvalue, String selfname){
      if ((Functions.isNull(fieldvalue)) || Functions.isNull(selfname))
        return false;
      // Case-insensitive substring test; selfname is trimmed but fieldvalue is not, so
      // isInclude("Hello", " ell ") is true.
      if (fieldvalue.toUpperCase().indexOf(selfname.toUpperCase().trim()) < 0)
        return false;
      return true;
    }
    
    /************************************************************************************
     * 显示JSP运行时候的异常
     * 
     * @param servlet
     * @param request
     * @param response
     * @param e     
     
     ************************************************************************************/
    public static void setServletException(HttpServlet servlet,
            HttpServletRequest request, ServletResponse response, Exception e)
            throws IOException, ServletException {
        // The exception goes under the attribute name JSP error pages read; the forward needs a
        // response that is not yet committed.
        request.setAttribute("javax.servlet.jsp.jspException", e);
        servlet.getServletContext().getRequestDispatcher("/error.jsp").forward(
                request, response);
    }

    /************************************************************************************
     * 设置http头标示，该页面是否需要缓存
     * 
     * @param response
     * @param language
     ************************************************************************************/
    public static void setCacheHeader(HttpServletResponse response,
            String language) {
        // Only the exact value "no-cache" adds the header; language must not be null.
        if (language.equals("no-cache")) {
            response.setHeader("Cache-Control",
                    "no-store, no-cache, must-revalidate");
        }
    }
    
    
    
    /************************************************************************************
     * 格式化显示错误提示信息之后跳转的地址
     * 
     * @param request
     * @param response
     * @param msg
     *            String 显示的错误信息
     * @param redirectUrl
     *            跳转的地址
     ************************************************************************************/
    public static void showMsgWindow(HttpServletRequest request, HttpServletResponse response, String msg, String redirectUrl) throws IOException{
        
        // The page is written through getWriter, so the response must not have used
        // getOutputStream before.
        Writer writer = response.getWriter();
        writer.write("<html><body>\n");
        writer.write("<SCRIPT language=\"javascript\">");
        writer.write("window.alert(\"" + escapeJsString(msg) + "\");\n");
        
        if(redirectUrl != null){
            // The target goes through generateLink first, gaining lang/cid/sid and a possible
            // /lang prefix, then is escaped; a null target sends the browser back one history
            // step.
            writer.write("window.location = \"" + escapeJsString(Functions.generateLink( request, redirectUrl)) + "\";\n");
        } else {
            writer.write("window.history.back();\n");
        }
        writer.write("</SCRIPT>\n");
        writer.write("</body></html>");    
    }

    /**
     * Escapes a value for a quoted JavaScript string literal inside an HTML script block; value
     * must not be null. The 16 extra capacity leaves room for a few escapes before the builder
     * grows.
     */
    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                // U+2028 and U+2029 are line terminators in JavaScript source and would break the
                // literal if left raw.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /************************************************************************************
     * 在Filter中获取保存包装后的request
     ************************************************************************************/
    public static HttpServletRequest getRequestWrapper(
            HttpServletRequest request) {
        // A filter may store a wrapped request under the requestwrapper attribute; callers get it
        // when present, the original request otherwise.
        HttpServletRequest retRequest = (HttpServletRequest) request
                .getAttribute("requestwrapper");        
        if (retRequest == null) {
            return request;
        }
        return retRequest;
    }
    
    public static String getRequestModuleName(HttpServletRequest request) {
    	try{
    		String path = request.getRequestURI();
    		if(path == null ) return null;
    		// Each '/' and '.' becomes '_', so "/app/list.jsp" gives "_app_list_jsp"; a null URI
    		// returns null, an exception "".
    		return path.replace('/', '_').replace('.','_');
    	}
    	catch(Exception e)	{
    		Logger.LogError(e);
    		return "";
    	}
    }

    public static String uriToModuleName(String url) {
    	try{    		
    		URI uri = new URI(url);
    		// Only the path is used, so "/a/b.do?x=1" gives "_a_b_do"; bad syntax, or an opaque
    		// URI whose getPath is null, is logged and yields "".
    		return uri.getPath().replace('/', '_').replace('.','_');
    	}
    	catch(Exception e)	{
    		Logger.LogError(e);
    		return "";
    	}
    }

    // double类型的值的四舍五入,保留normal位小数
    public static double doubleRound(double value, int normal) {
       try {
          int i;
          double base = 1.0;
          for(i=0;i<normal;i++)  base *= 10;
          // base is 10^normal, or 1 when normal is zero or negative; floor(value*base + 0.5)
          // rounds halves upward: 3.14159 with normal 2 gives floor(314.659) = 314, result 3.14,
          // and -2.5 with normal 0 gives -2.
          return (double)(((long)Math.floor(value * base + 0.5)) / base);
          
       } catch (Exception e) { return value;}
    }
    
 // float类型的值的四舍五入,保留normal位小数
    public static float floatRound(float value, int normal) {
       try {
          int i;
          float base = 1.0F;
          for(i=0;i<normal;i++)  base *= 10;
          // Same scheme as doubleRound, but value*base is computed in float before 0.5 is added in
          // double, so float precision limits the result.
          return (float)(((long)Math.floor(value * base + 0.5)) / base);
       } catch (Exception e) { return value;}
    }
    
    // 将2002/12/13 09:10:21 类似格式分解为Timestamp
    public static Timestamp stringToTimestamp(String strDate){
      try {
         int year, month, day;
         int hour, minute, second;
         // Splits on whitespace, '/', ':' and '-', so "2002/12/13 09:10:21" and "2002-12-13
         // 09:10:21" both give six fields; fewer fields, or an empty one from doubled separators,
         // throws and null is returned.
         String[] lStr = strDate.split("[\\p{Space}/:\\-]");
         Calendar cal = Calendar.getInstance();
         cal.clear();
         year = Integer.parseInt(lStr[0]);
         // Calendar months are zero-based, so 12 becomes 11.
         month = Integer.parseInt(lStr[1]) - 1;
      
         /* databases think month start with 1, java think month start with 0 */
         day = Integer.parseInt(lStr[2]);
         hour = Integer.parseInt(lStr[3]);
         minute = Integer.parseInt(lStr[4]);
         second = Integer.parseInt(lStr[5]);
     
         // Set in the default time zone with milliseconds zeroed by clear(); lenient Calendar
         // rolls month 13 into January of the next year.
         cal.set(year, month, day, hour, minute, second);
         long milliTime = cal.getTimeInMillis();
         Timestamp lDate = new Timestamp(milliTime);
      
         return lDate;        
      } catch ( Exception e ){
         Logger.LogError(e);
         return null;
      }        
    } 
    
    // 将1995-01-01字串转换为基于当地时间的Timestamp
    public static Timestamp strToTimestamp(String lStr) {
      try	{
        String lTimestamp = null;
        
        // 源字串类型为2004-03-01 23:59:59格式
        if (lStr != null && lStr.length() == 19) {
          // Each accepted length is padded to the full yyyy-mm-dd hh:mm:ss.fffffffff form
          // Timestamp.valueOf parses: 19 chars get nanos, 16 get seconds and nanos, 10 get
          // midnight; null or any other length returns null.
          lTimestamp = lStr + ".000000000";
        } else
          // 源字串类型为2004-03-01 23:59格式
          if (lStr != null && lStr.length() == 16) {
            lTimestamp = lStr + ":00.000000000";
          } else
            // 源字串类型为2004-03-01格式
            if (lStr != null && lStr.length() == 10) {
              lTimestamp = lStr + " 00:00:00.000000000";
            } else
              return null;
        
        // valueOf reads the text as local time; malformed text of an accepted length throws, is
        // logged and gives null.
        Timestamp lDate = Timestamp.valueOf(lTimestamp);
        return lDate;    		
      }
      catch(Exception e)	{
    	  Logger.LogError(e);
    	  return null;
      }
    }
    
    // 将Blob字段转换为String
    public static String blobToString(Blob blob) {
        String values = "";
        try {
          if (blob != null) {
            // The blob length is cast to int and the whole content is held in one buffer.
            int length = (int) blob.length();
            InputStream is = blob.getBinaryStream();
            byte[] bytes = new byte[length];
            int read = 0, n;
            // A read may return fewer bytes than asked; each goes on where the last one ended.
            while (read < length && (n = is.read(bytes, read, length - read)) > 0) {
              read += n;
            }
            // Decodes with the platform default charset, using only bytes actually read; a null
            // blob or any exception gives "".
            values = new String(bytes, 0, read);
            is.close();
          } else {
            values = "";
          }
        } catch (Exception e) {
           values = "";
           Logger.Log(4,e);
        }
        
        return values;      
    }

    // 从Oracle数据库获取一个序列号
    public static int getSequence(String SeqName) {
      int iSeq = -1;
      
      DBSource db = new DBSource();
      try {
        // SeqName goes directly into the SQL text as the sequence name; -1 stays as the result
        // when no row comes back or the query fails.
        db.prepareStatement("select " + SeqName + ".nextval seq from dual");
        db.executeQuery();
        if(db.next()){
          iSeq = db.getInt("seq");
        }
      } catch(Exception e) {
    	  Logger.Log(4,e);
      } finally {
        db.close();
      }
      return iSeq;
    }
    
    /**
     * 判断二个字节数据是否相等
     * @param a	字节数据
     * @param b	字节数据
     * @return true = 相等	，false = 不相等
     */
	public static boolean bytesEquals( byte a[] , byte b[] , int len )	{
		try	{			
			// Compares only the first len bytes; len of zero or less gives true, and a null array
			// or one shorter than len throws and counts as false.
			for ( int i = 0 ; i < len ; i++ )	{
						if ( a[i] != b[i] )
									return false;
			}
			return true;
		}
		catch(Exception e)	{
			return false;
		}			
	}
    
    /**
     * 将一String为空的对象置为""
     * @param param
     * @return
     */
    public static String nullString(String param)	{
    	return param == null ? "" : param;
    }
    
    /**
     * 将数值转换成布尔类型值
     * @param number	整型数值
     * @return	true = 数值不为0   false = 数值为0
     */
    public static boolean numberToBoolean( int number )	{
    	if ( number == 0 )
    				return false;
    	return true;
    }
}
