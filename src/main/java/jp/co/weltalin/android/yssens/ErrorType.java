/*
 * Error kinds that LogUtil writes after the category in an error line.
 */
package jp.co.weltalin.android.yssens;

/**
 * エラーの種類
 */
enum ErrorType {
	MSTPARAM, CONFIG, ORDER, PRMCONTEXT
}
