/*
 * Clickable vertical layout that inflates an icon-and-text item into itself, fills both from XML
 * attributes, and forces its height to 0.67 of its measured width.
 */
package incredible.apps.mp3videoconverter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.Attrs;

/**
 * Layout whose height is 0.67 of its width.
 */
public class RectLayout extends LinearLayout {
    private String text;
    private Drawable icon;


    public RectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
        inflate(getContext(), R.layout.item_button, this);
        TextView textView = findViewById(R.id.text);
        ImageView imageView = findViewById(R.id.icon);

        // Without attributes, the icon and text stay as the inflated layout set them.
        if (attrs == null) {
            return;
        }

        TypedArray ta = getContext().getTheme().obtainStyledAttributes(
                attrs,
                Attrs.RectLayout,
                0, 0);

        try {
            // Index 1 is read as the text and index 0 as the icon; recycle runs even if a read
            // throws.
            text = ta.getString(1);
            icon = ta.getDrawable(0);
        } finally {
            ta.recycle();
        }

        imageView.setImageDrawable(icon);
        textView.setText(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width from the normal measure is kept and the height derived from it: 300 px wide
        // gives 201 px tall.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 0.67f));
    }
}
