/*
 * Reads DBF table data sequentially from a stream. Construction parses the 32-byte file header,
 * then one 32-byte descriptor per column, then the header terminator, which leaves the stream at
 * the first record. Each nextRecord call consumes exactly rowLength bytes, splits them by field
 * length, decodes each slice with the configured charset and hands it to that field's parse
 * method. recordCount and currRecord bound the loop, so callers alternate hasNextRecord and
 * nextRecord. Read and parse errors are logged or printed rather than thrown.
 */
package org.torlaren.datafile.dbf.driver;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.torlaren.system.Logger;

public class DBFReader
{
  
  
  /**
   * readFully throws on a short stream; the exception is logged and the buffer keeps whatever it
   * already held.
   */
  private DataInputStream stream = null;
  
  private DBFField[] fields = null;
  
  /**
   * Reused buffer of rowLength bytes for the most recent row; each nextRecord call overwrites it.
   */
  private byte[] nextRecord = null;
  
  private int recordCount;
  
  /**
   * Number of rows consumed so far; it is compared with recordCount, never with the end of the
   * stream.
   */
  private int currRecord = 0;
  
  /**
   * Charset name for field names and values; an empty string selects the platform default. Names
   * are decoded during construction, so setEncode changes only the decoding of later records.
   */
  private String encode = "GBK";
  

  private byte dbfVersion;
  private int headerLength;
  private int columnNumber;
  private int rowLength;
  /**
   * Set by nextRecord from the leading flag byte of the row just read.
   */
  private boolean currRowIsDeleted;
  
