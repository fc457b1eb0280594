package jp.co.weltalin.android.yssens;

/**
 * クリックログのパラメータ
 */
class ClickParams extends BaseParams {
}
