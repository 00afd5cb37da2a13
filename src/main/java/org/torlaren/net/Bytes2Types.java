/*
 * Reads big-endian unsigned numbers, GBK strings and byte runs from the first len bytes of a
 * buffer, advancing one shared read position with each call. setOffset and reset move that
 * position. Numeric and byte reads that would run past len return -1 or null without moving it.
 */
package org.torlaren.net;

import org.torlaren.system.Logger;

public class Bytes2Types {
	private byte[] buffer = null;
	private int length = 0;
	private int ptr = 0;
	
	public Bytes2Types(byte[] buf, int len){
		buffer = buf;
		ptr = 0;
		length = len;
	}
	
	/*
	 * 重设
	 * */
	public void reset(){
		ptr = 0;
	}
	
	/*
	 * 设定偏移
	 * */
	public void setOffset(int offset){
		// An offset at or past len is ignored, and the current position is kept.
		if(offset < length)
			ptr = offset;
	}
	
	/*
	 * 取得装载的原始数据内容
	 * */
	public byte[] getRawData(){
		return buffer;
	}
	
	/*
	 * 取得装载的原始数据之长度
	 * */
	public int getRawLength(){
		return length;
	}
	
	/*
	 * 将带符号之byte转换为无符号的
	 * */
	public int getUnsignedByte(byte x){
		// Maps -128..-1 to 128..255, so byte 0xFF reads as 255.
		if (x < 0)
			return x + 256;
		return x;
	}
	
	/*
	 * 读取一个字节，转换为无符号数
	 * */
	public int getByte(){
		try{
			if(ptr + 1 > this.length)
				return -1;
			return getUnsignedByte(buffer[ptr++]);
		}
		catch(Exception e){
			Logger.LogError(e);
			return -1;
		}
	}
	
	/*
	 * 读取两个字节，(高字节在前)，转换为无符号数
	 * */
	public int getShort(){
		int ret = 0;
		try{
			if(ptr + 2 > this.length)
				return -1;
			for(int i=0; i < 2; i++){
				// Each step shifts the total one byte left: bytes 0x12 0x34 give 0x12*256+0x34 =
				// 0x1234.
				ret = ret * 256 + getUnsignedByte(buffer[ptr]);
				ptr++;
			}
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return -1;
		}
		
	}
	
	/*
	 * 读取带四个字节，(高字节在前)，转换为无符号数
	 * */
	public int getInt(){
		int ret = 0;
		try{
			if(ptr + 4 > this.length)
				return -1;
			for(int i=0; i < 4; i++){
				ret = ret * 256 + getUnsignedByte(buffer[ptr]);
				ptr++;
			}
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return -1;
		}
	}
	
	/*
	 * 读取四个字节，(高字节在前)，转换为无符号数
	 * */
	public long getLong(){
		long ret = 0;
		try{
			if(ptr + 4 > this.length)
				return -1;
			for(int i=0; i < 4; i++){
				// Summed in a long, so bytes FF FF FF FF give 4294967295.
				ret = ret * 256 + getUnsignedByte(buffer[ptr]);
				ptr++;
			}
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return -1;
		}
	}
	
	/*
	 * 读取一个简单字符串
	 * */
	public String getString(int lmt){
		String ret = null;
		try{
			int limit = 0;
			int startPtr = 0;
			// Counts bytes up to lmt, stopping at a zero byte or at len, and decodes only those.
			// The position then moves the full lmt, so a field "AB" followed by zeros, read with
			// lmt 8, yields "AB" and advances 8.
			for(startPtr = ptr; startPtr < length; startPtr++)
				if(limit < lmt && buffer[startPtr] != 0)
					limit++;
				else
					break;
			ret = new String(buffer, ptr, limit, "gbk");
			ptr = ptr + lmt;
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return null;
		}
	}
	
	/*
	 * 读取指定长度的字节
	 * */
	public byte[] getBytes(int lmt){
		byte[] ret = null;
		try{
			ret = null;
			if(ptr + lmt > length)
				return null;
			ret = new byte[lmt];
			int i=0;
			for(i=0; i < lmt; i++)
				ret[i] = buffer[ptr++];
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return null;
		}
	}
	
	/*
	 * 读取8个字节，(高字节在前)，转换为无符号数
	 * */
	public long getLong64(){
		long ret=0;
		try{
			if(ptr + 8 > this.length)
				return -1;
			for(int i=0; i < 8; i++){
				ret = ret * 256 + getUnsignedByte(buffer[ptr]);
				ptr++;
			}
			return ret;
		}
		catch(Exception e){
			Logger.LogError(e);
			return -1;
		}
	}

}
