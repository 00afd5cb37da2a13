/*
 * Wraps Xtrans for reported DBF files, importing one into a table through fromDbf2Ora or loading
 * it into memory through fromDbf2DataHash. Each call opens its own RandomAccessFile and closes it
 * in a finally block. After readDbf the rows, field descriptors and counts are copied from its
 * Xtrans into this object for later lookups. Lookups take 1-based row and column numbers.
 */
package org.torlaren.datafile.dbf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

import org.torlaren.db.DBSource;
import org.torlaren.system.Logger;

/**
 * dbf数据上报：把dbf数据上传到数据库，或读取dbf文件的内容
 */
public class Xupload {
    /**
     * 上传dbf数据
     *
     * @param DBSource  数据库连接
     * @param tableName 要插入的表名
     * @param dbfPath   dbf文件路径
     * @return boolean
     */
    public boolean upload(DBSource DBSource, String tableName, String dbfPath) {
        RandomAccessFile dbfFile = null;
        Xtrans xtrans;
        int flag;
        try {
            dbfFile = new RandomAccessFile(dbfPath, "rw");
            xtrans = new Xtrans();
            // Only status 1 counts as success; every other code from fromDbf2Ora, including
            // partial inserts, gives false.
            flag = xtrans.fromDbf2Ora(dbfFile, tableName, DBSource);
            if (flag == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.Log(4, e);
            return false;
        } finally {
            close(dbfFile);
        }
    }

    /**
     * Close failures are logged and swallowed, so they never replace the result already returned
     * by upload or readDbf.
     */
    private static void close(RandomAccessFile dbfFile) {
        try {
            if (dbfFile != null) dbfFile.close();
        } catch (Exception e) {
            Logger.Log(4, e);
        }
    }

    /**
     * Filled by readDbf and read by the getters; they stay null or zero until readDbf has run.
     */
    private ArrayList dbfData;
    private FieldStructure[] dbfField;
    private int rowNumber, columnNumber;

    /**
     * 读取上报的dbf数据文件
     *
     * @param dbfPath dbf文件路径
     * @return boolean
     */
    public boolean readDbf(String dbfPath) {
        RandomAccessFile dbfFile = null;
        File file;
        Xtrans xtrans;
        try {
            file = new File(dbfPath);
            dbfFile = new RandomAccessFile(file, "rw");
            xtrans = new Xtrans();
            // The returned status code is not checked; the copied fields hold whatever the read
            // left behind.
            xtrans.fromDbf2DataHash(dbfFile);

            dbfData = xtrans.getDbfData();
            dbfField = xtrans.getFieldStructure();
            rowNumber = xtrans.getRowNum();
            columnNumber = xtrans.getColumnNum();

            return true;
        } catch (Exception e) {
            Logger.Log(4, e);
            return false;
        } finally {
            close(dbfFile);
        }
    }

    public FieldStructure[] getDbfField() {
        return dbfField;
    }

    public ArrayList getDbfData() {
        return dbfData;
    }

    public int getColumnNum() {
        return columnNumber;
    }

    public int getRowNum() {
        return rowNumber;
    }

    /**
     * 获取上报数据
     *
     * @param rowNum     行号，从1开始
     * @param columnName 字段名
     * @return String
     */
    public String getDBfData(int rowNum, String columnName) {
        String str = "";
        // Row numbers are 1-based, so row 1 is list index 0; an absent column name yields ""
        // instead of null.
        str = (String) ((HashMap) dbfData.get(rowNum - 1)).get(columnName);
        if (str == null) str = "";
        return str;
    }

    /**
     * 获取上报数据
     *
     * @param rowNum    行号，从1开始
     * @param columnNum 列号，从1开始
     * @return String
     */
    public String getDbfData(int rowNum, int columnNum) {
        String str = "";
        // The column number selects the field name from the descriptor array, which is then used
        // as the map key, e.g. column 2 reads dbfField[1].fieldName.
        str = (String) ((HashMap) dbfData.get(rowNum - 1)).get(dbfField[columnNum - 1].fieldName);
        if (str == null) str = "";
        return str;
    }
}
