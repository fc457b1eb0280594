/*
 * Lists three log kinds: clicks, events and link views.
 */
package jp.co.weltalin.android.yssens;

/**
 * ログの種類
 */
enum ActionType {
	CLICK, EVENT, LINKVIEWS
}
