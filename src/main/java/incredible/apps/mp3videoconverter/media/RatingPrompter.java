/*
 * Decides when to show a rate-the-app dialog or a buy-pro dialog, and builds and shows them. A
 * static launch counter is raised by recordAppLaunch and stored in the "AppRater" preferences;
 * canShowAd, shouldShowRate and shouldShowPro all read it. Each dialog counts its presentations
 * and its yes and later taps in its own preferences file ("AppRater" or "ProDialog"), and the
 * matching should* check feeds those counts back into its schedule and stamps the last shown time.
 * recordAppLaunch has to run before the checks, because the counter starts at -1.
 */
package incredible.apps.mp3videoconverter.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.LicenseActivity;
import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.VideoApp;

import java.util.Random;

public class RatingPrompter
{
  /**
   * Used for preferences, for building dialogs and for starting the store and feedback screens.
   */
  private Activity activity;
  /**
   * The last dialog shown by this instance; it is checked so that a new prompt of either kind
   * never opens over one that is still showing.
   */
  private Dialog dialog;
  /**
   * Shared by all instances and stays -1 until recordAppLaunch runs in this process; with -1,
   * canShowAd returns false and the modulo tests below never match, because Java's remainder of -1
   * is negative.
   */
  private static int launchCount = -1;

  public RatingPrompter(Activity act)
  {
    activity = act;
  }

  /**
   * Reads the stored count, adds one and writes it back with apply; for example, a stored 5
   * becomes 6. Calling it twice in one process counts two launches.
   */
  public static void recordAppLaunch(Context act)
  {
    SharedPreferences prefs = act.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    launchCount = prefs.getInt("app_launch_count", 0) + 1;
    prefs.edit().putInt("app_launch_count", launchCount).apply();
  }

  /**
   * Returns true only after more than five recorded launches and never in debug mode; a count of 6
   * gives true and 5 gives false.
   */
  public static boolean canShowAd(Context act)
  {
    boolean canShowAd = false;
    if(VideoApp.debugEnabled)
    {
      canShowAd = false;
    }
    else
    {
      Log.e("canShowAdOnProgress:", "app_launch_count:" + launchCount);
      if(launchCount > 5)
      {
        canShowAd = true;
      }
    }
    return canShowAd;
  }

  private boolean shouldShowPro()
  {
    if(VideoApp.debugEnabled)
    {
      return false;
    }
    boolean show = false;
    int launch = launchCount;

    SharedPreferences prefs = activity.getSharedPreferences("ProDialog", Context.MODE_PRIVATE);
    long time = System.currentTimeMillis();

    int presented = prefs.getInt("pro_presented", 0);
    // Defaults to now when nothing is stored, so the first difference is zero.
    long last_time = prefs.getLong("last_pro_time", time);

    // First presentation: from the third launch on it is always shown, and before that it depends
    // on a coin flip.
    if(presented == 0)
    {
      if(launch >= 3)
      {
        show = true;
      }
      else
      {
        show = new Random().nextBoolean();
      }
    }
    else if(presented < 10)
    {
      // For presentations one to nine, the gap picks the rule: under a day it needs more than five
      // hours and launch % 5 == 2 (e.g. launch 7), from one to three days it needs launch % 3 == 1
      // (e.g. launch 10), and at four days or more nothing is shown.
      long diff = time - last_time;
      // Whole days since the last showing: 23 hours gives 0, and exactly 2 days gives 2.
      int days = (int)(diff / (1000 * 60 * 60 * 24));
      if(days < 1)
      {
        if(diff > (1000 * 60 * 60 * 5))
        {
          show = (launch % 5 == 2);
        }
      }
      else if(days < 4)
      {
        show = (launch % 3 == 1);
      }
    }
    else
    {
      // After ten presentations, the share of buy and later taps sets how often the prompt
      // returns.
      int like = prefs.getInt("pro_yes", 0);
      int later = prefs.getInt("pro_no", 0);

      // presented is at least ten here, so these divisions never divide by zero.
      float likePercent = 1.0f * like / presented;
      float laterPercent = 1.0f * later / presented;

      boolean liked = likePercent > 0.5f;
      boolean notLiked = laterPercent > 0.5f;
      // Example: with 10 presented, 6 yes and 1 later give liked and interval 5; 1 yes and 2 later
      // total 0.3, so notUsed holds and the interval stays 4.
      boolean notUsed = (likePercent + laterPercent) < 0.5f;

      // Twelve hours must pass, and then the launch count must also be divisible by the interval.
      long delay = 60 * 60 * 12 * 1000;
      int interval = 4;
      if(!notUsed)
      {
        if(liked)
        {
          interval = 5;
        }
        else if(notLiked)
        {
          interval = 6;
        }
      }
      long diff = time - last_time;
      if(diff > delay)
      {
        show = (launch % interval) == 0;
      }
    }
    // The time is stored once the answer is yes, before any dialog is built, so it resets the wait
    // even if no dialog appears afterwards.
    if(show)
    {
      prefs.edit().putLong("last_pro_time", time).apply();
    }
    return show;
  }

