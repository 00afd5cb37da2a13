/*
 * Converts between Java dates and an 8-byte date-time encoding: a 4-byte little-endian Julian day
 * number followed by 4-byte milliseconds of the day. getTimestamp decodes with readLittleEndian
 * and getByte encodes with toLittleEndianBytes, and both apply the same eight-hour shift.
 */
package org.torlaren.datafile.dbf.driver;

import java.sql.Timestamp;
import java.util.Date;

public class Util
{
  public static final Timestamp getTimestamp(byte[] msg, int offset)
  {
    int julianDays = readLittleEndian(msg, offset, 4);
    int julianMillis = readLittleEndian(msg, offset + 4, 4);
    // A day number of zero is treated as no date and yields null.
    if (julianDays == 0) {
      return null;
    }
    // 2440588 is the Julian day of 1970-01-01, so 2440588 days with 28800000 milliseconds yield
    // Timestamp(0).
    return new Timestamp((julianDays - 2440588) * 86400000L + (julianMillis - 28800000));
  }
  
  public static final int readLittleEndian(byte[] msg, int offset, int count)
  {
    // Builds the value from the highest-addressed byte downward; bytes 0x01, 0x02 with count 2
    // give 0x0201 = 513.
    int ret = toUnsigned(msg[(offset + count - 1)]);
    for (int i = offset + count - 2; i >= offset; i--) {
      ret = (ret << 8) + toUnsigned(msg[i]);
    }
    return ret;
  }
  
  public static final short toUnsigned(byte b)
  {
    if (b < 0) {
      return (short)(b + 256);
    }
    return b;
  }
  
  public static final byte[] getByte(Date date)
  {
    // The constant equals 2440588 days in milliseconds, turning epoch time into Julian time;
    // dividing by a day gives the day number and the remainder the time of day.
    long jultime = toMillis(date) + 210866803200000L + 28800000L;
    
    byte[] idate = toLittleEndianBytes((int)(jultime / 86400000L));
    byte[] itime = toLittleEndianBytes((int)(jultime % 86400000L));
    byte[] data = new byte[8];
    System.arraycopy(idate, 0, data, 0, 4);
    System.arraycopy(itime, 0, data, 4, 4);
    return data;
  }
  
  public static final byte[] toLittleEndianBytes(int n)
  {
    byte[] b = new byte[4];
    b[0] = ((byte)(n & 0xFF));
    n >>>= 8;
    b[1] = ((byte)(n & 0xFF));
    n >>>= 8;
    b[2] = ((byte)(n & 0xFF));
    n >>>= 8;
    b[3] = ((byte)(n & 0xFF));
    return b;
  }
  
  public static final long toMillis(Date d)
  {
    if ((d instanceof Timestamp)) {
      // getTime already holds the milliseconds of getNanos; they are not added twice.
      return d.getTime();
    }
    return d.getTime();
  }
}
