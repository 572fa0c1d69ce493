/*
 * Keeps a local SQLite copy of a server's device tree and serves per-node statistics from it.
 * queryAndCache fetches the group list, then requests node and camera-resource pages through the
 * MC channel. It parses every page with one SAX handler that fills an in-memory NodeTree map and a
 * camera list, then replaces the node and camera rows in one transaction. Each node row stores a
 * 16-number stat string: four categories (school, restaurant, company, other) by four counters
 * (online cameras, cameras, online leaf nodes, leaf nodes). The query methods read these rows back
 * as maps, and PUCameraEventReceiver updates online flags and counters from broadcast events.
 */
package com.melraro.pucamera;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.TSEvent;
import com.melraro.client.TSXMLHelper;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PUCameraHelper {
	private static final String TAG = "PUCameraHelper";
	
	private static PUCameraHelper _this = null;
	
	/**
	 * Any change to this value makes onUpgrade drop and recreate both tables, so every cached row
	 * is lost until queryAndCache runs again.
	 */
	private static final int DB_VERSION = 15;
	private final PUCameraDataBaseHelper dbhelper;
	public String getDatabaseName(){
		return dbhelper.mName;
	}
	
	/**
	 * One server node while a response is parsed. stat is indexed category*4+counter, where
	 * counter 0 is online cameras, 1 cameras, 2 online leaf nodes and 3 leaf nodes. type 2 marks a
	 * node that directly holds cameras, type 1 the node above it, and 0 anything else. category 0
	 * to 3 means school, restaurant, company, other.
	 */
	private static class NodeTree{
		String mName;
		NodeTree mParent;
		public int idx;
		public int mGroupId;
		boolean stat_compiled = false;
		public int stat[] = new int[16];
		public int type = 0;
		public int category = 0;//分类
		
		public List<NodeTree> children = new ArrayList<NodeTree>();
		public NodeTree(int idx) {
			super();
			this.idx = idx;
		}
		
	}
	
	public PUCameraHelper(Context ctx, String dbname){
		this.context = ctx;
		dbhelper = new PUCameraDataBaseHelper(ctx, dbname);
		db = dbhelper.getWritableDatabase();
	}

	public SQLiteDatabase getDB(){
		return db;
	}

	public static class PUCameraDataBaseHelper extends SQLiteOpenHelper{
		private final String mName;
		public PUCameraDataBaseHelper(Context context,String dbname) {
			// The file name wraps the caller's name, so dbname "a1" opens "ts_android_sdk_a1.db";
			// mName repeats the same format so getDatabaseName matches the real file.
			super(context, String.format("ts_android_sdk_%s.db", dbname), null, DB_VERSION);
			mName = String.format("ts_android_sdk_%s.db", dbname);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			PUGroup.createTable(db);
			PUCamera.createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//drop all table
			db.execSQL("drop table if exists " + PUGroup.TABLE_NAME);
			db.execSQL("drop table if exists pu_camera");
			
			PUGroup.createTable(db);
			PUCamera.createTable(db);
		}

	}
	
	
	/**
	 * Adds one camera to the node and every ancestor, always in the node's own category. Example:
	 * category 1 and online true adds 1 to stat[4] and stat[5] at each level up to the root.
	 */
	private static void addCamera(NodeTree mParent, boolean on) {
		int cat = mParent.category;
		mParent.stat[cat * 4 + 0] += on ? 1 : 0;//更新在线摄像头数量。
		mParent.stat[cat * 4 + 1] += 1;//摄像头数量
		
		for(NodeTree nt = mParent.mParent;null != nt ; nt = nt.mParent){
			nt.stat[cat * 4 + 0] += on ? 1 : 0;//更新在线摄像头数量。
			nt.stat[cat * 4 + 1] += 1;//摄像头数量
		}
	}
	
	/**
	 * Adds one leaf node to stat[category*4+3] of this node and all its ancestors, using this
	 * node's category at every level.
	 */
	private static void addSubject(NodeTree mParent) {
		int cat = mParent.category;
		mParent.stat[cat * 4 + 3] += 1;//子节点数量
		
		for(NodeTree nt = mParent.mParent;null != nt ; nt = nt.mParent){
			nt.stat[cat * 4 + 3] += 1;//子节点数量
		}
	}
	
	/**
	 * Same walk as addSubject, but for the online-leaf counter at stat[category*4+2].
	 */
	private static void addOnlineSubject(NodeTree mParent) {
		int cat = mParent.category;
		mParent.stat[cat * 4 + 2] += 1;//在线子节点数量
		
		for(NodeTree nt = mParent.mParent;null != nt ; nt = nt.mParent){
			nt.stat[cat * 4 + 2] += 1;//在线子节点数量
		}
	}
	
	/**
	 * Rebuilds leaf counters bottom-up. Camera nodes (type 2) are left as they are. A unit (type
	 * 1) counts its camera-node children. Any other node first recurses into plain children, then
	 * adds the leaf counters of its unit and plain children across all four categories.
	 */
	private static void calcDecandants(NodeTree nt1){
		if(nt1.type == 2)
			return;
		if(nt1.type == 1){
			for(NodeTree child: nt1.children)
				if(child.type == 2){
					nt1.stat[nt1.category*4+3] += 1;
					nt1.stat[nt1.category*4+2] += child.stat[child.category];
				}
			return;
		}
		
		for(NodeTree child: nt1.children){
			if (child.type == 1) {
				for(int i=0; i<4; i++){
					nt1.stat[i*4+2] += child.stat[i*4+2];
					nt1.stat[i*4+3] += child.stat[i*4+3];
				}
			}
			else if(child.type == 0){
				calcDecandants(child);
				for(int i=0; i<4; i++){
					nt1.stat[i*4+2] += child.stat[i*4+2];
					nt1.stat[i*4+3] += child.stat[i*4+3];
				}
			}
		}
	}	
	
	/**
	 * Polled between page requests, while waiting for responses and inside the database write
	 * loops; returning true stops the refresh early.
	 */
	public interface Cancelable{
		public boolean isCancelled();
	}
	
	/**
	 * 耗时操作。从服务器更新设备检索的结果
	 */
	public int queryAndCache(final MC mc, Cancelable cancelable) throws ParserConfigurationException, IOException, SAXException, InterruptedException{
		// A null argument becomes a token that never cancels, so the later checks need no null
		// test.
		if(cancelable == null){
			cancelable = new Cancelable() {
				public boolean isCancelled() {
					return false;
				}
			};
		}
		
		// Index 0 becomes true once a node page returns fewer than 50000 items, index 1 the same
		// for resource pages; the paging loop runs until both are set.
		final boolean complete[] = new boolean[]{false,false};//两项都完成,第一项为nodes,第二项为resources
		
		
		//查询分组信息。
		List<Integer> transIds = new ArrayList<Integer>();//记录本次会话的所有request标识
		SparseArray<NodeTree> nodes = new SparseArray<NodeTree>();//查询结果Node数据,key为node id
		// Ends up as the first non-zero group Index in the group reply; it stays 0 if the group
		// query fails or returns no non-zero index.
		int idx = 0;//默认分组id

		//第一步，获取所有分组。
		final String xml = TSXMLHelper.node2string(MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupInfo").getOwnerDocument());
		String[] body = new String[]{xml};
		// Synchronous request; the reply is read back from body[0] and parsed only when rc is 0.
		int rc = mc.requestWithResponse((byte) 3, null, body);
		if(rc == 0){
			Element[] group = new Element[1];
			rc = MCHelper.parseCustomResp(body[0], "C_CAS_QueryPUGroupInfo", group);
			if(rc == 0){		
				try {

					// Only root group rows (node 0 under parent 0) are replaced here, and this
					// transaction commits on its own, before any page is fetched.
					db.beginTransaction();
					//只删除root group。
					db.delete(PUGroup.TABLE_NAME, 
							PUGroup.COL_PARENT_NODE_ID+ "= 0 AND " +
							PUGroup.COL_NODE_ID+ "= 0 AND " +
							PUGroup.COL_GROUP_ID+ " != 0 ", null);
					
					Element child = TSXMLHelper.getFirstChildElement(group[0]);
					while(null != child){
						ContentValues cv = new ContentValues();
						
						cv.put(PUGroup.COL_NAME, child.getAttribute("Name"));
						int groupid = Integer.parseInt(child.getAttribute("Index"));
						cv.put(PUGroup.COL_NODE_ID, 0);
						cv.put(PUGroup.COL_PARENT_NODE_ID, 0);
						cv.put(PUGroup.COL_GROUP_ID, groupid);
						
						db.insert(PUGroup.TABLE_NAME, null, cv);
						
						child = TSXMLHelper.getNextSibling(child);
						
						// If the first group's Index is 0, idx stays 0 and the next group sets it,
						// so the default is the first non-zero Index.
						if(idx == 0)
							idx = groupid;//默认用第一个分组。
					};
					
					db.setTransactionSuccessful();
				}
				finally{
					db.endTransaction();
				}			
			}			
		}
		
		
		final List<ContentValues> camera = new ArrayList<ContentValues>();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		//不解析外部实体
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new ByteArrayInputStream(new byte[0]));
			}
		});
		
		
		final SparseArray<NodeTree> nodeArray = nodes;
		// All pages are fetched and tagged with this one group id, and every node and camera gets
		// it.
		final int groupid = idx;
		xr.setContentHandler(new DefaultHandler(){
			// fetchNode, count and t are reset at each root "C" element, so one handler is reused
			// for every page parsed by xr.
			boolean fetchNode = false;
			int count = 0;
			long t;
			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				if(localName.equals("C")){
					count = 0;
					t = System.currentTimeMillis();
					//这文档类型就为 C_CAS_QueryPUGroupNode
					fetchNode = attributes.getValue("OptID").equals("C_CAS_QueryPUGroupNode");
				}
				else if(localName.equals("Node")){
					
					int nodeid = Integer.parseInt(attributes.getValue("Index"));
					int pnodeid = Integer.parseInt(attributes.getValue("ParentNode_Index"));
					NodeTree nt = new NodeTree(nodeid);
					nt.mName = attributes.getValue("Name");
					nt.mGroupId = groupid;
					
					if(pnodeid == 0){
						//没有父节点
						nt.mParent = null;
					}else 
					{
						//有父节点
						NodeTree parent = nodeArray.get(pnodeid);
						// A parent is linked only if it was registered by an earlier Node; a child
						// seen before its parent keeps a null mParent and is stored as a root row.
						if(null != parent){
							parent.children.add(nt);
						}
						nt.mParent = parent;
					}
					// A repeated Index replaces the earlier entry in the map, and the earlier node
					// leaves the table written at the end.
					nodeArray.put(nodeid, nt);
					count++;
				}
				else if(localName.equals("Res")){
					//一个摄像头
					ContentValues cv = new ContentValues();
					cv.put("name", attributes.getValue("Name"));
					cv.put(PUCamera.COL_GROUP_ID, groupid);
					
					int p_id = Integer.parseInt(attributes.getValue("ParentNode_Index"));
					cv.put(PUCamera.COL_PARENT_NODE_ID, p_id);
					
					String puid = attributes.getValue("PUID");
					int cam_idx = Integer.parseInt(attributes.getValue("Idx"));
					cv.put(PUCamera.COL_CAMERA_PUID, puid);
					cv.put(PUCamera.COL_CAMERA_IDX, cam_idx);
					
					cv.put("desc", attributes.getValue("Description"));
					try{
						float lat = Float.parseFloat(attributes.getValue("Latitude"));
						float lng = Float.parseFloat(attributes.getValue("Longitude"));
						
						// Coordinates are kept only when both parse and both are non-zero. A
						// missing or malformed attribute throws, and the empty catch then leaves
						// both columns unset.
						if(lat != 0 && lng != 0){
							cv.put("lat", lat);
							cv.put("lng", lng);
						}
					}
					catch(Exception e){
						
					}
					
					boolean online = "1".equals(attributes.getValue("OnlineFlag"));
					
					cv.put(PUCamera.COL_ONLINE, online ? 1 : 0);
					
					
					NodeTree mParent = nodeArray.get(p_id);
					// A camera whose parent node has not been parsed yet is dropped and not
					// counted. This makes node pages the ones that must be parsed first.
					if(null == mParent){
						Log.w(TAG, String.format("recv camera %s.p_id %d,but parent node not found!!!!", cv.getAsString("name"), p_id));
						return ;
					}
					//标记为摄像头
					mParent.type = 2;
					mParent.category = 3;//默认归为其他单位下面。
					//设置父节点为单位
					NodeTree parent = mParent.mParent;
					if(null != parent){
						parent.type = 1;
						SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
						String school = setting.getString("pugroup_category_school", "学校");
						String restaurant = setting.getString("pugroup_category_restuarant", "餐饮");
						String company = setting.getString("pugroup_category_company", "企业");
						
						if(school.equals(parent.mName))
							parent.category = 0;
						else if(restaurant.equals(parent.mName))
							parent.category = 1;
						else if(company.equals(parent.mName))
							parent.category = 2;
						else{
							parent.category = 3;
						}
						mParent.category = parent.category;
					}
					
					addCamera(mParent, online);
					
					//叶子界点统计加1
					if(mParent.stat[mParent.category*4+3] < 1){
						mParent.stat[mParent.category*4+3] = 1;
						if(parent != null)
							addSubject(parent);
					}
					//叶子界点在线数量加1
					if(online && mParent.stat[mParent.category*4+2] < 1){
						mParent.stat[mParent.category*4+2] = 1;
						if(parent != null)
							addOnlineSubject(parent);
					}
					
					
					
					camera.add(cv);
					
					count++;
				}
			}
			
			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				if(localName.equals("C")){
					// A short page marks its kind as finished. Example: 120000 nodes come back as
					// 50000, 50000 and 20000, and only the third sets complete[0].
					if(count < 50000){
						complete[fetchNode?0:1] = true;
					}
					Log.i(TAG, String.format("PARSE xml RESULT :%d ms", System.currentTimeMillis() - t));
				}
			}
			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				
			}});
		
		int rpos = 0, npos = 0;//摄像头offset，单位offset
		while(!(complete[0] &&complete[1])){//table node and resource complete
			// Up to ten pages per kind are requested before any reply is read, so offsets can run
			// past the end; those extra pages come back short and set the flag again.
			for(int i=0; cancelable.isCancelled() == false && (complete[0] == false && i<10); i++){//最多10个请求
				if(rc != 0)
					break;//已经出现了错误,不再请求。


				Element root = MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
						TSXMLHelper.createElement(root, "PUGroup", 
							"Index",groupid,
							"Offset", npos,
							"Count", 50000
							);
				npos+=50000;
				int transid[] = new int[1];
				// Asynchronous send; only requests that were accepted get their transaction id
				// queued for the receive loop below.
				rc = mc.sendRequest((byte) 3, "", TSXMLHelper.node2string(root.getOwnerDocument()), transid);
				if(rc == 0){
					transIds.add(transid[0]);
				}

			}
			for(int i=0; cancelable.isCancelled() == false && (complete[1] == false && i<10); i++){//最多10个请求
				if(rc != 0)
					break;//已经出现了错误,不再请求。


				Element root = MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupResource");
						TSXMLHelper.createElement(root, "PUGroup", 
							"Index",groupid,
							"Offset", rpos,
							"Count", 50000
							);
				rpos+=50000;
				int transid[] = new int[1];
				String cmd = TSXMLHelper.node2string(root.getOwnerDocument());
				rc = mc.sendRequest((byte) 3, "", cmd, transid);
				if(rc == 0){
					transIds.add(transid[0]);
					Log.i(TAG, cmd);
				}

			}

			// Replies are read in send order, and node requests are queued before resource
			// requests, so each round's nodes are parsed before its cameras.
			for(Iterator<Integer> iter = transIds.iterator(); iter.hasNext();){
				int transid = iter.next();
				String[] response = new String[1];
				int ret;
				do{
					ret = mc.recvResponse(transid, response);
					//没有异常
					if(ret == 0){
						Log.i(TAG, String.format("recv transId:"+transid));
						// An id leaves the queue only after a reply arrives; ids still pending
						// when the outer loop ends are never read.
						iter.remove();
						try {
							// Each reply body is written to a new file in the cache directory,
							// named by uptime, before it is parsed.
							String f = context.getCacheDir() + "/body" + SystemClock.uptimeMillis() + ".txt";
							OutputStream os = new FileOutputStream(f);
							os.write(response[0].getBytes());
							os.flush();
							os.close();
							
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						try {
							byte[] data = response[0].getBytes();
							ByteArrayInputStream bais = new ByteArrayInputStream(data);

							// Parsing runs the handler above, which adds to nodeArray and camera
							// and may set a completion flag that ends the outer loop.
							xr.parse(new InputSource(bais));
						} catch (Exception e) {
							try {
								OutputStream os;
								os = new FileOutputStream(context.getCacheDir() + "/body.txt");
								os.write(response[0].getBytes());
								os.flush();
								os.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							e.printStackTrace();
							// A reply that fails to parse is kept as body.txt in the cache
							// directory, and the whole refresh then fails with this exception.
							throw new SAXException(e);
						}
						break;
					}
					//超时
					else if(ret == 3001){
						Thread.sleep(1);
					}
					//异常,立即中断读取
					else{
						Log.e(TAG, String.format("receive transId : "+transid + " error.:\n" + ret ));
						// Any other code ends the wait for this id and is kept in rc. The
						// remaining ids are still polled in this pass, but the outer loop then
						// stops.
						rc = ret;
						break;
					}

				}while(ret == 3001 && !cancelable.isCancelled());

			}
			
				
			if(rc != 0 || cancelable.isCancelled())
				break;
		}
		
		if(rc != 0){
			Log.i(TAG, String.format("recv error...:"+rc));
			return rc;
		}
		
		try{
			// Everything below runs in one transaction, so a cancellation leaves the earlier
			// camera and node rows in place.
			db.beginTransaction();//更新全部
			//TODO 如果是局部更新，这里就不要删除了，而是做增量修改
			db.delete("pu_camera", null, null);//暂时全删了
			
			Log.i(TAG, String.format("will insert %d PUCamera.", camera.size()));
			//插入camera
			for (Iterator<ContentValues> iterator = camera.iterator(); iterator.hasNext() && !cancelable.isCancelled();) {
				ContentValues contentValues = iterator.next();
				
				iterator.remove();
				db.insert("pu_camera", null, contentValues);
			}
			
			//TODO 如果是局部更新，这里就不要删除了，而是做增量修改
			db.delete(PUGroup.TABLE_NAME, PUGroup.COL_NODE_ID + " != 0 ", null);//暂时全删了
			
			//然后把所有的节点插入进去。
			Log.i(TAG, String.format("will insert %d PUGroup.", nodeArray.size()));
			for(int i=0;i<nodeArray.size() && !cancelable.isCancelled(); i++){
				
				NodeTree tree = nodeArray.valueAt(i);
				
				//然后写数据库。
				ContentValues cv = new ContentValues();
				cv.put(PUGroup.COL_NAME, tree.mName);
				cv.put(PUGroup.COL_GROUP_ID, tree.mGroupId);
				cv.put(PUGroup.COL_NODE_ID, tree.idx);
				// The 16 counters are stored as one space-separated string, which splitStat reads
				// back.
				cv.put(PUGroup.COL_STAT, buildStat(tree.stat));
				cv.put(PUGroup.COL_TYPE, tree.type);
				cv.put(PUGroup.COL_CATEGORY, tree.category);
				
				
				// Nodes without a parent, or whose parent was never parsed, are stored under
				// parent 0.
				if(null != tree.mParent){
					cv.put(PUGroup.COL_PARENT_NODE_ID, tree.mParent.idx);
				}
				else{
					cv.put(PUGroup.COL_PARENT_NODE_ID, 0);//root node
				}
				
				db.insert(PUGroup.TABLE_NAME, null, cv);
			}

			
			// The commit happens only if no cancellation was seen. Otherwise endTransaction rolls
			// back both deletions and all inserts, but the root group rows written earlier stay.
			if(cancelable.isCancelled() == false){
				
				Log.i(TAG, String.format("update database successful"));
				db.setTransactionSuccessful();
			}
		}
		finally{

			db.endTransaction();
			
		}
		
		return rc;
	}
	
	/**
	 * Finds the root by name, using the preference "pugroup_root_name" or its built-in default. It
	 * returns the first row with that name, or null if none matches.
	 */
	public PUGroup getRoot(){
		SQLiteDatabase db = getDB();
		//得到根节点，这里用名字代替。
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		String rootCategory = setting.getString("pugroup_root_name", "阳光厨房");
		Cursor c1 = db.query(PUGroup.TABLE_NAME, null, PUGroup.COL_NAME+" = ? ", new String[]{rootCategory}, null, null, null);
		try{

			if(c1.moveToFirst())
				return PUGroup.fromCursor(c1);
		}
		finally{
			c1.close();
		}
		return null;
	}
	
	/**
	 * Lists plain (type 0) non-root children of root, keyed by their idx column. Each counter is
	 * summed over the four categories; for example slots 0, 4, 8, 12 holding 1, 0, 3, 0 give
	 * online_camera_count 4.
	 */
	public SparseArray<Map<String, Object>> getSubUnits(PUGroup root) {
		SparseArray<Map<String, Object>> result = new SparseArray<Map<String,Object>>();
		SQLiteDatabase db = getDB();

		Cursor cursor = db.query(PUGroup.TABLE_NAME, 
				new String[]{
					"idx", 
					"name", 
					PUGroup.COL_STAT},
				PUGroup.COL_PARENT_NODE_ID + "= ? AND " + 
					PUGroup.COL_NODE_ID+ " != 0 AND " + 
					PUGroup.COL_TYPE+ " = 0 ", new String[]{
						String.valueOf(root.getId())
						}, null, null, null);
		try{
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				Map<String, Object> map = new HashMap<String, Object>();
				
				int idx = cursor.getInt(cursor.getColumnIndex("idx"));
				map.put("idx", idx);
				map.put("name", cursor.getString(cursor.getColumnIndex("name")));
				
				int[] s2string = splitStat(cursor.getString(cursor.getColumnIndex(PUGroup.COL_STAT)));
				map.put("online_camera_count", s2string[0+0] + s2string[4+0] + s2string[8+0] + s2string[12+0]);
				map.put("camera_count", s2string[0+1] + s2string[4+1] + s2string[8+1] + s2string[12+1]);
				map.put("online_node_count", s2string[0+2] + s2string[4+2] + s2string[8+2] + s2string[12+2]);
				map.put("node_count", s2string[0+3] + s2string[4+3] + s2string[8+3] + s2string[12+3]);
				
				result.put(idx, map);
				cursor.moveToNext();
			}
		}
		finally{
			cursor.close();
		}
		return result;
	}	
	/**
	 * A group_id of 0 returns the first root group row, any other value the node with that id. The
	 * map holds idx, name, type 0 and camera totals summed over all categories, or the method
	 * returns null when no row matches.
	 */
	public Map<String, Object> getPUGroup(int group_id){
		Map<String, Object> result ;
		SQLiteDatabase db = getDB();
		Cursor cursor;
		if(group_id != 0){
			cursor= db.query(PUGroup.TABLE_NAME, null, PUGroup.COL_NODE_ID+" = ? ", new String[]{String.valueOf(group_id)}, null, null, null);
		}
		else{
			cursor = db.query(PUGroup.TABLE_NAME, null, PUGroup.COL_NODE_ID+" = 0 ", null, null, null, null);
		}
		try{
			if(cursor.moveToFirst()){
				result = new HashMap<String, Object>();
				result.put("idx", cursor.getInt(cursor.getColumnIndex("idx")));
				result.put("name", cursor.getString(cursor.getColumnIndex("name")));
				result.put("type", 0);

				int[] s2string = splitStat(cursor.getString(cursor.getColumnIndex(PUGroup.COL_STAT)));
				result.put("online_camera_count", s2string[0+0] + s2string[4+0] + s2string[8+0] + s2string[12+0]);
				result.put("camera_count", s2string[0+1] + s2string[4+1] + s2string[8+1] + s2string[12+1]);

				return result;
			}
		}
		finally{

			cursor.close();
		}
		return null;
	}
	/**
	 * Builds one list for a tree view: first child nodes of p_idx (type 0) sorted by name, then
	 * cameras directly under p_idx (type 1), online ones first and then by name.
	 */
	public List<Map<String, Object>> getSubItem(int p_idx) {
		
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		//处理子节点
		Map<String, Object> result2 ;
		SQLiteDatabase db = getDB();
		//先读出单位node，再读出单位下名下的摄像头
		
		//with group
		Cursor c1 = db.query(PUGroup.TABLE_NAME, new String[]{
					"idx",
					"name",
					PUGroup.COL_STAT,
				}, PUGroup.COL_PARENT_NODE_ID+ "= ? AND " + PUGroup.COL_NODE_ID+ " != 0 ", new String[]{String.valueOf(p_idx)}, 
				null, null, "name COLLATE LOCALIZED"
				);
		try{
			c1.moveToFirst();
			while(!c1.isAfterLast()){
				result2 = new HashMap<String, Object>();
				result2.put("idx", c1.getInt(c1.getColumnIndex("idx")));
				result2.put("name", c1.getString(c1.getColumnIndex("name")));
				result2.put("type", 0);
				int[] s2string = splitStat(c1.getString(c1.getColumnIndex(PUGroup.COL_STAT)));
				
				//每个单位只考虑一个大类
				result2.put("online_camera_count", s2string[0+0] + s2string[4+0] + s2string[8+0] + s2string[12+0]);
				result2.put("camera_count", s2string[0+1] + s2string[4+1] + s2string[8+1] + s2string[12+1]);
				
				result.add(result2);

				c1.moveToNext();
			}

		}finally{
			c1.close();
		}

		//TODO 按学校，餐饮，企业单位显示。
		Cursor c2 = db.query("pu_camera", 
				new String[]{
					"name", 
					"lat", 
					"lng", 
					PUCamera.COL_CAMERA_PUID,
					PUCamera.COL_CAMERA_IDX,
					PUCamera.COL_ONLINE
				}, PUCamera.COL_PARENT_NODE_ID+ "= ? ", new String[]{String.valueOf(p_idx)}, 
				null, null, "online desc,name COLLATE LOCALIZED");
		try{
			
			c2.moveToFirst();
			while(!c2.isAfterLast()){
				result2 = new HashMap<String, Object>();
				
				result2.put("name", c2.getString(c2.getColumnIndex("name")));
				result2.put("type", 1);
				try{
					
					// A null lat or lng makes Float.parseFloat throw, so cameras stored without
					// coordinates have no lat or lng keys.
					float lat = Float.parseFloat(c2.getString(c2.getColumnIndex("lat")));
					float lng = Float.parseFloat(c2.getString(c2.getColumnIndex("lng")));
					
					result2.put("lat", lat);
					result2.put("lng", lng);
				}
				catch(Exception e){
					
				}
				
				result2.put("puid", c2.getString(c2.getColumnIndex(PUCamera.COL_CAMERA_PUID)));
				result2.put("camera_idx", c2.getInt(c2.getColumnIndex(PUCamera.COL_CAMERA_IDX)));
				result2.put("online", c2.getInt(c2.getColumnIndex(PUCamera.COL_ONLINE)));
				result.add(result2);
				c2.moveToNext();
			}
		}
		finally{
			c2.close();
		}
		return result;	
	}
	
	/**
	 * Joins the first 16 counters with single spaces, e.g. {1,2,0,...,0} gives "1 2 0 ... 0"; the
	 * array must hold at least 16 values.
	 */
	private static String buildStat(int stat[]) {
		StringBuffer buffer = new StringBuffer();
		buffer.delete(0,buffer.length());
		for(int i=0; i<16; i++){
			buffer.append(stat[i]);
			if(i < 15){
				buffer.append(" ");
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * Moves one camera online (+1) or offline (-1) in its category's online slot, clamped at 0.
	 * Example: "3 5 ..." with category 0 going offline gives "2 5 ...".
	 */
	private static String buildNewStat(String stat,boolean online, int category){
		int stat1[] = splitStat(stat);
		stat1[category*4+0] += online ? 1 : -1;//更新在线摄像头数量。
		if(stat1[category*4+0] < 0){
			stat1[category*4+0] = 0;
		}
		return buildStat(stat1);
	}
	
	/**
	 * Needs at least 16 space-separated integers: fewer throw ArrayIndexOutOfBoundsException, and
	 * a non-number throws NumberFormatException.
	 */
	private static int[] splitStat(String stat) {
		
		String s[] = stat.split(" ");
		int stat1[] = new int[16];
		for(int i=0; i<16; i++){
			stat1[i] = Integer.parseInt(s[i]);
		}
		
		return stat1;
	}
	
	/**
	 * Returns leaf-node and camera counts for each of the four categories of one node, or an empty
	 * map when no row has that idx.
	 */
	public Map<String, Object> getUnitCategoryStatistics(int idx){
		//idx为节点id
		Map<String, Object> sta_res = new HashMap<String, Object>();
		SQLiteDatabase db = getDB();
		
		Cursor c2 = db.query(PUGroup.TABLE_NAME, new String[]{
				PUGroup.COL_NODE_ID, 
				PUGroup.COL_STAT
			}, 
			PUGroup.COL_NODE_ID+ "= ? ", 
			new String[]{String.valueOf(idx)}, null, null, null);
		if(c2.moveToFirst())
		{
			int[] s2string = splitStat(c2.getString(c2.getColumnIndex(PUGroup.COL_STAT)));
			//cat = 0时，是0－3号。
			sta_res.put("school_node_count", s2string[0*4+3]);
			sta_res.put("school_camera_count", s2string[0*4+1]);
			
			sta_res.put("restaurant_node_count", s2string[1*4+3]);
			sta_res.put("restaurant_camera_count", s2string[1*4+1]);
			
			sta_res.put("company_node_count", s2string[2*4+3]);
			sta_res.put("company_camera_count", s2string[2*4+1]);
			
			sta_res.put("other_node_count", s2string[3*4+3]);
			sta_res.put("other_camera_count", s2string[3*4+1]);
		}
		
		c2.close();

		return sta_res;
	}
	/*递归获取所有的子节点trees*/
	private void getLeaveGroupInfo(int pn_id, int[] statistics){
		SQLiteDatabase db = getDB();
		
		//判断是不是叶子单位
		Cursor c2 = db.query(PUGroup.TABLE_NAME, new String[]{
				PUGroup.COL_NODE_ID,
				PUGroup.COL_NAME,
			}, 
			PUGroup.COL_PARENT_NODE_ID+ "= ?", new String[]{String.valueOf(pn_id)}, null, null, null);

		try{
			//是不是叶子节点
			if(c2.moveToFirst()){
				Log.i(TAG, String.format("group %d is not a leaf.querying children...", pn_id));
				
				c2.moveToFirst();
				while(!c2.isAfterLast()){
					int p = c2.getInt(c2.getColumnIndex(PUGroup.COL_NODE_ID));
					String name = c2.getString(c2.getColumnIndex(PUGroup.COL_NAME));

					Log.i(TAG, String.format("querying %d, %s...", p, name));
					//递归获取所有子单位
					getLeaveGroupInfo(p, statistics);
					
					c2.moveToNext();
				}
			}
			else{
				Cursor c1 = db.query("pu_camera", new String[]{
						PUCamera.COL_ONLINE,
					}, 
					PUCamera.COL_PARENT_NODE_ID+ "=?", new String[]{String.valueOf(pn_id)}, null, null, null);
				int online = 0;
				try{
					//查出所有在线的摄像头
					c1.moveToFirst();
					while(!c1.isAfterLast()){
						if(c1.getInt(c1.getColumnIndex(PUCamera.COL_ONLINE)) > 0)
							online++;
						c1.moveToNext();
					}
				}
				finally{
					c1.close();
				}
				
				//targets for return values
				int total = c1.getCount();
				if(online > 0){
					statistics[0]++;//在线单位数
				}
				statistics[1]++;//总数量
				statistics[2]+= online;
				statistics[3]+= total;
				
				Log.i(TAG, String.format("%d 为一个主体。在线数：%d，总数:%d。", pn_id, online, total));
			}
		}
		finally{
			c2.close();
		}

	}
	
	
	/**
	 * Updates the cache from online and offline broadcasts. The work runs on the thread pool
	 * executor, so events can be processed in parallel.
	 */
	public static class PUCameraEventReceiver extends BroadcastReceiver{
		private final PUCameraHelper helper;
		private final boolean refreshOnlineCount;
		
		public PUCameraEventReceiver(PUCameraHelper helper, boolean refreshOnlineCount){
			this.refreshOnlineCount = refreshOnlineCount;
			this.helper = helper;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final TSEvent event = intent.getParcelableExtra("extra_event");

			// The PUID selects the camera rows; every channel (idx) of that device is affected.
			final String puid = event.mSrc.mSrcID;
			
			// Any other action is treated as the device going offline.
			final boolean online = "E_PU_Online".equals(intent.getAction());
			new AsyncTask<Void, Void, Cursor>(){

				@Override
				protected Cursor doInBackground(Void... arg0) {
					SQLiteDatabase db = helper.getDB();
					//如果要求不维护在线数,只维护摄像头本身的在线状态。
					if(!refreshOnlineCount){
						ContentValues cv = new ContentValues();
						
						cv.put(PUCamera.COL_ONLINE, online ? 1 : 0);
						// Only rows in the opposite state are changed, so a repeated event leaves
						// the rows as they are.
						db.update("pu_camera", cv, PUCamera.COL_CAMERA_PUID + " = ? AND " + PUCamera.COL_ONLINE + "=?", new String[]{
								puid,
								String.valueOf(!online ? 1 : 0)
						});
						return null;
					}					
					
					try{
						db.beginTransaction();
						
						String sql = String.format("SELECT g.`category`, g.`idx`, g.`stat` FROM pugroup g" +
								" INNER JOIN pu_camera c" +
								" ON c.`p_idx` = g.`idx`" +
								" WHERE c.`puid`= ? AND c.`online` = ? ");
						// One row per camera channel still in the old state, each paired with the
						// node that holds it, so a device with two channels changes each counter
						// by two.
						Cursor c = db.rawQuery(sql, 
								new String[]{
								puid,
								String.valueOf(online ? 0 : 1)
								
							});
						if(c.moveToFirst()){
							Log.i(TAG, String.format("camera online event .begin update online count!!!"));
							long t = System.currentTimeMillis();
							while(!c.isAfterLast()){
								int p_idx = c.getInt(c.getColumnIndex("idx"));
								int cat = c.getInt(c.getColumnIndex("category"));
								String stat = c.getString(c.getColumnIndex("stat"));
								//更新摄像头所在节点统计
								stat = buildNewStat(stat, online, cat);
								
								ContentValues cv = new ContentValues();
								cv.put(PUGroup.COL_STAT, stat);
								
								// After the camera's own node is written, updateParentStat applies
								// the same ±1, in that node's category, to each ancestor.
								db.update(PUGroup.TABLE_NAME, cv, "`idx` = ? ", new String[]{
										String.valueOf(p_idx),
								});
								//递归更新所有父节点统计
								updateParentStat(db, p_idx, online, cat);
								
								c.moveToNext();
							}
							//更新摄像头在线状态
							ContentValues cv = new ContentValues();
							
							cv.put(PUCamera.COL_ONLINE, online ? 1 : 0);
							// The camera flags are flipped only after the counters, and only when
							// the join found rows; both steps are inside the same transaction.
							db.update("pu_camera", cv, PUCamera.COL_CAMERA_PUID + " = ? AND " + PUCamera.COL_ONLINE + "=?", new String[]{
									puid,
									String.valueOf(online ? 0 : 1)
							});
							Log.i(TAG, String.format("camera online event .end update online count!!!%d",System.currentTimeMillis() - t));	
						}
						c.close();
						db.setTransactionSuccessful();
					}
					finally{
						db.endTransaction();
					}
					return null;
				}
				// Finds the parent row of p_idx through its p_idx column, adjusts that row's
				// online counter and recurses from there; the walk stops when no parent row is
				// found.
				private void updateParentStat(SQLiteDatabase db, int p_idx, boolean online, int cat){
					
					Cursor c = db.rawQuery("SELECT parent.`stat`,parent.`idx` FROM pugroup parent INNER JOIN pugroup p ON parent.`idx` = p.`p_idx` where p.`idx` = " + p_idx, null);
					if(c.moveToFirst()){
						int pp_id = c.getInt(c.getColumnIndex("idx"));
						String stat = c.getString(c.getColumnIndex("stat"));
						c.close();
						
						stat = buildNewStat(stat, online, cat);							
						ContentValues cv = new ContentValues();
						cv.put(PUGroup.COL_STAT, stat);
						
						db.update(PUGroup.TABLE_NAME, cv, "idx = ?", new String[]{
								String.valueOf(pp_id),
						});
						updateParentStat(db, pp_id, online, cat);
					}
					else{
						c.close();
					}
				}
				@Override	
				protected void onPostExecute(Cursor result) {
					super.onPostExecute(result);
					onCacheChanged();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Empty by default; subclasses override it to react after each event has been written to
		 * the cache.
		 */
		public void onCacheChanged(){
			
		}
	}
	
	/**
	 * Used for the preference lookups and for the cache directory where response bodies are
	 * written.
	 */
	private final Context context;
	/**
	 * The writable database is opened once in the constructor and shared by every query, the
	 * refresh and the event receivers.
	 */
	private final SQLiteDatabase db;
}