  /**
   * Uses the same three-phase schedule as shouldShowPro on the "AppRater" file, with earlier
   * thresholds (shown from the second launch, then launch % 4 == 2 or launch % 2 == 1) and no
   * debug check.
   */
  private boolean shouldShowRate()
  {
    boolean show = false;
    int launch = launchCount;

    SharedPreferences prefs = activity.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    long time = System.currentTimeMillis();

    int presented = prefs.getInt("rate_presented", 0);
    long last_time = prefs.getLong("last_rate_time", time);

    if(presented == 0)
    {
      if(launch >= 2)
      {
        show = true;
      }
      else
      {
        show = new Random().nextBoolean();
      }
    }
    else if(presented < 10)
    {
      long diff = time - last_time;
      int days = (int)(diff / (1000 * 60 * 60 * 24));
      if(days < 1)
      {
        if(diff > (1000 * 60 * 60 * 5))
        {
          show = (launch % 4 == 2);
        }
      }
      else if(days < 4)
      {
        show = (launch % 2 == 1);
      }
    }
    else
    {
      int like = prefs.getInt("rate_yes", 0);
      int later = prefs.getInt("rate_no", 0);
      // The star count saved by the rate dialog; it is 0 when the user has never rated.
      int last_rate = prefs.getInt("last_rate_value", 0);

      float likePercent = 1.0f * like / presented;
      float laterPercent = 1.0f * later / presented;

      boolean liked = likePercent > 0.5f;
      boolean notLiked = laterPercent > 0.5f;
      boolean notUsed = (likePercent + laterPercent) < 0.5f;

      // The base wait is five hours; a last rating of 0 to 2 stars raises it to twelve hours and 3
      // stars to ten, while 4 or 5 keep five.
      long delay = 60 * 60 * 5 * 1000;
      if(last_rate <= 2)
      {
        delay = 60 * 60 * 12 * 1000;
      }
      else if(last_rate < 4)
      {
        delay = 60 * 60 * 10 * 1000;
      }

      int interval = 4;
      if(!notUsed)
      {
        if(liked)
        {
          interval = 5;
        }
        else if(notLiked)
        {
          interval = 6;
        }
      }

      long diff = time - last_time;
      if(diff > delay)
      {
        show = (launch % interval) == 0;
      }
    }
    if(show)
    {
      prefs.edit().putLong("last_rate_time", time).apply();
    }

    return show;
  }

