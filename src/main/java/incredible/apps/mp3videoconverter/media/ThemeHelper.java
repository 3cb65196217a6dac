/*
 * Holds the theme choice in static fields backed by the "_theme_pref" preferences: a light or dark
 * base plus one color style from themeStyles. loadThemePrefs fills these fields, then applyTheme
 * must run while an activity is set up, before its views are inflated. showThemeDialog opens a
 * bottom sheet whose color grid and light/dark radio buttons save a new choice and recreate the
 * activity, so the next applyTheme picks it up. The color getters read attributes from the current
 * theme or, for grid swatches, from a given style.
 */
package incredible.apps.mp3videoconverter.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.VideoApp;
import incredible.apps.mp3videoconverter.view.RobotoTextView;
import incredible.apps.mp3videoconverter.view.ThemeView;

public class ThemeHelper {

    /**
     * Index into themeStyles shared by all activities. setTheme and loadThemePrefs write it, and
     * applyTheme and the adapter read it.
     */
    public static int themeIndex;
    /**
     * Saved indexes and grid positions both refer to this order, so reordering the entries changes
     * what users' stored choices mean.
     */
    public static int[] themeStyles = new int[]{
            R.style.Default,
            R.style.Bubblegum,
            R.style.Granite,
            R.style.Mantis,
            R.style.Mint,
            R.style.Ocean,
            R.style.SeaBlue,
            R.style.Sunburst,
            R.style.Smoke,
            R.style.Twilight,
            R.style.Tomato,
            R.style.Violet
    };


    /**
     * Updates the index and recreates the activity only when the theme differs, so picking the
     * current theme does nothing. Saving the choice is left to the caller.
     */
    @SuppressLint("NewApi")
    static public void setTheme(Activity activity, int theme){
        if(theme == themeIndex){
            return;
        }

        themeIndex = theme;
        activity.recreate();
    }
    /**
     * A new TypedValue's data is 0, so no extra style is passed and vm_colorAccent is read from
     * the context's own theme. A missing attribute gives color 0.
     */
    static public int getAccentColor(Context context) {
        TypedValue tv = new TypedValue();

        int[] attribute = new int[]{R.attr.vm_colorAccent};
        TypedArray array = context.obtainStyledAttributes(tv.data, attribute);
        int primaryColor = array.getColor(0, 0);
        array.recycle();

        return primaryColor;
    }
    /**
     * Does the same lookup for vm_colorPrimaryDark, which applyTheme uses for the status bar.
     */
    public static int getPrimaryDarkColor(Activity activity) {
        TypedValue tv = new TypedValue();

        int[] attribute = new int[]{R.attr.vm_colorPrimaryDark};
        TypedArray array = activity.obtainStyledAttributes(tv.data, attribute);
        int primaryColor = array.getColor(0, 0);
        array.recycle();

        return primaryColor;
    }

    public static int getPrimaryColor(Activity activity) {
        TypedValue tv = new TypedValue();

        int[] attribute = new int[]{R.attr.vm_colorPrimary};
        TypedArray array = activity.obtainStyledAttributes(tv.data, attribute);
        int primaryColor = array.getColor(0, 0);
        array.recycle();

        return primaryColor;
    }

    /**
     * Wraps the activity in the style at itemIndex, so the swatch shows that style's primary color
     * rather than the active one. The array is indexed before the try, so itemIndex must be in
     * range; a failed lookup yields black.
     */
    public static int getPrimaryColorForIndex(Activity activity, int itemIndex) {
        TypedValue tv = new TypedValue();
        Context context = new ContextThemeWrapper(activity, themeStyles[itemIndex]);
        int res = Color.BLACK;

        try {
            int[] attribute = new int[]{R.attr.vm_colorPrimary};
            TypedArray array = context.obtainStyledAttributes(tv.data, attribute);
            int primaryColor = array.getColor(0, 0);
            array.recycle();
            res = primaryColor;
        } catch (Exception ignored) {

        }

        return res;
    }

    /**
     * Returns white for the light base and a fixed dark color otherwise; the theme dialog uses it
     * for its background.
     */
    static public int getBackgroundColor() {
        return VideoApp.useLightTheme ? Color.WHITE : 0xff1b282d;
    }

