/*
 * Declares the static native entry points of the DTC client library. Create and its variants write
 * a session handle into pRetClient[0], and AbstractDTC treats a return of 0 as success; that
 * handle goes into each later per-session call until Close. StartUp and CleanUp are called by
 * Library.startup and Library.cleanup.
 */
package com.melraro.media.util;

public class DTC {
	public native static int StartUp();
	public native static void CleanUp();
	/**
	 * AbstractDTC passes the token as guid, the channel ID as tag, the channel data as
	 * vtdu_node_id and DTCParam.mHost as target_id; ports travel as short, so values above 32767
	 * arrive negative with the same bits.
	 */
	public native static int Create(String ip_addr, short port, String guid,
			String tag, String vtdu_node_id, String target_id, long[] pRetClient);
	
	public native static int CreateByUDP(String addr, short port,
			  String Token, String user_id,
			  String target_id,long[] pRetClient);
	
	public native static int CreateByUDP2Device(String addr, short port,
			  String Token, String user_id,
			  String target_id,long[] pRetClient);
	public native static int CreateByUDPBlock(String addr, short port,
			  String Token, String user_id,
			  String target_id,long[] pRetClient);
	public native static int CreateBlock(String ip_addr, short port,String guid,String tag,String vtdu_node_id, String target_id, long[] pRetClient);
	
	public native static int CreateByProxy(String ip_addr, short port,String guid,String tag,String vtdu_node_id
			, String target_id,String proxy_ip_addr,String proxy_guid,short proxy_port,String proxy_tag,String proxy_vtdu_node_id
			,long[] pRetClient);
	
	public native static int CreateByProxyBlock(String ip_addr, short port,String guid,String tag,String vtdu_node_id
			, String target_id,String proxy_ip_addr,String proxy_guid,short proxy_port,String proxy_tag,String proxy_vtdu_node_id
			,long[] pRetClient);
	
	public native static void Close(long hClient);
	public native static void SetRecvBufferSize(long hClient, int new_size);
	public native static void SetSendBufferSize(long hClient, int new_size);
	public native static int SetShmParam(long hClient, int recv_shm_fd, 
			int recv_shm_off, int recv_shm_size, int recv_shm_sem_fd, 
			int recv_shm_sem_off, int send_shm_fd, int send_shm_size, int send_shm_sem_fd);
	public native static void DropRecvFrame(long hClient);
	public native static int SetSocketPriority(long hClient, int priority);
	public native static int GetChnInfo(long hClient, int[] in_out_ChnCnt, 
			int[] in_out_ChnIDs, short[] out_ChnStatus, int[] out_ChnProtocol,
			int[] out_ChnVType, int[] out_ChnASampleRate,String[] out_DeviceName);
	/**
	 * AbstractDTC calls this when neither read nor write is enabled, and ends the session on -9.
	 */
	public native static int Run(long hClient);
	public native static int GetConnectStatus(long hClient);
	public native static int RecvProbe(long hClient,int[] in_out_len, 
			int[] out_FrameType, int[] out_KeyFrame,short[] out_FrameNo);
	/**
	 * in_out_len[0] gives the capacity of frame on entry and receives a length. AbstractDTC treats
	 * 0 as a frame, 1 as nothing ready, 2 as needing the larger length left in in_out_len, 3 as an
	 * end packet and negative values as errors.
	 */
	public native static int RecvFrame(long hClient, byte[] frame, 
			int[] in_out_len, int[] out_frameType, int[] out_keyFrame,
			short[] out_frameNo);
	public native static int SendFrame(long hClient, byte[] frame, int frameType,
			 int frameLen,short frameNo);
	public native static int SendEmptyPacket(long hClient);
	public native static int GetFrameAddr(long hClient, String[] in_out_ip, 
			int[] in_out_len, int[] out_frameType, 
			int[] out_keyFrame,short[] out_frameNo);
}
