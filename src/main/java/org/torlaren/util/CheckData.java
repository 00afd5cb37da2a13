/*
 * Validates raw form input against per-field rules, with one static method per data type. Each
 * method returns an empty string when the value passes, or a message naming the field at the first
 * check that fails. All of them read forceinput the same way: 0 makes the field required, and 1
 * lets an empty value pass at once. Checks run in order (length, then pattern, then range or
 * calendar), and the later ones parse the value, so they rely on the pattern having admitted only
 * well-formed text.
 */
package org.torlaren.util;

/**
 * 
 * 用户录入删除数据校验工具类
 *
 */
public class CheckData {
	public static String integerVerify(String data_origin, String fieldname,int datalength, int upperlimit, int lowerlimit,int forceinput, String checkstyle)
    {
        String result = "";
        //是否允许为空
        if (forceinput==0 && (data_origin==null||data_origin.length()==0)){
            return "'"+fieldname+"'字段不能为空";
        }
        else if (forceinput==1 && (data_origin==null||data_origin.length()==0)){
            return result;
        }
        //若需要判断,则根据格式判断
        if(data_origin.length()>datalength){
            return "'"+fieldname+"'字段长度不能超过'"+datalength+"'："+data_origin;
        }
        // With no pattern only digits pass, so a signed value needs a custom pattern.
        if(checkstyle==null || "".equals(checkstyle)) {
        	checkstyle = "\\d*" ;
        }
        if (!data_origin.matches(checkstyle)) {
        	result = "'"+fieldname+"'格式与数据字典定义不符";
        } else {
        	// Only digits pass the default pattern; a number beyond int range, e.g. 9999999999,
        	// does not fit the field.
        	int data;
        	try {
        		data = Integer.parseInt(data_origin);
        	} catch (NumberFormatException e) {
        		return "'"+fieldname+"'格式与数据字典定义不符";
        	}
        	// A limit of 0 or less is off.
        	if (upperlimit > 0) {
        		if (data > upperlimit) {
        			result = "用户输入错误：‘"+fieldname+"’数值不能超过上限"+upperlimit;        			
        		}
        	}
        	if (lowerlimit > 0) {
        		if (data < lowerlimit) {
        			result = "用户输入错误：‘"+fieldname+"’数值不能低于下限"+lowerlimit;        			
        		}        		
        	}        		
        }
        return result;
    }

    public static String decimalVerify(String data_origin, String fieldname,int datalength, int upperlimit, int lowerlimit,int forceinput, String checkstyle)     
    {
        String result = "";
        //根据格式判断   
        //是否允许为空
        if (forceinput==0 && (data_origin==null||data_origin.length()==0)){
            return "'"+fieldname+"'字段不能为空";
        }
        else if (forceinput==1 && (data_origin==null||data_origin.length()==0)){
            return result;
        }
        if(data_origin.length()>datalength){
            return "'"+fieldname+"'字段长度不能超过'"+datalength+"'："+data_origin;
        }
        // Only null selects the default pattern here, which accepts 12, 12., 12.5 and .5 but no
        // sign or exponent. An empty pattern matches no non-empty value.
        if(checkstyle==null) {
        	checkstyle = "\\d+\\.?\\d*|\\.\\d+" ;
        }
        if (!data_origin.matches(checkstyle)) {
        	result = "'"+fieldname+"'格式与数据字典定义不符";
        } else {
        	double data = Double.parseDouble(data_origin);
        	// The whole-number limits are compared with the parsed double, so with an upper limit
        	// of 100 the value 100.5 fails.
        	if (upperlimit > 0) {
        		if (data > upperlimit) {
        			result = "用户输入错误：‘"+fieldname+"’数值不能超过上限"+upperlimit;        			
        		}
        	}
        	if (lowerlimit > 0) {
        		if (data < lowerlimit) {
        			result = "用户输入错误：‘"+fieldname+"’数值不能低于下限"+lowerlimit;        			
        		}        		
        	}        		
        }
        return result;
    }

    public static String stringVerify(String data_origin, String fieldname, int datalength, int forceinput, String checkstyle)     
    {
        String result = "";
        //根据字符长度&是否为空进行
        //是否允许为空
        if (forceinput==0 && (data_origin==null||data_origin.length()==0)){
            return "'"+fieldname+"'字段不能为空";
        }
        else if (forceinput==1 && (data_origin==null||data_origin.length()==0)){
            return result;
        }        
        //判断长度时按字节数而非字符个数
        if(data_origin.getBytes().length>datalength){
            return "'"+fieldname+"'字段长度不能超过'"+datalength+"'："+data_origin;
        }
        if(checkstyle!=null && !"".equals(checkstyle)) {
        	if (!data_origin.matches(checkstyle)) {
        		result = "'"+fieldname+"'格式与数据字典定义不符";	
        	}     
        }
        return result;
    }        
    
