/*
 * Renders rows from a JDBC ResultSet or from a list of String arrays as a table in an encrypted A4
 * PDF, written to a file or to a stream. Each file-name overload opens a FileOutputStream and
 * hands it to the matching stream overload. The stream overload checks the column count against
 * the titles and builds fonts from the size fields. It then sets encryption, the optional header
 * and footer, the title row and one cell per value. The settings fields are read on every call, so
 * they must be set before getPDF runs, and any failure is logged and reported as false rather than
 * thrown.
 */
package org.torlaren.datafile.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import org.torlaren.system.Logger;

/**
 *利用 IText 工具生成 PDF 文件
 */
public class GenPDF {
	
	/**
	 * Gates both the centered title header and the page-number footer; when false, neither is set
	 * on the document.
	 */
	private boolean showFooter = true;
	private int headerFontSize = 15;
	private int tableFontSize = 9;
	private int titleFontSize = 14;
	private int footerFontSize = 9;
	private boolean repeatTitle = true;
	/**
	 * Used as the owner password in setEncryption with a null user password, so the file opens
	 * without one and printing is the only permission granted.
	 */
	private String password = null;
	/**
	 * Text appended after "页" in the footer; null or empty leaves just the page number between "第"
	 * and "页".
	 */
	private String footer = "";

