package org.torlaren.datafile.dbf;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

public class Xdownload {
  private Vector vt; //保存数据情况的Vector
  private Fields[] fields;

  public Xdownload() {
  }

  /** 取得结果集的Meta数据,在download方法之前首先执行,
   *  fields[0]未用
   */
  private void getReference(DBSource dbSource, String sql) throws Exception {

    // The full query runs only to obtain its metadata; its statement is closed afterwards.
    Statement statement = dbSource.createStatement();
    try {
      ResultSetMetaData rsm = statement.executeQuery(sql).getMetaData();

      int maxColumn = rsm.getColumnCount(); //取结果集字段数目
      fields = new Fields[maxColumn + 1];
      vt = new Vector();

      for (int i = 1; i <= maxColumn; i++) {
        fields[i] = new Fields();
        fields[i].dbfField = rsm.getColumnName(i); //dbf字段名

        fields[i].oraField = fields[i].dbfField;

        fields[i].fieldLength = rsm.getPrecision(i);
        // A precision of 0 falls back to a width of 20.
        if (fields[i].fieldLength == 0) {
          fields[i].fieldLength = 20;
        }
        fields[i].fieldDecimal = rsm.getScale(i); //数据小数长度

        // Only NUMERIC becomes 'N'; every other type, dates included, is written as 'C'.
        if (rsm.getColumnType(i) == java.sql.Types.NUMERIC) { //判断字段类型
          fields[i].fieldType = 'N';
        }
        else {
          fields[i].fieldType = 'C';
        }

        vt.addElement(fields[i]);
      }
    }
    finally {
      statement.close();
    }
  }

  /**
   * 下载DBF
   * @param stream OutputStream
   * @param dbSource DBSource
   * @param sql String
   * @return boolean
   */
  public boolean download(DBSource dbSource, String sql, OutputStream stream) {
    File file = null;
    try {
      // Xtrans writes to a file, which is then copied into the stream.
      file = File.createTempFile("download", ".dbf");
      if (!download(dbSource, sql, file.getPath())) {
        return false;
      }
      Files.copy(file.toPath(), stream);
      return true;
    }
    catch (Exception e) {
      Logger.Log(4,e);
      return false;
    }
    finally {
      if (file != null) {
        file.delete();
      }
    }
  }

  /**
   * 下载DBF
   * @param dbSource DBSource
   * @param sql String
   * @return boolean
   */
  public boolean download(DBSource dbSource, String sql, String fileName) {
    try {
      getReference(dbSource, sql);

      Xtrans xt = new Xtrans();
      int maxLine = xt.fromOra2Dbf(fileName, sql, vt, dbSource);
      // Success only when fromOra2Dbf returns exactly 1.
      if (maxLine == 1) { //转换成功
        return true;
      }
      else {
        return false;
      }
    }
    catch (Exception e) {
      Logger.Log(4,e);
      return false;
    }
  }
}
