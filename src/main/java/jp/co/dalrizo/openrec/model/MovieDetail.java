/*
 * Holds the details of one video, parsed from the query parameters of a URL, and starts background
 * requests that set or cancel a cool, count a view or report the video. setShowUrl reads each key
 * of SHOW_URL_PARAMETER_KEYS in turn into the matching field, and the string, long and int helpers
 * give null for an absent or malformed value. The static saveCool, deleteCool, addViewsCount and
 * postReport methods share one gate, gLockTask and gCurrentTask, which is common to all instances,
 * so they start a new ApiFetchTask only when no earlier one is still pending or running. The cool
 * state for each movie id is kept in a private SharedPreferences file: CoolChangeTask writes it
 * and existsCool reads it. Results go back through MovieDetailListener or SpamListener.
 */
package jp.co.dalrizo.openrec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jp.co.dalrizo.openrec.entity.ErrorInfo;
import jp.co.dalrizo.openrec.entity.Spam;
import jp.co.dalrizo.openrec.network.ApiFetchTask;
import jp.co.dalrizo.openrec.network.ErrorResponseException;
import jp.co.dalrizo.openrec.util.RequestUtils;

/**
 * 再生用動画情報クラス
 */
public class MovieDetail implements Serializable {

	/**
	 * 画面の向きを表す定数
	 */
	public transient static final int ORIENTATION_UNKNOWN		= -1;	// 解析前 or 解析失敗
	/**
	 * These orientation values are only stored through setOrientation. Nothing in this class
	 * computes them.
	 */
	public transient static final int ORIENTATION_PORTRAIT		= 0;	// 縦向き
	public transient static final int ORIENTATION_LANDSCAPE		= 1;	// 横向き
	
	/**
	 * Preferences file for the cool flags. Each key is PROPERTY_PRE_COOL followed by the movie id,
	 * so movie id "abc" is stored under "cool_abc".
	 */
	private transient static final String PREFERENCES = "jp.co.dalrizo.openrec_android.movieplay";
	private transient static final String PROPERTY_PRE_COOL = "cool_";
	
	/**
	 * The order must match the assignments in setShowUrl, which walks this array with an
	 * incrementing index. Inserting or removing a key shifts every later field onto the wrong
	 * parameter. There are 23 keys for 23 assignments.
	 */
	private static final transient String[] SHOW_URL_PARAMETER_KEYS = {
		"movie_id",
		"comment",
		"user_name",
		"user_icon",
		"thumbnail_url",
		"views",
		"cools",
		"cre_dt",
		"meta_data",
		"url",
		"facecam_url",
		"voice_url",
		"game_id",
		"name",
		"icon_url",
		"app_store_url",
		"play_store_url",
		"schema_url",
		"package_name",
		"foxid_ios",
		"foxid_android",
		"width",
		"height"
	};

	// 非同期処理の排他制御用
	private static transient Object gLockTask = new Object();
	/**
	 * The last task started by any of the four static request methods. It is read and replaced
	 * only while holding gLockTask. Being static, it is shared by every instance and is not
	 * serialized.
	 */
	private static transient AsyncTask gCurrentTask = null;
	
	/**
	 * Instance fields are serialized by default Serializable handling. views, cools, width and
	 * height are boxed so that null can mean the parameter was absent or unparseable.
	 */
	private String	movie_id;
	private String	comment;
	private String	user_name;
	private String	user_icon;
	private String	thumbnail_url;
	private Long	views;
	private Long	cools;
	private String	cre_dt;
	private String	meta_data;
	private String	url;
	private String	facecam_url;
	private String	voice_url;
	private String	game_id;
	private String	name;
	private String	icon_url;
	private String	app_store_url;
	private String	play_store_url;
	private String	schema_url;
	private String	package_name;
	private String	foxid_ios;
	private String	foxid_android;
	private Integer	width;
	private Integer height;
	/**
	 * orientation is not reset by clearParams or setShowUrl, and it is left out of both equals and
	 * toString.
	 */
	private int		orientation = ORIENTATION_UNKNOWN;

	/**
	 * コンストラクタ
	 */
	public MovieDetail() {
		super();
		// Nulls the 23 parsed fields. orientation keeps its ORIENTATION_UNKNOWN initializer.
		clearParams();
	}

