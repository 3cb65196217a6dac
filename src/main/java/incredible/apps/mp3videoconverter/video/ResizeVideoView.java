/*
 * VideoView whose adjustSize sets its layout size to the largest box of the given view aspect
 * ratio that fits the given screen size.
 */
package incredible.apps.mp3videoconverter.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that can be refitted to the screen, keeping its own aspect ratio.
 */
public class ResizeVideoView extends VideoView {

	public ResizeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The largest size of the view's aspect ratio that fits the screen. For example, a 400x300
	 * view on a 1080x1920 screen becomes 1080x810. Does nothing while the view has no size.
	 */
	public void adjustSize(int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
		if (viewWidth <= 0 || viewHeight <= 0) return;
		ViewGroup.LayoutParams params = getLayoutParams();
		// Compares the two ratios by cross-multiplying in long, with no division and no int
		// overflow. A 1920x1080 screen and a 300x400 view give 768000 > 324000, so the height
		// becomes 1080 and the width 810.
		if ((long) screenWidth * viewHeight > (long) screenHeight * viewWidth) {
			params.height = screenHeight;
			params.width = (int) ((long) screenHeight * viewWidth / viewHeight);
		} else {
			params.width = screenWidth;
			params.height = (int) ((long) screenWidth * viewHeight / viewWidth);
		}
		setLayoutParams(params);
	}
}
