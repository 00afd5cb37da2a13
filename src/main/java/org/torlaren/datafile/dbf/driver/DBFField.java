package org.torlaren.datafile.dbf.driver;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * One field of a dBase table: name, type byte, width and decimal count. parse turns a cell's
 * text into a value of the field's type.
 */
public class DBFField
{
  private String name;
  private char type;
  private int length;
  private int decimalCount;

  public DBFField(String name, char type, int length, int decimalCount)
  {
    this.name = name;
    this.type = type;
    this.length = length;
    this.decimalCount = decimalCount;
  }

  public String getName()
  {
    return name;
  }

  public char getType()
  {
    return type;
  }

  public int getLength()
  {
    return length;
  }

  public int getDecimalCount()
  {
    return decimalCount;
  }

  /**
   * C: the text right-trimmed; N and F: a BigDecimal, null when blank; D: yyyyMMdd as a
   * java.util.Date, null when blank; L: Boolean from T/Y or F/N, else null; other types: the text.
   */
  public Object parse(String text) throws Exception
  {
    String trimmed = text.trim();
    switch (type) {
      case 'C':
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) <= ' ')
          end--;
        return text.substring(0, end);
      case 'N':
      case 'F':
        return (trimmed.length() == 0) ? null : new BigDecimal(trimmed);
      case 'D':
        return (trimmed.length() == 0) ? null : new SimpleDateFormat("yyyyMMdd").parse(trimmed);
      case 'L':
        if ("TtYy".indexOf(trimmed) >= 0 && trimmed.length() == 1)
          return Boolean.TRUE;
        if ("FfNn".indexOf(trimmed) >= 0 && trimmed.length() == 1)
          return Boolean.FALSE;
        return null;
      default:
        return text;
    }
  }
}
