/*
 * Sends datagrams to one server and waits for single replies on a socket bound to a local port
 * chosen by the system. Failures are absorbed: sendPacket returns false and recvPacket returns
 * null.
 */
package org.torlaren.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClientSocket {
	private InetAddress servAddr = null;	//服务端地址
	private int servPort = 0;				//服务端端口号
	private DatagramSocket sock = null;		//UDP SOCKET
	private int recvTimeout = 0;			//接收数据包超时设定：毫秒
	
	public UDPClientSocket(String addr, int port){
		try{
			if(sock != null) return;
			sock = new DatagramSocket();	//bind ...
			setServer(addr, port);
		}
		catch(Exception e){
			if(sock != null)
				sock.close();
			servAddr = null;
			servPort = 0;
		}
	}
	
	public void setServer(String addr, int port){
		try{
			// An address that does not resolve is ignored silently, and the previous server
			// setting stays in place.
			servAddr = InetAddress.getByName(addr);
			servPort = port;
		}
		catch(Exception e){
		}
	}
	
	public void setTimeout(int tm){
		recvTimeout = tm;
	}
	
	/**
	 * 发送数据到服务端
	 */
	public boolean sendPacket(byte[] packet, int packetSize){
		try{
			if(sock == null) return false;
			DatagramPacket pd = null;
			// The length sent is capped at the array's size.
			if(packetSize > packet.length)
				pd = new DatagramPacket(packet, packet.length, servAddr, servPort);
			else
				pd = new DatagramPacket(packet, packetSize, servAddr, servPort);
			sock.send(pd);
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * 接收来自服务端的数据
	 */
	public byte[] recvPacket(){
		try{
			if(sock == null) return null;
			// 65536 bytes fits any UDP payload. A timeout of 0 waits without limit, and an expired
			// timeout ends in null.
			int l = 65536;
			byte[] ret = new byte[l];
			DatagramPacket packet = new DatagramPacket(ret, l);
			sock.setSoTimeout(recvTimeout);
			sock.receive(packet);
			int realLength = packet.getLength();
			byte[] retData = new byte[packet.getLength()];
			for(int i=0; i < realLength; i++)
				retData[i] = ret[i];
			return retData;
		}
		catch(Exception e){
			return null;
		}
	}
	
	public void close(){
		try{
			if(sock == null) return;
			sock.close();
		}
		catch(Exception e){
		}
	}

}
