/*
 * Asks an update server whether new firmware exists and reports how an update ended, in the A1.0
 * JSON format when the carrier protocol ID matches it and through TorchOtaSession otherwise.
 * syncNewVersion and syncReport follow one path: check the protocol ID, check the network, read
 * the server URL from RsOtaAgent's update config, build the request body, post it with
 * RsHttpUtils.httpPost and parse the reply. Parsing does more than return a value: a server cycle
 * changes the next check interval, and a changed download mode is saved to preferences and starts
 * or stops PDL on RsOtaAgent. cancelSyncNewVersion routes by the same ID, so it reaches the path a
 * sync would have used.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.text.TextUtils;

import com.edge.pcdn.PcdnManager;
import com.quatelix.ota.common.CarrierInfo;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.PreferenceUtil;
import com.quatelix.ota.common.StringUtils;
import com.quatelix.ota.main.DeviceInfo;
import com.quatelix.ota.main.RsDownloadManager;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the A1.0 FUMO sync and report requests as JSON, posts them through RsHttpUtils, and
 * parses the replies. Other protocol IDs are delegated to TorchOtaSession. All members are static.
 */
public class OtaSession {
	private static final String TAG = "RsOtaSession";
	
	/**
	 * Serves both as the routing key compared against the carrier protocol ID and as the "version"
	 * field of every A1.0 request body.
	 */
	public static final String SDK_VERSION 		   = "A1.0";	//消息版本
	/**
	 * Sent as "session" in sync requests; report requests carry SESSION_TYPE_NOTIFY_REQ instead.
	 */
	private static final String SESSION_TYPE_REQ 		 = "FUMO-REQ";			//消息类型
	private static final String SESSION_TYPE_RSP 		 = "FUMO-RSP";			//消息类型
	private static final String SESSION_TYPE_NOTIFY_REQ = "NOTIFY-FUMO-REQ";	//消息类型
	private static final String SESSION_TYPE_NOTIFY_RSP = "NOTIFY-FUMO-RSP";	//消息类型
	
	/**
	 * Returns a filled package only on an A1.0 reply with code 1500; any other outcome on this
	 * path gives null.
	 */
	public static RsFwUpdatePackage syncNewVersion(Context context){
		String carrierProtocolID = CarrierInfo.getCarrierProtocolID(context);
		// The request format is chosen by the carrier protocol ID. Only a case-insensitive match
		// with SDK_VERSION uses this class; every other ID is handed to TorchOtaSession.
		if (!carrierProtocolID.equalsIgnoreCase(SDK_VERSION)) {
			return TorchOtaSession.syncNewVersion(context);
		}
		
		// Checked before the URL or body is built, so an offline device sends nothing and the
		// caller gets null.
		boolean isAvailable = RsNetStateHelpers.getInstance().isNetworkAvailable(context);
		if(!isAvailable){
			return null;
		}
		
		// Sync uses the query URL, while syncReport posts to the separate report URL from the same
		// config.
		String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getQueryServerUrl();
		if(StringUtils.isEmpty(serverUrl)){
			Logger.e(TAG, "server url is null");
			return null;
		}
		
		String requestInfo = getSyncRequestString(context);
		
		String response = RsHttpUtils.httpPost(context,serverUrl, requestInfo);
		// parseSyncResponse also returns null for an empty response, so null here covers both a
		// failed post and a server code other than 1500.
		RsFwUpdatePackage rfup = parseSyncResponse(context, response);
		
		Logger.d(TAG, rfup!=null?"sync success":"sync failed");
		return rfup;
	}
	
