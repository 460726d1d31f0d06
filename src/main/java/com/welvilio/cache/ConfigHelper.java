/*
 * Collects static helpers for an agent. They turn config-server response codes into a debug log
 * line and an on-screen message, and resolve an IPv4 address by fetching a domain over HTTP in
 * timed retry rounds (getIpWithRetry, then fetchIp, ipToLong and resolveAddress). They also
 * rewrite upload JSON so each record list becomes a header row of keys followed by value rows.
 * Smaller helpers cover default-returning JSON getters, in-memory gzip, URL-to-protocol codes,
 * SharedPreferences access, log output and preface checks on byte buffers. Instances hold only a
 * list of InfoEntry records that are added, looked up by flag and removed.
 */
package com.welvilio.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.comm.data.DefinedContentBean;
import com.welvilio.agent.android.comm.data.MemoryCpuInfoBean;
import com.welvilio.agent.android.comm.data.MethodInfoBean;
import com.welvilio.agent.android.comm.data.NetResultBean;
import com.welvilio.agent.android.comm.data.ThreadInfoBean;
import com.welvilio.agent.android.comm.data.UserTrack;
import com.welvilio.agent.android.comm.data.WebViewErrorBean;
import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;
import com.welvilio.agent.android.comm.data.XhrDataBean;
import com.welvilio.agent.android.util.MessageUtil;
import com.welvilio.agent.android.util.StringUtil;
import com.welvilio.buffer.ByteArrayBuilder;
import com.welvilio.core.AgentConfig;
import com.welvilio.http2.Http2Preface;
import com.welvilio.json.JSONArray;
import com.welvilio.json.JSONException;
import com.welvilio.json.JSONObject;
import com.welvilio.logging.LogManager;
import com.welvilio.net.HttpClient;
import com.welvilio.net.HttpResult;
import com.welvilio.websocket.WebSocketPreface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ConfigHelper {
	/**
	 * Created empty by the private constructor and never reassigned, so addEntry, findEntries and
	 * removeEntry can use it without a null check; entries stay in insertion order.
	 */
	private List<InfoEntry> entries = null;

	/**
	 * Set to an empty list by the private constructor; being public, callers may replace it.
	 */
	public List<String> names = null;

	/**
	 * Returns false without adding anything when either string is null; otherwise it returns the
	 * result of ArrayList.add, which is true, and duplicate flags are kept as separate entries.
	 */
	public final boolean addEntry(String uniqueFlag, String businessContent,boolean isSave){
		return uniqueFlag != null && businessContent != null && entries.add(new InfoEntry(this, uniqueFlag, businessContent,isSave));
	}

	/**
	 * Returns a new list each time, empty when nothing matches, so callers can modify it freely. A
	 * null uniqueFlag never matches, because equals(null) is false.
	 */
	public final List<InfoEntry> findEntries(String uniqueFlag){
		List<InfoEntry> matches = new ArrayList<InfoEntry>();
		for(int i =0;i<entries.size();i++){
			InfoEntry infoEntry=entries.get(i);
			// Entries added through addEntry always have a non-null flag, so this call is safe for
			// them; the match is exact and case-sensitive, found by a linear scan.
			if(infoEntry.uniqueFlag.equals(uniqueFlag)){
				matches.add(infoEntry);
			}
		}
		return matches;
	}

	/**
	 * ArrayList.remove(Object) drops only the first element equal to entry; a null or absent entry
	 * leaves the list unchanged.
	 */
	public final void removeEntry(InfoEntry entry){
		entries.remove(entry);
	}

	/**
	 * The byte argument is ignored; this package-private constructor only delegates to the private
	 * one, so code outside the package cannot create an instance.
	 */
	ConfigHelper(byte unused) {
		this();
	}

	private ConfigHelper(){
		entries = new ArrayList<InfoEntry>();
		names = new ArrayList<String>();
	}

	/**
	 * Resolves the code to a description through the switch, writes a debug line, then shows a
	 * popup. Codes without a case, such as 15 or 28, get the default text; for example value=true
	 * and code 7 log "response code==true(7: App does not exist)".
	 */
	public static void logResponseCode(boolean value,int responseCode){
		String res = "";
		switch (responseCode) {
			case 0:
				res = "Not http request";
				break;
			case 1:
				res = "The content length of Request is zero";
				break;
			case 2:
				res = "Read the content abnormal";
				break;
			case 3:
				res = "The channel reads data or the thread pool is experiencing an exception";
				break;
			case 4:
				res = "Protocol resolution exception";
				break;
			case 5:
				res = "Server internal exception";
				break;
			case 6:
				res = "Protocol configRequest is missing required parameters";
				break;
			case 7:
				res = "App does not exist";
				break;
			case 8:
				res = "App user does not exist";
				break;
			case 9:
				res = "App belongs to the user level does not exist";
				break;
			case 10:
				res = "App belongs to monthly control user does not exist";
				break;
			case 11:
				res = "App Monthly control User status does not exist";
				break;
			case 12:
				res = "App user status does not exist";
				break;
			case 13:
				res = "Return the response to redis cache";
				break;
			case 14:
				res = "Need to call the interface (config server return) to obtain a real ip address";
				break;
			case 20:
				res = "App Monthly control user is not enabled";
				break;
			case 21:
				res = "App Monthly control user has expired";
				break;
			case 22:
				res = "App Monthly control user has frozen";
				break;
			case 23:
				res = "App user is not enabled";
				break;
			case 24:
				res = "App user has expired";
				break;
			case 25:
				res = "App user has been frozen";
				break;
			case 26:
				res = "The client in the app client blacklist is filtered";
				break;
			case 27:
				res = "The sdk version is less than or equal to the configuration sdk version is filtered";
				break;
			case 30:
				res = "redis filter——> Does not meet the filter conditions directly return";
				break;
			case 31:
				res = "redis filter——> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live";
				break;
			case 32:
				res = "redis filter——> Not live in the live statistics of the current monthly live control users live more than the monthly living";
				break;
			case 33:
				res = "redis filter——> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live";
				break;
			case 34:
				res = "redis filter——> The day has been sampled and does not allow repeated sampling and is not retry";
				break;
			case 35:
				res = "redis filter——> Do not participate in sampling on that day and the number of samples is not all and the current day activity> = user configuration day";
				break;
			case 40:
				res = "redis filter——> The day has been sampled and allowed to repeat sampling";
				break;
			case 41:
				res = "redis filter——> The day has been sampled and does not allow repeated sampling and is retry";
				break;
			case 42:
				res = "redis filter——> The day is not involved in sampling and the number of samples is all";
				break;
			case 43:
				res = "redis filter——> Monthly activity is unlimited and allows repeated sampling.";
				break;
			case 50:
				res = "redis filter——> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live";
				break;
			case 51:
				res = "redis filter——> Not live in the live statistics of the current monthly live control users live more than the monthly living";
				break;
			case 52:
				res = "redis filter——> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live";
				break;
			case 53:
				res = "redis filter——> Has been involved in sampling and does not allow repeated sampling and is not retry";
				break;
			case 54:
				res = "redis filter——> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured";
				break;
			case 55:
				res = "redis filter——> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured";
				break;
			case 60:
				res = "redis filter——> Has been involved in sampling and allowed to repeat sampling";
				break;
			case 61:
				res = "redis filter——>Has been involved in sampling and does not allow repeated sampling and is retry";
				break;
			case 62:
				res = "redis filter——> The custom split scheme is selected without sampling and the number of samples is not all and the current sampled number <number of samples configured";
				break;
			case 63:
				res = "redis filter——> No sample is sampled and the number of samples is not all and the current sampled number less than number of samples configured";
				break;
			case 64:
				res = "redis filter——> No sample is sampled and the number of samples is all";
				break;
			default:
				res = "no such resposeCode";
				break;
		}
		AgentConfig.logger.debug("response code==" + value + "(" + responseCode + ": " + res + ")");
		// A false value is checked first, so the crash-trail message can only replace the plain
		// success text when the server allowed data capture.
		String message = "Config连接成功\n";
		if(!value){
			message = "服务器返回不抓数据\n";
		}else if (AgentConfig.getInstance().isCrashTrailDone()) {
			message = "Config连接成功\n" + "\n上次app发生bonree崩溃，本次只启动崩溃收集功能";
		}

		// The popup joins the chosen message with the app key, config URL, agent and
		// class-rewriter versions, and the code with its description.
		MessageUtil.show(message + "appkey为:" + AgentConfig.getInstance().getAppKey() + "\nconfig地址为:" + AgentConfig.getInstance().getConfigUrl() + "\nsdk版本号为:" + Agent.getAgentVersion() + "/" + Agent.getClassRewriterVersion()+"\n" + "(config返回状态码为：" + responseCode + " " + res + ")");
	}

	/**
	 * Blocks the caller for up to three rounds of three fetchIp calls, sleeping one minute between
	 * rounds but not after the last. That makes at most nine requests and two minutes of sleep. It
	 * returns the first packed address found, or -1.
	 */
	public static long getIpWithRetry(String domain){
		// 重试次数
		int retryCount=3;
		// 重试轮数，每轮之间等待一分钟
		int retryTime=3;
		// count is the attempts left in the current round and time the rounds left. After three
		// failures count reaches 0 and time drops from 3 to 2, then count is reset to 3. In the
		// third round time reaches 0 and the method returns -1.
		int count=retryCount;
		int time=retryTime;
		while (count>0&&time>0){
			long ip=fetchIp(domain);
			if (ip!=-1){
				return ip;
			}
			count--;
			if (count==0){
				time--;
				if (time==0){
					// 不在重试
					return -1;
				}
				try {
					// An interrupt only cuts this wait short; the exception is dropped and the
					// next round starts at once.
					Thread.sleep(60*1000);
				} catch (InterruptedException e) {
				}
				count=retryCount;
			}
		}
		return -1;
	}

	private static long ipToLong(String ipAddress){
		try {
			if (ipAddress == null || ipAddress.length() == 0) {
				return -1;
			}

			byte[] bAdd = resolveAddress(ipAddress);
			// Each byte is masked because Java bytes are signed: 192 is stored as -64 and would
			// set all higher bits. The top byte uses the long mask 0xff000000L so the shifted,
			// possibly negative int keeps only bits 24 to 31 and stays positive.
			long ipL =bAdd[3]&0xff|bAdd[2]<<8&0xff00
					|bAdd[1]<<16&0xff0000|bAdd[0]<<24&0xff000000L;
			return ipL;
		} catch (Exception e){
			return -1;
		}
	}

	/**
	 * InetAddress.getByName accepts a literal address or a hostname, which it looks up through
	 * DNS. Every failure becomes an IllegalArgumentException, which ipToLong catches and turns
	 * into -1.
	 */
	private static byte[] resolveAddress(String ipAddress){
		try {
			return InetAddress.getByName(ipAddress).getAddress();
		} catch (Exception e){
			throw new IllegalArgumentException(ipAddress+" is invalid IP");
		}
	}
	/**
	 * Returns -1 for a null or empty domain, a null result, any status other than 200, an
	 * unparsable body, or any exception from the request; only a 200 body is parsed.
	 */
	private static long fetchIp(String domain){
		long longIp = -1;
		if (domain == null || domain.length() == 0) {
			return longIp;
		}
		try {
			HttpResult result = HttpClient.getInstance().request(domain);
			if (result != null) {
				int HTTP_OK = 200;
				if (result.statusCode ==HTTP_OK){
					// The body is decoded with the platform default charset and trimmed, so a
					// trailing newline after the address does not make resolution fail.
					String s = new String(result.body);
					longIp = ipToLong(s.trim());
				}
			}
		} catch (Exception e) {
		}
		return longIp;
	}

	/**
	 * Rewrites every element of udr.d so that each list of record objects becomes column form. The
	 * first row is the bean's KEYS and each following row holds one record's values, so
	 * "nr":[{..},{..}] turns into "nr":[KEYS, values1, values2]. It returns the reserialised JSON,
	 * or null when the top-level parse or the lookup of udr or d fails.
	 */
	public static String formatUploadData(String uploadData){
		String ret=null;
		try {
			JSONObject json = new JSONObject(uploadData);
			JSONObject udr=json.getJSONObject("udr");
			JSONArray d=udr.getJSONArray("d");
			int count=d.length();
			JSONArray da=new JSONArray();
			for (int i=0;i<count;i++){
				//分层解析是失败不影响解析其余部分
				JSONObject jsonObject=d.getJSONObject(i);
				//json的方式解析要容忍json数据异常的情况
				String key="nr";
				// Each section has its own try. A missing key or a bad record is logged and leaves
				// that section as it was. The new array is stored only after its loop completes,
				// so a section is never half converted, and the remaining sections still run.
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					nrs.put(NetResultBean.KEYS);
					for (int j=0;j<jsobArr.length();j++){
						nrs.put(NetResultBean.getNetResultValues(jsobArr.getJSONObject(j)));
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				key="wr";
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					nrs.put(WebviewResultBean.KEYS);
					for (int j=0;j<jsobArr.length();j++){
						nrs.put(WebviewResultBean.getWebViewResultValues(jsobArr.getJSONObject(j)));
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				key="wi";
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					nrs.put(WebViewInfoBean.KEYS);
					for (int j=0;j<jsobArr.length();j++){
						nrs.put(WebViewInfoBean.getWebViewInfoValues(jsobArr.getJSONObject(j)));
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				key="we";
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					nrs.put(WebViewErrorBean.KEYS);
					for (int j=0;j<jsobArr.length();j++){
						nrs.put(WebViewErrorBean.getWebViewErrorValues(jsobArr.getJSONObject(j)));
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				key="wa";
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					nrs.put(XhrDataBean.KEYS);
					for (int j=0,count1=jsobArr.length();j<count1;j++){
						nrs.put(XhrDataBean.getXhrValues(jsobArr.getJSONObject(j)));
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				//处理ir
				key="i";
				// All four sub-arrays of "i" share one try. If "mc" is missing, ti and mi have
				// already been rewritten in ir, while mc and ut are skipped.
				try {
					JSONObject ir=jsonObject.getJSONObject(key);
					// ti
					JSONArray ti=ir.getJSONArray("ti");
					JSONArray nrs=new JSONArray();
					nrs.put(ThreadInfoBean.KEYS);
					for (int j=0;j<ti.length();j++){
						nrs.put(ThreadInfoBean.getThreadInfoValues(ti.getJSONObject(j)));
					}
					ir.remove("ti");
					ir.put("ti", nrs);
					//mi
					JSONArray mi=ir.getJSONArray("mi");
					nrs=new JSONArray();
					nrs.put(MethodInfoBean.KEYS);
					for (int j=0;j<mi.length();j++){
						nrs.put(MethodInfoBean.getMethodInfoValues(mi.getJSONObject(j)));
					}
					ir.remove("mi");
					ir.put("mi", nrs);
					//mc
					JSONArray mc=ir.getJSONArray("mc");
					nrs=new JSONArray();
					nrs.put(MemoryCpuInfoBean.KEYS);
					for (int j=0;j<mc.length();j++){
						nrs.put(MemoryCpuInfoBean.getMemoryCpuInfoValues(mc.getJSONObject(j)));
					}
					ir.remove("mc");
					ir.put("mc", nrs);
					//ut
					JSONArray ut=ir.getJSONArray("ut");
					nrs=new JSONArray();
					nrs.put(UserTrack.KEYS);
					for (int j=0;j<ut.length();j++){
						nrs.put(UserTrack.getUserTrackValues(ut.getJSONObject(j)));
					}
					ir.remove("ut");
					ir.put("ut", nrs);


					jsonObject.remove(key);
					jsonObject.put(key, ir);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse ir"+" exception", e);
				}
				// 处理TI
				key="ti";
				// Unlike the other sections, the outer array gets no header row. Only each
				// element's "tc" list is converted, and the elements are collected into a new
				// array.
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					JSONArray nrs=new JSONArray();
					for (int j=0,count1=jsobArr.length();j<count1;j++){
						JSONObject jsobj=jsobArr.getJSONObject(j);
						JSONArray tc=jsobj.getJSONArray("tc");
						JSONArray jsonArray=new JSONArray();
						jsonArray.put(DefinedContentBean.KEYS);
						for (int k=0,tc_c=tc.length();k<tc_c;k++){
							jsonArray.put(DefinedContentBean.getDefinedContentValues(tc.getJSONObject(k)));
						}
						jsobj.remove("tc");
						jsobj.put("tc", jsonArray);
						nrs.put(jsobj);
					}
					jsonObject.remove(key);
					jsonObject.put(key, nrs);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse "+key+" exception", e);
				}
				//处理CI
				key="ci";
				// Only the "ut" list inside "ci" is converted; any other fields of ci are kept as
				// they are.
				try {
					JSONObject ci=jsonObject.getJSONObject(key);
					// ut
					JSONArray ut=ci.getJSONArray("ut");
					JSONArray nrs=new JSONArray();
					nrs.put(UserTrack.KEYS);
					for (int j=0;j<ut.length();j++){
						nrs.put(UserTrack.getUserTrackValues(ut.getJSONObject(j)));
					}
					ci.remove("ut");
					ci.put("ut", nrs);
					jsonObject.remove(key);
					jsonObject.put(key, ci);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse ti"+" exception", e);
				}
				// 处理DCI
				key="dci";
				// Elements are rewritten in place in jsobArr rather than in a new array. If
				// element j fails, the elements before it remain converted in jsobArr.
				try {
					JSONArray jsobArr=jsonObject.getJSONArray(key);
					for (int j=0,count1=jsobArr.length();j<count1;j++){
						JSONObject jsobj=jsobArr.getJSONObject(j);
						JSONArray tc=jsobj.getJSONArray("ut");
						JSONArray jsonArray=new JSONArray();
						jsonArray.put(UserTrack.KEYS);
						for (int k=0,tc_c=tc.length();k<tc_c;k++){
							jsonArray.put(UserTrack.getUserTrackValues(tc.getJSONObject(k)));
						}
						jsobj.remove("ut");
						jsobj.put("ut", jsonArray);
						// 直接覆盖
						jsobArr.put(j, jsobj);
					}
					jsonObject.remove(key);
					jsonObject.put(key, jsobArr);
				} catch (Exception e) {
					LogManager.getDelegate().error("parse ti"+" exception", e);
				}
				// Each element is appended even when all of its sections failed, so d keeps its
				// original length and order.
				da.put(jsonObject);
			}
			udr.remove("d");
			udr.put("d", da);
			json.remove("udr");
			json.put("udr", udr);
			ret=json.toString();
		} catch (Throwable e) {
			LogManager.getDelegate().error("parse Upload data exception", e);
		}
		return ret;
	}

	/**
	 * Like the getters below, this maps a missing key or a wrong type, both reported as
	 * JSONException, to a default: "" here and 0, 0.0 or false in the others. A stored zero and a
	 * missing key therefore look the same.
	 */
	public static String getJsonString(JSONObject json,String key){ 
		try {
			return  json.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}  
	public static long getJsonLong(JSONObject json,String key){ 
		try {
			return  json.getLong(key);
		} catch (JSONException e) {
			return 0;
		}
	}  
	public static int getJsonInt(JSONObject json,String key){ 
		try {
			return  json.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}  
	public static double getJsonDouble(JSONObject json,String key){ 
		try {
			return  json.getDouble(key);
		} catch (JSONException e) {
			return 0.0;
		}
	}  
	public static boolean getJsonBoolean(JSONObject json,String key){ 
		try {
			return  json.getBoolean(key);
		} catch (JSONException e) {
			return false;
		}
	}
	/**
	 * Read as a double and narrowed, so precision beyond float range or digits is lost; a missing
	 * key gives 0.0f.
	 */
	public static float getJsonFloat(JSONObject json,String key){
		try {
			double v = json.getDouble(key);
			return (float) v;
		} catch (JSONException e) {
			return 0.0f;
		}
	}  
	/**
	 * Returns "" instead of null for a missing key, so callers always get a non-null value.
	 */
	public static Object getJsonValue(JSONObject json,String key){ 
		try {
			return  json.get(key);
		} catch (JSONException e) {
			return "";
		}
	}  

	/**
	 * Compresses in memory. gzipCompressStream closes the gzip stream before toByteArray runs,
	 * which is what writes the gzip trailer into out; ByteArrayOutputStream still returns its data
	 * after being closed.
	 */
	public static byte[] gzipCompress(byte[] bytes) throws IOException { 
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gzipCompressStream(in, out);
		byte[] data = out.toByteArray();
		out.flush();
		out.close();
		in.close();
		return data;
	}
	private static void gzipCompressStream(InputStream in, OutputStream out) throws IOException { 
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		byte[] buffer = new byte[1024];
		int n = 0;
		while ((n = in.read(buffer,0,buffer.length)) != -1) {
			gzip.write(buffer,0,n);
		}
		// close() finishes the deflater and appends the CRC and length trailer; without it the
		// output would be truncated.
		gzip.flush();
		gzip.close();
	}
	/**
	 * GZIPInputStream reads the gzip header in its constructor, so input that is not gzip fails
	 * there with an IOException before anything is copied.
	 */
	public static byte[] gzipDecompress(byte[] bytes) throws IOException { 
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gzipDecompressStream(in, out);
		byte[] data = out.toByteArray();
		out.flush();
		out.close();
		in.close();
		return data;
	}
	private static void gzipDecompressStream(InputStream in, OutputStream out) throws IOException { 
		GZIPInputStream gzip = new GZIPInputStream(in);
		byte[] buffer = new byte[1024];
		int n = 0;
		while ((n = gzip.read(buffer,0,buffer.length)) != -1) {
			out.write(buffer,0,n);
		}
		gzip.close();
	}
	public static int getHttpProtocolCode(String httpUrl){
		if(StringUtil.isEmpty(httpUrl)){
			return 1;
		}
		if(httpUrl.startsWith("https://")){
			return 2;
		}
		return 1;
	}
	public static int getH2ProtocolCode(String httpUrl){
		if(StringUtil.isEmpty(httpUrl)){
			return 3;
		}
		if((!httpUrl.startsWith("https://")) && (!httpUrl.startsWith("h2://"))){
			return 3;
		}
		return 4;
	}
	public static int getWssProtocolCode(String httpUrl){
		if(StringUtil.isEmpty(httpUrl)){
			return 5;
		}
		if((!httpUrl.startsWith("https://")) && (!httpUrl.startsWith("wss://"))){
			return 5;
		}
		return 6;
	}
	
	/**
	 * KEY names the private preferences file and value is the entry key. commit() writes
	 * synchronously, blocking the caller on disk I/O, and its boolean result is ignored; the other
	 * put helpers work the same way.
	 */
	public static void putIntPref(Context context, String KEY,String value,int target){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(value, target);
		edit.commit();
	}
	public static int getIntPref(Context context, String KEY,String value){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// A missing entry reads as -1, as in getLongPref.
		return preferences.getInt(value, -1);
	}
	public static void putLongPref(Context context, String KEY,String value,long target){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(value, target);
		edit.commit();
	}
	public static long getLongPref(Context context, String KEY,String value){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return preferences.getLong(value, -1);
	}
	public static void putBooleanPref(Context context, String KEY,String value,boolean target){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(value, target);
		edit.commit();
	}
	public static boolean getBooleanPref(Context context, String KEY,String value){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return preferences.getBoolean(value, false);
	}
	public static void putStringPref(Context context, String KEY,String value,String target){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(value, target);
		edit.commit();
	}
	public static String getStringPref(Context context, String KEY,String value){
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// A missing entry reads as the four-character string "null", not a Java null, so callers
		// must compare against that text.
		return preferences.getString(value, "null");
	}
	public static void logInfo(String msg){
		// Writes under the "NetLog" tag only when logging is enabled in AgentConfig; logError
		// applies the same check.
		if (AgentConfig.getInstance().isLogEnable()) {
			Log.i("NetLog", msg);
		}
	}
	public static void logError(String msg){
		if (AgentConfig.getInstance().isLogEnable()) {
			Log.e("NetLog", msg);
		}
	}
	/**
	 * Returns false for a null buffer or null data before Http2Preface sees them; otherwise its
	 * answer is returned.
	 */
	public static boolean passesPrimaryCheck(ByteArrayBuilder buffer){
		if (hasNonNullValue(buffer)) {
			return Http2Preface.containsClientPreface(buffer.getData());
		}
		return false;
	}
	public static boolean passesSecondaryCheck(ByteArrayBuilder buffer){
		if (hasNonNullValue(buffer)) {
			return WebSocketPreface.containsPreface(buffer.getData());
		}
		return false;
	}
	private static boolean hasNonNullValue(ByteArrayBuilder buffer){
		return buffer != null && buffer.getData() != null;
	}
	/**
	 * Maps 0 to 200; 102, 103 and 104 to 612, 613 and 614; 110 and 111 to 615 and 616; 113 to 617.
	 * It passes through 700 to 704 and 751 to 765 unchanged and returns defaultCode for anything
	 * else, for example 705 or 750.
	 */
	public static int mapResponseCode(int responseCode, int defaultCode){
		switch (responseCode) {
			case 0:
				return 200;
			case 102:
			case 103:
			case 104:
				return responseCode + 510;
			case 110:
			case 111:
				return responseCode + 505;
			case 113:
				return 617;
		}
		if((responseCode >= 700 && 705 > responseCode)||
				(751 <= responseCode && 766 > responseCode)){
			return responseCode;
		}
		return defaultCode;
	}
}
