package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

/**
 * ビューログに載せるリンクモジュールの一覧
 */
public class YSSensList extends ArrayList<YSSensMap> {
}
