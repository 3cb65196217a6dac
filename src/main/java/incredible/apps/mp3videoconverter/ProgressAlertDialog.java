/*
 * Shows a blocking progress dialog in one of two layouts: a spinner with its own message view, or
 * a horizontal bar with a count, a percentage, an optional button area and an optional banner.
 * Setters called before onCreate only store their values in fields, and onCreate replays them onto
 * the inflated views once they exist. In horizontal mode a change to the bar posts at most one
 * pending message to ProgressHandler, which calls updateProgress to redraw the count and
 * percentage text. setMode has to be called before the first show, because the layout is picked in
 * onCreate. The started flag, toggled by onStart and onStop, decides whether setProgress touches
 * the bar.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;

public class ProgressAlertDialog extends AlertDialog {

    public interface ButtonClickListener {
        void onButtonClick();
    }

    /**
     * Layout selector that onCreate reads once. The style constants are private, so outside
     * callers pass 0 or 1 to setMode.
     */
    private int mode = STYLE_SPINNER;
    private final static int STYLE_SPINNER = 0;
    private final static int STYLE_HORIZONTAL = 1;

    private ProgressBar progressBar;
    private TextView progressNumberView;
    private TextView percentView;

    private String progressFormat;
    private NumberFormat percentFormat;

    /**
     * Max given before the bar exists; getMax returns it in horizontal mode until onCreate has
     * run.
     */
    private int max = 0;
    private int savedProgress;
    private int savedSecondaryProgress;

    /**
     * Only positive totals are replayed in onCreate, so a net negative increment made before
     * creation is dropped.
     */
    private int pendingProgressIncrement;
    private int pendingSecondaryIncrement;

    private Drawable savedProgressDrawable;
    private Drawable savedIndeterminateDrawable;

    /**
     * Message given before onCreate, applied there by calling setMessage again.
     */
    private CharSequence pendingMessage;

    private boolean indeterminate;


    /**
     * Created only in horizontal mode, so sendUpdateMessage does nothing in spinner mode.
     */
    private Handler handler;
    private boolean started;
    private TextView messageView;

    /**
     * Exists only in horizontal mode, and only when onCreate found a banner container and ads were
     * allowed.
     */
    private AdHelper bannerAd;
    private ButtonClickListener buttonListener;
    /**
     * Clickable button area from the layout; its visibility follows whether a ButtonClickListener
     * is set.
     */
    private View backgroundView;


    public ProgressAlertDialog(Context context) {
        super(context);
        // The screen stays on while this dialog's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        initDefaults();
    }


    private void initDefaults() {
        // Java format widths: %1d/%2d gives 5/10 for progress 5 of max 10, and 5/ 7 for 5 of 7,
        // because the max is padded to two characters.
        progressFormat = "%1d/%2d";
        // Whole-number percent, so 0.25 is formatted as 25 with the locale's percent sign.
        percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
    }


    /**
     * Coalesces redraws: hasMessages(0) skips posting while one update is already queued, so many
     * fast increments lead to a single updateProgress call that reads the bar's latest values.
     */
    private void sendUpdateMessage() {
        if (mode == ProgressAlertDialog.STYLE_HORIZONTAL && handler != null && !handler.hasMessages(0))
            handler.sendEmptyMessage(0);
    }

    /**
     * show runs onCreate at once, so the dialog keeps the spinner layout even if setMode is called
     * afterwards.
     */
    public static ProgressAlertDialog showDialog(Context context, CharSequence title,
                                                 CharSequence message, boolean indeterminate, boolean cancelable)
    {
        return showDialogWithListener(context, title, message, indeterminate, cancelable, null);
    }


    /**
     * Each setter here runs before onCreate and only stores its value for replay. The cancelable
     * argument has no effect because setCancelable always passes false.
     */
    public static ProgressAlertDialog showDialogWithListener(Context context, CharSequence title,
                                                             CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener listener)
    {
        ProgressAlertDialog progressDialog = new ProgressAlertDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(listener);
        progressDialog.show();
        return progressDialog;
    }


    /**
     * Spinner mode always reports 0; horizontal mode reads the bar once it exists and the stored
     * max before that.
     */
    public int getMax() {
        if (progressBar != null && mode == ProgressAlertDialog.STYLE_HORIZONTAL) {
            return progressBar.getMax();
        }
        return mode == ProgressAlertDialog.STYLE_HORIZONTAL ? max : 0;
    }


    /**
     * Called for each coalesced handler message; msg is not read. It uses the views of the
     * horizontal layout, and the handler that calls it is only created in horizontal mode.
     */
    public void updateProgress(Message msg) {
        int progress = progressBar.getProgress();
        int max = progressBar.getMax();

        // Text from setProgressWithText takes the place of the formatted count and stays for later
        // updates until that method is called again with other text or null.
        if (overrideText != null) {
            progressNumberView.setText(overrideText);
        } else {
            if (progressFormat != null) {
                progressNumberView.setText(String.format(progressFormat, progress, max));
            } else {
                progressNumberView.setText("");
            }
        }
        if (percentFormat != null) {
            // Fraction of max: progress 30 of max 120 gives 0.25, shown in bold as 25 percent.
            double percent = (double) progress / max;
            SpannableString percentText = new SpannableString(percentFormat.format(percent));
            percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            percentView.setText(percentText);
        } else {
            percentView.setText("");
        }
    }


    /**
     * After onCreate the increment goes straight to the bar; before it, two calls of 5 add up to a
     * pending 10 that onCreate applies in one step.
     */
    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            sendUpdateMessage();
        } else {
            pendingProgressIncrement += diff;
        }
    }

    @Override
    public void dismiss() {
        // The banner is released before the window goes away.
        if (bannerAd != null) {
            bannerAd.destroyBanner();
        }
        super.dismiss();
    }

    public void incrementSecondaryProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            sendUpdateMessage();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }


    /**
     * Before onCreate the flag is kept in the field; onCreate applies it after all other replayed
     * values.
     */
    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }


    public void setIndeterminateDrawable(Drawable drawable) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(drawable);
        } else {
            savedIndeterminateDrawable = drawable;
        }
    }


    /**
     * A new max also schedules a redraw, since the percentage depends on it.
     */
    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            sendUpdateMessage();
        } else {
            this.max = max;
        }
    }


    /**
     * This only ever turns the button area on: passing null leaves it as it is until onCreate sets
     * visibility from the listener. Before onCreate backgroundView is null, so only the field is
     * stored.
     */
    public void setOnButtonClickListener(ButtonClickListener buttonListener) {
        if (buttonListener != null && backgroundView != null) {
            backgroundView.setVisibility(View.VISIBLE);
        }
        this.buttonListener = buttonListener;
    }


    /**
     * Gated on started, not on the bar. Between onStop and the next onStart, and always in spinner
     * mode, the value is only stored; onStart then shows the stored value.
     */
    public void setProgress(int value) {
        if(!started || mode != ProgressAlertDialog.STYLE_HORIZONTAL) {
            savedProgress = value;
        } else {
            savedProgress = value;
            progressBar.setProgress(value);
            sendUpdateMessage();
        }
    }

    private String overrideText;
    /**
     * Sets the text shown in place of the count. It stays until replaced, and null brings back the
     * count format.
     */
    public void setProgressWithText(int value, String text) {
        overrideText = text;
        setProgress(value);
    }


    /**
     * Writes the bar whatever the value of started, and sends no redraw message, so the count text
     * is not refreshed. In horizontal mode before onCreate progressBar is null, the call throws
     * inside the try, and the value survives only in savedProgress for onStart to apply.
     */
    public void setProgressSafe(int value) {
        try {
            savedProgress = value;
            if(mode == ProgressAlertDialog.STYLE_HORIZONTAL)
                progressBar.setProgress(value);
        } catch (Exception e) { }
    }


    public void setProgressDrawable(Drawable drawable) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(drawable);
        } else {
            savedProgressDrawable = drawable;
        }
    }


    /**
     * Runs once, inside the first show. It inflates the layout for the current mode and tints the
     * bar's progress drawable with the accent colour. It then replays everything stored by earlier
     * setter calls; because progressBar is now set, each replayed setter writes to the view
     * instead of the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;
        if (mode == ProgressAlertDialog.STYLE_HORIZONTAL) {
            handler = new ProgressHandler(this);
            view = inflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = view.findViewById(R.id.progress);
            if (progressBar != null && progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.MULTIPLY);
            }
            progressNumberView = view.findViewById(R.id.progress_number);
            percentView = view.findViewById(R.id.progress_percent);

            backgroundView = view.findViewById(R.id.btn_background);

            LinearLayout bannerContainer = view.findViewById(R.id.banner_container);
            if (bannerContainer != null) {
                // The banner is created only when RatingPrompter allows ads; otherwise the
                // container is removed from the layout.
                if(RatingPrompter.canShowAd(getContext())) {
                    bannerAd = new AdHelper(bannerContainer);
                } else {
                    bannerContainer.setVisibility(View.GONE);
                }
            }

        } else {
            view = inflater.inflate(R.layout.progress_dialog, null);
            progressBar = view.findViewById(R.id.progress);
            if (progressBar != null && progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(getContext()), PorterDuff.Mode.MULTIPLY);
            }

            messageView = view.findViewById(R.id.message);


            backgroundView = view.findViewById(R.id.btn_background);
        }

        // setView has to come before super.onCreate, where AlertDialog builds its content from the
        // view set here.
        setView(view);
        if (max > 0) {
            setMax(max);
        }
        // started is still false here, so this only stores the value again; the bar gets it in
        // onStart.
        if (savedProgress > 0) {
            setProgress(savedProgress);
        }
        if (savedSecondaryProgress > 0) {
            setSecondaryProgress(savedSecondaryProgress);
        }
        if (pendingProgressIncrement > 0) {
            incrementProgressBy(pendingProgressIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgressBy(pendingSecondaryIncrement);
        }
        if (savedProgressDrawable != null) {
            setProgressDrawable(savedProgressDrawable);
        }
        if (savedIndeterminateDrawable != null) {
            setIndeterminateDrawable(savedIndeterminateDrawable);
        }
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        if(backgroundView != null) {
            // Visibility is set from the listener at creation time, overriding what
            // setOnButtonClickListener did earlier. The click handler reads the field on each
            // click, so a listener set later is still called.
            backgroundView.setVisibility((buttonListener != null ? View.VISIBLE : View.GONE));
            backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onButtonClick();
                    }
                }
            });
        }
        setIndeterminate(indeterminate);

        // Draws the initial count and percentage once after the replay.
        sendUpdateMessage();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // The dialog is marked started first, so this call pushes savedProgress to the bar; after
        // each restart the bar shows the last value given while stopped.
        setProgress(savedProgress);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onStart, setProgress only stores values.
        started = false;
    }


    /**
     * Takes effect only if called before the first show.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            sendUpdateMessage();
        } else {
            savedSecondaryProgress = secondaryProgress;
        }
    }

    // The dialog is never cancelable, whatever the caller asks for.
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(false);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Before onCreate the text waits in pendingMessage. Afterwards horizontal mode uses
        // AlertDialog's built-in message area, and spinner mode uses the layout's own message
        // view.
        if (progressBar != null) {
            if (mode == STYLE_HORIZONTAL)
                super.setMessage(message);
            else if (messageView != null)
                messageView.setText(message);
        } else {
            pendingMessage = message;
        }
    }

    @Override
    public void show() {
        // On the first call super.show runs onCreate, which creates bannerAd, so the banner can
        // only be started after it.
        super.show();
        if(bannerAd != null)
            bannerAd.showRectangleBanner(getContext());
    }



    /**
     * Holds the dialog weakly so queued messages don't keep a dismissed dialog in memory; a
     * message that arrives after the dialog is collected is ignored. It is built with no Looper
     * argument in onCreate, so it handles messages on the thread that ran onCreate.
     */
    private static class ProgressHandler extends Handler {

        final WeakReference<ProgressAlertDialog> dialogRef;
        ProgressHandler(ProgressAlertDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialogRef != null && dialogRef.get() != null)
                dialogRef.get().updateProgress(msg);
        }
    }
}