	/**
	 * コンストラクタ
	 * @param showUrl
	 */
	public MovieDetail(String showUrl) {
		super();
		// This path does not call clearParams first, but setShowUrl assigns every parsed field
		// anyway, or clears them all when showUrl is null.
		setShowUrl(showUrl);
	}

	/**
	 * Resets every parsed field to null. orientation is left unchanged, so a reparsed or cleared
	 * object keeps its previous orientation.
	 */
	private void clearParams() {
		movie_id			= null;
		comment				= null;
		user_name			= null;
		user_icon			= null;
		thumbnail_url		= null;
		views				= null;
		cools				= null;
		cre_dt				= null;
		meta_data			= null;
		url					= null;
		facecam_url			= null;
		voice_url			= null;
		game_id             = null;
		name                = null;
		icon_url            = null;
		app_store_url       = null;
		play_store_url      = null;
		schema_url          = null;
		package_name        = null;
		foxid_ios           = null;
		foxid_android       = null;
		width               = null;
		height              = null;
	}

	/**
	 * 通知された動画URLから動画情報を解析
	 * @param showUrl
	 */
	public void setShowUrl(String showUrl) {
		// A null URL wipes all parsed fields instead of parsing.
		if (showUrl == null) {
			clearParams();
		}
		else {
			// Uri.parse does not validate the string. A URL lacking a given key simply yields null
			// for that field.
			Uri uri = Uri.parse(showUrl);

			// Each use takes the next key from SHOW_URL_PARAMETER_KEYS, so the 23 assignments
			// below must stay in the array's order.
			int paramIndex = 0;
			movie_id				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			comment					= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			user_name				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			user_icon				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			thumbnail_url			= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			// views and cools go through Long parsing. A value such as "12a" becomes null rather
			// than throwing.
			views					= getDecodedLongParam  (uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			cools					= getDecodedLongParam  (uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			cre_dt					= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			meta_data				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			url						= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			facecam_url				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			voice_url				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			game_id				    = getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			name				    = getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			icon_url				= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			app_store_url			= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			play_store_url			= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			schema_url			    = getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			package_name			= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			foxid_ios			    = getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			foxid_android			= getDecodedStringParam(uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			// width and height use Integer parsing. A value beyond the int range, such as
			// "3000000000", becomes null.
			width			        = getDecodedIntParam   (uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
			height			        = getDecodedIntParam   (uri, SHOW_URL_PARAMETER_KEYS[  paramIndex++ ]);
		}
	}

	/**
	 * Every failure is folded into a null result by the broad catch. A missing key makes
	 * getQueryParameter return null and URLDecoder.decode then throws. An opaque URI makes
	 * getQueryParameter throw. A null Uri throws as well.
	 */
	public static String getDecodedStringParam(Uri data, String key) {
		String strParam;
		try {
			// The plain ASCII keys in SHOW_URL_PARAMETER_KEYS come back unchanged from URLEncoder.
			key      = URLEncoder.encode(key,                        "UTF-8");
			// getQueryParameter already percent-decodes, and URLDecoder decodes the result again.
			// For example, a raw value "a%252Bb" becomes "a%2Bb" and then "a+b", and a literal "+"
			// left after the first pass turns into a space.
			strParam = URLDecoder.decode(data.getQueryParameter(key), "UTF-8");
		}
		catch(Exception ignored) {
			strParam = null;
		}

		return (strParam);
	}
	
	/**
	 * Returns null when the key is absent, because Integer.valueOf(null) throws
	 * NumberFormatException. It also returns null on non-numeric or out-of-range text.
	 */
	private static Integer getDecodedIntParam(Uri data, String key) {
	    String strParam = getDecodedStringParam(data, key);
	    Integer param = null;
	    try {
            param = Integer.valueOf(strParam);
        } catch (NumberFormatException nfe) {}
	    return param;
	}

	/**
	 * Same contract as getDecodedIntParam but for long values. Null input, non-numeric text or
	 * overflow all give null.
	 */
	private static Long getDecodedLongParam(Uri data, String key) {
		String strParam = getDecodedStringParam(data, key);
		Long   longParam;

		try {
			longParam = Long.valueOf(strParam);
		}
		catch (NumberFormatException ignore) {
			longParam = null;
		}

		return (longParam);
	}

	/**
	 * @return movie_id
	 */
	public String getMovieId() {
		return movie_id;
	}

	/**
	 * @param movieId セットする movieId
	 */
	public void setMovieId(String movieId) {
		this.movie_id = movieId;
	}

	/**
	 * @return comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment セットする comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return userName
	 */
	public String getUserName() {
		return user_name;
	}

	/**
	 * @param userName セットする userName
	 */
	public void setUser_name(String userName) {
		this.user_name = userName;
	}

	/**
	 * @return userIcon
	 */
	public String getUserIcon() {
		return user_icon;
	}

	/**
	 * @param userIcon セットする userIcon
	 */
	public void setUserIcon(String userIcon) {
		this.user_icon = userIcon;
	}

	/**
	 * @return thumbnailUrl
	 */
	public String getThumbnailUrl() {
		return thumbnail_url;
	}

	/**
	 * @param thumbnailUrl セットする thumbnailUrl
	 */
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnail_url = thumbnailUrl;
	}

	/**
	 * @return views
	 */
	public Long getViews() {
		return views;
	}

	/**
	 * @param views セットする views
	 */
	public void setViews(Long views) {
		this.views = views;
	}

	/**
	 * @return cools
	 */
	public Long getCools() {
		return cools;
	}

	/**
	 * @param cools セットする cools
	 */
	public void setCools(Long cools) {
		this.cools = cools;
	}

	/**
	 * @return creDt
	 */
	public String getCreDt() {
		return cre_dt;
	}

	/**
	 * @param creDt セットする creDt
	 */
	public void setCreDt(String creDt) {
		this.cre_dt = creDt;
	}

	/**
	 * @return metaData
	 */
	public String getMetaData() {
		return meta_data;
	}

	/**
	 * @param metaData セットする metaData
	 */
	public void setMetaData(String metaData) {
		this.meta_data = metaData;
	}

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url セットする url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return facecamUrl
	 */
	public String getFacecamUrl() {
		return facecam_url;
	}

	/**
	 * @param facecamUrl セットする facecamUrl
	 */
	public void setFacecamUrl(String facecamUrl) {
		this.facecam_url = facecamUrl;
	}

	/**
	 * @return voiceUrl
	 */
	public String getVoiceUrl() {
		return voice_url;
	}

	/**
	 * @param voiceUrl セットする voiceUrl
	 */
	public void setVoiceUrl(String voiceUrl) {
		this.voice_url = voiceUrl;
	}

    /**
     * @return gameId
     */
    public String getGameId() {
        return game_id;
    }

    /**
     * @param gameId セットする gameId
     */
    public void setGameId(String gameId) {
        this.game_id = gameId;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name セットする name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return iconUrl
     */
    public String getIconUrl() {
        return icon_url;
    }

    /**
     * @param iconUrl セットする iconUrl
     */
    public void setIconUrl(String iconUrl) {
        this.icon_url = iconUrl;
    }

    /**
     * @return appStoreUrl
     */
    public String getApp_storeUrl() {
        return app_store_url;
    }

    /**
     * @param appStoreUrl セットする appStoreUrl
     */
    public void setApp_storeUrl(String appStoreUrl) {
        this.app_store_url = appStoreUrl;
    }

    /**
     * @return playStoreUrl
     */
    public String getPlayStoreUrl() {
        return play_store_url;
    }

    /**
     * @param playStoreUrl セットする playStoreUrl
     */
    public void setPlayStoreUrl(String playStoreUrl) {
        this.play_store_url = playStoreUrl;
    }

    /**
     * @return schemaUrl
     */
    public String getSchemaUrl() {
        return schema_url;
    }

    /**
     * @param schemaUrl セットする schemaUrl
     */
    public void setSchemaUrl(String schemaUrl) {
        this.schema_url = schemaUrl;
    }

    /**
     * @return packageName
     */
    public String getPackageName() {
        return package_name;
    }

    /**
     * @param packageName セットする packageName
     */
    public void setPackageName(String packageName) {
        this.package_name = packageName;
    }

    /**
     * @return foxid_ios
     */
    public String getFoxid_ios() {
        return foxid_ios;
    }

    /**
     * @param foxid_ios セットする foxid_ios
     */
    public void setFoxid_ios(String foxid_ios) {
        this.foxid_ios = foxid_ios;
    }

    /**
     * @return foxid_android
     */
    public String getFoxid_android() {
        return foxid_android;
    }

    /**
     * @param foxid_android セットする foxid_android
     */
    public void setFoxid_android(String foxid_android) {
        this.foxid_android = foxid_android;
    }

    /**
	 * @return orientation
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * @param orientation セットする orientation
	 */
	public void setOrientation(int orientation) {
		// Accepts any int. The ORIENTATION_* constants are the only values this class defines for
		// it.
		this.orientation = orientation;
	}

	/**
	 * @return width
	 */
	public Integer getWidth() {
		return width;
	}

	/**
	 * @param width セットする width
	 */
	public void setWidth(Integer width) {
		this.width = width;
	}

	/**
	 * @return height
	 */
	public Integer getHeight() {
		return height;
	}

	/**
	 * @param height セットする height
	 */
	public void setHeight(Integer height) {
		this.height = height;
	}

	/**
	 * 情報をダンプ用出力
	 */
	@Override
	public String toString() {
		// Prints every parsed field, including foxid_ios, under the label "MoviePlay". A null
		// field appears as 'null'. orientation is not printed.
		StringBuffer buf = new StringBuffer();

		buf.append("MoviePlay{");
		buf.append("movie_id='"			).append(movie_id			).append("', ");
		buf.append("comment='"			).append(comment			).append("', ");
		buf.append("user_name='"		).append(user_name			).append("', ");
		buf.append("user_icon='"		).append(user_icon			).append("', ");
		buf.append("thumbnail_url='"	).append(thumbnail_url		).append("', ");
		buf.append("views='"			).append(views				).append("', ");
		buf.append("cools='"			).append(cools				).append("', ");
		buf.append("cre_dt='"			).append(cre_dt				).append("', ");
		buf.append("meta_data='"		).append(meta_data			).append("', ");
		buf.append("url='"				).append(url				).append("', ");
		buf.append("facecam_url='"		).append(facecam_url		).append("', ");
		buf.append("voice_url='"		).append(voice_url			).append("', ");
		buf.append("game_id='"			).append(game_id			).append("', ");
		buf.append("name='"			    ).append(name			    ).append("', ");
		buf.append("icon_url='"		    ).append(icon_url			).append("', ");
		buf.append("app_store_url='"	).append(app_store_url		).append("', ");
		buf.append("play_store_url='"	).append(play_store_url		).append("', ");
		buf.append("schema_url='"	    ).append(schema_url		    ).append("', ");
		buf.append("package_name='"	    ).append(package_name		).append("', ");
		buf.append("foxid_ios='"	    ).append(foxid_ios		    ).append("', ");
		buf.append("foxid_android='"	).append(foxid_android		).append("', ");
		buf.append("width='"	        ).append(width		        ).append("', ");
		buf.append("height='"		    ).append(height				).append("'}");

		return (buf.toString());
	}

	/**
     * 同一の動画情報であるかどうかを返す
     *
     * foxid_ios以外の全項目で判定
     *
     * @return       同一動画情報の場合はtrue、それ以外はfalse
     */
	@Override
	public boolean equals(Object o) {
	    
	    // orientation is also excluded from the comparison. A field that is null on one side and
	    // set on the other counts as a mismatch.
	    boolean result = false;
        
        // instanceof also accepts subclasses of MovieDetail, and it is false for null.
        if (o != null && o instanceof MovieDetail) {
            
            MovieDetail obj = (MovieDetail)o;

            // The chain stops at the first differing field. views and cools are compared by their
            // long values, so two separately boxed equal numbers still match.
            if (((movie_id          != null && movie_id.equals(obj.movie_id))                   || (movie_id          == null && obj.movie_id          == null)) &&
                ((comment           != null && comment.equals(obj.comment))                     || (comment           == null && obj.comment           == null)) &&
                ((user_name         != null && user_name.equals(obj.user_name))                 || (user_name         == null && obj.user_name         == null)) &&
                ((user_icon         != null && user_icon.equals(obj.user_icon))                 || (user_icon         == null && obj.user_icon         == null)) &&
                ((thumbnail_url     != null && thumbnail_url.equals(obj.thumbnail_url))         || (thumbnail_url     == null && obj.thumbnail_url     == null)) &&
                ((views             != null && obj.views != null && views.longValue() == obj.views.longValue())      || (views             == null && obj.views             == null)) &&
                ((cools             != null && obj.cools != null && cools.longValue() == obj.cools.longValue())      || (cools             == null && obj.cools             == null)) &&
                ((cre_dt            != null && cre_dt.equals(obj.cre_dt))                       || (cre_dt            == null && obj.cre_dt            == null)) &&
                ((meta_data         != null && meta_data.equals(obj.meta_data))                 || (meta_data         == null && obj.meta_data         == null)) &&
                ((url               != null && url.equals(obj.url))                             || (url               == null && obj.url               == null)) &&
                ((facecam_url       != null && facecam_url.equals(obj.facecam_url))             || (facecam_url       == null && obj.facecam_url       == null)) &&
                ((voice_url         != null && voice_url.equals(obj.voice_url))                 || (voice_url         == null && obj.voice_url         == null)) &&
                ((game_id           != null && game_id.equals(obj.game_id))                     || (game_id           == null && obj.game_id           == null)) &&
                ((name              != null && name.equals(obj.name))                           || (name              == null && obj.name              == null)) &&
                ((icon_url          != null && icon_url.equals(obj.icon_url))                   || (icon_url          == null && obj.icon_url          == null)) &&
                ((app_store_url     != null && app_store_url.equals(obj.app_store_url))         || (app_store_url     == null && obj.app_store_url     == null)) &&
                ((play_store_url    != null && play_store_url.equals(obj.play_store_url))       || (play_store_url    == null && obj.play_store_url    == null)) &&
                ((schema_url        != null && schema_url.equals(obj.schema_url))               || (schema_url        == null && obj.schema_url        == null)) &&
                ((package_name      != null && package_name.equals(obj.package_name))           || (package_name      == null && obj.package_name      == null)) &&
                ((foxid_android     != null && foxid_android.equals(obj.foxid_android))         || (foxid_android     == null && obj.foxid_android     == null)) &&
                ((width             != null && width.equals(obj.width))                         || (width             == null && obj.width             == null)) &&
                ((height            != null && height.equals(obj.height))                       || (height            == null && obj.height            == null))
                ) {
                result = true;
            }
        }

        return result;
	}

	/**
	 * Coolのトグル状態を取得
	 * @param context
	 * @param movie_id
	 * @return
	 */
	public static boolean existsCool(Context context, String movie_id) {
		// A null movie_id returns false without touching preferences. Otherwise the stored flag
		// under "cool_" plus the id is returned, and a missing key counts as false.
		boolean result = false;
		if(movie_id != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			result = prefs.getBoolean(PROPERTY_PRE_COOL + movie_id, false);
		}
		return result;
	}

	/**
	 * The callback pair that the cool and view-count tasks forward their results to. Exactly one
	 * of the two is invoked through ApiFetchTask's postException or postObject.
	 */
	public interface MovieDetailListener {
		public void postException(ErrorResponseException exception);
		public void postObject(MovieDetail movie);
	}

	/**
	 * Operation codes for CoolChangeTask. Any value other than OPERATION_COOL_SET falls into the
	 * cancel branch through the switch's default.
	 */
	private static final transient int OPERATION_COOL_SET		= 0;
	private static final transient int OPERATION_COOL_CANCEL	= 1;
	
	/**
	 * Returns false when the movie or its id is null, or when another task from this class is
	 * still pending or running. True only means the request was started. Its outcome arrives
	 * through the listener.
	 */
	public static boolean saveCool(Context context, MovieDetail movie, MovieDetailListener listener) {
		boolean result = false;
		if(movie != null) {
			String movie_id = movie.getMovieId();
			if(movie_id != null) {
				// The idle check and the assignment of gCurrentTask happen under one lock, so two
				// callers cannot both pass the check. isRunningTask takes the same monitor again,
				// which Java locks allow.
				synchronized (gLockTask) {
					if (!isRunningTask()) {
						CoolChangeTask task = new CoolChangeTask(context, movie, OPERATION_COOL_SET, listener);
						gCurrentTask = task.execute();
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors saveCool but starts the cancel operation, which removes the stored cool flag on
	 * success.
	 */
	public static boolean deleteCool(Context context, MovieDetail movie, MovieDetailListener listener) {
		boolean result = false;
		if(movie != null) {
			String movie_id = movie.getMovieId();
			if(movie_id != null) {
				synchronized (gLockTask) {
					if (!isRunningTask()) {
						CoolChangeTask task = new CoolChangeTask(context, movie, OPERATION_COOL_CANCEL, listener);
						gCurrentTask = task.execute();
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike saveCool, the task is started without checking the movie or its id. Only the shared
	 * busy gate can refuse the call.
	 */
	public static boolean addViewsCount(Context context, MovieDetail movie, MovieDetailListener listener) {
		boolean result = false;
		synchronized (gLockTask) {
			if (!isRunningTask()) {
				ViewsCountAddTask task = new ViewsCountAddTask(context, movie, listener);
				gCurrentTask = task.execute();
				result = true;
			}
		}
		return result;
	}

	/**
	 * 動画通報API
	 * @param context     アプリケーションコンテキスト
	 * @param movie       動画情報
	 * @param listener    リクエスト結果を受け取るリスナ
	 * @return            リクエストスタートの有無
	 */
	public static boolean postReport(Context context, MovieDetail movie, SpamListener listener) {

		// Uses the same gate as the cool and view requests, so a report is refused while any of
		// those is still in progress, and the reverse.
		boolean result = false;

		synchronized(gLockTask) {
			
			if(!isRunningTask()) {

				ReportTask task	= new ReportTask(context, movie, listener);
				gCurrentTask	= task.execute();

				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Busy means a task has been started and has not reached FINISHED, so both PENDING and RUNNING
	 * count. A null gCurrentTask, before any request, counts as idle.
	 */
	public static boolean isRunningTask() {
	    synchronized(gLockTask) {
            return gCurrentTask != null && gCurrentTask.getStatus() != AsyncTask.Status.FINISHED;
	    }
	}
	
	// 別スレッドで実行 */
	private static class ViewsCountAddTask extends ApiFetchTask<MovieDetail> {

		/**
		 * This is the same instance passed to addViewsCount, so its views field is changed in
		 * place and the caller's object sees the new count.
		 */
		private MovieDetail		mMovie;
		private MovieDetailListener	mListener;

		/**
		 * コンストラクタ
		 * @param context
		 * @param movie
		 * @param listener
		 */
		public ViewsCountAddTask(Context context, MovieDetail movie, MovieDetailListener listener) {
			super(context);
			mMovie		= movie;
			mListener	= listener;
		}

		/**
		 * メイン処理
		 */
		@Override
		protected MovieDetail doFetch() {

		    // views is read before the request. It is bumped only when viewCountAdd returns
		    // without a NetworkException, so views 10 becomes 11. Null views stays null even on
		    // success.
		    Long views = mMovie.getViews();
            try {
                RequestUtils.viewCountAdd(mContext, mMovie.getMovieId());
                if (views != null) {
                    mMovie.setViews(views + 1L);
                }
            }
            catch (RequestUtils.NetworkException ignored) {
                //ネットワークエラーで再生数が記録できなかったらカウントアップ前の値を返す
            }
			// Returned on both success and network failure. After a failure it still carries the
			// old count, so the listener cannot tell the two apart from this object alone.
			return mMovie;
		}

		@Override
		protected void postException(ErrorResponseException exception) {
			// With a null listener, results are silently dropped.
			if(mListener != null) {
				mListener.postException(exception);
			}
		}

		@Override
		protected void postObject(MovieDetail object) {
			if(mListener != null) {
				mListener.postObject(object);
			}
		}
	}

	// 別スレッドで実行 */
	private static class CoolChangeTask extends ApiFetchTask<MovieDetail> {

		/**
		 * Like ViewsCountAddTask, the cools count and the stored flag are changed for this very
		 * instance and then reported back.
		 */
		private MovieDetail				mMovie;
		private int								mOperation;
		private MovieDetailListener	mListener;

		/**
		 * コンストラクタ
		 * @param context
		 * @param movie
		 * @param operation
		 * @param listener
		 */
		public CoolChangeTask(Context context, MovieDetail movie, int operation, MovieDetailListener listener) {
			super(context);
			mMovie		= movie;
			mOperation	= operation;
			mListener	= listener;
		}

		/**
		 * メイン処理
		 */
		@Override
		protected MovieDetail doFetch() throws ErrorResponseException {

			// The editor is created up front, but its changes reach storage only through the
			// commit at the end of the try block. A NetworkException jumps past the commit, so the
			// stored flag stays as it was.
			SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			try {
    			switch (mOperation) {
    			case OPERATION_COOL_SET:
    				String movie_id = mMovie.getMovieId();
    				// The server's delta is added to cools as returned. With cools 5 and a delta
    				// of 1, the result is 6. A null cools is left null.
    				long delta = RequestUtils.cool(mContext, movie_id);
    				if (mMovie.cools != null) {
    					mMovie.cools += delta;
    				}
    				// Marks the movie as cooled so that existsCool returns true afterwards.
    				editor.putBoolean(PROPERTY_PRE_COOL + movie_id, true);
    				break;
    			case OPERATION_COOL_CANCEL:
    			default:
    				// movie_id and delta were declared in the first case label. Java switch scope
    				// keeps them visible here, but they are not yet assigned on this path, so both
    				// are set again.
    				movie_id = mMovie.getMovieId();
    				delta = RequestUtils.cancelCool(mContext, movie_id);
    				if (mMovie.cools != null) {
    					mMovie.cools += delta;
    				}
    				// Removing the key, rather than writing false, lets existsCool fall back to
    				// its default false.
    				editor.remove(PROPERTY_PRE_COOL + movie_id);
    				break;
    			}
                // commit writes synchronously, which is acceptable here because doFetch runs off
                // the calling thread inside the AsyncTask.
                editor.commit();
			}
			catch (RequestUtils.NetworkException ignored) {
				//ネットワークエラーでCoolが記録できなかったら変更前の値を返す
			}
			
			//変更しているので報告用に返す
			return mMovie;
		}

		@Override
		protected void postException(ErrorResponseException exception) {
			// Called only for an ErrorResponseException thrown from doFetch. Network errors are
			// caught inside doFetch and end in postObject instead.
			if(mListener != null) {
				mListener.postException(exception);
			}
		}

		@Override
		protected void postObject(MovieDetail object) {
			if(mListener != null) {
				mListener.postObject(object);
			}
		}
	}
	

	/**
	 * レポートタスクリスナー
	 */
	public interface SpamListener {
		/**
		 * Result callbacks for postReport. postObject receives the Spam built from the report id.
		 */
		public void postException(ErrorResponseException exception);
		public void postObject(Spam spam);
	}

	/**
	 * レポートタスク
	 */
	private static class ReportTask extends ApiFetchTask<Spam> {

		private MovieDetail mMovie;
		private SpamListener mListener;

		/**
		 * コンストラクタ
		 * @param context
		 * @param movie      通報する動画情報
		 * @param listener   リクエスト結果を受け取るリスナ
		 */
		public ReportTask(Context context, MovieDetail movie, SpamListener listener) {
			super(context);
			mMovie      = movie;
			mListener   = listener;
		}

		/**
		 * メイン処理
		 */
		@Override
		protected Spam doFetch() throws ErrorResponseException {
		    // spam is assigned only after report returns. Any NetworkException is rethrown, so a
		    // null Spam is never returned through this path.
		    Spam spam = null;
		    try {
		        int spamId = RequestUtils.report(mContext, mMovie.getMovieId());
		        spam = new Spam(spamId);
	        }
            catch (RequestUtils.NetworkException e) {
                // Unlike the cool and view tasks, a network failure is turned into an
                // ErrorResponseException. The exception's message is passed as the first argument
                // and an empty string as the second, so the listener's postException receives it.
                ErrorInfo ei = new ErrorInfo(e.getMessage(), "");
                throw new ErrorResponseException(ei);
            }

			return spam;
		}

		@Override
		protected void postException(ErrorResponseException exception) {
			if(mListener != null) {
				mListener.postException(exception);
			}
		}

		@Override
		protected void postObject(Spam object) {
			// Receives the Spam wrapping the id returned by report. Nothing happens when no
			// listener was given.
			if(mListener != null) {
				mListener.postObject(object);
			}
		}
	}
}