	/**
	 * Returns true when the server answers with code 1500, and also when the reply is non-empty
	 * but not parsable as JSON; no network, no report URL or an empty reply give false.
	 */
	public static boolean syncReport(Context context, String correlator, String key, int resultCode){
		String carrierProtocolID = CarrierInfo.getCarrierProtocolID(context);
		if (!carrierProtocolID.equalsIgnoreCase(SDK_VERSION)) {
			// The TorchOtaSession path takes no key, so the key only reaches the server in A1.0
			// reports.
			return TorchOtaSession.syncReport(context, correlator, resultCode);
		}
		
		boolean isAvailable = RsNetStateHelpers.getInstance().isNetworkAvailable(context);
		if(!isAvailable){
			Logger.d(TAG, "Network Unavailable......");
			return false;
		}
		
		String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getReportServerUrl();
		if(StringUtils.isEmpty(serverUrl)){
			Logger.e(TAG, "server url is null");
			return false;
		}
		
		String requestInfo = getReportRequestString(context, correlator, key, resultCode);
		String response = RsHttpUtils.httpPost(context, serverUrl, requestInfo);
		// A 1500 reply carrying a cycle also resets the next check interval, just as a sync reply
		// does.
		boolean ok = parseReportResponse(context, response);
		
		Logger.d(TAG, ok?"report success":"report failed");
		return ok;
	}
	
	/**
	 * Routes by the same protocol ID check as the sync, so a cancel reaches whichever path would
	 * have posted; the A1.0 path calls RsHttpUtils.exitHttpPost.
	 */
	public static void cancelSyncNewVersion(Context context){
		String carrierProtocolID = CarrierInfo.getCarrierProtocolID(context);
		if (!carrierProtocolID.equalsIgnoreCase(SDK_VERSION)) {
			TorchOtaSession.cancelSyncNewVersion();
		}else{
			RsHttpUtils.exitHttpPost();
		}
	}
	
