/*
 * Robolectric tests of the output screen, whose three tabs list the files in the TrimVideo,
 * TrimMp3 and ConveredMp3 folders under Video2MP3Converter. setUp writes one zero-filled file per
 * folder before the activity is built, so each tab shows exactly one row. Lists load off the main
 * thread, so the helpers poll the loading indicator while idling the main looper. tab() does this
 * for every attached page, because the pager keeps its neighbours alive. menu() then drives the
 * first row's popup and returns the intent it started.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import host.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OutputActivityTest {
  @Rule public final Host host = new Host();

  /**
   * One file per tab, written in setUp and kept to check paths, sizes and deletion.
   */
  private File video, cut, converted;
  private OutputActivity activity;

  @Before
  public void setUp() throws Exception {
    // Sizes of 2048, 1536 and 100 bytes produce the labels 2.00 KB, 1.50 KB and 100 B expected
    // below.
    video = write("TrimVideo/clip_trim_.mp4", 2048);
    cut = write("TrimMp3/song_trim.mp3", 1536);
    converted = write("ConveredMp3/song_convert.mp3", 100);
    activity = Robolectric.buildActivity(OutputActivity.class).setup().get();
  }

  private static File write(String path, int size) throws Exception {
    // Paths are relative to Video2MP3Converter on the emulated external storage; mkdirs creates
    // the tab folder when it is missing.
    File file = new File(Environment.getExternalStorageDirectory(), "Video2MP3Converter/" + path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[size]);
    return file;
  }

  /**
   * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper each round so
   * results posted from the loader thread are delivered; fails if the condition is still false.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      shadowOf(getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Taps the tab and waits for the file lists of all pages the pager keeps to load, as a user who
   * looks at a tab does before moving on.
   */
  private ListView tab(int position) throws InterruptedException {
    ((ViewGroup) activity.findViewById(R.id.tab_navstrip)).getChildAt(position).performClick();
    // Idling first lets the pager create or attach the pages for the tapped tab before the
    // fragments are listed.
    shadowOf(getMainLooper()).idle();
    ListView list = null;
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      View view = f.getView();
      if (view != null) {
        // Every page that has a view is awaited, not only the chosen one, so no neighbour's load
        // is still running when the test moves on.
        await(() -> view.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        // The _position argument identifies the tab a fragment shows; the method returns null if
        // no page for that position has a view yet.
        if (f.getArguments().getInt("_position") == position) {
          list = view.findViewById(R.id.listview);
        }
      }
    }
    return list;
  }

  private static View row(ListView list, int position) {
    // Builds a fresh row from the adapter without a convert view, so it works even before the
    // ListView has laid out any child.
    return list.getAdapter().getView(position, null, list);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  private Intent menu(ListView list, int itemId) {
    // Always the first row, since each tab holds a single file.
    row(list, 0).findViewById(R.id.btn_more).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // performIdentifierAction returns false when no item handles the id, so this also checks that
    // the id exists in the popup.
    assertTrue(popup.getMenu().performIdentifierAction(itemId, 0));
    shadowOf(getMainLooper()).idle();
    // Null when the action starts no activity, as with delete.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void eachTabListsItsOwnFolderWithNameAndSize() throws Exception {
    // Titles are file names without their extension; sizes are the labels derived from setUp's
    // byte counts.
    String[][] expected = {{"clip_trim_", "2.00 KB"}, {"song_trim", "1.50 KB"}, {"song_convert", "100 B"}};
    for (int i = 0; i < 3; i++) {
      ListView list = tab(i);
      assertEquals(1, list.getAdapter().getCount());
      assertEquals(expected[i][0], text(row(list, 0), R.id.title));
      assertEquals(expected[i][1], text(row(list, 0), R.id.size));
    }
  }

  @Test
  public void openStartsResultForVideoAndPlayerForAudio() throws Exception {
    // In the video tab, a plain tap on a row opens ResultActivity with is_video true; the audio
    // file is opened through the popup instead.
    row(tab(0), 0).performClick();
    Intent result = shadowOf(activity).getNextStartedActivity();
    assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(video.getAbsolutePath(), result.getStringExtra("result_file"));
    assertTrue(result.getBooleanExtra("is_video", false));

    Intent player = menu(tab(1), R.id.menu_open);
    assertEquals(AudioPlayer.class.getName(), player.getComponent().getClassName());
    assertEquals(cut.getAbsolutePath(), player.getStringExtra("result_file"));
  }

  @Test
  public void deleteAsksAndOnYesRemovesFileAndRow() throws Exception {
    ListView list = tab(2);
    menu(list, R.id.menu_open_delete);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // No comes first: the file must survive a refusal.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertTrue(converted.exists());

    menu(list, R.id.menu_open_delete);
    dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The list and the empty text share one page view, the list's parent.
    View page = (View) list.getParent();
    // After a deletion the list reloads asynchronously; the empty text becoming visible marks the
    // end of that reload.
    await(() -> page.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    assertFalse(converted.exists());
    assertEquals(0, list.getAdapter().getCount());
    // Only the chosen file is removed; the file in the trim tab remains.
    assertTrue(cut.exists());
  }

  @Test
  public void shareAndOpenWithSendProviderUri() throws Exception {
    Intent chooser = menu(tab(1), R.id.menu_open_share);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("audio/*", share.getType());
    assertProviderUri((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM), cut);

    chooser = menu(tab(0), R.id.menu_open_with);
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/*", view.getType());
    // The view intent must grant read access, so the chosen app can open the provider URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertProviderUri(view.getData(), video);
  }

  @Test
  public void aPageDroppedWhileItLoadsIsLeftAlone() throws Exception {
    tab(0);
    OutputFragment first = null;
    for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
      if (f.getArguments().getInt("_position") == 0) first = (OutputFragment) f;
    }
    // Starts a new scan; the fragment is detached at once, so the scan finishes when the fragment
    // has no view.
    first.reloadItems();
    // Dropped as the pager drops a page two tabs away, while the scan still runs.
    activity.getSupportFragmentManager().beginTransaction().detach(first).commitNow();
    assertNull(first.getView());
    // Idles for about a second, so the scan's result arrives after the detach; the test passes if
    // nothing throws.
    for (int i = 0; i < 40; i++) {
      Thread.sleep(25);
      shadowOf(getMainLooper()).idle();
    }
  }

  private void assertProviderUri(Uri uri, File file) throws Exception {
    // Files go out through the app's content provider authority rather than as file URIs; reading
    // the stream back checks that the URI reaches a file of the same length.
    assertEquals("content", uri.getScheme());
    assertEquals("incredible.apps.mp3videoconverter.provider", uri.getAuthority());
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertEquals(file.length(), in.readAllBytes().length);
    }
  }
}
