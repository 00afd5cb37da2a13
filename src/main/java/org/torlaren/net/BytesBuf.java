/*
 * Builds a packet by appending fields with the put methods, then patches fields already written
 * with setShort, setBytes or setString. One use is a length that is only known once the body is
 * in, and reservedBytes skips room for such a field. getData hands back a copy of the bytes
 * written so far, trimmed to that size.
 */
package org.torlaren.net;

import java.nio.charset.Charset;

import org.torlaren.system.Logger;

/**
 * Fixed-capacity big-endian writer. ptr is both the write position and the size. A write past
 * capacity is caught and returns false; a string or byte run keeps the bytes stored before it,
 * and ptr after them. Strings are written in GBK, as Bytes2Types reads them.
 */
public class BytesBuf {
	private static final Charset GBK = Charset.forName("GBK");
	private byte[] buffer = null;
	private int ptr = 0;
	
	public BytesBuf(int size){
		buffer = new byte[size];
		ptr = 0;
	}
	
	public byte[] getData(){
		byte[] ret = new byte[ptr];
		System.arraycopy(buffer, 0, ret, 0, ptr);
		return ret;
	}
	
	public static int getUnsignedByte(byte x){
		if (x < 0)
			return x + 256;
		return x;
	}
	
	public static byte getSignedByte(int b){
		// Maps 0..255 onto a signed byte, so 200 becomes -56; the multi-byte writers pass only
		// masked values in 0..255.
		if(b > 127)
			return (byte)(b-256);
		return (byte)b;
	}
	
	public boolean putByte(int b){
		try{
			buffer[ptr] = BytesBuf.getSignedByte(b);
			ptr++;
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}
	}
	
	public boolean putShort(int s){
		try{
			int l = s;
			// The lowest byte goes to the last slot and each step moves one slot left, so 0x1234
			// is stored as 0x12 0x34. Because the last slot is written first, a value that does
			// not fit stores nothing and ptr does not move.
			int startPtr = ptr + 1;
			for(int j=1; j>=0; j--){
				byte bT = BytesBuf.getSignedByte(l & 0xff);
				buffer[startPtr] = bT;
				l >>= 8;
				startPtr --;
			}
			ptr += 2;
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean putInt(int i){
		try{
			int l = i;
			int startPtr = ptr + 3;
			for(int j=3; j>=0; j--){
				byte bT = BytesBuf.getSignedByte(l & 0xff);
				buffer[startPtr] = bT;
				l >>= 8;
				startPtr --;
			}
			ptr += 4;
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean putLong(long l){
		try{
			long ll = l;
			// Writes only the low four bytes, in the layout that Bytes2Types.getLong reads.
			int startPtr = ptr + 3;
			for(int j=3; j>=0; j--){
				byte bT = BytesBuf.getSignedByte((int)(ll & 0xff));
				buffer[startPtr] = bT;
				ll >>= 8;
				startPtr --;
			}
			ptr += 4;
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean putString(String instr, int lmt){
		// A null string throws here, outside the try, so the exception reaches the caller instead
		// of a false return.
		byte[] ps = instr.getBytes(GBK);
		int stringLen = ps.length;
		try{
			// Exactly lmt bytes are written: a longer string is cut and a shorter one zero-filled,
			// so "AB" with lmt 4 gives 41 42 00 00.
			for(int j=0; j < lmt; j++){
				if(j < stringLen)
					buffer[ptr] = ps[j];
				else
					buffer[ptr] = 0;
				ptr++;
			}
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean putString(String instr){
		byte[] ps = instr.getBytes(GBK);
		int stringLen = ps.length;
		try{
			for(int j=0; j < stringLen; j++){
				buffer[ptr] = ps[j];
				ptr++;
			}
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean putBytes(byte[] bytes, int lmt){
		int bytesLen = bytes.length;
		try{
			for(int j=0; j < lmt; j++){
				if(j < bytesLen)
					buffer[ptr] = bytes[j];
				else
					buffer[ptr] = 0;
				ptr++;
			}
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public int getSize(){
		return ptr;
	}
	
	public boolean setShort(int offset, int i){
		try{
			// Only bytes already written may be patched, and ptr stays where it is.
			if(offset + 2 > ptr)
				return false;
			int l = i;
			int startPtr = offset + 1;
			for(int j=1; j>=0; j--){
				byte bT = BytesBuf.getSignedByte(l & 0xff);
				buffer[startPtr] = bT;
				l >>= 8;
				startPtr --;
			}
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}	
	}
	
	public boolean setBytes(int offset, byte[] bb, int lmt){
		try{
			if(offset + lmt > ptr)
				return false;
			int sPtr = offset;
			int strLen = bb.length;
			for(int j=0; j < lmt; j++){
				if(j < strLen)
					buffer[sPtr] = bb[j];
				else
					buffer[sPtr] = 0;
				sPtr++;
			}
			return true;
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}
	}
	
	public boolean setString(int offset, String str, int lmt){
		try{
			byte[] b = str.getBytes(GBK);
			return setBytes(offset, b, lmt);
		}
		catch(Exception e){
			Logger.LogError(e);
			return false;
		}
	}
	
	/**
	 * 保留一段空间
	 */
	public boolean reservedBytes(int lmt){
		// Space skipped here stays zero until a set method fills it. The array starts zeroed, and
		// the appending methods only ever write at ptr or beyond.
		if(ptr + lmt > buffer.length)
			return false;
		ptr += lmt;
		return true;
	}

}
