package org.torlaren.datafile.dbf.driver;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Writes a dBase III table: the header with the record count given up front, one descriptor per
 * field, then each record as it is added (a ' ' flag and fixed-width GBK text), and 0x1A at close.
 */
public class DBFWriter
{
  private static final String ENCODE = "GBK";

  private OutputStream stream;
  private DBFField[] fields;
  private int recordLength = 1;

  public DBFWriter(OutputStream stream, DBFField[] fields, int recordCount) throws IOException
  {
    this.stream = stream;
    this.fields = fields;
    for (int i = 0; i < fields.length; i++)
      recordLength += fields[i].getLength();
    int headerLength = 32 * fields.length + 33;
    byte[] header = new byte[32];
    Calendar now = Calendar.getInstance();
    header[0] = 0x03;
    header[1] = (byte) (now.get(Calendar.YEAR) - 1900);
    header[2] = (byte) (now.get(Calendar.MONTH) + 1);
    header[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
    System.arraycopy(Util.toLittleEndianBytes(recordCount), 0, header, 4, 4);
    header[8] = (byte) headerLength;
    header[9] = (byte) (headerLength >> 8);
    header[10] = (byte) recordLength;
    header[11] = (byte) (recordLength >> 8);
    stream.write(header);
    for (int i = 0; i < fields.length; i++) {
      byte[] descriptor = new byte[32];
      byte[] name = fields[i].getName().getBytes(ENCODE);
      System.arraycopy(name, 0, descriptor, 0, Math.min(name.length, 10));
      descriptor[11] = (byte) fields[i].getType();
      descriptor[16] = (byte) fields[i].getLength();
      descriptor[17] = (byte) fields[i].getDecimalCount();
      stream.write(descriptor);
    }
    stream.write(0x0D);
  }

  /** Writes the record at once, so the caller may reuse the array. Longer values are cut. */
  public void addRecord(String[] values) throws IOException
  {
    byte[] record = new byte[recordLength];
    java.util.Arrays.fill(record, (byte) ' ');
    int offset = 1;
    for (int i = 0; i < fields.length; i++) {
      byte[] data = (values[i] == null) ? new byte[0] : values[i].getBytes(ENCODE);
      System.arraycopy(data, 0, record, offset, Math.min(data.length, fields[i].getLength()));
      offset += fields[i].getLength();
    }
    stream.write(record);
  }

  public void close() throws IOException
  {
    stream.write(0x1A);
    stream.flush();
  }
}
