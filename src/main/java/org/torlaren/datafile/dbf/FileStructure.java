/*
 * Public header summary: version, date text, record count, record width and field count.
 */
package org.torlaren.datafile.dbf;

class FileStructure {
  public int version; 
  public String fileDate;
  public int recordNums;
  public int recordLength ;
  public int fieldNums;

 
public FileStructure() {
 }
}
