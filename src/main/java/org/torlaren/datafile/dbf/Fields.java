/*
 * Describes one query column for a DBF download: names, type letter, width and decimals.
 */
package org.torlaren.datafile.dbf;

class Fields {
  public String dbfField;
  public String oraField;
  public char fieldType;
  public int fieldLength;
  public int fieldDecimal;
  
 public Fields() {
 }
}
