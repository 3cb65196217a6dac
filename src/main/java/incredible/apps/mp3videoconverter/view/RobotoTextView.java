/*
 * TextView that sets one Roboto face, loaded once from the app's assets and kept in a static
 * field.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    /**
     * Loaded by the first RobotoTextView or RobotoButton, then shared by all of them.
     */
    public static Typeface typeface;

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    /**
     * Null until a RobotoTextView or RobotoButton was created; a null typeface means the default.
     */
    public static Typeface getRobotoTypeface() {
        return typeface;
    }

    private void applyFont() {
        // The layout editor's preview skips asset loading and keeps the default face.
        if (isInEditMode()) {
            return;
        }

        // Loaded only on first use; later views reuse the same Typeface object.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Regular.ttf");
        }
        this.setTypeface(typeface);
    }
}