  public DBFReader(String fileName)
  {
    try
    {
      init(new FileInputStream(fileName));
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
  }
  
  public DBFReader(InputStream stream)
  {
    try
    {
      init(stream);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
  }
  
  private void init(InputStream stream)
  {
    try
    {
      this.stream = new DataInputStream(stream);
      
      readHeader();
      
      fields = new DBFField[columnNumber];
      
      // Each row starts with one flag byte before the field data, so fields of length 10 and 8
      // give a 19-byte row.
      rowLength = 1;
      for (int i = 0; i < columnNumber; i++)
      {
        fields[i] = readFieldHeader();
        rowLength += fields[i].getLength();
      }
      nextRecord = new byte[rowLength];
      try
      {
        byte[] headerEnd;
        // Version byte 48 puts 263 extra bytes after the descriptors, so 264 bytes are read and
        // only the first must be the 0x0D terminator.
        if (dbfVersion == 48) {
          headerEnd = new byte[264];
        } else {
          headerEnd = new byte[1];
        }
        this.stream.readFully(headerEnd);
        if (headerEnd[0] != 13) {
          Logger.LogError("Data File Error : not find Header End Tag 0x0D");
        }
      }
      catch (Exception e)
      {
        Logger.LogError(e);
      }
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
  }
  
  private int readHeader()
  {
    byte[] headerBuffer = new byte[16];
    try
    {
      stream.readFully(headerBuffer);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
    dbfVersion = headerBuffer[0];
    
    recordCount = 0;
    int counter = 1;
    // Bytes 4 to 7 hold the record count, little-endian; bytes 0x10, 0x27, 0, 0 give 16 + 39*256 =
    // 10000.
    for (int i = 4; i < 8; i++)
    {
      if (headerBuffer[i] < 0) {
        recordCount = (recordCount + (headerBuffer[i] + 256) * counter);
      } else {
        recordCount += headerBuffer[i] * counter;
      }
      counter *= 256;
    }
    // Bytes 8 and 9 hold the little-endian header length, both read unsigned.
    headerLength = headerBuffer[8];
    if (headerLength < 0) {
      headerLength += 256;
    }
    headerLength += 256 * (headerBuffer[9] & 0xFF);
    
    // The header is 32 bytes of file header, 32 per column and one terminator byte, plus 263 for
    // version 48; a length of 97 gives (97-1)/32 - 1 = 2 columns.
    columnNumber = headerLength;
    if (dbfVersion == 48) {
      columnNumber -= 263;
    }
    columnNumber--;
    columnNumber /= 32;
    columnNumber--;
    if (columnNumber < 0) {
      Logger.LogError("Data File Error : invalid header length " + headerLength);
      columnNumber = 0;
    }
    try
    {
      // Skips the second half of the 32-byte file header, leaving the stream at the first
      // descriptor.
      stream.readFully(headerBuffer);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
    return columnNumber;
  }
  
  private DBFField readFieldHeader()
  {
    byte[] fieldHead = new byte[16];
    try
    {
      stream.readFully(fieldHead);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
      Logger.LogError("Unexpected end of file reached.");
    }
    String name = "";
    byte[] nameBytes = new byte[11];
    // The name takes up to 11 bytes and ends at the first zero; unused bytes stay zero, and trim
    // removes them because it strips characters up to U+0020.
    for (int i = 0; (i < nameBytes.length) && (fieldHead[i] != 0); i++) {
      nameBytes[i] = fieldHead[i];
    }
    try
    {
      if (encode.length() > 0) {
        name = new String(nameBytes, encode);
      } else {
        name = new String(nameBytes);
      }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
    char type = (char)fieldHead[11];
    try
    {
      // Second half of the descriptor: its bytes 0 and 1 are descriptor offsets 16 and 17, the
      // field length and decimal count, read unsigned.
      stream.readFully(fieldHead);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
    int length = fieldHead[0];
    
    int decimalCount = fieldHead[1];
    if (length < 0) {
      length += 256;
    }
    if (decimalCount < 0) {
      decimalCount += 256;
    }
    DBFField field = null;
    try
    {
      // If the DBFField constructor throws, the error is logged and null is returned.
      field = new DBFField(name.trim(), type, length, decimalCount);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
    return field;
  }
  
  public boolean hasNextRecord()
  {
    if (currRecord < recordCount) {
      return true;
    }
    return false;
  }
  
  /**
   * Reads exactly one row from the current stream position; a field whose parse throws leaves null
   * in its slot.
   */
  public Object[] nextRecord()
  {
    if (!hasNextRecord())
    {
      Logger.LogError("No more records available.");
      return null;
    }
    try
    {
      stream.readFully(nextRecord);
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
    Object[] recordObjects = new Object[fields.length];
    
    int offset = 1;
    // Flag byte 42 ('*') marks a deleted row; the row is still returned, and callers check
    // isCurrRowIsDeleted.
    if (nextRecord[0] == 42) {
      currRowIsDeleted = true;
    } else {
      currRowIsDeleted = false;
    }
    for (int i = 0; i < recordObjects.length; i++)
    {
      byte[] data = new byte[fields[i].getLength()];
      for (int j = 0; j < fields[i].getLength(); j++) {
        data[j] = nextRecord[(offset + j)];
      }
      try
      {
        if (encode.length() > 0) {
          // Each field slice is decoded on its own, so a multi-byte character never spans two
          // fields.
          recordObjects[i] = fields[i].parse(new String(data,encode));
        } else {
          recordObjects[i] = fields[i].parse(new String(data));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      offset += fields[i].getLength();
    }
    currRecord += 1;
    return recordObjects;
  }
  
  public int getFieldCount()
  {
    if (fields != null) {
      return fields.length;
    }
    return 0;
  }
  
  public DBFField getField(int index)
  {
    return fields[index];
  }

  public int getColumnNumber()
  {
    return columnNumber;
  }

  public int getCurrRecord()
  {
    return currRecord;
  }

  public byte getDbfVersion()
  {
    return dbfVersion;
  }

  public String getEncode()
  {
    return encode;
  }

  public void setEncode(String encode)
  {
    this.encode = encode;
  }

  public DBFField[] getFields()
  {
    return fields;
  }

  public int getRecordCount()
  {
    return recordCount;
  }

  public int getRowLength()
  {
    return rowLength;
  }

  public boolean isCurrRowIsDeleted()
  {
    return currRowIsDeleted;
  }

  /**
   * Closes the stream, which a reader made from a file name opened itself.
   */
  public void close()
  {
    try
    {
      if (stream != null)
        stream.close();
    }
    catch (Exception e)
    {
      Logger.LogError(e);
    }
  }
  
}
