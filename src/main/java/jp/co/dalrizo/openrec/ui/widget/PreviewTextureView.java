/*
 * Scales the preview along one axis by the ratio of the given width and height, about the view's
 * centre, then rotates it about that centre by the activity rotation.
 */
package jp.co.dalrizo.openrec.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

import jp.co.dalrizo.openrec.util.ActivityRotationUtil;

public class PreviewTextureView extends TextureView {
	public PreviewTextureView(Context context) {
		super(context);
	}

	public void updateMatrix(int width, int height) {
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		float scaleX = 1;
		float scaleY = 1;

		Matrix matrix = new Matrix();
		if (height < width) {
			scaleY = (float)width / (float)height;
		}
		else {
			scaleX = (float)height / (float)width;
		}
		matrix.setScale(scaleX, scaleY, screenWidth/2, screenHeight/2);

		int rotation = ActivityRotationUtil.getRotation(getContext());
		// Rotation 1 gives (1-2)*90 = -90 degrees and rotation 3 gives 90.
		if (1 == rotation || 3 == rotation) {
			matrix.postRotate((rotation - 2) * 90, screenWidth / 2, screenHeight / 2);
		} else if (2 == rotation) {
			matrix.postRotate(180, screenWidth / 2, screenHeight / 2);
		}
		setTransform(matrix);
	}
}
