/*
 * Holds the dBASE III header values that Xdbf3 reads, writes and reuses across its calls.
 */
package org.torlaren.datafile.dbf;

class Db3FileStructure {
  int version;
  String fileDate;
  int recordNums;
  int headerLength;
  int recordLength;
  byte[] fhReserved1; 
  byte[] fhLanReserved; 
  byte[] fhReserved2;
  long fileLength;
  int fieldNums;
  
  public Db3FileStructure() {
  }
}
