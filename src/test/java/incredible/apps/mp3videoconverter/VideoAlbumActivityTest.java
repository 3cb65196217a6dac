/*
 * Tests of the album screen and its full-folder list, using real one-second videos made by ffmpeg
 * and registered with Host.addVideo. Videos are grouped into one row per folder, each with a
 * horizontal strip; a more button opens FileListActivity for the whole folder. Lists load on a
 * background thread, so open() pumps the main looper until the loading indicator goes. It then
 * lets one frame lay out the rows, so getChildAt works. The _action extra decides whether a tap
 * opens the converter or the cutter.
 */
package incredible.apps.mp3videoconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAlbumActivityTest {

	@Rule
	public final Host host = new Host();

	/** Adds real one-second videos named name1.mp4 … nameN.mp4 in the folder, as the media scanner would. */
	private static File addVideos(String folder, String name, int n) throws Exception {
		// Folder is relative to the emulated external storage; mkdirs does nothing if it already
		// exists.
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		File first = new File(dir, name + "1.mp4");
		// One clip is encoded and the others are copies of it, so N videos cost a single ffmpeg
		// run; -y overwrites any earlier file.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "quiet", "-f", "lavfi", "-i",
				"testsrc=duration=1:size=64x48:rate=5", "-y", first.getPath()).start().waitFor());
		// Every file, the original and each copy, is registered on its own.
		Host.addVideo(first);
		for (int i = 2; i <= n; i++) {
			File copy = new File(dir, name + i + ".mp4");
			Files.copy(first.toPath(), copy.toPath());
			Host.addVideo(copy);
		}
		return first;
	}

	/** The list loads on TaskRunner's thread: runs the main looper until the progress indicator goes. */
	private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Up to 500 rounds of 10 ms, about five seconds.
		for (int i = 0; i < 500 && activity.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if loading did not finish within that time.
		assertEquals(View.GONE, activity.findViewById(R.id.loading_progress).getVisibility());
		// One frame lays the filled list out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return activity;
	}

	private static VideoAlbumActivity openAlbums(int action) throws InterruptedException {
		return open(VideoAlbumActivity.class, new Intent().putExtra("_action", action));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void foldersShowAsRowsAndATapOpensTheConverter() throws Exception {
		File clip = addVideos("Movies", "clip", 2);
		addVideos("DCIM", "cam", 1);

		VideoAlbumActivity activity = openAlbums(12);
		RecyclerView rows = activity.findViewById(R.id.rvVertical);
		// Two folders give two rows.
		assertEquals(2, rows.getAdapter().getItemCount());
		// Row order puts DCIM at 0 and Movies at 1, as the assertions here and below expect.
		View row = rows.getChildAt(1);
		assertEquals("Movies", text(row, R.id.tvTitle));
		// Three videos or fewer: no "more".
		assertEquals(View.INVISIBLE, row.findViewById(R.id.btnMore).getVisibility());
		RecyclerView videos = row.findViewById(R.id.rvHorizontal);
		assertEquals(2, videos.getAdapter().getItemCount());
		assertEquals("clip1.mp4", text(videos.getChildAt(0), R.id.txtTitle));
		// Durations read mm:ss, so a one-second clip shows 00:01.
		assertEquals("00:01", text(videos.getChildAt(0), R.id.txtDuration));
		assertEquals("DCIM", text(rows.getChildAt(0), R.id.tvTitle));

		videos.getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoMp3ConvertActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(clip.getAbsolutePath(), intent.getStringExtra("result_file"));
		// The duration extra is in milliseconds, at least 1000 for a one-second clip.
		assertTrue(intent.getLongExtra("duration", 0) >= 1000);
	}

	@Test
	public void moreListsTheWholeFolderAndATapOpensTheCutter() throws Exception {
		addVideos("Movies", "clip", 4);

		VideoAlbumActivity activity = openAlbums(13);
		View row = ((RecyclerView) activity.findViewById(R.id.rvVertical)).getChildAt(0);
		// Four videos is more than three, so the more button is visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnMore).getVisibility());
		row.findViewById(R.id.btnMore).performClick();
		// More starts the list for a result, unlike a tap on a video, which starts an activity
		// directly.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FileListActivity.class.getName(), intent.getComponent().getClassName());

		FileListActivity list = open(FileListActivity.class, intent);
		assertEquals("Movies", text(list.getWindow().getDecorView(), R.id.title_list));
		ListView listView = list.findViewById(R.id.listview);
		assertEquals(4, listView.getAdapter().getCount());
		// All four rows are laid out; index 3 holds clip4.
		View last = listView.getChildAt(3);
		assertEquals("clip4.mp4", text(last, R.id.txtTitle));

		// With _action 13 from openAlbums, a tap on an item opens TrimVideoActivity for that file.
		listView.performItemClick(last, 3, 0);
		intent = shadowOf(list).getNextStartedActivity();
		assertEquals(TrimVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/clip4.mp4").getAbsolutePath(),
				intent.getStringExtra("result_file"));
	}

	@Test
	public void noVideosShowsTheEmptyText() throws Exception {
		// A folder whose only video is gone from disk is left out.
		assertTrue(addVideos("Movies", "gone", 1).delete());
		VideoAlbumActivity activity = openAlbums(12);
		// The deleted video's folder yields no row at all.
		assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvVertical)).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
		assertEquals(activity.getString(R.string.no_files), text(activity.getWindow().getDecorView(), R.id.empty_text));
	}
}