	/**
	 * Builds {"version","session","status":{...}} with all device and carrier fields nested in
	 * status; returns null if any put throws JSONException.
	 */
	private static String getReportRequestString(Context context, String correlator, String key, int resultCode){
		JSONObject requestInfoJSON = new JSONObject();
		
		try {
			requestInfoJSON.put("version", SDK_VERSION);
			requestInfoJSON.put("session", SESSION_TYPE_NOTIFY_REQ);
			
			JSONObject statusJson = new JSONObject();
			
			// object
			statusJson.put("code", resultCode);
			// The correlator and key come back unchanged from the server's "fw" object as parsed
			// in parseSyncResponse, which ties this report to that offered update.
			statusJson.put("correlator", correlator);
			statusJson.put("devid", DeviceInfo.getDeviceId());
			statusJson.put("utdid", DeviceInfo.getUtdid(context));
			statusJson.put("appid", CarrierInfo.getCarrierAppid(context));
			// Channel, man, mod, swv and operator pass through StringUtils.encodeString, while
			// correlator, key, devid, utdid and appid are sent as they are, the same split the
			// sync request uses.
			statusJson.put("channel", StringUtils.encodeString(CarrierInfo.getCarrierChannelID(context)));
			statusJson.put("man", StringUtils.encodeString(DeviceInfo.getMan()));
			statusJson.put("mod", StringUtils.encodeString(DeviceInfo.getMod()));
			statusJson.put("key", key);
			statusJson.put("swv", StringUtils.encodeString(DeviceInfo.getFirmwareVersion()));
			statusJson.put("operator", StringUtils.encodeString(DeviceInfo.getCarrier()));
			
			requestInfoJSON.put("status", statusJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		String request = requestInfoJSON.toString();
		Logger.i(TAG, "report request = "+request);
		// Only the result code and correlator are logged here; the full body is in the line above.
		Logger.i(TAG, "report request device info: "+"request type:report;"
				+ "resultCode:"+resultCode+";"
				+ "crrid:"+correlator); 
		return request;
	}
	
	/**
	 * Unlike the report, this body keeps the device fields at the top level and nests the carrier
	 * fields under "carrier".
	 */
	private static String getSyncRequestString(Context context) {
		String utdid = DeviceInfo.getUtdid(context);
		String devid = DeviceInfo.getDeviceId();
		String man = StringUtils.encodeString(DeviceInfo.getMan());
		String mod = StringUtils.encodeString(DeviceInfo.getMod());
		String lang = StringUtils.encodeString(DeviceInfo.getCurrentSystemLanguage(context));
		String ope = StringUtils.encodeString(DeviceInfo.getCarrier());
		String osv = StringUtils.encodeString(DeviceInfo.getOSVersion());
		String swv = StringUtils.encodeString(DeviceInfo.getFirmwareVersion());
		// Location is sent without encodeString, as are devid and utdid.
		String loc = DeviceInfo.getLocation(context);
		String buildtime = StringUtils.encodeString(DeviceInfo.getBuildTime());
		
		String channel = StringUtils.encodeString(CarrierInfo.getCarrierChannelID(context));
		// The carrier appid is sent as "appid" inside the carrier object.
		String rskey = CarrierInfo.getCarrierAppid(context);
		String pkgname = CarrierInfo.getCarrierPackageName(context);
		String version = CarrierInfo.getCarrierVersionCode(context);
		// Always sent as 0 from this path.
		int rollback = 0;
		
		JSONObject requestInfoJSON = new JSONObject();
		
		try {
			// root
			requestInfoJSON.put("version", SDK_VERSION);
			requestInfoJSON.put("session", SESSION_TYPE_REQ);
			requestInfoJSON.put("devid", devid);
			requestInfoJSON.put("utdid", utdid);
			requestInfoJSON.put("man", man);
			requestInfoJSON.put("mod", mod);
			requestInfoJSON.put("osv", osv);
			requestInfoJSON.put("swv", swv);
			requestInfoJSON.put("lang", lang);
			requestInfoJSON.put("operator", ope);
			requestInfoJSON.put("loc", loc);
			requestInfoJSON.put("buildtime", buildtime);
			
			// object
			JSONObject carrierObj = new JSONObject();
			carrierObj.put("appid", rskey);
			carrierObj.put("pkgname", pkgname);
			carrierObj.put("channel", channel);
			carrierObj.put("version", version);
			carrierObj.put("rollback", rollback);
			requestInfoJSON.put("carrier", carrierObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// Returned even though the log lines below use the already encoded values of man, mod,
		// lang and so on.
		String request = requestInfoJSON.toString();
		
		Logger.i(TAG, "sync request device info: "+
										 "request type:firmware update;"+
										 "device id:"+devid+";"+
										 "utdid:"+utdid+";"+
										 "lang:"+lang); 
		Logger.i(TAG, "brand:"+man+";"+
						"model:"+mod+";"+
						"firmware version:"+swv+";"+
						"os version:"+osv
						);
		Logger.i(TAG, "rskey:"+rskey+";"
						+ "pkgname:"+pkgname+";"
						+ "channelId:"+channel+";"
						+ "os buildtime:"+buildtime
						);
		return request;
	}

	/**
	 * Returns false for an empty result or any code other than 1500; an empty code string is
	 * logged and leaves ok false.
	 */
	private static boolean parseReportResponse(Context context, String result){
		boolean ok = false;
		if (StringUtils.isEmpty(result)) {
			return ok;
		}
		
		int code = 0;
		int cycle = 0;
		
		try {
			Logger.i(TAG, "response = "+result);
			JSONObject jsonObject = new JSONObject(result);
			// JSONObject.getString converts a numeric code to its string form, so both "1500" and
			// 1500 are accepted; a missing key throws JSONException and lands in the catch.
			String codeStr = jsonObject.getString("code");
			if(StringUtils.isEmpty(codeStr)){
				Logger.e(TAG, "parse response failed as code is null");
			}else{
				code = Integer.parseInt(codeStr);
				// Only 1500 counts as success; every other value, whatever it is, is reported as a
				// failure.
				if(1500 == code){
					if(jsonObject.has("cycle")){
						// The server cycle is multiplied by 60 before it is stored, so a cycle of
						// "30" is saved as 1800.
						cycle = Integer.parseInt(jsonObject.getString("cycle")) * 60;
						RsOtaAgent.getInstance().getUpdateConfig().setNextCheckIntervalFromServer(context,cycle);
					}
					ok = true;
				}else{
					Logger.d(TAG, "response failed as code = "+codeStr);
					ok = false;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// an unparsable response is not counted as a failed report
			ok = true;
		}
		return ok;
	}
	
	/**
	 * On code 1500 a package is created even without a "fw" object, so a non-null result may carry
	 * only cycle, pdl and ext values and no download data.
	 */
	private static RsFwUpdatePackage parseSyncResponse(Context mContext, String result){
		RsFwUpdatePackage updatePackage = null;
		if(StringUtils.isEmpty(result)){
			return updatePackage;
		}
		
		int code = 0;
		
		try {
			Logger.i(TAG, "response = "+result);
			JSONObject jsonObject = new JSONObject(result);
			String codeStr = jsonObject.getString("code");
			if(StringUtils.isEmpty(codeStr)){
				Logger.e(TAG, "parse response failed as code is null");
			}else{
				code = Integer.parseInt(codeStr);
				if(1500 == code){
					updatePackage = new RsFwUpdatePackage();
					if(jsonObject.has("cycle")){
						// As in report parsing the stored interval is cycle times 60, while the
						// package keeps the raw value: "30" stores 1800 and sets an auto check
						// interval of 30.
						RsOtaAgent.getInstance().getUpdateConfig()
							.setNextCheckIntervalFromServer(mContext, Integer.parseInt(jsonObject.getString("cycle"))*60);
						updatePackage.setAutoCheckIntervalTime(Integer.parseInt(jsonObject.getString("cycle")));
					}
					
					
					// pdl is read before "fw" so that getPDL already holds the server value when
					// objecturi decides whether to build a PCDN address.
					if(jsonObject.has("pdl")){
						String pdl = jsonObject.getString("pdl");
						if(!TextUtils.isEmpty(pdl)){
							updatePackage.setPDL(Integer.parseInt(pdl));
							Logger.d(TAG, "package dl mode  "+ updatePackage.getPDL() +" ...");
							//解析PDL标示并且与本地存的对比
	    					int temp = PreferenceUtil.getInt(mContext, RsDownloadManager.FW_DL_TYPE, 1);
	    					// Stored mode defaults to 1; with nothing saved, a server pdl of "2"
	    					// differs, so 2 is saved and startPdl runs, while a later reply of "2"
	    					// matches and changes nothing.
	    					if(updatePackage.getPDL() != temp){
	    						PreferenceUtil.putInt(mContext, RsDownloadManager.FW_DL_TYPE, updatePackage.getPDL());
	    						if(updatePackage.getPDL() == 1){
	    							//去除PDL恢复正常http下载
	    							RsOtaAgent.getInstance().stopPdl();
	    						}else{
	    							//开启PDL
	    							RsOtaAgent.getInstance().startPdl();
	    						}
	    					}
						}else{
							Logger.w(TAG, "pdl value is null");
						}
					}
					
					
					
					// The top-level ext is set first, and an "ext" inside "fw" overwrites it
					// further down.
					if(jsonObject.has("ext")){
						updatePackage.setExt(jsonObject.getString("ext"));
					}
					if(jsonObject.has("fw")){
						Logger.i(TAG, "frimware update exist.....");
						// The cast expects "fw" to be an object; its fields are all optional and
						// each one is copied only when present.
						JSONObject jsonObjectFirmware = (JSONObject)jsonObject.get("fw");
						if(jsonObjectFirmware.has("key")){
							updatePackage.setKey(jsonObjectFirmware.getString("key"));
							Logger.i(TAG, "frimware update exist  &key = "+updatePackage.getKey());
						}
						if(jsonObjectFirmware.has("correlator")){
							updatePackage.setCorrelator(jsonObjectFirmware.getString("correlator"));
							Logger.i(TAG, "frimware update exist  &crrid = "+updatePackage.getCorrelator());
						}
						if(jsonObjectFirmware.has("objecturi")){
							updatePackage.setDownloadURL(jsonObjectFirmware.getString("objecturi"));
							String dlUrl = jsonObjectFirmware.getString("objecturi");
							
							// Only mode 2 builds a PCDN address; every other mode clears the
							// PDownloadURL, so the plain download URL above is the one left to
							// use.
							if(updatePackage.getPDL() == 2){
								Logger.d(TAG, "RsFwUpdatePackage parseSyncResponse DownloadURL : " + dlUrl);
								if(dlUrl.contains("cdn") && !dlUrl.contains("decdn")){
									// String.replace changes every "cdn" in the URL, and the decdn
									// check keeps a URL that already contains "decdn" from being
									// turned into "dedecdn".
									dlUrl = dlUrl.replace("cdn", "decdn");
								}
								Logger.d(TAG, "newdlUrl-->" + dlUrl);
								// The rewritten URL is handed to PcdnManager.PCDNAddress with
								// "down", and its result becomes the PDownloadURL.
								String pcdnAddress = PcdnManager.PCDNAddress("down", dlUrl);
								Logger.d(TAG, "pdlUrl-->" + pcdnAddress);
								updatePackage.setPDownloadURL(pcdnAddress);
							}else{
								updatePackage.setPDownloadURL(null);
							}
							
						}
						if(jsonObjectFirmware.has("objectsize")){
							// objectsize is read as a string and parsed to a long, so a numeric
							// JSON value also works through getString.
							updatePackage.setSize(Long.parseLong(jsonObjectFirmware.getString("objectsize")));
							Logger.i(TAG, "frimware update exist  &deltaSize = "+updatePackage.getSize());
						}
						if(jsonObjectFirmware.has("toversion")){
							updatePackage.setVersion(jsonObjectFirmware.getString("toversion"));
							Logger.i(TAG, "frimware update exist  &targetVersion = "+updatePackage.getVersion());
						}
						if(jsonObjectFirmware.has("icv")){
							updatePackage.setIcv(jsonObjectFirmware.getString("icv"));
							Logger.i(TAG, "frimware update exist  &Icv = "+updatePackage.getIcv());
						}
						if(jsonObjectFirmware.has("dateline")){
							updatePackage.setDateLine(jsonObjectFirmware.getString("dateline"));
							Logger.i(TAG, "frimware update exist  &DateLine = "+updatePackage.getDateLine());
						}
						if(jsonObjectFirmware.has("brief")){
							updatePackage.setDescription(jsonObjectFirmware.getString("brief"));
							Logger.i(TAG, "frimware update exist  &brief = "+updatePackage.getDescription());
						}
						if(jsonObjectFirmware.has("type")){
							updatePackage.setType(Integer.parseInt(jsonObjectFirmware.getString("type")));
							Logger.i(TAG, "frimware update exist  &Type = "+updatePackage.getType());
						}
						if(jsonObjectFirmware.has("autodl")){
							updatePackage.setAutodl(Integer.parseInt(jsonObjectFirmware.getString("autodl")));
							Logger.i(TAG, "frimware update exist  &Autodl = "+updatePackage.getAutodl());
						}
						if(jsonObjectFirmware.has("force")){
							updatePackage.setForceUpdate(Integer.parseInt(jsonObjectFirmware.getString("force")));
							Logger.i(TAG, "frimware update exist  &ForceUpdate = "+updatePackage.getForceUpdate());
						}
						if(jsonObjectFirmware.has("remindtype")){
							updatePackage.setRemindType(Integer.parseInt(jsonObjectFirmware.getString("remindtype")));
							Logger.i(TAG, "frimware update exist  &remindtype = "+updatePackage.getRemindType());
						}
						if(jsonObjectFirmware.has("remindtime")){
							// An empty remindtime string is skipped so that Integer.parseInt never
							// sees "".
							if(!jsonObjectFirmware.getString("remindtime").equals("")){
								updatePackage.setRemindTime(Integer.parseInt(jsonObjectFirmware.getString("remindtime")));
								Logger.i(TAG, "frimware update exist  &remindtime = "+updatePackage.getRemindTime());
							}
						}
						if(jsonObjectFirmware.has("ext")){
							updatePackage.setExt(jsonObjectFirmware.getString("ext"));
							Logger.i(TAG, "frimware update exist  &Ext = "+updatePackage.getExt());
						}
						if(jsonObjectFirmware.has("fwext")){
							updatePackage.setFwExt(jsonObjectFirmware.getString("fwext"));
							Logger.i(TAG, "frimware update exist  &fwext = "+updatePackage.getFwExt());
						}
						if(jsonObjectFirmware.has("exect")){
							if(!jsonObjectFirmware.getString("exect").equals("")){
								// A non-empty "exect" marks the package for server-timed install;
								// each of the four schedule arrays below is optional.
								JSONObject jsonObjectServerInstall = jsonObjectFirmware.getJSONObject("exect");
								if(jsonObjectServerInstall != null){
									updatePackage.setServerInstall(true);
								}
								if(jsonObjectServerInstall.has("exect_m")){
									JSONArray exect_m_array = jsonObjectServerInstall.getJSONArray("exect_m");
									// An empty array leaves that schedule setter uncalled; each
									// element is read as a string and parsed, so ["1","3"] and
									// [1,3] both give {1,3}.
									if(exect_m_array.length() > 0){
										int[] month = new int[exect_m_array.length()];
										for(int i = 0; exect_m_array.length() > i; i++){
											month[i] = Integer.parseInt(exect_m_array.getString(i));
										}
										updatePackage.setInstallMonth(month);
									}
								}
								if(jsonObjectServerInstall.has("exect_w")){
									JSONArray exect_w_array = jsonObjectServerInstall.getJSONArray("exect_w");
									if(exect_w_array.length() > 0){
										int[] weekDay = new int[exect_w_array.length()];
										for(int i = 0; exect_w_array.length() > i; i++){
											weekDay[i] = Integer.parseInt(exect_w_array.getString(i));
										}
										updatePackage.setInstallWeekDay(weekDay);
									}
								}
								if(jsonObjectServerInstall.has("exect_d")){
									JSONArray exect_d_array = jsonObjectServerInstall.getJSONArray("exect_d");
									if(exect_d_array.length() > 0){
										int[] dw = new int[exect_d_array.length()];
										for(int i = 0; exect_d_array.length() > i; i++){
											dw[i] = Integer.parseInt(exect_d_array.getString(i));
										}
										updatePackage.setInstallCalendarDay(dw);
									}
								}
								if(jsonObjectServerInstall.has("exect_h")){
									JSONArray exect_h_array = jsonObjectServerInstall.getJSONArray("exect_h");
									if(exect_h_array.length() > 0){
										int[] hour = new int[exect_h_array.length()];
										for(int i = 0; exect_h_array.length() > i; i++){
											hour[i] = Integer.parseInt(exect_h_array.getString(i));
										}
										updatePackage.setInstallHour(hour);
									}
								}
							}
						}
					}
				}else{
					Logger.d(TAG, "response failed as code = "+codeStr);
					// A reply with any other code yields null even when it carries firmware
					// fields.
					updatePackage = null;
				}
			}
			
		} catch (JSONException e) {
			// a response that cannot be parsed completely yields no package
			e.printStackTrace();
			updatePackage = null;
		}
		
		return updatePackage;
	}
}
