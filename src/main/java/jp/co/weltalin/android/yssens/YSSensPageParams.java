/*
 * Builds page params from a JSON object string by copying each top-level key through put, so
 * entries with empty values are dropped, and empty or unparsable input yields empty params after
 * logging.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

public class YSSensPageParams extends BaseParams {
	
	static YSSensPageParams fromJSON(String json){
		YSSensPageParams result = new YSSensPageParams();
		try {
			if( LogUtil.isNotEmpty( json ) ){
				JSONObject jobj = new JSONObject( json );
				Iterator<String> itr = jobj.keys();
				while( itr.hasNext() ){
					String key = itr.next();
					result.put(key, jobj.get(key));
				}
			}
		} catch(Exception e) {
			LogUtil.logError( LogUtil.toLogString(e) );
		}
		return result;
		
	}

}
