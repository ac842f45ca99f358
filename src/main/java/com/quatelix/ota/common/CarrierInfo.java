/*
 * Reports identity details of the running app from its Context: package name, version name, label,
 * and protocol, channel and app ids. The ids can come from system properties or manifest
 * meta-data. A null context or an unknown package returns a fixed fallback such as UNKNOWN, an
 * empty string or A1.0. The channel and app id getters read a system property first and consult
 * RSOTA_* meta-data only when that property equals UNKNOWN.
 */
package com.quatelix.ota.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class CarrierInfo {
    /**
     * Keys of system properties read through SystemPropertiesUtil; a value equal to UNKNOWN counts
     * as unset.
     */
    public static final String FOTA_CHANNEL_ID = "ro.redstone.channelid";
    public static final String FOTA_APPID = "ro.redstone.appid";
    public static final String UNKNOWN = "unknown";
    /**  
     * 获取应用的包名 
     * context  
     * @return  
     */  
     public static String getCarrierPackageName(Context context){  
         if(context!=null){
        	 return context.getPackageName();
         }
    	 return UNKNOWN;  
     }
     
    /**  
     * 获取应用的版本号 
     * context  
     * @return  
     */  
     public static String getCarrierVersionCode(Context context){  
         String versionName = UNKNOWN;
         if(context == null){
        	 return versionName;
         }
         try {  
             //---get the package info---  
             PackageManager pm = context.getPackageManager();  
             PackageInfo pi;
             pi = pm.getPackageInfo(context.getPackageName(), 0);
             if(pi != null){
            	 // The value returned is PackageInfo.versionName, the display version string, not
            	 // the integer versionCode.
            	 versionName = pi.versionName;
             }
         } catch (PackageManager.NameNotFoundException e) {  
         }  
         return versionName;  
     }
     
    /**
     * 获取应用的名称
     * context  
     * @return  
     */  
     public static String getCarrierAppName(Context context){  
    	 String appName = "";
    	 if(context!=null){
	     	 PackageManager pm = context.getPackageManager();
	         ApplicationInfo ai;
	         try {
	        	String packageName = getCarrierPackageName(context);
	            ai = pm.getApplicationInfo(packageName, 0);
				// The name is the manifest label, resolved through the PackageManager.
				appName = ai.loadLabel(pm).toString();
	        } catch (PackageManager.NameNotFoundException e) {
	        }  
    	 }
        return appName;  
     }
     
     /**
      * 获取RS通讯协议的版本号
      */
     public static String getCarrierProtocolID(Context context){
    	 // Default kept when there is no context, no meta-data, no RSOTA_PROTOCOL_ID entry, or
    	 // when the package is not found.
    	 String protocolID = "A1.0";
    	 if(context == null){
        	 return protocolID;
         }
    	 String packageName = getCarrierPackageName(context);
    	 try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			if(info.metaData!=null){
				Object tmp = info.metaData.get("RSOTA_PROTOCOL_ID");
				if(tmp!=null)
					protocolID = tmp.toString();
			}
			 return protocolID;  
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    return protocolID;
    }
     
    /**  
     * 获取渠道号
     */
     public static String getCarrierChannelID(Context context){  
    	 if(context == null){
    		 return UNKNOWN;
    	 }
    	 String pkName = getCarrierPackageName(context);
    	 try {
    		 String channelID = SystemPropertiesUtil.get(FOTA_CHANNEL_ID, UNKNOWN);
    		 // A set property wins over the manifest; for example, a property value of 100 is
    		 // returned without reading meta-data.
    		 if(!channelID.equals(UNKNOWN)){
    			return channelID; 
    		 }
    		 ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkName, PackageManager.GET_META_DATA);
    		 // If meta-data exists but lacks the key, the result is an empty string. If there is
    		 // no meta-data at all, the UNKNOWN read from the property is returned.
    		 if(info.metaData!=null){
    			 Object value = info.metaData.get("RSOTA_CHANNEL_ID");
    			 if(value != null){
    				 channelID = value.toString();
    			 }
    			 else
    			 {
    				 channelID = "";
    			 }
    		 }
			 return channelID;  
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
     	return UNKNOWN;  
     }
     
     /**
      * 获取应用的appid
      */
     public static String getCarrierAppid(Context context){
    	 if(context == null){
    		 return UNKNOWN;
    	 }
    	 try {
 			String appId =  SystemPropertiesUtil.get(FOTA_APPID, UNKNOWN);
 			if(appId.equals(UNKNOWN)){
 				// Reached only when the property is unset. Bundle.getString returns null for a
 				// missing or non-string entry, and that null is returned as it is.
 				Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
 				if(metaData != null){
 					appId = metaData.getString("RSOTA_APP_ID");
 				}
 			}
 			return appId;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
 		// A missing package gives UNKNOWN after its stack trace is printed.
 		return UNKNOWN;
     }
}