    public static String dateVerify(String data_origin, String fieldname, int datalength, int forceinput, String checkstyle)     
    {
        String result = "";
        //根据格式判断      
        //是否允许为空
        if (forceinput==0 && (data_origin==null||data_origin.length()==0)){
            return "'"+fieldname+"'字段不能为空";
        }
        else if (forceinput==1 && (data_origin==null||data_origin.length()==0)){
            return result;
        }        
        if(data_origin.length()>datalength){
            return "'"+fieldname+"'字段长度不能超过'"+datalength+"'："+data_origin;
        }        
        
        // With no pattern the date is never parsed, so only emptiness and length are checked.
        if(checkstyle==null || "".equals(checkstyle)) {
        	return result;
        } else {
        	if (!data_origin.matches(checkstyle)) {
        		return "'"+fieldname+"'格式与数据字典定义不符";
        	}
        	//判断时间格式是否正确:2012-12-10 23:23
        	int year, month, day;
        	// The pattern must admit only year-month-day text, optionally followed by a space and
        	// hour:minute; 2010-10-09 20:52 splits into 2010, 10 and "09 20:52".
        	String[] timeArr = data_origin.split("-");
        	year = Integer.parseInt(timeArr[0]);
        	month = Integer.parseInt(timeArr[1]);
        	if (month > 12 || month < 1) {
        		return "'"+fieldname+"'-月份应>=1,<=12："+data_origin;
        	}
        	//判断日期部分是否带有时间，如'2010-10-09 20:52'/'2010-10-9'
        	if (timeArr[2].length() > 2) {
        		String[] mm = timeArr[2].split(" ");
        		day = Integer.parseInt(mm[0]);
        		String[] ss = mm[1].split(":");
        		int h = Integer.parseInt(ss[0]);
        		if (h > 23 || h < 0) {
        			return "'"+fieldname+"'小时应在0到23之间："+data_origin;
        		} else if (ss[1]!=null && !ss[1].equals("")) {
        			int m = Integer.parseInt(ss[1]);
        			if (m > 59 || m < 0) {
        				return "'"+fieldname+"'-分应在0到59之间："+data_origin;
        			}        			
        		}
        	} else {
        		day = Integer.parseInt(timeArr[2]);   		
        	}
        	// The day is checked last, against the month's length: 2011-02-29 fails with a limit
        	// of 28.
        	int count = calendar(year,month);
        	if (day > count || day < 1) {
        		return "'"+fieldname+"'-日应>=1,<="+count+":"+data_origin;
        	}
        }    
        return result;
    }        
    
    public static String timeVerify(String data_origin, String fieldname, int datalength, int forceinput, String checkstyle)     
    {
        String result = "";
        if(forceinput==0){
            if(data_origin==null||data_origin.length()==0){
                return "'"+fieldname+"'字段不能为空";
            }
        }
        else if (forceinput==1 && (data_origin==null||data_origin.length()==0)){
            return result;
        }
        if(data_origin.length()>datalength){
            return "用户输入错误：'"+fieldname+"'字段长度不能超过'"+datalength+"'";
        }
        if(checkstyle!=null && !"".equals(checkstyle)) {
        	if (!data_origin.matches(checkstyle)) {
        		return "用户输入错误：'"+fieldname+"'格式与时间类型不符";
        	}
        	// The pattern must admit only hour:minute text; 08:30 gives hour 8 and minute 30.
        	String[] timeArr = data_origin.split(":");
        	int h = Integer.parseInt(timeArr[0]);
    		if (h > 23 || h < 0) {
    			return "用户输入错误：'"+fieldname+"'的小时应在0到23之间";
    		} else if (timeArr[1]!=null && !timeArr[1].equals("")) {
    			int m = Integer.parseInt(timeArr[1]);
    			if (m > 59 || m < 0) {
    				return "用户输入错误：'"+fieldname+"'的分应在0到59之间";
    			}        			
    		}
        	
        }
        return result;
    }
    
    /**求取每个月有多少天*/
    public static int calendar(int year,int month) {
    	// Every month outside the 30- and 31-day lists falls to the February rule, so callers must
    	// range-check the month first, as dateVerify does.
    	switch(month) {
    		case 1:case 3:case 5:case 7:case 8:case 10:case 12:return 31;
    		case 4:case 6:case 9:case 11:return 30;
    		default:
    			// 2012 and 2000 give 29, while 1900 and 2011 give 28.
    			if (year % 4 == 0) {
    				if (year % 100 == 0) {
    					if (year % 400 == 0) {
    						return 29;
    					} else {
    						return 28;
    					}    	
    				} else {
    					return 29;
    				}
    			} else {
    				return 28;
    			}
    	}
    }

}
