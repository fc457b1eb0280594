/*
 * Front end for one shared SensorCore: a singleton forwards start, logging, flushing, observer and
 * batch-parameter calls to a static core, each first checking that the core has been started.
 * Called before start, each forwarding method logs an order error and returns false or, for
 * addObserver, does nothing. The overloads without a spaceId take the core's configured space id,
 * or log and return false when none is set, and then call the overload that takes one. logEvent
 * and logView put the name into the page params under "_E" and "_sn" before sending with action
 * EVENT or LINKVIEWS.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.util.Log;

import java.util.Observer;
import java.util.Properties;

public class YSmartSensor {
	public static final String CONFIG_KEY_FLUSH_FREQUENCY_SECONDS = "CONFIG_KEY_FLUSH_FREQUENCY_SECONDS";
	public static final String CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS = "CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS";
	public static final String CONFIG_KEY_COMPRESSION = "CONFIG_KEY_COMPRESSION";
	public static final String CONFIG_KEY_SECURE_TRANSPORT = "CONFIG_KEY_SECURE_TRANSPORT";
	public static final String CONFIG_KEY_CONSOLE_LOG = "CONFIG_KEY_CONSOLE_LOG";
	public static final String CONFIG_KEY_LOG_REPORT = "CONFIG_KEY_LOG_REPORT";
	public static final String CONFIG_KEY_APP_NAME = "CONFIG_KEY_APP_NAME";
	public static final String CONFIG_KEY_APP_VERSION = "CONFIG_KEY_APP_VERSION";
	public static final String CONFIG_KEY_APP_SPACEID = "CONFIG_KEY_APP_SPACEID";
	public static final String CONFIG_KEY_YQL_SERVER_PRODUCTION = "CONFIG_KEY_YQL_SERVER_PRODUCTION";
	public static final String CONFIG_VALUE_YQL_SERVER_PRODUCTION = "production";
	public static final String CONFIG_VALUE_YQL_SERVER_STAGING = "staging";
	public static final String CONFIG_VALUE_YQL_SERVER_DEVELOPMENT = "development";
    public static final String CONFIG_KEY_YQL_DEBUG = "CONFIG_KEY_YQL_DEBUG";
	
	public static final Boolean ADVIEW_TESTING = false;
	
	public static final String KEY_SPACEID = "spaceId";
    public static final String KEY_NAME = "name";
	public static final String KEY_LINKS = "links";
	public static final String KEY_SLK = "slk";
	public static final String KEY_PARAMS = "params";
	public static final String KEY_LINKDATA = "linkData";
	public static final String KEY_SEC = "sec";
	public static final String KEY_MOD = "mod";
	public static final String KEY_POS = "pos";
	/**
	 * KEY_SECTION and KEY_SECTION_LINK hold the same strings as KEY_SEC and KEY_SLK.
	 */
	public static final String KEY_SECTION = "sec";
	public static final String KEY_SECTION_LINK= "slk";
	public static final String KEY_SECTION_LINK_PARAM="_p";
	public static final String KEY_KEYS = "keys";
	
	protected static YSmartSensor _instance = null;
	/**
	 * Static, so every YSmartSensor shares one core; volatile so isStarted, which reads it without
	 * a lock, sees the core once start assigns it.
	 */
	private volatile static SensorCore yssp = null;
	
	protected YSmartSensor() {}
	
	/**
	 * Synchronized so simultaneous first calls still create only one instance.
	 */
	public static synchronized YSmartSensor getInstance() {
		if( _instance == null ){
			_instance = new YSmartSensor();
		}
		return _instance;
	}
	
	static boolean isEmpty(String value){ return (value==null || value.length()==0); }

	
	private void logActivityEmpty(){
        final String log = "メソッド start() のパラメータ Context activity は指定必須です。";
        Log.e("YSmartSensor", LogCategory.USAGE + " " + ErrorType.MSTPARAM + " " + log);
        Log.e("YSmartSensor", "start() メソッドが完了しなかったため、全てのログが取得・送信されません。");
	}

	private void logMustParamEmpty( String method, String field ){
        LogUtil.log(LogCategory.USAGE, ErrorType.MSTPARAM, "メソッド " + method + " のパラメータ " + field + " は指定必須です");
	}

	private void logNoSpaceID( String method ) {
        LogUtil.log(LogCategory.USAGE, ErrorType.CONFIG, "アプリ共通のSpaceIDを設定しなかった場合、SpaceIDを引数で指定しない " + method + " は実行できません。");
	}

	private void logNotStarted( String method ) {
        final String log = "YSmartSensor.start() を実行してからメソッド "+ method + " を呼んで下さい。";
        Log.e("YSmartSensor", LogCategory.USAGE + " " + ErrorType.ORDER + " " + log);
	}

	public void addObserver(Observer observer){
		if(!isStarted()){
			logNotStarted("addObserver()");
		}else{
			yssp.addObserver(observer);
		}
	}
	
	public boolean flush(){
    	boolean blnLog = false;
        try{
        	LogUtil.log( "YSmartSensorのメソッド flush() が呼ばれました。" );
    		if(!isStarted()){
                logNotStarted("flush()");
	        }else{
	        	blnLog = yssp.flush();
	        } 
        }catch(Throwable e){ LogUtil.log("YSmartSensor.flush", e); }
        return blnLog;
	}
	
	public boolean isStarted(){
		if( yssp == null ){
			return false;
		}
		return yssp.isStarted();
	}

    boolean logClick(long spaceId, YSSensPageParams pParam, ClickParams cParam){
    	boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logClick() が呼ばれました" );
		if( !isStarted() ){
            logNotStarted("logClick()");
		}else{
			// A click carries no LinkInfo, only page and click params.
			blnLog = yssp.log( ActionType.CLICK, spaceId, pParam, null, cParam );
		}
		return blnLog;
	}
    
    boolean logClick(YSSensPageParams pParam, ClickParams cParam) {
    	boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logClick() が呼ばれました" );
    	if( !isStarted() ){
            logNotStarted("logClick()");
    	}else if( !yssp.hasSpaceId() ){
            logNoSpaceID("logClick()");
        }else{
        	// The configured id becomes a long and is passed to the overload, which checks the
        	// start state again.
        	long spaceId = Long.valueOf(yssp.getSpaceId()).longValue();
        	blnLog = logClick(spaceId, pParam, cParam);
        }
        return blnLog;
    }
    
	boolean logEvent(String name, long spaceId, YSSensPageParams pParam) {
		boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logEvent() が呼ばれました" );
		if( !isStarted() ){
            logNotStarted("logEvent()");
		}else if(name==null){
			// Only a null name is rejected here; an empty name reaches _put, whose value check
			// decides whether "_E" is set, and the event is sent either way.
			logMustParamEmpty("logEvent()","String name");
		}else{
	        // When params are supplied, the caller's own object is changed by the added "_E"
	        // entry.
	        if( pParam == null ) pParam = new YSSensPageParams();
	        pParam._put( "_E", name );
	        blnLog = yssp.log( ActionType.EVENT, spaceId, pParam, null, null );
		}
        return blnLog;
	}

    boolean logEvent(String name, YSSensPageParams pParam) {
    	boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logEvent() が呼ばれました" );
        if( !isStarted() ){
        	logNotStarted("logEvent()");
    	}else if( !yssp.hasSpaceId() ){
            logNoSpaceID("logEvent()");
        }else{
        	long spaceId = Long.valueOf(yssp.getSpaceId()).longValue();
        	blnLog = logEvent( name, spaceId, pParam);
        }
        return blnLog;
    }

    boolean logView(String name, long spaceId, YSSensPageParams pParam, LinkInfo linkInfo){
    	boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logView() が呼ばれました" );
		if( !isStarted() ){
            logNotStarted("logView()");
		}else if(name==null){
			logMustParamEmpty("logView()","String name");
		}else{
	        if( pParam == null ) pParam = new YSSensPageParams();
	        // An empty name is skipped here, so the view is sent without an "_sn" entry.
	        if( !name.equals("") ) pParam._put( "_sn", name );
	        blnLog = yssp.log( ActionType.LINKVIEWS, spaceId, pParam, linkInfo, null );
		}
		return blnLog;
    }

    boolean logView(String name, YSSensPageParams pParam, LinkInfo linkInfo) {
    	boolean blnLog = false;
        LogUtil.log( "YSmartSensorのメソッド logView() が呼ばれました" );
    	if( !isStarted() ){
            logNotStarted("logView()");
    	}else if( !yssp.hasSpaceId() ){
            logNoSpaceID("logView()");
        }else{
        	long spaceId = Long.valueOf(yssp.getSpaceId()).longValue();
        	blnLog = logView(name, spaceId, pParam, linkInfo);
        }
        return blnLog;
    }
	
    public boolean setBatchParam( String tn, String pp ){
    	boolean isSetBatchParam = false;
        try{
        	LogUtil.log( "YSmartSensorのメソッド setBatchParam() が呼ばれました" );
        	if( !isStarted() ){
                logNotStarted("setBatchParam()");
            }else{
            	isSetBatchParam = yssp.setBatchParam( tn, pp );
            }
        }catch(Exception e){ LogUtil.log("YSmartSensor.setBatchParam", e); }
        return isSetBatchParam;
    }

    public boolean start( Context activity, Properties aConfigProperties ){
    	boolean isStarted = false;
        try{
        	// The core is created on the first call and kept afterwards, so a later start call
        	// finds it already in place.
        	if( yssp == null ) yssp = SensorCore.create();
        	// A second start after a successful one only logs an order error and returns false.
        	if( !yssp.isStarted() ){
            	if( activity == null ){
            		logActivityEmpty();
            	}else{
            		yssp.start(activity, aConfigProperties);
            		// True means the core's start ran without throwing.
            		isStarted = true;
            	}
            }else{
            	LogUtil.log(LogCategory.USAGE, ErrorType.ORDER, "YSmartSensor.start() はアプリから1度だけ実行して下さい。");
            }
        }catch(Throwable e){ LogUtil.log("YSmartSensor.start", e); }
        return isStarted;
    }
    
    public static String getSdkVersion(){ return SDK_RELEASE_VER; }
    
    /**
     * Returned by getSdkVersion.
     */
    public static final String SDK_RELEASE_VER = "2.2.3";

	public boolean unsetBatchParam(String tn) {
		boolean isUnSetBatchParam = false;
        try{
        	LogUtil.log( "YSmartSensorのメソッド unsetBatchParam() が呼ばれました" );
        	if( !isStarted() ){
                logNotStarted("unsetBatchParam()");
            }else{
            	// Clears the batch parameter set under this name; the result comes from the core
            	// and is false if anything throws.
            	isUnSetBatchParam = yssp.unsetBatchParam( tn );
            }
        }catch(Throwable e){ LogUtil.log("YSmartSensor.unsetBatchParam", e); }
        return isUnSetBatchParam;
	}
}