	/**
	 * 将 ResultSet 的数据以 PDF 格式输出。
	 * 
	 * @param title PDF 文件的标题信息
	 * @param rs 要输出的数据源
	 * @param columnTitle PDF 文件的列标题
	 * @param fileName 文件名
	 * @return 执行结果
	 */
	public boolean getPDF(String title, ResultSet rs, String[] columnTitle, String fileName) {
		try {
		    FileOutputStream fos = new FileOutputStream(fileName);
			// The stream overload closes the Document, which finishes writing the PDF, before this
			// closes the file.
			boolean r = getPDF(title, rs, columnTitle, fos);
			fos.close();
			if (!r) return false;
			else return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
	}
	
	public boolean getPDF(String title, ResultSet rs, String[] columnTitle, OutputStream os){
		ArrayList type = new ArrayList();
		int x=0, y=0; 
		
		try {
			/* 判断输出数据表的数据列与 PDF 文件指定的列标题数量是否相同 */
			
			ResultSetMetaData rsmd = rs.getMetaData();
			// y is the column count; the check requires exactly one title per result column,
			// otherwise the method logs and returns false.
			y = rsmd.getColumnCount();
			if (y != columnTitle.length) {
				throw (new Exception("Title Length error!"));
			}
			
			for(int i=1; i<=y; i++){
				type.add(rsmd.getColumnTypeName(i));
			}
			
			/* 获取数据源的行数 */
			rs.last();
			// Counting rows by moving to the last row needs a scrollable ResultSet; a forward-only
			// one throws, so the call returns false. An empty set gives getRow() 0 and a table
			// holding only titles.
			x=rs.getRow();
			// Rewinds so the while loop below starts from the first row.
			rs.beforeFirst();
			
			/* 生成文件 */
			Document document = new Document(PageSize.A4);
		
			// One base font backs all four Font objects, whose sizes come from the fields at call
			// time.
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
			Font formFont = new Font(bfChinese, headerFontSize, Font.NORMAL);
			Font titleFont = new Font(bfChinese, titleFontSize, Font.NORMAL);
			Font contentFont = new Font(bfChinese, tableFontSize, Font.NORMAL);
			Font footerFont = new Font(bfChinese, footerFontSize, Font.NORMAL);
			PdfWriter writer = PdfWriter.getInstance(document,os);
			// Encryption has to be set on the writer before document.open() below.
			writer.setEncryption(true, null, this.password, PdfWriter.ALLOW_PRINTING);
			document.addTitle("示例机构应用程序导出数据");
			document.addSubject("导出数据");
			document.addCreator("示例机构");
			document.addAuthor("示例机构");
			
			/* 是否添加页眉页脚 */
			if(showFooter)
			{
				String pageFooter = "";
				if((this.footer!=null)&&(this.footer.length()>0)){
					// With footer set to "X", the phrase after the page number becomes "页X".
					pageFooter = "页" + this.footer;
				}else{
					pageFooter = "页";
				}
				
				if ((title!=null)&&(title.length()>0)) {
					com.lowagie.text.Paragraph p1 = new com.lowagie.text.Paragraph(title, formFont);				
					p1.setAlignment(1);
					HeaderFooter header= new HeaderFooter(p1, false);

					header.setBorder(Rectangle.NO_BORDER);
					header.setAlignment(1);
					document.setHeader(header);
				}
				
				// This two-phrase form numbers the pages, putting the page number between "第" and
				// pageFooter, so page 3 with no footer text reads "第3页".
				HeaderFooter footer = new HeaderFooter(new Phrase("第",footerFont), new Phrase(pageFooter, footerFont));		
				footer.setBorder(Rectangle.NO_BORDER);
				footer.setAlignment(1);
				document.setFooter(footer);
			}
			
			document.open();
			// y columns by x+1 rows, the extra row holding the titles; 4 columns and 20 result
			// rows give Table(4, 21).
			Table table = new Table(y,x+1);
			table.setDefaultHorizontalAlignment(Table.ALIGN_CENTER);
			// Pads any incomplete row with empty cells.
			table.setAutoFillEmptyCells(true);  
			
			/* 输出列标题 */
			for(int i=0; i<y; i++){
				// Titles are added first so that endHeaders below marks exactly this row as the
				// header repeated on each page.
				table.addCell(new Phrase(columnTitle[i], titleFont));
			}
			
			/* 是否在PDF文件中重复列标题 */
			if (this.repeatTitle)
				table.endHeaders();
			
			/*------存入数据-------*/
			while(rs.next()){
				for(int i=0; i<y;i++){
					// Only a column whose type name is exactly "DATE" goes through getDate and
					// Date.toString (yyyy-mm-dd); every other type uses getString. Nulls of either
					// kind become empty cells so the columns stay aligned.
					if(((String)type.get(i)).equals("DATE")){
						if (rs.getDate(i+1)!=null)
							table.addCell(new Phrase(rs.getDate(i+1).toString(), contentFont));
						else	
							table.addCell(new Phrase("", contentFont));
					}
					else{
						if (rs.getString(i+1)!=null)
							table.addCell(new Phrase(rs.getString(i+1), contentFont));
						else
							table.addCell(new Phrase("", contentFont));
					}
				}	
			}
			
			// The whole table is built in memory and added once, after every row has been read.
			document.add(table);
			
			document.close();
			
			return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
	}
	
	/**
	 * 将 ArrayList 的数据以 PDF 格式输出。
	 * 
	 * @param title PDF 文件的标题信息
	 * @param content 要输出的数据源
	 * @param columnTitle PDF 文件的列标题
	 * @param fileName 文件名
	 * @return 执行结果
	 */	
	public boolean getPDF(String title, ArrayList content, String[] columnTitle, String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			boolean r = getPDF(title, content, columnTitle, fos);
			fos.close();
			if (!r) return false;
			else return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
	}
	
	public boolean getPDF(String title, ArrayList content, String[] columnTitle, OutputStream os){
		ArrayList type = new ArrayList();
		int x=0, y=0; 
		String column[] = null;
		
		try {
			/* 判断输出数据表的数据列与 PDF 文件指定的列标题数量是否相同 */
			if (content.size() > 0 && content.get(0) != null) {
				// For a list whose first row is there, the column count is that row's length.
				// Shorter later rows throw and make the method return false.
				y = ((String[])content.get(0)).length;
			} else {
				// With an empty list or a null first row, the titles set the column count, so the
				// check below passes and a title-only table is produced.
				y = columnTitle.length;
			}
			if (y != columnTitle.length) {
				throw (new Exception("Title Length error!"));
			}
			
			/* 获取数据源的行数 */
			x = content.size();
			
			/* 生成文件 */
			
			Document document = new Document(PageSize.A4);
		
			BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
			Font formFont = new Font(bfChinese, headerFontSize, Font.NORMAL);
			Font titleFont = new Font(bfChinese, titleFontSize, Font.NORMAL);
			Font contentFont = new Font(bfChinese, tableFontSize, Font.NORMAL);
			Font footerFont = new Font(bfChinese, footerFontSize, Font.NORMAL);
			PdfWriter writer = PdfWriter.getInstance(document,os);
			writer.setEncryption(true, null, this.password, PdfWriter.ALLOW_PRINTING);
			document.addTitle("示例机构应用程序导出数据");
			document.addSubject("导出数据");
			document.addCreator("示例机构");
			document.addAuthor("示例机构");
			
			/* 是否添加页眉页脚 */
			if(showFooter)
			{
				String pageFooter = "";
				if((this.footer!=null)&&(this.footer.length()>0)){
					pageFooter = "页" + this.footer;
				}else{
					pageFooter = "页";
				}
				
				if ((title!=null)&&(title.length()>0)) {
					com.lowagie.text.Paragraph p1 = new com.lowagie.text.Paragraph(title, formFont);				
					p1.setAlignment(1);
					HeaderFooter header= new HeaderFooter(p1, false);

					header.setBorder(Rectangle.NO_BORDER);
					header.setAlignment(1);
					document.setHeader(header);
				}
				
				HeaderFooter footer = new HeaderFooter(new Phrase("第",footerFont), new Phrase(pageFooter, footerFont));		
				footer.setBorder(Rectangle.NO_BORDER);
				footer.setAlignment(1);
				document.setFooter(footer);
			}
			
			document.open();
			// x counts every list entry, null ones included, so the table is sized for
			// content.size() + 1 rows.
			Table table = new Table(y, x + 1);
			table.setDefaultHorizontalAlignment(Table.ALIGN_CENTER);
			table.setAutoFillEmptyCells(true);  
			
			/* 输出列标题 */
			for(int i=0; i<y; i++){
				table.addCell(new Phrase(columnTitle[i], titleFont));
			}
			
			/* 是否在PDF文件中重复列标题 */
			if (this.repeatTitle)
				table.endHeaders();
			
			/*------存入数据-------*/
			column = null;
			for (int i = 0; i < content.size(); i++) {
				column = (String[])content.get(i);
				// A null entry adds no cells, so the next row's cells take its place instead of
				// leaving a blank row.
				if (column != null) {
					for (int j = 0; j < y; j++) {
						// Values past index y - 1 in a longer row are dropped; null values become
						// empty cells.
						if (column[j] != null) {
							table.addCell(new Phrase(column[j], contentFont));
						} else {
							table.addCell(new Phrase("", contentFont));
						}
					}
				}
			}
			
			document.add(table);
			
			document.close();
			
			return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
	}
	
	public boolean isShowFooter() {
		return showFooter;
	}
	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	public int getHeaderFontSize() {
		return headerFontSize;
	}

	public void setHeaderFontSize(int headerFontSize) {
		this.headerFontSize = headerFontSize;
	}

	public int getTableFontSize() {
		return tableFontSize;
	}

	public void setTableFontSize(int tableFontSize) {
		this.tableFontSize = tableFontSize;
	}

	public int getTitleFontSize() {
		return titleFontSize;
	}

	public void setTitleFontSize(int titleFontSize) {
		this.titleFontSize = titleFontSize;
	}

	public int getFooterFontSize() {
		return footerFontSize;
	}

	public void setFooterFontSize(int footerFontSize) {
		this.footerFontSize = footerFontSize;
	}

	public boolean isRepeatTitle() {
		return repeatTitle;
	}

	public void setRepeatTitle(boolean repeatTitle) {
		this.repeatTitle = repeatTitle;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Read only when getPDF runs, so it applies to later calls and not to one already finished.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getFooter() {
		return footer;
	}

	public void setFooter(String footer) {
		this.footer = footer;
	}
}
