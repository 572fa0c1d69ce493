package com.melraro.channel;

import java.io.IOException;

/**
 * Channel operations that return an int error code. 0 means success, a negative code is fatal to
 * polling, and a code above 0 is a status relative to the implementation's offset.
 */
public interface TSChannel {
	/** 停止接收循环 **/
	void stopLoop() throws InterruptedException;

	/** 启动接收循环 **/
	void startLoop();

	/**
	 * @param dstType 设备类型
	 * @param dstID   设备ID(为空表示发送到服务器)
	 * @param msgBody 消息体
	 * @return 错误码
	 * @throws IOException
	 */
	int sendRequestNoResponse(byte dstType, String dstID, String msgBody) throws IOException;

	/**
	 * @param dstType 设备类型
	 * @param dstID   设备ID(为空表示发送到服务器)
	 * @param msgBody 消息体
	 * @param tranID 事务ID
	 * @return 错误码
	 * @throws IOException
	 */
	int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID) throws IOException;

	/**
	 * 接收服务器或者设备发过来的响应
	 * @param tranID 事务ID
     * @param msg 响应消息体
	 * @return 错误码
	 * @throws IOException
	 */
	int recvResponse(int tranID, String[] msg) throws IOException;

	/**
	 * 接收服务器或者设备发过来的请求
	 * @param msg 请求消息体
	 * @return 错误码
     * @throws IOException
     */
	int recvNotify(String[] msg) throws IOException ;

	/**
	 * 发送请求并获取响应
	 * @param dstType 设备类型
	 * @param dstID   设备ID(为空表示发送到服务器)
	 * @param responseContent 响应内容
	 * @return 错误码
	 * @throws InterruptedException
	 * @throws IOException
	 */
	int requestWithResponse(byte dstType, String dstID, String[] responseContent) throws InterruptedException, IOException;

	/**
	 * Releases the channel.
	 */
	void delete();
	
	boolean isPlatform() throws IOException;

	int getPriority() throws IOException;

	String getEPID() throws IOException;

	boolean shouldFixAddr();

	String getLoginIP();
}
