/*
 * Button that sets its typeface to Roboto Regular, loaded once from assets and shared through the
 * static field on RobotoTextView.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoButton extends Button {
    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    private void applyFont() {
        // The layout editor preview skips the asset load.
        if (isInEditMode()) {
            return;
        }

        if (RobotoTextView.typeface == null) {
            RobotoTextView.typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Regular.ttf");
        }
        this.setTypeface(RobotoTextView.typeface);
    }
}
