/*
 * Error log categories, which LogUtil writes first in each error line.
 */
package jp.co.weltalin.android.yssens;

/**
 * エラーログの分類
 */
enum LogCategory {
	USAGE
}