    /**
     * Builds a four-column grid of color styles and a light/dark radio group. Both handlers close
     * the dialog, save the choice and recreate the activity.
     */
    @SuppressLint({"InflateParams", "NewApi"})
    private static View createThemeView(final Activity activity, final Dialog dialog) {
        View root = activity.getLayoutInflater().inflate(R.layout.layout_theme_bottomsheet, null);
        final GridView recyclerView = root.findViewById(R.id.recycler);
        recyclerView.setNumColumns(4);
        recyclerView.setAdapter(new ThemeAdapter(activity));
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // commit writes synchronously, so the index is stored before setTheme recreates
                // the activity.
                activity.getApplicationContext()
                        .getSharedPreferences("_theme_pref", Context.MODE_PRIVATE).edit()
                        .putInt("_theme_index", selectedIndex).commit();

                setTheme(activity, selectedIndex);

                ThemeAdapter.selectedIndex = selectedIndex;
            }
        });
        Typeface tfMain = RobotoTextView.getRobotoTypeface();
        int primaryColor = getAccentColor(activity);

        RadioButton rbDark = root.findViewById(R.id.theme_dark);
        rbDark.setTypeface(tfMain);
        // setButtonTintList exists only from Lollipop, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rbDark.setButtonTintList(ColorStateList.valueOf(primaryColor));
        }
        RadioButton rbLight = root.findViewById(R.id.theme_light);
        rbLight.setTypeface(tfMain);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            rbLight.setButtonTintList(ColorStateList.valueOf(primaryColor));

        }

        RadioGroup rgTheme = root.findViewById(R.id.rg_theme);
        // The listener is detached while the current mode is checked, because check() would
        // otherwise fire it and recreate the activity at once.
        rgTheme.setOnCheckedChangeListener(null);
        rgTheme.check(VideoApp.useLightTheme ? R.id.theme_light : R.id.theme_dark);

        rgTheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // apply saves asynchronously; the flag set in memory first is what applyTheme
                // reads in the recreated activity.
                VideoApp.useLightTheme = checkedId == R.id.theme_light;
                activity.getApplicationContext()
                        .getSharedPreferences("_theme_pref", Context.MODE_PRIVATE).edit()
                        .putBoolean("_theme_isLight", VideoApp.useLightTheme).apply();

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                activity.recreate();
            }
        });

        return root;
    }

    /**
     * With nothing saved, the defaults are index 0 and the light base. Call this before the first
     * applyTheme.
     */
    static public void loadThemePrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("_theme_pref", Context.MODE_PRIVATE);
        themeIndex = prefs.getInt("_theme_index", 0);
        VideoApp.useLightTheme = prefs.getBoolean("_theme_isLight", true);
    }

    /**
     * Sets the light or dark base, then overlays the color style with force true so its attributes
     * replace the base's. The index wraps modulo the array length, so a stored 13 with 12 styles
     * applies index 1, but the unwrapped 13 is returned.
     */
    @SuppressLint("NewApi")
    static public int applyTheme(Activity activity) {

        activity.setTheme(VideoApp.useLightTheme ? R.style.AppTheme_Light : R.style.AppTheme);

        Resources.Theme currentTheme = activity.getTheme();

        currentTheme.applyStyle(themeStyles[themeIndex % themeStyles.length], true);

        // setStatusBarColor exists from Lollipop; the color comes from the just-applied theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getPrimaryDarkColor(activity));
        }
        return themeIndex;
    }

    /**
     * Shows a title-less, full-width dialog anchored to the bottom. It is cancelable, so back
     * closes it without changing anything.
     */
    static public void showThemeDialog(final Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getBackgroundColor()));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCancelable(true);
        dialog.setContentView(createThemeView(activity, dialog));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        dialog.show();
    }

    /**
     * Items are identified only by position, so getItem returns null and every id is 0. The static
     * selectedIndex is reset from themeIndex on each construction and marks the active style.
     */
    private static class ThemeAdapter extends BaseAdapter {

        private Activity activity;
        private static int selectedIndex;
        private final int[] styles;

        ThemeAdapter(Activity activity) {
            this.activity = activity;
            ThemeAdapter.selectedIndex = themeIndex;
            this.styles = themeStyles;
        }

        @Override
        public int getCount() {
            return styles.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses recycled views through the holder kept in the tag. Each bind builds a themed
         * context to read that style's primary color.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ThemeViewHolder holder;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(R.layout.item_theme, viewGroup, false);
                holder = new ThemeViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }

            int pri = getPrimaryColorForIndex(activity, i);
            holder.setColor(pri);
            holder.setSelected(selectedIndex == i);

            return view;
        }

        private static class ThemeViewHolder {
            private ThemeView themeView;

            public ThemeViewHolder(View root) {
                themeView = root.findViewById(R.id.theme_view);
            }

            public void setColor(int priColor) {
                themeView.setColor(priColor);
            }

            public void setSelected(boolean selected) {
                themeView.setSelected(selected);
            }
        }
    }


}
