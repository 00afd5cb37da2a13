/*
 * Moves tabular data between DBF files and Java structures through the driver's DBFReader and
 * DBFWriter. An instance reads a file into a list of per-row maps from column title to string. It
 * keeps column names, types, widths and decimal counts in parallel arrays that the getters expose.
 * The static getDBF overloads write the other way: file-name versions open a FileOutputStream and
 * delegate to stream versions, which build all-character fields from a ResultSet or a list of
 * String arrays. Read and write methods log failures and return false rather than throwing.
 */
package org.torlaren.datafile.dbf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.torlaren.datafile.dbf.driver.DBFField;
import org.torlaren.datafile.dbf.driver.DBFReader;
import org.torlaren.datafile.dbf.driver.DBFWriter;
import org.torlaren.system.Logger;

public class GenDBF { 
  private String[] columnTitle = null;  // 列标题
  private char[] columnType = null; //类型
  private int[] columnLength = null; // 该列字段长度
  private int[] columnDecimalLength = null; // 该列字段的小数长度
  /**
   * Scratch map for the row being read; each row is cloned into dbfData and then this map is
   * cleared.
   */
  private HashMap columnData = new HashMap(); // 列数据
  /**
   * One HashMap per kept row, from title to string value or null; titles repeated in a file share
   * one key, so the later column's value wins.
   */
  private ArrayList dbfData = new ArrayList(); // 数据总情况
  private int rowNum; // 行数
  private int columnNum; // 列数
  private boolean showDeletedRow = false; //显示删除的行,默认为false
  private int realRowCount; // 实际的行数（显示的行数）

  public GenDBF() {
  }

  /**
   * 读取DBF文件
   * @param DBFFile String
   * @return boolean
   */
  public boolean readDBF(String DBFFile) {
    try {
      FileInputStream fileIn = new FileInputStream(DBFFile);
      boolean isRead = this.readDBF(fileIn);
      fileIn.close();
      if (isRead == false) {
        return false;
      }
      return true;
    }
    catch (Exception ex) {
      Logger.Log(4, ex);
      return false;
    }
  }

  /**
   * 读取DBF文件
   * @param stream InputStream
   * @return boolean
   */
  public boolean readDBF(InputStream stream) {
    DBFReader dbfReader = null;
    try {
      // Field metadata is copied first, so the titles exist as map keys before any record is read.
      dbfReader = new DBFReader(stream);
      this.rowNum = dbfReader.getRecordCount(); // 行数
      this.columnNum = dbfReader.getFieldCount(); // 列数
      this.columnTitle = new String[this.columnNum]; // 列标题
      this.columnType = new char[this.columnNum]; // 列类型
      this.columnLength = new int[this.columnNum]; // 该列字段长度
      this.columnDecimalLength = new int[this.columnNum]; // 该列字段的小数长度
      int currentrow = 0;
      for (int i = 0; i < this.columnNum; i++) {
        this.columnTitle[i] = dbfReader.getField(i).getName();
        this.columnType[i] = dbfReader.getField(i).getType();
        this.columnLength[i] = dbfReader.getField(i).getLength();
        this.columnDecimalLength[i] = dbfReader.getField(i).getDecimalCount();
      }
      realRowCount = 0; // 实际的行数（显示的行数）初始化
      // Deleted records are skipped unless showDeletedRow was set before this call.
      while (dbfReader.hasNextRecord()) {
        Object[] recordObjects = dbfReader.nextRecord();
        if (dbfReader.isCurrRowIsDeleted() && !this.showDeletedRow) {
          continue;
        }
        ++realRowCount; // 行数
        for (int i = 0; i < dbfReader.getFieldCount(); i++) {
          if (recordObjects[i] != null) {
            // Date values become Timestamp text ending in a time part such as "00:00:00.0"; after
            // these two branches every non-null value is stored through toString.
            if (recordObjects[i] instanceof Date) {
              recordObjects[i] = new Timestamp(((Date) recordObjects[i]).
                                               getTime()).toString();
            }
            if (recordObjects[i] instanceof Timestamp) {
              recordObjects[i] = recordObjects[i].toString();
            }
            this.columnData.put(columnTitle[i], recordObjects[i].toString());
          }
          else {
            this.columnData.put(columnTitle[i], null);
          }
        }
        // The map is cloned before clear(), so each stored row keeps its own entries; without the
        // clone every row would be the same emptied map.
        this.dbfData.add(this.columnData.clone());
        this.columnData.clear();
        ++currentrow;
      }
      // rowNum now counts kept rows only: 10 records with 2 deleted give 8 when showDeletedRow is
      // false. dbfData is not reset in this method; only clear() empties it, so a later readDBF
      // appends to earlier rows.
      this.rowNum = realRowCount; // 实际的行数（显示的行数）
      return true;
    }
    catch (Exception ex) {
      Logger.Log(4, ex);
      return false;
    }
  }