  /**
   * With a network, opens a page in LicenseActivity under request code 201; otherwise it offers
   * email apps through a chooser under request code 200 and ignores any failure to start it.
   */
  private void sendFeedback()
  {
    if(FileUtils.isNetworkAvailable(activity))
    {
      Intent intent = new Intent(activity, LicenseActivity.class);
      intent.putExtra("page", "http://www.appmaker.example/feedback/");
      intent.putExtra("title", "Send Feedback");
      activity.startActivityForResult(intent, 201);
    }
    else
    {
      try
      {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@appmaker.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "Improvement suggestions for " + activity.getString(R.string.app_name));
        intent = Intent.createChooser(intent, "Send feedback via");
        activity.startActivityForResult(intent, 200);
      }
      catch(Exception e)
      {
      }
    }
  }

  /**
   * Tries the market URI for the package name plus ".pro", and if starting it throws, for instance
   * when no app handles market links, opens the web store URL instead.
   */
  private void openProPage()
  {
    try
    {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
              "market://details?id=" + activity.getPackageName() + ".pro"));
      activity.startActivity(goToMarket);
    }
    catch(Exception e)
    {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
              "https://play.google.com/store/apps/details?id=" + activity.getPackageName() + ".pro"));
      activity.startActivity(goToMarket);
    }
  }

  /**
   * Same store fallback as openProPage, but for this app's own package.
   */
  private void openAppPage()
  {
    try
    {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
              "market://details?id=" + activity.getPackageName()));
      activity.startActivity(goToMarket);
    }
    catch(Exception e)
    {
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(
              "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
      activity.startActivity(goToMarket);
    }
  }

  /**
   * feature chooses which row of the feature list gets an extra tint; the dialog is skipped in
   * debug mode.
   */
  private void showProDialog(final int feature)
  {
    if(VideoApp.debugEnabled)
    {
      return;
    }
    if(dialog != null && dialog.isShowing())
    {
      return;
    }
    final Dialog promptDialog = new Dialog(activity);
    final SharedPreferences prefs = activity.getSharedPreferences("ProDialog", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    if(promptDialog.getWindow() != null)
    {
      promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    promptDialog.setContentView(R.layout.layout_buypro_dialog);
    promptDialog.setCancelable(true);
    Window w = promptDialog.getWindow();
    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    promptDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.GONE);

    int color = ThemeHelper.getAccentColor(activity);
    // Below Lollipop the icon is tinted in code with the accent color.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      ImageView title = promptDialog.findViewById(R.id.icon_alert_pro);
      title.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
    // The accent color at alpha 0x20 goes on the whole list and again on the chosen row, so the
    // two translucent layers make that row stand out.
    int alpha = 0x20;
    int transBackgroundColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    LinearLayout items = promptDialog.findViewById(R.id.items);
    int childCount = items.getChildCount();
    items.setBackgroundColor(transBackgroundColor);
    // The modulo keeps the index inside the row count; with four rows, feature 5 tints row 1.
    items.getChildAt(feature % childCount).setBackgroundColor(transBackgroundColor);

    final View buyNow = promptDialog.findViewById(R.id.btn_pro_now);
    ImageButton buyLater = promptDialog.findViewById(R.id.btn_pro_later);
    buyLater.setColorFilter(VideoApp.useLightTheme ? 0xFF1B282D : Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    buyLater.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // A later tap adds to pro_no, which shouldShowPro reads once ten presentations have
        // passed.
        int latersCount = prefs.getInt("pro_no", 0);
        latersCount += 1;
        editor.putInt("pro_no", latersCount).apply();

        if(promptDialog.isShowing())
        {
          promptDialog.dismiss();
        }
      }
    });

    buyNow.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // A buy tap counts a yes, swaps the title for the thanks text, stops cancelling and fades
        // the bottom bar; two seconds later it closes the dialog and opens the pro store page.
        int count = prefs.getInt("pro_yes", 0);
        count += 1;
        editor.putInt("pro_yes", count).apply();

        promptDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
        promptDialog.findViewById(R.id.tv_pro_title).setVisibility(View.GONE);
        promptDialog.setCancelable(false);

        promptDialog.findViewById(R.id.rel_bottom).animate().alpha(0.5f).setDuration(1000).start();
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if(promptDialog.isShowing())
            {
              promptDialog.dismiss();
            }
            openProPage();
          }
        }, 2000);
      }
    });
    // The presentation is counted before the dialog shows; this count selects the phase in
    // shouldShowPro.
    int count = prefs.getInt("pro_presented", 0);
    count += 1;
    editor.putInt("pro_presented", count).apply();

    dialog = promptDialog;
    promptDialog.show();
  }

  /**
   * Shows the rating dialog; its main button stays disabled until the user picks a star.
   */
  private void showRateDialog()
  {
    if(dialog != null && dialog.isShowing())
    {
      return;
    }
    final Dialog promptDialog = new Dialog(activity);
    final SharedPreferences prefs = activity.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    final SharedPreferences.Editor editor = prefs.edit();
    if(promptDialog.getWindow() != null)
    {
      promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    promptDialog.setContentView(R.layout.layout_rate_dialog);
    promptDialog.setCancelable(true);
    (promptDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
    {
      int color = ThemeHelper.getAccentColor(activity);
      ImageView title = promptDialog.findViewById(R.id.icon_alert_rate);
      title.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    final Button feedbackButton = promptDialog.findViewById(R.id.btn_rate_now);
    feedbackButton.setEnabled(false);
    final TextView ratingValue = promptDialog.findViewById(R.id.rating_bar_value);

    final RatingBar rating = promptDialog.findViewById(R.id.rating_bar);
    // Tints up to three layers of the bar drawable: background white, partial stars
    // half-transparent gold and full stars gold. Missing layers are skipped.
    LayerDrawable layers = ((LayerDrawable)rating.getProgressDrawable());
    int layerCount = layers.getNumberOfLayers();
    if(layerCount > 0)
    {
      Drawable bg = layers.getDrawable(0);
      bg.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }
    if(layerCount > 1)
    {
      Drawable pr = layers.getDrawable(1);
      pr.setColorFilter(0x80F6B60C, PorterDuff.Mode.SRC_ATOP);
    }
    if(layerCount > 2)
    {
      Drawable st = layers.getDrawable(2); //star
      st.setColorFilter(0xFFF6B60C, PorterDuff.Mode.SRC_ATOP);
    }

    rating.setNumStars(5);
    rating.setStepSize(1);
    rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
    {
      @Override
      public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser)
      {
        // The fromUser filter ignores the rating changes made by the opening animation, so only a
        // real tap enables the button.
        if(fromUser)
        {
          feedbackButton.setEnabled(value > 0);
          // Below 4 stars the button offers feedback, and at 4 or 5 it offers a rating.
          feedbackButton.setText(value < 4 ? R.string.btn_rate_feedback : R.string.btn_rate);
          ratingValue.setText(value + "");
        }
      }
    });

    promptDialog.findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        int latersCount = prefs.getInt("rate_no", 0);
        latersCount += 1;
        editor.putInt("rate_no", latersCount).apply();

        if(promptDialog.isShowing())
        {
          promptDialog.dismiss();
        }
      }
    });

    feedbackButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Counts a yes for any star value, including low ones that lead to feedback.
        int likeCount = prefs.getInt("rate_yes", 0);
        likeCount += 1;
        editor.putInt("rate_yes", likeCount).apply();

        float val = rating.getRating();

        promptDialog.findViewById(R.id.tv_thanks_title).setVisibility(View.VISIBLE);
        promptDialog.findViewById(R.id.tv_rate_title).setVisibility(View.GONE);

        promptDialog.findViewById(R.id.rel_bottom).animate().alpha(0.5f).setDuration(1000).start();
        if(val < 4)
        {
          ((TextView)promptDialog.findViewById(R.id.tv_thanks_title)).setText(R.string.txt_feedback_response_4);
        }
        promptDialog.setCancelable(false);
        rating.setEnabled(false);
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if(promptDialog.isShowing())
            {
              promptDialog.dismiss();
            }
            // The star count is stored as an int and read back as last_rate_value to set the wait
            // in shouldShowRate.
            editor.putInt("last_rate_value", (int)val).apply();

            // One to three stars lead to the feedback screen, and four or five to the store page.
            if(val < 4)
            {
              sendFeedback();
            }
            else
            {
              openAppPage();
            }
          }
        }, 2000);
      }
    });
    // Unlike the pro dialog, this one counts the presentation after it is shown.
    dialog = promptDialog;
    promptDialog.show();
    int count = prefs.getInt("rate_presented", 0);
    count += 1;
    editor.putInt("rate_presented", count).apply();

    // Sweeps the stars from 1 to 5 over two seconds after a 300 ms delay, then resets the bar to 0
    // so the user starts with no stars selected.
    ObjectAnimator start_anim = ObjectAnimator.ofFloat(rating, "rating",
                                                       new float[]{1f, 5f});
    start_anim.setStartDelay(300);
    start_anim.setInterpolator(new AccelerateDecelerateInterpolator());
    start_anim.setDuration(2000);
    start_anim.addListener(new AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        super.onAnimationEnd(animation);
        rating.setRating(0);
      }
    });
    start_anim.start();
  }

  /**
   * Returns true whenever the check ran without an exception, whether or not a dialog opened; it
   * returns false only in debug mode or on an error.
   */
  public boolean tryShowPro()
  {
    if(VideoApp.debugEnabled)
      return false;
    try
    {
      if(shouldShowPro())
      {
        showProDialog(0);
      }
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The rate check runs first, and the pro check runs only when no rating is due, so one call
   * shows at most one dialog and leaves the pro timestamp alone while a rating is due.
   */
  public void promptIfDue()
  {
    if(shouldShowRate())
    {
      try
      {
        showRateDialog();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      if(shouldShowPro())
      {
        try
        {
          showProDialog(0);
        }
        catch(Exception e1)
        {
          e1.printStackTrace();
        }
      }
    }
  }

  /**
   * If building the rating dialog throws, it opens the store page instead.
   */
  public void showRateOrStore()
  {
    try
    {
      showRateDialog();
    }
    catch(Exception e)
    {
      openAppPage();
    }
  }

  /**
   * Shows the pro dialog without checking the schedule; it is still skipped in debug mode or while
   * a dialog is showing, and any error is ignored.
   */
  public void showProDialogAt(int feature)
  {
    try
    {
      showProDialog(feature);
    }
    catch(Exception e)
    {
    }
  }
}
