/*
 * Holds parameters in a thread-safe map keyed by string and renders them as JSON. A put whose
 * value is null or whose string form is empty is rejected with a usage log and returns null; a
 * successful put returns the stored value. The Object overload goes through _put, which only needs
 * a non-empty key, while the String and long overloads go through putInternal, which requires
 * DeviceInfo.isValidKey. toJSONObject walks the map, turning nested params into nested objects and
 * LinkInfo values into their toJson form.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

abstract class BaseParams {
	
	/**
	 * A ConcurrentHashMap rejects null keys and values, so the value and key checks in the put
	 * paths keep nulls out.
	 */
	private ConcurrentHashMap paramMap = new ConcurrentHashMap();
	
	public boolean isValidValue( Object aValue ){
		return (aValue != null) && LogUtil.isNotEmpty( aValue.toString() );
	}
	
	Object _put(String aKey, Object aValue){
		if( !isValidValue( aValue ) ){
			String log = "キー " + aKey + " のULTデータがnullまたは空文字列";
	    	boolean isEmpty = !isValidValue( aValue );
	    	if(isEmpty) LogUtil.log(LogCategory.USAGE, ErrorType.PRMCONTEXT, log);
	    	return null;
		}
		
		// The value is checked before the key, so an empty key with a valid value returns null
		// without any log.
		if(!LogUtil.isNotEmpty( aKey )) return null;

		paramMap.put(aKey, aValue);
		return aValue;
	}
	
	public BaseParams() {}
	
	public void clear(){
		paramMap.clear();
	}
	
	protected Set entrySet() {
		return paramMap.entrySet();
	}
	
	@Override
	public boolean equals(Object obj) {
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( getClass() != obj.getClass() ) return false;
		BaseParams other = (BaseParams) obj;
		if( paramMap == null ){
			if( other.paramMap != null ) return false;
		}else if( !paramMap.equals(other.paramMap) ){
			if( !toString().equals(other.toString()) ) return false;
		}
		return true;
	}
	
	protected ConcurrentHashMap get(){ return paramMap; }
	
	public Object getByKey(String key){
		// Both an empty key and an absent key give null, which callers cannot tell apart from a
		// rejected put.
		if( !LogUtil.isNotEmpty(key) || !paramMap.containsKey(key) ) return null;
		return paramMap.get(key);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((paramMap == null) ? 0 : paramMap.hashCode());
		return result;
	}
	
	public Object put(String key, Object value){
		return _put(key, value);
	}
	
	/**
	 * The number is stored as its decimal string, e.g. 42 becomes "42".
	 */
	public Object put(String key, long value){
		return putInternal(key, Long.toString(value));
	}
	
	public Object put(String key, String value){
		return putInternal(key, value);
	}
	
	protected void putAll(ConcurrentHashMap paramMap){ this.paramMap.putAll( paramMap ); }
	
	protected void putAll(HashMap map){
		paramMap.putAll( map );
	}
	
	//setter
	protected Object putInternal(String aKey, Object aValue){
		if( !DeviceInfo.isValidKey( aKey ) ) return null;

    	if( !isValidValue( aValue ) ){
    		String log = "キー " + aKey + " のULTデータがnullまたは空文字列";
        	LogUtil.log(LogCategory.USAGE, ErrorType.PRMCONTEXT, log);
        	return null;
    	}
		paramMap.put(aKey, aValue);
		return aValue;
	}
	
	protected int size(){
		return paramMap.size();
	}
	
	public String toJSON(){
		return toJSONObject().toString();
	}
	
	public JSONObject toJSONObject(){
		return toJSONObject(paramMap);
	}
	
	protected JSONObject toJSONObject(Object value){
		JSONObject result = new JSONObject();
		
		// A JSONObject is returned as it is, not copied.
		if( value instanceof JSONObject ){
			result = (JSONObject)value;
			return result;
		}
		
		try {
			Map hm=null;
			// Only these three params types are unwrapped; any other value leaves hm null and
			// yields an empty object.
			if( value instanceof YSSensPageParams 
					|| value instanceof BatchParams
					|| value instanceof ClickParams ){
				hm = ((BaseParams)value).get();
			}else if( value instanceof ConcurrentHashMap ){
				hm = (Map) value;
			}else if( value instanceof LinkedHashMap ){
				hm = (Map) value;
			}
			
			if( hm!=null ){
				Iterator<?> itr = hm.entrySet().iterator();
				while( itr.hasNext() ){
					Map.Entry<?,?> e = (Entry<?, ?>) itr.next();
					Object obj = hm.get(e.getKey());
					if( obj instanceof String ){
						// Strings, LinkInfo JSON and nested params are converted explicitly; any
						// other value goes to JSONObject.put unchanged.
						result.put((String) e.getKey(), obj.toString());
					}else if( obj instanceof LinkInfo ){
						result.put((String) e.getKey(), ((LinkInfo)obj).toJson());
					}else if( obj instanceof BaseParams ){
						// Nested params recurse, so a params value inside a params value becomes a
						// nested JSON object.
						result.put((String) e.getKey(), toJSONObject(obj));
					}else{
						result.put((String) e.getKey(), obj);
					}
				}
			}
		}
		catch (Exception e) {
            LogUtil.logError( LogUtil.toLogString(e) );
            // Any failure gives an empty object rather than a partly filled one.
            result = new JSONObject();
		}
		return result;
	}
	
	@Override
	public String toString(){ return paramMap.toString(); }

}
