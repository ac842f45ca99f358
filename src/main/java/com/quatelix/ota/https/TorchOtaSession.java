/*
 * Runs the device's firmware-update exchange with a server as XML sent by HTTP POST.
 * syncNewVersion checks the network and the configured query URL, posts a DEVICE-REQ document that
 * describes the device, and pull-parses the parm elements of the reply into an RsFwUpdatePackage,
 * returning null on any failure. syncReport translates an SDK result code, posts a NOTIFY-FUMO-REQ
 * carrying the correlator, and counts the reply as failed only when it is empty or its CODE value
 * is empty. Both read their server URL from RsOtaAgent's update config and post through
 * RsHttpUtils. cancelSyncNewVersion calls that class's exitHttpPost.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.quatelix.ota.common.CarrierInfo;
import com.quatelix.ota.common.Logger;
import com.quatelix.ota.common.StringUtils;
import com.quatelix.ota.main.DeviceInfo;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TorchOtaSession {
	private static final String TAG = "RsTorchOtaSession";
	/**
	 * Characteristic type written into the report request built by getReportRequestStringXML.
	 */
	private static final String SESSION_TYPE_NOTIFY_REQ = "NOTIFY-FUMO-REQ";
	private static final String SESSION_TYPE_NOTIFY_RSP = "NOTIFY-FUMO-RSP";

	private static final String SESSION_TYPE_RSP = "FUMO-RSP";
	private static final String SESSION_TYPE_REQ = "FUMO-REQ";

	private static final String SDK_VERSION = "A1.0";

	// maps the SDK's result codes to the codes reported to the server
	private static int setTorchCode(int resultCode) {
		// Known codes collapse onto HTTP-style values, so 1602 and 1604 both become 400. An
		// unlisted code such as 1611 is returned unchanged.
		switch (resultCode) {
		case 1600:
			return 200;
		case 1601:
			return 201;
		case 1602:
		case 1604:
			return 400;
		case 1603:
			return 401;
		case 1605:
			return 403;
		case 1606:
			return 404;
		case 1607:
			return 405;
		case 1608:
			return 406;
		case 1609:
			return 407;
		case 1610:
			return 412;
		default:
			break;
		}
		return resultCode;
	}

	/**
	 * The GPS parm value is built as "location-a,b,cellId", where a and b come from the encoded
	 * carrier string.
	 */
	private static String getSyncRequestStringXML(Context ctx) {
		StringBuffer sbMobileInfo = new StringBuffer();

		sbMobileInfo.append(DeviceInfo.getGPSLocation(ctx));
		sbMobileInfo.append("-");
		String carrier = StringUtils.encodeString(DeviceInfo.getCarrier());

		// With no usable carrier, the pair is written as "0,0", giving for example
		// "loc-0,0,cellId".
		if (StringUtils.isEmpty(carrier) || "UNKNOWN".equals(carrier)) {
			sbMobileInfo.append(0);
			sbMobileInfo.append(",");
			sbMobileInfo.append(0);
		} else {
			// Splits the carrier after its third character, so "12345" becomes "123,45". The
			// string must have at least five characters, or substring throws
			// StringIndexOutOfBoundsException.
			sbMobileInfo.append(carrier.substring(0, 3));
			sbMobileInfo.append(",");
			sbMobileInfo.append(carrier.substring(3, 5));
		}
		sbMobileInfo.append(",");
		sbMobileInfo.append(DeviceInfo.getCellId(ctx));

		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<!DOCTYPE rsota PUBLIC \"-//REDSTONE//DTD RSOTA 1.0//EN\" \"rsota.dtd\">");
		sb.append("<rsota version=\"1.1\" last=\"\" next=\"\" >");
		sb.append("<characteristic type=\"DEVICE-REQ\">");
		sb.append("<parm name=\"DEVICE-ID\" value=\""
				+ DeviceInfo.getDeviceId() + "\"/>");
		sb.append("<parm name=\"MANUFACTURER\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getMan()) + "\"/>");
		sb.append("<parm name=\"MODEL\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getMod()) + "\"/>");
		sb.append("<parm name=\"SOFTWARE-VERSION\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getFirmwareVersion())
				+ "\"/>");
		sb.append("<parm name=\"LANGUAGE\" value=\""
				+ StringUtils.encodeString(DeviceInfo
						.getCurrentSystemLanguage(ctx)) + "\"/>");
		// ISTEST and NETWORK are always sent with empty values.
		sb.append("<parm name=\"ISTEST\" value=\"\"/>");
		sb.append("<parm name=\"NETWORK\" value=\"\"/>");
		// OPERATORS carries the whole encoded carrier, unlike GPS, which carries it split in two.
		sb.append("<parm name=\"OPERATORS\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getCarrier()) + "\"/>");
		sb.append("<parm name=\"GPS\" value=\"" + sbMobileInfo.toString()
				+ "\"/>");
		sb.append("<parm name=\"CHANNEL-ID\" value=\""
				+ StringUtils.encodeString(CarrierInfo.getCarrierChannelID(ctx))
				+ "\"/>");
		sb.append("<parm name=\"OS-VERSION\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getOSVersion()) + "\"/>");
		sb.append("</characteristic>");

		// An empty FUMO-REQ characteristic follows the device description in the same document.
		sb.append("<characteristic type=\"FUMO-REQ\" />");
		sb.append("</rsota>");

		return sb.toString();
	}

	/**
	 * sync new firmware version.
	 * 
	 * @param ctx
	 *            application context
	 * @return the update package, or null if the sync failed
	 */
	public static RsFwUpdatePackage syncNewVersion(Context ctx) {

		// Without a network, the method returns null before any request is built or URL is read.
		if(!RsNetStateHelpers.getInstance().isNetworkAvailable(ctx))
		{
			Logger.i(TAG, "network is disable......");
			return null;
		}
		
		// get server url
		String syncUrl = RsOtaAgent.getInstance().getUpdateConfig()
				.getQueryServerUrl();
		if (StringUtils.isEmpty(syncUrl)) {
			Logger.e(TAG, "server url is null");
			return null;
		}
		// build request xml
		String requestStrXml = getSyncRequestStringXML(ctx);

		Logger.i(TAG, "request string = " + requestStrXml);

		// The reply goes straight to the parser, which returns null for an empty response, so a
		// failed post looks like a failed sync.
		String responseStrXml = RsHttpUtils.httpPost(ctx,syncUrl, requestStrXml);
		Logger.d(TAG, "response string = " + responseStrXml);

		// parse data
		RsFwUpdatePackage update = parsSyncResponseXML(ctx, responseStrXml);

		Logger.d(TAG, update != null ? "sync success" : "sync failed");
		return update;
	}

	/**
	 * update is created on START_DOCUMENT, which getEventType returns before any tag, so the
	 * setters below never see null. If an exception stops the loop, null is returned: the sync
	 * failed.
	 */
	private static RsFwUpdatePackage parsSyncResponseXML(Context ctx, String response) {
		// Becomes true at the first media tag and is never reset. The first DESCRIPTION branch
		// only stores text after that tag has been seen.
		boolean isChildElement = false;
		XmlPullParser pullParser = null;
		RsFwUpdatePackage update = null;
		int event = 0;
		if (StringUtils.isEmpty(response))
			return null;
	
		InputStream in = StringUtils.strConvertInputStream(response);
		
		pullParser = Xml.newPullParser();
		try {
			// set the input
			pullParser.setInput(in, "UTF-8");

			event = pullParser.getEventType();

			while (true) {
				if (event == XmlPullParser.END_DOCUMENT)
					break;

				switch (event) {
				case XmlPullParser.START_TAG:
					// get elements
					if (pullParser.getName().equals("characteristic")) {
					} else if (pullParser.getName().equals("parm")) {
						// Takes the first attribute as the parm's name, whatever that attribute is
						// called. getValue then supplies the second attribute as its value.
						String name = pullParser.getAttributeValue(0);
						if (!TextUtils.isEmpty(name)
								&& name.equals("CODE")) {
							// CODE and KEY both go through setKey, so whichever appears later in
							// the reply is the last one set.
							String code = getValue(pullParser);
							update.setKey(code);
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("DESCRIPTION")) {
							// This break leaves only the switch, so a DESCRIPTION before any media
							// tag is skipped and parsing carries on with next().
							if (!isChildElement)
								break;
							String description = getValue(pullParser);
							// description from server
							update.setDescription(description);
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("HEARTBEAT")) {
							int times = 0;
							// An empty HEARTBEAT counts as 0. The value is divided with integer
							// truncation: 86400 gives 1440 for the check interval and 24 for the
							// auto-check time, and 3599 gives 59 and 0. A non-numeric value throws
							// NumberFormatException, which the generic catch handles: no package.
							times = TextUtils.isEmpty(getValue(pullParser)) ? 0
									: Integer.parseInt(getValue(pullParser));
							// The check interval is handed to the update config at once, so it
							// stays set even if parsing fails later and null is returned.
							RsOtaAgent
									.getInstance()
									.getUpdateConfig()
									.setNextCheckIntervalFromServer(ctx, times / 60);
							update.setAutoCheckIntervalTime(times / 60 / 60);
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("OPERATION")) {
							
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("VENDOR")) {
							
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("TYPE")) {
							
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("NAME")) {
							
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("INSTALLNOTIFYURI")) {
							
						} else if (TextUtils.isEmpty(name)
								|| !name.equals("KEY")) {
							// Reached for every name not matched above except KEY, including an
							// empty name, which matches none of the inner branches.
							if (!TextUtils.isEmpty(name)
									&& name.equals("DESCRIPTION")) {
								String description = getValue(pullParser);
								update.setDescription(description);
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("CORRELATOR")) {
								String correlator = getValue(pullParser);
								update.setCorrelator(correlator);
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("UI-MODE")) {
								String ui_mode = getValue(pullParser);
								update.setUI_Mode(ui_mode);
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("OBJECTURI")) {
								// download address
								String objectURI = getValue(pullParser);
								update.setDownloadURL(objectURI);
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("SIZE")) {
								// An empty SIZE becomes 0. Non-numeric text ends parsing through
								// the generic catch, which returns no package.
								String fileSize = TextUtils.isEmpty(getValue(pullParser)) ? "0"
										: getValue(pullParser);

								update.setSize(Long.parseLong(fileSize));
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("TOVERSION")) {
								String updateVersion = getValue(pullParser);
								update.setVersion(updateVersion);
							} else if (!TextUtils.isEmpty(name)
									&& name.equals("DIFF-TYPE")) {
								// An empty DIFF-TYPE becomes type 0. A non-numeric value ends
								// parsing through the generic catch.
								String diffType = TextUtils.isEmpty(getValue(pullParser)) ? "0"
										: getValue(pullParser);
								update.setType(Integer.parseInt(diffType));
							} else if (TextUtils.isEmpty(name)
									|| !name.equals("ICON")) {
								// INTEGRITYKEY and ICON are recognised but their values are not
								// stored.
								if (!TextUtils.isEmpty(name)
										&& name.equals("INTEGRITYKEY")) {
								} else if (!TextUtils.isEmpty(name)
										&& name.equals("ISSUEDATE")) {
									String date = getValue(pullParser);
									// An empty ISSUEDATE leaves the package's date untouched
									// instead of clearing it.
									if (!TextUtils.isEmpty(date))
										update.setDateLine(date);
								}
							}
						} else {
							String key = getValue(pullParser);
							update.setKey(key);
						}
					}  else if (pullParser.getName().equals("media")) {
						// Only the media tag changes parser state; characteristic tags, at both
						// start and end, have no effect.
						isChildElement = true;
					}
					break;
				case XmlPullParser.END_TAG:
					// end elements
					if (pullParser.getName().equals("characteristic")) {
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					// start of the document
					update = new RsFwUpdatePackage();
					break;
				}

				// END_DOCUMENT ends the loop, so the result is the package filled in from every
				// parm in the document.
				event = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			Logger.e(TAG, e.getMessage());
			update = null;
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage());
			update = null;
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			update = null;
		} finally {
			try {
				// The stream is closed on both success and failure, and a failure to close is only
				// printed.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return update;
	}

	/**
	 * Returns the decoded second attribute only when the tag has exactly two. For <parm
	 * name="SIZE" value="10"/> it decodes "10". A tag with one or three attributes gives "", which
	 * SIZE, DIFF-TYPE and HEARTBEAT read as 0.
	 */
	private static String getValue(XmlPullParser pullParser) {
		if (pullParser.getAttributeCount() == 2)
			return StringUtils.decodeString(pullParser.getAttributeValue(1));
		else
			return "";
	}

	public static boolean syncReport(Context ctx, String correlator,
			int resultCode) {
		// The code is translated before the network check, so 1600 is reported as 200.
		int code=setTorchCode(resultCode);
		if (!RsNetStateHelpers.getInstance().isNetworkAvailable(ctx))
			return false;

		String url = RsOtaAgent.getInstance().getUpdateConfig()
				.getReportServerUrl();
		Logger.i(TAG, "report server url = " + url);
		// An empty report URL fails the report without sending anything.
		if (StringUtils.isEmpty(url)) {
			Logger.e(TAG, "server url is null");
			return false;
		}

		String request = getReportRequestStringXML(correlator,code,ctx);
		Logger.i(TAG, "report request = " + request);
		String response = RsHttpUtils.httpPost(ctx, url, request);

		Logger.d(TAG, "response = " + response);

		boolean reportResult = parseReportResponseXML(ctx, response);
		Logger.d(TAG, reportResult ? "report success" : "report failed");
		return reportResult;
	}

	private static boolean parseReportResponseXML(Context ctx, String response) {
		XmlPullParser pullParser = null;
		// An empty response is the only input that fails before parsing starts.
		if(StringUtils.isEmpty(response))
			return false;
		
		pullParser = Xml.newPullParser();
		int event = 0;
		InputStream in = StringUtils.strConvertInputStream(response);
		
		try {
			pullParser.setInput(in, "UTF-8");

			event = pullParser.getEventType();

			while (true) {
				if (event == XmlPullParser.END_DOCUMENT)
					break;

				switch (event) {
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("rsota")) {

					} else if (pullParser.getName().equals("parm")) {
						// As in the sync parser, the first attribute is taken as the name.
						String name = pullParser.getAttributeValue(0);
						if (!TextUtils.isEmpty(name)
								&& name.equals("CODE")) {
							// Reads the second attribute raw, without the decoding and
							// attribute-count check that getValue applies.
							if (StringUtils.isEmpty(pullParser
									.getAttributeValue(1))) {
								Logger.e(TAG,
										"parse response failed as code is null");
								return false;
							}
						} else if (!TextUtils.isEmpty(name)
								&& name.equals("DESCRIPTION")) {
						}
					}
					break;
				}

				event = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			Logger.e(TAG, e.getMessage());
			// Every exception path returns true, the same result as a clean parse, so only an
			// empty CODE value makes the report fail once a response exists.
			return true;
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage());
			return true;
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			return true;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Builds the NOTIFY-FUMO-REQ document. Unlike manufacturer, model and channel, the correlator
	 * and result code are inserted without encodeString.
	 */
	private static String getReportRequestStringXML(String correlator,
			int resultCode, Context ctx) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<!DOCTYPE rsota PUBLIC \"-//REDSTONE//DTD RSOTA 1.0//EN\" \"rsota.dtd\">");
		sb.append("<rsota version=\"1.1\" last=\"\" next=\"\" >");
		sb.append("<characteristic type=\"" + SESSION_TYPE_NOTIFY_REQ + "\">");
		sb.append("<parm name=\"DEVICE-ID\" value=\""
				+ DeviceInfo.getDeviceId() + "\"/>");
		sb.append("<parm name=\"MANUFACTURER\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getMan()) + "\"/>");
		sb.append("<parm name=\"MODEL\" value=\""
				+ StringUtils.encodeString(DeviceInfo.getMod()) + "\"/>");
		sb.append("<parm name=\"CORRELATOR\" value=\"" + correlator + "\"/>");
		sb.append("<parm name=\"RESULT-CODE\" value=\"" + resultCode + "\"/>");
		sb.append("<parm name=\"CHANNEL-ID\" value=\""+ StringUtils.encodeString(CarrierInfo.getCarrierChannelID(ctx)) + "\"/>");
		sb.append("</characteristic>");
		sb.append("</rsota>");

		return sb.toString();
	}

	public static void cancelSyncNewVersion() {
		// Only delegates to the HTTP layer; this class keeps no state of its own to reset.
		RsHttpUtils.exitHttpPost();
	}
}
