package jp.co.weltalin.android.yssens;

/**
 * バッチ送信のパラメータ
 */
class BatchParams extends BaseParams {
}
