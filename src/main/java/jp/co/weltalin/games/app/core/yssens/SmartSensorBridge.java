/*
 * Starts the YSmartSensor singleton once, with settings built from the space id, a compression
 * level and a host read from the app's string resources. It then sends event and view beacons
 * through one shared YSSensBeaconer. Both send methods turn semicolon-separated "key=value" text
 * into the library's types. When no Bcookie is stored yet, they first issue a page-view request
 * and send the beacon only from its success callback. init must run before either send method,
 * because both use the static context, space id and beaconer that it sets.
 */
package jp.co.weltalin.games.app.core.yssens;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Properties;
import java.util.zip.Deflater;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensMap;
import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;
import jp.co.weltalin.android.yssens.YSmartSensor;

public final class SmartSensorBridge {
	/**
	 * These four fields are set by init and read by the send methods; they stay null until init
	 * has run.
	 */
	private static Context activity;
	private static String spaceId;
	private static YSSensBeaconer beaconer;
	private static YSSensPvRequest ysSensPvRequest;
	private static final String TAG = SmartSensorBridge.class.getSimpleName();

	private SmartSensorBridge(){}

	public static void init(Context activityInit, String spaceIdInit, boolean isDebug) {
		// Once the sensor is started, later calls change nothing, even if they pass another
		// context or space id.
		if (YSmartSensor.getInstance().isStarted() == false) {
			activity = activityInit;
			spaceId = spaceIdInit;

	    	Properties config = new Properties();
	    	if (isDebug) {
	    		setPropertiesForDebug(config);
	    	}
	    	config.setProperty("CONFIG_KEY_APP_SPACEID", spaceId);
	    	config.setProperty("CONFIG_KEY_COMPRESSION", Integer.toString( Deflater.BEST_COMPRESSION ) );
	    	// The host is looked up by the resource name "analytics_host" at run time; if the
	    	// package has no such string, getIdentifier gives 0 and getString throws
	    	// Resources.NotFoundException.
	    	config.setProperty("CONFIG_KEY_YQL_SERVER_PRODUCTION", activity.getString(activity.getResources().getIdentifier("analytics_host", "string", activity.getPackageName())));
	    	YSmartSensor.getInstance().start(activity, config);

			// The beaconer is built after start, with an empty second argument and the same space
			// id.
			beaconer = new YSSensBeaconer(activity, "", spaceId);
		}
	}

	public static void doEventBeacon(final String eventName, String paramsStr) {
		Log.i(TAG, "eventParamsStr: " + paramsStr);

		final HashMap<String, String> paramsData = paramsStrToMap(paramsStr);

		ysSensPvRequest = new YSSensPvRequest(activity);
        // With no Bcookie yet, the beacon waits for pvRequest to succeed; requestFail does
        // nothing, so on failure this event is never sent.
        if (ysSensPvRequest.getBcookie() == null) {
            ysSensPvRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {
                @Override
                public void requestStart() {
                }

                @Override
                public void requestSuccess() {
                    // The deferred beacon is sent from inside the callback, which is why eventName
                    // and paramsData are final captures.
                    ysSensPvRequest.startBcookieSync();
                    beaconer.doEventBeacon(eventName, paramsData);
                    Log.i(TAG, "called doEventBeacon for " + eventName);
                }

                @Override
                public void requestFail(YSSensPvRequestErrorInfo e) {
                }
            });
            ysSensPvRequest.pvRequest(spaceId, null);
        } else {
            // A Bcookie is already present, so the beacon goes out at once.
            beaconer.doEventBeacon(eventName, paramsData);
        }
	}

	public static void doViewBeacon(String linkStr, String paramsStr) {
        final HashMap<String, String> paramsData = paramsStrToMap(paramsStr);
        final YSSensList linkData = linkStrToYSSensList(linkStr);

        ysSensPvRequest = new YSSensPvRequest(activity);
        if (ysSensPvRequest.getBcookie() == null) {
            ysSensPvRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {
                @Override
                public void requestStart() {
                }

                @Override
                public void requestSuccess() {
                    ysSensPvRequest.startBcookieSync();
                    // View beacons pass an empty first argument, both here and in the direct path.
                    beaconer.doViewBeacon("", linkData, paramsData);
                    Log.i(TAG, "called doViewBeacon");
                }

                @Override
                public void requestFail(YSSensPvRequestErrorInfo e) {
                }
            });
            ysSensPvRequest.pvRequest(spaceId, null);
        } else {
            beaconer.doViewBeacon("", linkData, paramsData);
        }
	}

	/**
	 * Splits on ';' and then on '=', keeping an entry only when it yields exactly two parts; a
	 * later duplicate key overwrites an earlier one. For example, "a=1;b;c=2=3;a=4" gives {a=4}.
	 * Null or empty input gives an empty map.
	 */
	private static HashMap<String, String> paramsStrToMap(String paramsStr) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        if (paramsStr != null && paramsStr.length() > 0) {
            String eventParamsList[] = paramsStr.split(";");
            for (String s : eventParamsList) {
                String[] paramKV = s.split("=");
                if (paramKV.length != 2) {
                    continue;
                }
                paramsMap.put(paramKV[0], paramKV[1]);
            }
            return paramsMap;
        } else {
            return paramsMap;
        }
    }


    /**
     * Each ';' entry of the form "name=l1&l2" becomes one link module titled by the part before
     * '=', with one link for each '&'-separated item. For example, "title=strt_btn" gives one
     * module "title" holding the link "strt_btn". Entries without exactly one '=' are skipped.
     */
    private static YSSensList linkStrToYSSensList(String linkStr) {
        YSSensList linkData = new YSSensList();

        if (linkStr != null && linkStr.length() > 0) {
            String[] linkStrList = linkStr.split(";");
            for (String s : linkStrList) {
                String[] linksKV = s.split("=");
                if (linksKV.length != 2) {
                    continue;
                }
                YSSensLinkModuleCreator linkModuleCreatorTitle = new YSSensLinkModuleCreator(linksKV[0]);
                String[] linkList = linksKV[1].split("&");
                for (String link : linkList) {
                    linkModuleCreatorTitle.addLinks(link);
                }
                YSSensMap linkModuleTitle = linkModuleCreatorTitle.get();
                linkData.add(linkModuleTitle);
            }

            return linkData;
        } else {
            return linkData;
        }
    }

	private static void setPropertiesForDebug(Properties config) {
    	// デバッグ時のみ追加するパラメータ
    	config.setProperty( "CONFIG_KEY_CONSOLE_LOG", "1" );
    	config.setProperty( "CONFIG_KEY_LOG_REPORT", "1" );
	}
}
