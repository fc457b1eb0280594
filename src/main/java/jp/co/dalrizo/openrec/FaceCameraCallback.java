/*
 * Receives each preview frame with the view's screen position and preview size.
 */
package jp.co.dalrizo.openrec;

public interface FaceCameraCallback {
	public void onFaceCameraCallback(byte[] frame, int left, int top, int width, int height);
}
