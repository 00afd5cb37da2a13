package org.torlaren.taglib.filemanager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.torlaren.system.Logger;
import org.torlaren.system.OutputWrapper;

/******************************************************************************
 *    用于显示上传文件框                                             *
 ******************************************************************************/
public class UploadTag extends TagSupport{
	private boolean singlefile;
    private String module;    
  
    /**
	 * 输出上传单个文件的表单
	 * @param out
	 */
	public void outputSingleForm(OutputWrapper out) throws JspException{
		try{
		  pageContext.include("/include/upload.jsp");		  
		}catch(java.io.IOException e){
			Logger.LogError(e);
			throw new JspException(e);
		}catch(ServletException e1){
			Logger.LogError(e1);
			throw new JspException(e1);
		}

	}
	/**
	 * 输出上传多个文件的表单
	 * @param out
	 */
	public void outputMultifileForm(OutputWrapper out) throws JspException{
		try{
		  pageContext.include("/include/multiupload.jsp");		  
		}catch(java.io.IOException e){
			Logger.LogError(e);
			throw new JspException(e);
		}catch(ServletException e1){
			Logger.LogError(e1);
			throw new JspException(e1);
		}
    }
	public int doStartTag() throws JspException{
		// An explicit module attribute wins over the page-scope eesmodule value; with neither set,
		// the tag fails. The page value is not kept in the field, as a pooled tag is used again.
		String module=this.module;
		if(module==null)
		  module=(String)pageContext.getAttribute("eesmodule");
		if(module==null)
          throw new JspException("miss module");

		OutputWrapper out=new OutputWrapper(pageContext.getOut());
		// Set before the include because the included page runs in this same request and can read
		// uploadmodule there.
		pageContext.getRequest().setAttribute("uploadmodule",module);
		if(singlefile){
           outputSingleForm(out);
		}
		else{
           outputMultifileForm(out);		   
		}
		// 1 is EVAL_BODY_INCLUDE, so the tag body is written after the included form page.
		return 1;
	}
    /**
     * @return the singlefile
     */
    public boolean isSinglefile() {
        return singlefile;
    }
    /**
     * @param singlefile the singlefile to set
     */
    public void setSinglefile(boolean singlefile) {
        this.singlefile = singlefile;
    }
    /**
     * @return the module
     */
    public String getModule() {
        return module;
    }
    /**
     * @param module the module to set
     */
    public void setModule(String module) {
        this.module = module;
    }
	public int doEndTag() throws JspException {
		try{
			// Written after the body, so anything the body outputs comes before the closing form
			// tag.
			pageContext.getOut().println("</form>");
		}catch(IOException e){
			throw new JspException(e);
		}
		return 1;
	}

}
