/*
 * Returns an identifier string: it reads a system settings entry first and uses the ConfigStore's
 * UTDID value when Udid.isValidUDID rejects that entry.
 */
package com.talribex.udid;

import android.content.Context;
import android.provider.Settings;

import java.io.File;

public class UtdidProvider {
	private final static String configPath = ".UTSystemConfig" + File.separator + "Global";
	private ConfigStore store = null;
	private Context context = null;
	public UtdidProvider(Context context) {  
    	this.context = context;
    	store = new ConfigStore(this, context, configPath, "Alvin2");
	}
	
	public String getValue() {
		if(store == null)
			return null;
		
		String uid = Settings.System.getString(context.getContentResolver(), "mqBRboGZkQPcAkyk");
		// A rejected settings value triggers the store lookup, and that result is returned without
		// the same check.
		if(!Udid.isValidUDID(uid))
			uid = store.getString("UTDID");
		return uid;
	}
}
