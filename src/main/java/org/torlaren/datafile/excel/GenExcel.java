package org.torlaren.datafile.excel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.torlaren.system.Logger;

/**
 *对Excel文件的导入及导出
 */
public class GenExcel {

	/**
	 * State filled by readExcel. Rows are appended to excelData and never reset by a read, so call
	 * clear() between reads of different files.
	 */
	private String[] columnTitle = null;
	/**
	 * Scratch map reused for every data row; it is copied into excelData and then emptied.
	 */
	private HashMap columnData = new HashMap();
	private ArrayList excelData = new ArrayList();
	private int rowNum;
	private int columnNum;
	
	public GenExcel() {
	}
	
	/**
	 * 读取 Excel 数据.<br>
	 * 读取 Excel 数据定义为：Excel 的列为 数据项 第一行定义列标题；数据项定义的中文标识符
	 * 不能相同，Excel 中间不能有空行，将 Excel 读取为 HashMap 数据项关联列标题。
	 * 
	 * @param fileName
	 */
	public boolean readExcel(String fileName) {
		// Any exception, including a missing file, is logged and reported as false rather than
		// thrown.
		try {
			FileInputStream fis = new FileInputStream(fileName);
			boolean r = readExcel(fis);
			fis.close();
			if (!r) return false;
			return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
	}
	
	/**
	 * 读取 Excel 数据.<br>
	 * 读取 Excel 数据定义为：Excel 的列为 数据项 第一行定义列标题；数据项定义的中文标识符
	 * 不能相同，Excel 中间不能有空行，将 Excel 读取为 HashMap 数据项关联列标题。
	 * 
	 * @param inputStream
	 */
	public boolean readExcel(InputStream inputStream) {
		 
		Workbook workbook = null;
        Sheet sheet = null;

		try {	
			workbook = Workbook.getWorkbook(inputStream);
			sheet = workbook.getSheet(0);//读取第一张表
			
			// rowNum counts the title row too. A sheet with a title row and 3 data rows gives
			// rowNum 4 and 3 entries in excelData.
			rowNum = sheet.getRows();
			columnNum = sheet.getColumns();
			
			/* 读取 Excel 文件的列标题 */
			columnTitle = new String[columnNum];
			// Row 0 supplies the keys used for every data row.
			for (int i=0; i<columnNum; i++) { 
				columnTitle[i] = sheet.getCell(i, 0).getContents();
			}
			
			/* 读取 Excel 文件的数据 */
			String content;
			Cell rs;
			for (int row=1; row<rowNum; row++) {
				for (int column=0; column<columnNum; column++) {
					rs=sheet.getCell(column, row);
					// Cells the library returns as null are stored as "", so every title has a
					// value in every row.
					if (rs == null) content = "";
					else content = rs.getContents();
					// If two columns share a title, the later column overwrites the earlier one
					// and only its value is kept.
					columnData.put(columnTitle[column],content);
				}
				// The clone is required because columnData is cleared right after. Without it
				// every list entry would be the same map, and it would be empty.
				excelData.add(columnData.clone());
				columnData.clear();
			}
			
			return true;
		} catch (Exception e) {
			Logger.Log(4, e);
			return false;
		}
	}
	
	/**
	 * 获取 Excel 行列位置对应的数据.<br>
	 * 在数据使用数值类型进行标识，不是从 0 开始，不包括列标题。
	 * 
	 * @param rowPosition 行的位置
	 * @param columnPosition 列的位置
	 * 
	 * @return
	 */
	public String getData(int rowPosition, int columnPosition) {
		// Both positions are 1-based and skip the title row. getData(1, 1) is sheet cell (column
		// 0, row 1). Values outside the read range throw rather than return "".
		String value = "";
		
		HashMap row = (HashMap)excelData.get(rowPosition - 1);
		value = (String)row.get(columnTitle[columnPosition - 1]);
		if (value == null) value = "";
		
		return value;
	}
	
	/**
	 * 获取 Excel 行列位置对应的数据.<br>
	 * 在数据使用数值类型进行标识，不是从 0 开始，不包括列标题。
	 * 
	 * @param rowPosition 行的位置
	 * @param columnTitle 列的标题
	 * 
	 * @return
	 */
	public String getData(int rowPosition, String columnTitle) {
		String value = "";

		// A title not present in the sheet yields "", not null.
		HashMap row = (HashMap)excelData.get(rowPosition - 1);
		value = (String)row.get(columnTitle);
		if (value == null) value = "";
		
		return value;
	}	
	
	public ArrayList getExcelData() {
		// Only the list is copied. The row maps inside it are the same objects held here.
		return (ArrayList)excelData.clone();
	}
	
	public int getColumnNum() {
		return columnNum ;
	}
	
	public int getRowNum() {
		return rowNum;
	}
	
	/**
	 * 获取列标题数组的副本。
	 * 该数组仅是一个获取列标名称的快捷方式。
	 * @return 数组
	 */
	public String[] getColumnTitle() {
		if (columnTitle != null)
			return (String[])columnTitle.clone();
		else
			return null;
	}
	
	/**
	 * Only the rows are dropped. Titles, rowNum and columnNum keep the values from the last read.
	 */
	public void clear() {
		excelData.clear();
	}
	
	/**
	 * 将 ResultSet 对象的数据导出到 Excel 文件.<br>
	 * 标题项取数据表的列名称，字符类型全部按文本输出。
	 * 
	 * @param sheetName Excel 工作表名称
	 * @param rs 数据源
	 * @param fileName 目标文件名
	 * 
	 * @return 执行结果
	 */
	public static boolean getExcel(String sheetName, ResultSet rs, String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			boolean r = getExcel(sheetName,rs, fos);
			fos.close();
			if (!r) return false;
			else return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
		
	}
	
	/**
	 * 将 ResultSet 对象的数据导出到 Excel 输出流.<br>
	 * 标题项取数据表的列名称，字符类型全部按文本输出。
	 * 
	 * @param sheetName Excel 工作表名称
	 * @param rs 数据源
	 * @param os 目标输出流
	 * 
	 * @return 执行结果
	 */
	public static boolean getExcel(String sheetName, ResultSet rs, OutputStream os) {
		// Row 0 holds the column labels and data starts at row 1. JDBC columns are 1-based and
		// sheet columns are 0-based, hence i+1. Every cell is written as a text Label, so numbers
		// are not stored as numeric cells.
		ArrayList type = new ArrayList();
		ArrayList title = new ArrayList();
		int x = 0;
		
		try {
			WritableWorkbook writableWorkbook = Workbook.createWorkbook(os);
			WritableSheet writableSheet = writableWorkbook.createSheet(sheetName, 0);
			WritableCell writableCell = null;
			
            /* 获取数据表的列标题 */
			int columnNum;
			ResultSetMetaData rsmd = rs.getMetaData();
			columnNum = rsmd.getColumnCount();
			for (int i = 1; i <= columnNum ; i++) {
				title.add(rsmd.getColumnLabel(i));
				type.add(rsmd.getColumnTypeName(i));
			}

			/* 输出列标题 */
			for (int i = 0; i < columnNum; i++) {
				writableCell = new Label(i, 0, (String)title.get(i));
				writableSheet.addCell(writableCell);
			}

			/* 输出数据 */
			x = 1;
			// Reading starts from the cursor's current position, so rows already passed by the
			// caller are not exported.
			while(rs.next()) {
				for (int i = 0; i < columnNum; i++) {
					// The match on the type name is exact and case-sensitive. Only "DATE" columns
					// go through getDate, and null values become empty cells.
					if(((String)type.get(i)).equals("DATE")){
						if (rs.getDate(i+1)!=null)
							writableCell = new Label(i, x, rs.getDate(i+1).toString());	
						else
							writableCell = new Label(i, x, ""); 
					} else {
						if (rs.getString(i+1) != null)
							writableCell = new Label(i, x, rs.getString(i+1));
						else
							writableCell = new Label(i, x, "");
					}
					writableSheet.addCell(writableCell);
				}	
				x++;
			}
			
			// Nothing reaches the stream until write(). close() must follow to finish the
			// workbook.
			writableWorkbook.write();
			writableWorkbook.close();

		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 将 ResultSet 对象的数据导出到 Excel 文件.<br>
	 * 需提供数据表的列标题，字符类型全部按文本输出。
	 * 
	 * @param sheetName Excel 工作表名称
	 * @param rs 数据源
	 * @param columnTitle 指定数据表列标题
	 * @param fileName 目标文件名
	 * @return
	 */
	public static boolean getExcel(String sheetName, ResultSet rs, String[] columnTitle, String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			boolean r = getExcel(sheetName, rs, columnTitle, fos);
			fos.close();
			if (!r) return false;
			else return true;
		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}		
	}

	/**
	 * 将 ResultSet 对象的数据导出到 Excel 输出流.<br>
	 * 需提供数据表的列标题，字符类型全部按文本输出。
	 * 
	 * @param sheetName Excel 工作表名称
	 * @param rs 数据源
	 * @param columnTitle 指定数据表列标题
	 * @param os 目标输出流
	 * @return
	 */
	public static boolean getExcel(String sheetName, ResultSet rs, String[] columnTitle, OutputStream os) {
		ArrayList type = new ArrayList();
		int x = 0;
		
		try {
			WritableWorkbook writableWorkbook = Workbook.createWorkbook(os);
			WritableSheet writableSheet = writableWorkbook.createSheet(sheetName, 0);
			WritableCell writableCell = null;
			
            /* 获取数据表的列标题 */
			int columnNum;
			ResultSetMetaData rsmd = rs.getMetaData();
			columnNum = rsmd.getColumnCount();
			// A count mismatch is thrown here, logged and returned as false, before any row is
			// read.
			if (columnNum != columnTitle.length) {
				throw (new Exception("Title Length error!"));
			}
			
			for (int i = 1; i <= columnNum ; i++) {
				type.add(rsmd.getColumnTypeName(i));
			}

			/* 输出列标题 */
			for (int i = 0; i < columnNum; i++) {
				writableCell = new Label(i, 0, columnTitle[i]);
				writableSheet.addCell(writableCell);
			}

			/* 输出数据 */
			x = 1;
			while(rs.next()) {
				for (int i = 0; i < columnNum; i++) {
					if(((String)type.get(i)).equals("DATE")){
						if (rs.getDate(i+1)!=null)
							writableCell = new Label(i, x, rs.getDate(i+1).toString());	
						else
							writableCell = new Label(i, x, ""); 
					} else {
						if (rs.getString(i+1) != null)
							writableCell = new Label(i, x, rs.getString(i+1));
						else
							writableCell = new Label(i, x, "");
					}
					writableSheet.addCell(writableCell);
				}	
				x++;
			}
			
			writableWorkbook.write();
			writableWorkbook.close();

		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 将 ArrayList 对象的内容导出到 Excel 输出流.<br>
	 * 需提供数据表的列标题，字符类型全部按文本输出。
	 * 
	 * @param sheetName Excel 工作表名称
	 * @param data 数据源
	 * @param columnTitle 指定数据表列标题
	 * @param os 目标输出流
	 * @return
	 */
	public static boolean getExcel(String sheetName, ArrayList data, String[] columnTitle,OutputStream os) {
		ArrayList type = new ArrayList();
		int x = 0;
		
		try {
			WritableWorkbook writableWorkbook = Workbook.createWorkbook(os);
			WritableSheet writableSheet = writableWorkbook.createSheet(sheetName, 0);
			WritableCell writableCell = null;
			
            /* 获取数据表的列标题 */
			int columnNum;
			// When data is non-empty the column count comes from the first row's length, so the
			// title check compares against that row. Later rows shorter than it throw; extra
			// trailing entries are ignored.
			if (data.size() > 0) {
				columnNum = ((String[])data.get(0)).length;
			} else {
				columnNum = columnTitle.length;
			}
			if (columnNum != columnTitle.length) {
				throw (new Exception("Title Length error!"));
			}

			/* 输出列标题 */
			for (int i = 0; i < columnNum; i++) {
				writableCell = new Label(i, 0, columnTitle[i]);
				writableSheet.addCell(writableCell);
			}

			/* 输出数据 */
			x = 1;
			String[] column = null;
			for (int i = 0; i < data.size(); i++) {
				column = (String[])data.get(i);
				// A null row still advances x and leaves an empty row in the sheet.
				if (column != null) {
					for (int j = 0; j < columnNum; j++) {
						if (column[j] != null) {
							writableCell = new Label(j, x, (String)column[j]);
						} else {
							writableCell = new Label(j, x, "");
						}
						writableSheet.addCell(writableCell);
					}
				}
				x++;
			}
			
			writableWorkbook.write();
			writableWorkbook.close();

		} catch (Exception ex) {
			Logger.Log(4, ex);
			return false;
		}
		
		return true;
	}
}