  /** 
   * 获取Data的方法
   * @param rowIndex int
   * @param columnName String
   * @return String
   */
  public String getData(int rowIndex, String columnName) {
    String data = "";
    // rowIndex is 1-based. An unknown column name or a null value yields "", while a row outside
    // 1..rowNum throws IndexOutOfBoundsException.
    String tmp = (String) ( (HashMap) this.dbfData.get(rowIndex - 1)).get(
        columnName);
    if (tmp == null) {
      tmp = "";
    }
    return tmp;
  }

  /**
   * 获取Data的方法
   * @param rowIndex int
   * @param columnIndex int
   * @return String
   */
  public String getData(int rowIndex, int columnIndex) {
    String data = "";
    // Both indexes are 1-based: (1, 1) reads the first row's value under columnTitle[0].
    String tmp = (String) ( (HashMap) this.dbfData.get(rowIndex - 1)).get(
        columnTitle[columnIndex - 1]);
    if (tmp == null) {
      tmp = "";
    }
    return tmp;
  }

  /**
   * 获取dbf文件内容
   * @return ArrayList
   */
  public ArrayList getDBFData() {
    // Shallow copy: the list is new, but the row maps inside are the same objects this instance
    // holds.
    return (ArrayList) dbfData.clone();
  }

  // 获取列数
  public int getColumnNum() {
    return this.columnNum;
  }

  // 获取行数
  public int getRowNum() {
    return this.rowNum;
  }

  /**
   * 获取列标题
   * @return String[]
   */
  public String[] getColumnTitle() {
    if (this.columnTitle != null) {
      // Titles are cloned, unlike the length, decimal and type arrays returned further down, which
      // are the internal arrays themselves.
      return (String[]) this.columnTitle.clone();
    }
    else {
      return null;
    }
  }

  /**
   * 销毁生成的数据
   */
  public void clear() {
    // Only the row list is emptied; the column arrays, rowNum and columnNum keep their last
    // values.
    dbfData.clear();
  }

  /**
   * 根据ResultSet生成DBF,Title采用标签
   * @param sourceRs ResultSet
   * @param outFileName String
   * @return boolean
   */
  public  static boolean getDBF(ResultSet sourceRs,String outFileName)
  {
     try {
      // The stream version logs its own failures and returns false, so the file is closed on that
      // path as well; an error opening the path is logged here.
      FileOutputStream fileOut = new FileOutputStream(outFileName);
      boolean isGen = GenDBF.getDBF(sourceRs, fileOut);
      fileOut.close();
      if (isGen == false) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      Logger.Log(4, ex);
      return false;
    }
  }
  /**
   * 根据ResultSet生成DBF,Title采用标签
   * @param sourceRs ResultSet
   * @param outStream OutputStream
   * @return boolean
   */
  public static boolean getDBF(ResultSet sourceRs,
                                      OutputStream outStream) {
    try {
    ResultSetMetaData metaData = sourceRs.getMetaData();
    int columnNum = metaData.getColumnCount();
    String[] column = new String[columnNum];
    for (int i = 1; i <= columnNum; i++)
    {
      // Labels follow SQL aliases given with AS, and become the DBF field names in column order.
      column[i-1] = metaData.getColumnLabel(i);
    }
    return GenDBF.getDBF(sourceRs, column, outStream);

    } catch (Exception ex) {
      Logger.Log(4, ex);
      return false;
    }
  }

  /**
   * 根据ResultSet生成DBF
   * @param sourceRs ResultSet
   * @param dbfColumnTitle String[]
   * @param outFileName String
   * @return boolean
   */
  public static boolean getDBF(ResultSet sourceRs,
                               String[] dbfColumnTitle, String outFileName) {
   try {
         FileOutputStream fileOut = new FileOutputStream(outFileName);
         boolean isGen = GenDBF.getDBF(sourceRs, dbfColumnTitle, fileOut);
         fileOut.close();
         if (isGen == false) {
           return false;
         }
         return true;
   }
   catch (Exception ex) {
       Logger.Log(4, ex);
       return false;
     }
  }

