/*
 * Holds one dBASE III field descriptor's parts, as read from or written to a file header.
 */
package org.torlaren.datafile.dbf;

class Db3FieldStructure {
  String fieldName; //字段名称
  char fieldType; //字段类型
  byte[] fieldAddress; //字段地址
  int fieldLength; //字段宽度
  int fieldDecimal; //小数位
  byte[] fieldReserved1;
  byte[] workAreaId;
  byte[] fieldReserved2;
  byte[] fieldFlag;

 public Db3FieldStructure() {
 }
}
