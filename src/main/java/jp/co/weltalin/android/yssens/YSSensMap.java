package jp.co.weltalin.android.yssens;

import java.util.HashMap;

/**
 * リンクモジュール、またはその中のリンク1件
 */
public class YSSensMap extends HashMap<String, Object> {
}