  public static boolean getDBF(ResultSet sourceRs,
                               String[] dbfColumnTitle, OutputStream outStream) {
    ArrayList typeAL = new ArrayList();
    int rowNum = 0;
    int i = 0, j = 0;
    try {
      ResultSetMetaData metaData = sourceRs.getMetaData();
      int columnNum = metaData.getColumnCount(); // 列数
      // Titles are matched to columns by position, so their count must equal the column count.
      if (columnNum != dbfColumnTitle.length) {
        throw new Exception("Title Length error!");
      }
      for (i = 1; i <= columnNum; i++) {
        typeAL.add(metaData.getColumnTypeName(i));
      }

      // last() and beforeFirst() need a scrollable ResultSet; on a forward-only one they throw and
      // the method returns false. getRow() gives 0 for an empty result, which produces a
      // header-only file.
      sourceRs.last(); // 行数
      rowNum = sourceRs.getRow();
      sourceRs.beforeFirst();

      DBFField dbfField[] = new DBFField[columnNum];
      for (i = 0; i < columnNum; i++) {

        // Every column is written as character type with its JDBC display size as width, at most
        // the 255 that the field descriptor's one byte holds, so numbers are stored as text.
        dbfField[i] = new DBFField(dbfColumnTitle[i], 'C',
                                   Math.min(metaData.getColumnDisplaySize(i + 1), 255), 0);
      }

      DBFWriter dbfWriter = new DBFWriter(outStream, dbfField, rowNum);
      // One array is reused for every row, overwritten column by column before each addRecord.
      String[] rowData = new String[columnNum];
      while (sourceRs.next()) {
        for (j = 0; j < columnNum; j++) {
          // Only columns whose type name is exactly "DATE" take the date path and are written as
          // Timestamp text; SQL NULL in any column is written as "".
          if ( ( (String) typeAL.get(j)).equals("DATE")) {
            rowData[j] = (sourceRs.getDate(j + 1) != null) ?
                new Timestamp(sourceRs.getDate(j + 1).getTime()).toString() : "";
          }
          else {
            rowData[j] = (sourceRs.getString(j + 1) != null) ?
                sourceRs.getString(j + 1) : "";
          }
        }
        dbfWriter.addRecord(rowData);
      }
      dbfWriter.close();
      return true;
    }
    catch (Exception ex) {
      Logger.Log(4, ex);
      return false;
    }
  }

  /**
   * 通过传进来范型ArrayList生成DBF
   * @param sourceDataAL ArrayList
   * @param dbfColumnTitle String[]
   * @param maxLengthData int[]
   * @param outStream OutputStream
   * @return boolean
   */
  public static boolean getDBF(ArrayList sourceDataAL, String[] dbfColumnTitle,
                               int[] maxLengthData, OutputStream outStream) {
    ArrayList typeAL = new ArrayList();
    int rowNum = 0;
    int i = 0, j = 0;
    try {
      int columnNum = 0;

      if (sourceDataAL == null || maxLengthData == null) {
        throw new Exception("input ArrayList or length is null!");
      }
      // The column count comes from the first row's array length. A null first row makes this
      // throw, so the method returns false. An empty list falls back to the title count and writes
      // only the header.
      if (sourceDataAL.size() > 0) { // 获取列数，需要严格控制编程。
        String[] columnNumCheck = (String[]) sourceDataAL.get(0);
        columnNum = columnNumCheck.length;
      }
      else {
        columnNum = dbfColumnTitle.length;
      }
      // Titles and widths pair with columns by position: 3 columns need 3 titles and 3 widths, or
      // nothing is written.
      if (columnNum !=
          dbfColumnTitle.length || columnNum != maxLengthData.length) {
        throw new Exception("Title Length error!");
      }
      // rowNum counts the rows that are written; null rows are skipped.
      for (i = 0; i < sourceDataAL.size(); i++) {
        if (sourceDataAL.get(i) != null)
          rowNum++;
      }

      DBFField dbfField[] = new DBFField[columnNum];
      for (i = 0; i < columnNum; i++) {
        dbfField[i] = new DBFField(dbfColumnTitle[i], 'C',
                                   maxLengthData[i], 0);
      }

      // The writer receives the non-null row count before any data is written.
      DBFWriter dbfWriter = new DBFWriter(outStream, dbfField, rowNum);
      String[] rowData = null;
      for (i = 0; i < sourceDataAL.size(); i++) {
        // Each row must hold at least columnNum entries; null entries are replaced in the caller's
        // own arrays.
        rowData = (String[]) sourceDataAL.get(i);
        if (rowData != null) { // 去除null row
          for (j = 0; j < columnNum; j++) {
            rowData[j] = (rowData[j] == null) ? "" : rowData[j]; // 可能出现null  数据  ，此外，空的数据写成"",而不是" "
            // Width is checked in bytes of the platform default charset, not in characters: with
            // width 4, "ABCDE" (5 bytes) fails and the method returns false.
            if ( (rowData[j].getBytes()).length > maxLengthData[j]) { // 数据长度出现错误
              throw new Exception("Data Length too long!");
            }
          }
          dbfWriter.addRecord(rowData);
        }
      }
      dbfWriter.close();
      return true;
    }
    catch (Exception ex) {

      Logger.Log(4, ex);
      return false;
    }
  }

  /**
   * Returns the internal array filled by readDBF, or null before any read.
   */
  public int[] getColumnDecimalLength() {
    return columnDecimalLength;
  }

  public int[] getColumnLength() {
    return columnLength;
  }

  public char[] getColumnType() {
    return columnType;
  }

  public boolean isShowDeletedRow() {
    return showDeletedRow;
  }

  /**
   * Takes effect only on the next readDBF, which checks it for each record.
   */
  public void setShowDeletedRow(boolean showDeletedRow) {
    this.showDeletedRow = showDeletedRow;
  }

}
