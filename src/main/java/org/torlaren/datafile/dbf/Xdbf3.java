/*
 * Reads and writes dBASE III files directly through a RandomAccessFile, using little-endian header
 * integers and 32-byte field descriptors. Reading runs getStream, readHeader, readField, then
 * readRecord per index, each call filling fieldValue with the raw text of every field. Writing
 * runs createDbf, setFileStructure, writeHeader, setFieldStructure, writeField, then writeRecord
 * per index after the caller fills fieldValue. The steps share db3FileStruc, db3FieldStruc and
 * FIELD_NUMS, so each depends on values set by the steps before it.
 */
package org.torlaren.datafile.dbf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class Xdbf3 {
  FileStructure fileStruc;
  FieldStructure[] fieldStruc;
  /**
   * Header values shared by every read and write step; recordLength here excludes the one-byte
   * deletion flag that starts each record.
   */
  Db3FileStructure db3FileStruc = new Db3FileStructure();
  Db3FieldStructure[] db3FieldStruc;
  /**
   * Values for one record: readRecord fills it, and writeRecord reads it, turning null entries
   * into " ".
   */
  public  String[] fieldValue;
  /**
   * Field count used by readField, init, getFieldStructure, setFieldStructure and writeField;
   * readField or writeHeader sets it.
   */
  private int FIELD_NUMS;
  private int writePointer;
  public static byte dbf3Version = (byte) 3;
  /**
   * Byte written right after the last field descriptor to end the header.
   */
  public static byte dbf3HeaderEnd = (byte) 13;

 public Xdbf3() {
  }


  public RandomAccessFile getStream(String dbfFile) throws IOException {
    File f = new File(dbfFile);
    RandomAccessFile fileInput = new RandomAccessFile(f, "r");
    return fileInput;
  }

  public void close(RandomAccessFile raf) throws IOException {
    raf.close();
  }

  /**
   * //3 bytes 1,2,3  stands for file date (yy mm dd)
   * //4 bytes 4,5,6,7  stands for the number of record
   * //2 bytes 8,9  stands for the length of header
   * //2 bytes 10,11  stands for the length of each record
   * //20 bytes reserved otherwise
   * @param raf RandomAccessFile
   * @throws IOException
   */
  public void readHeader(RandomAccessFile raf) throws IOException {
    // The first 32 bytes are the fixed header; byte 0, the version, is kept as a signed Java byte.
    raf.seek(0);
    int offsets = 0;
    byte[] buffer = new byte[32];
    raf.readFully(buffer, offsets, 32);
    db3FileStruc.version = (int) buffer[0];
    db3FileStruc.fileDate = bytesToDateString(buffer[1], buffer[2], buffer[3]);
    db3FileStruc.recordNums = fourBytesToInt(buffer[4], buffer[5], buffer[6],
                                             buffer[7]);
    db3FileStruc.headerLength = twoBytesToInt(buffer[8], buffer[9]);
    // The stored length includes the deletion-flag byte, so 1 is taken off: a stored 21 gives 20.
    db3FileStruc.recordLength = twoBytesToInt(buffer[10], buffer[11]) - 1;
    db3FileStruc.fileLength = raf.length();
    // The header is one 32-byte block, one 32-byte descriptor per field and the end byte, so a
    // length of 129 gives (129 - 33) / 32 = 3 fields.
    db3FileStruc.fieldNums = (db3FileStruc.headerLength - 33) / 32;

  }

  public FileStructure getFileStructure() {

    fileStruc = new FileStructure();
    fileStruc.version = db3FileStruc.version;
    fileStruc.fileDate = db3FileStruc.fileDate;
    fileStruc.recordNums = db3FileStruc.recordNums;
    fileStruc.recordLength = db3FileStruc.recordLength;
    fileStruc.fieldNums = db3FileStruc.fieldNums;

    return fileStruc;
  }

  public int getHeaderLength(){
    return db3FileStruc.headerLength;
  }
  public long getFileLength(){
    return db3FileStruc.fileLength;
  }
  public int getFieldNums(){
    return db3FileStruc.fieldNums;
  }

  private String bytesToDateString(byte b1, byte b2, byte b3) {
    String year = "0", month = "0", date = "0";
    // Each part is prefixed with "0" and cut to its last two characters: 5 gives "05", 12 gives
    // "12" and a year byte of 124 gives "24", forming "yymmdd".
    year += String.valueOf(b1);
    month += String.valueOf(b2);
    date += String.valueOf(b3);
    year = year.substring(year.length() - 2, year.length());
    month = month.substring(month.length() - 2, month.length());
    date = date.substring(date.length() - 2, date.length());
    String dateString = year + month + date;

    return dateString;
  }

  private int fourBytesToInt(byte b01, byte b02, byte b03,
                             byte b04) {
    int n1, n2, n3, n4, N;
    n1 = byteToInt(b01);
    // Little-endian: bytes 44, 1, 0, 0 give 44 + 1 * 256 = 300.
    n2 = byteToInt(b02) * 256;
    n3 = byteToInt(b03) * 256 * 256;
    n4 = byteToInt(b04) * 256 * 256 * 256;
    N = n1 + n2 + n3 + n4;
    return N;
  }

  private int twoBytesToInt(byte b01, byte b02) {
    int n1, n2, N;
    n1 = byteToInt(b01);
    n2 = byteToInt(b02) * 256;
    N = n1 + n2;
    return N;
  }

  private int byteToInt(byte b0) {
    // Maps a signed byte into 0..255: -1 becomes 255.
    int n = (int) b0;
    if (n < 0) {
      n += 256;
    }
    return n;
  }

  public void readField(RandomAccessFile raf) throws IOException {
    FIELD_NUMS = db3FileStruc.fieldNums;
    // init() sizes db3FieldStruc and fieldValue from FIELD_NUMS, so readHeader must already have
    // run.
    init();
    byte[] fieldbuf = new byte[32];
    int fieldpointer, fieldoffset;
    fieldpointer = 32; //field pointer;
    fieldoffset = 32;

    for (int i = 0; i < FIELD_NUMS; ++i) {
      // Descriptor i sits at 32 + 32 * i, right after the header block.
      raf.seek(fieldpointer);
      raf.readFully(fieldbuf, 0, fieldoffset);
      byte[] fName = new byte[11];

      for (int j = 0; j < 11; ++j) {
        fName[j] = fieldbuf[j];
      }
      // The name ends at the first zero byte of its padding.
      int nameLength = 0;
      while (nameLength < 11 && fName[nameLength] != 0) {
        ++nameLength;
      }
      db3FieldStruc[i].fieldName = new String(fName, 0, nameLength);
      db3FieldStruc[i].fieldType = byteToChar(fieldbuf[11]);
      // Width and decimals come from bytes 16 and 17 as signed values, so a width above 127 is
      // stored negative; readRecord adds 256 back.
      Byte f1 = new Byte(fieldbuf[16]);
      Byte f2 = new Byte(fieldbuf[17]);
      db3FieldStruc[i].fieldLength = f1.intValue();
      db3FieldStruc[i].fieldDecimal = f2.intValue();

      fieldpointer += fieldoffset;
    }
  }

  public FieldStructure[] getFieldStructure() {
    // Copies only the four public attributes into new objects, so changing the result leaves this
    // instance's descriptors as they are.
    fieldStruc = new FieldStructure[FIELD_NUMS];

    for (int i = 0; i < FIELD_NUMS; ++i) {
      fieldStruc[i] = new FieldStructure();
      fieldStruc[i].fieldName = db3FieldStruc[i].fieldName;
      fieldStruc[i].fieldType = db3FieldStruc[i].fieldType;
      fieldStruc[i].fieldLength = db3FieldStruc[i].fieldLength;
      fieldStruc[i].fieldDecimal = db3FieldStruc[i].fieldDecimal;
    }

    return fieldStruc;
  }

  public void init() {
    // Replaces both arrays, discarding any field definitions or values from an earlier file.
    db3FieldStruc = new Db3FieldStructure[FIELD_NUMS];
    fieldValue = new String[FIELD_NUMS];
    for (int i = 0; i < FIELD_NUMS; ++i) {
      db3FieldStruc[i] = new Db3FieldStructure();

    }
  }

  private char byteToChar(byte b0) {
    // Casts the signed byte straight to char; ASCII type letters such as 'C' or 'N' come through
    // unchanged.
    char c0 = (char) b0;
    return c0;
  }

  public void readRecord(RandomAccessFile raf, int index) throws IOException {

    // Records follow the header back to back, each recordLength + 1 bytes long, and index is
    // 0-based: with header 129 and length 20, index 2 starts at 129 + 2 * 21 = 171.
    int recordpointer = index * (db3FileStruc.recordLength + 1) +
        db3FileStruc.headerLength;
    raf.seek(recordpointer);
    int recordoffset = db3FileStruc.recordLength + 1;
    byte[] recordbuf = new byte[recordoffset];
    raf.readFully(recordbuf, 0, recordoffset);
    // Offset 1 skips the deletion flag; fields are cut in descriptor order, each at its stored
    // width.
    int fieldbegin = 1;
    int fl;
    for (int j = 0; j < FIELD_NUMS; ++j) {
      fl = db3FieldStruc[j].fieldLength;
      if (fl < 0) {
        fl += 256;
      }
      fieldValue[j] = mergeString(recordbuf, fieldbegin, fl);
      fieldbegin += fl;
      recordpointer += fl;
    }

  }

  private String mergeString(byte[] b, int offset, int length) {
    byte[] bu = new byte[length];
    for (int i = 0; i < length; ++i) {
      bu[i] = b[offset + i];
    }
    // Decoded with the platform default charset; padding spaces stay in the value.
    String value = new String(bu);
    return value;
  }

  public RandomAccessFile createDbf(String dbfFile) throws NullPointerException,
      IOException {
    File nf = new File(dbfFile);

    // Mode "rw" creates the file if absent; an existing file keeps its length and any bytes beyond
    // what is written.
    RandomAccessFile raf = new RandomAccessFile(nf, "rw");
    return raf;
  }

  public Db3FileStructure setFileStructure(FileStructure fs) {
    // Returns the instance's own structure, so passing it to writeHeader keeps the header and the
    // later writeRecord positions in step.
    db3FileStruc.version = fs.version;
    db3FileStruc.fileDate = fs.fileDate;
    db3FileStruc.recordNums = fs.recordNums;
    db3FileStruc.recordLength = fs.recordLength;
    db3FileStruc.fieldNums = fs.fieldNums;
    return db3FileStruc;
  }

  public void writeHeader(RandomAccessFile raf, Db3FileStructure db3) throws
      IOException {
    raf.seek(0);
    byte[] headerbuf = new byte[32];
    byte[] dbfversion = new byte[1];
    dbfversion[0] = (byte) db3.version;
    headerbuf[0] = dbfversion[0];
    //set file date
    byte[] dbfDateByte = new byte[3];
    // Date bytes come from the current clock, not from fileDate.
    dbfDateByte = setFileDate();
    headerbuf[1] = dbfDateByte[0];
    headerbuf[2] = dbfDateByte[1];
    headerbuf[3] = dbfDateByte[2];
    //set record number
    byte[] recordNums = new byte[4];
    recordNums = intToFourBytes(db3.recordNums);

    headerbuf[4] = recordNums[0];
    headerbuf[5] = recordNums[1];
    headerbuf[6] = recordNums[2];
    headerbuf[7] = recordNums[3];
    // FIELD_NUMS is set here, so setFieldStructure and writeField must come after this call.
    FIELD_NUMS = db3.fieldNums;
    //set length of header
    byte[] headerLen = new byte[2];
    // 3 fields give (3 + 1) * 32 + 1 = 129: header block, descriptors and end byte.
    int headerLength = (FIELD_NUMS + 1) * 32 + 1;
    headerLen = intToTwoBytes(headerLength);
    headerbuf[8] = headerLen[0];
    headerbuf[9] = headerLen[1];
    //set length of each record
    byte[] recordLen = new byte[2];
    // The deletion flag is added back: a recordLength of 20 is written as 21.
    recordLen = intToTwoBytes(db3.recordLength + 1);
    headerbuf[10] = recordLen[0];
    headerbuf[11] = recordLen[1];

    //bytes 12..31 are reserved and left as zero
    raf.write(headerbuf, 0, 32);
    //modify header var as it was changed
    db3FileStruc.headerLength = headerLength;
    // headerLength is stored for writeRecord, which places each record after it.
    db3FileStruc.fileLength = headerLength +
        db3.recordNums * (db3.recordLength + 1);

  }

  private byte[] setFileDate() {
    byte[] fd = new byte[3];
    Calendar cal = Calendar.getInstance();
    // The year is stored as years since 1900, and Calendar.MONTH counts from 0, hence the +1.
    Integer year = new Integer(cal.get(Calendar.YEAR) - 1900);
    Integer month = new Integer(cal.get(Calendar.MONTH) + 1);
    Integer date = new Integer(cal.get(Calendar.DATE));
    fd[0] = year.byteValue();
    fd[1] = month.byteValue();
    fd[2] = date.byteValue();

    return fd;
  }

  private byte[] intToFourBytes(int inum) {
    byte[] fb = new byte[4];
    int n4, n3, n2, n1;
    // Splits into little-endian bytes: 300 gives n4 = 0, n3 = 0, n2 = 1, n1 = 44, written as 44,
    // 1, 0, 0.
    n4 = (int) Math.floor(inum / (256 * 256 * 256));
    n3 = (int) Math.floor( (inum - n4 * (256 * 256 * 256)) / (256 * 256));
    n2 = (int) Math.floor( (inum - n4 * (256 * 256 * 256) -
                            n3 * (256 * 256)) / 256);
    n1 = inum - n4 * (256 * 256 * 256) - n3 * (256 * 256) - n2 * 256;
    fb[0] = (byte) n1;
    fb[1] = (byte) n2;
    fb[2] = (byte) n3;
    fb[3] = (byte) n4;

    return fb;
  }

  private byte[] intToTwoBytes(int inum) {
    int n1, n2;
    byte[] ntb = new byte[2];
    // Low byte first: 129 gives 129, 0 and 300 gives 44, 1.
    n2 = (int) Math.floor(inum / 256);
    n1 = inum - n2 * 256;
    ntb[0] = (byte) n1;
    ntb[1] = (byte) n2;

    return ntb;
  }

  public Db3FieldStructure[] setFieldStructure(FieldStructure[] fs) {
    // init() uses the FIELD_NUMS set by writeHeader; fs must hold at least that many entries.
    init();
    for (int i = 0; i < FIELD_NUMS; ++i) {
      db3FieldStruc[i].fieldName = fs[i].fieldName;
      db3FieldStruc[i].fieldType = fs[i].fieldType;
      db3FieldStruc[i].fieldLength = fs[i].fieldLength;
      db3FieldStruc[i].fieldDecimal = fs[i].fieldDecimal;
    }

    return db3FieldStruc;
  }

  public void writeField(RandomAccessFile raf, Db3FieldStructure[] db3f) throws
      IOException {
    int fieldpointer = 32; //first field pointer
    int fieldMovement = 32; //field movement
    int totalFieldLength = 0;

    for (int i = 0; i < FIELD_NUMS; ++i) {
      byte[] fieldbuf = new byte[32];
      // Name bytes come from the platform default charset.
      byte[] fname = db3f[i].fieldName.getBytes();
      // Name bytes are copied without padding and the rest stay zero. Byte 11 onward holds type
      // and width, so at most 11 name bytes are copied.
      for (int j = 0; j < fname.length && j < 11; ++j) {
        fieldbuf[j] = fname[j];
      }
      Integer flength = new Integer(db3f[i].fieldLength);
      Integer fdecimal = new Integer(db3f[i].fieldDecimal);
      // Type goes at byte 11, width at 16 and decimals at 17; a width above 255 keeps only its low
      // byte.
      fieldbuf[11] = (byte) db3f[i].fieldType;
      fieldbuf[16] = flength.byteValue();
      // Only numeric fields carry a decimal count; for the others byte 17 stays zero.
      if (db3f[i].fieldType == 'N') {
        fieldbuf[17] = fdecimal.byteValue();
      }
      raf.seek(fieldpointer);
      raf.write(fieldbuf, 0, 32);
      fieldpointer += fieldMovement;
      totalFieldLength += db3f[i].fieldLength;
    }

    // The file pointer now sits just past the last descriptor, at headerLength - 1, so the end
    // byte lands there.
    raf.write(dbf3HeaderEnd); //end of field;
  }

  public void writeRecord(RandomAccessFile raf, int index) throws IOException {
    // Every byte starts as a space (32), so byte 0, the deletion flag, marks the record as kept
    // and short values come out space-padded.
    byte[] recordbuf = new byte[db3FileStruc.recordLength + 1];
    Integer blank = new Integer(32);
    for (int i = 0; i < recordbuf.length; ++i) {
      recordbuf[i] = blank.byteValue();
    }
    int recordoffset;
    recordoffset = 1;
    int iLength;

    // Each field takes exactly its width in bytes: with width 5, "AB" becomes "AB   " and
    // "ABCDEFG" is cut to "ABCDE", so a multi-byte character can be split.
    for (int j = 0; j < db3FileStruc.fieldNums; ++j) {
      if (fieldValue[j] == null) {
        fieldValue[j] = " ";
      }
      byte[] fv = fieldValue[j].getBytes();
      iLength = db3FieldStruc[j].fieldLength;

      for (int k = 0; k < iLength; ++k) {
        if (k < fv.length) {
          recordbuf[recordoffset] = fv[k];
        }
        ++recordoffset;
      }
    }
    // Same position as readRecord: index * (recordLength + 1) + headerLength.
    writePointer = index * (db3FileStruc.recordLength + 1) +
        db3FileStruc.headerLength;
    raf.seek(writePointer);
    raf.write(recordbuf);
    writePointer += db3FileStruc.recordLength;
  }

}
