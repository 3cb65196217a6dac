/*
 * Lists the device's video buckets, each with its videos, in a RecyclerView through a
 * SectionAdapter. Loading starts once storage permission is granted: loadAlbums queries
 * MediaLibrary in a background task, keeps only buckets that contain videos, then posts to the
 * main thread, where the adapter and the empty-state views are updated. The albums field is the
 * list that is refilled in the background and then handed to the adapter.
 */
package incredible.apps.mp3videoconverter;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3videoconverter.adapter.SectionAdapter;
import incredible.apps.mp3videoconverter.media.MediaLibrary;
import incredible.apps.mp3videoconverter.media.MediaLibrary.Album;
import incredible.apps.mp3videoconverter.media.TaskRunner;
import incredible.apps.mp3videoconverter.media.TaskRunner.AlbumLoadTask;
import incredible.apps.mp3videoconverter.media.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class VideoAlbumActivity extends BaseActivity {

	private RecyclerView recyclerView;
	private SectionAdapter albumAdapter;
	private List<Album> albums = new ArrayList<MediaLibrary.Album>();

	private boolean needsReload = false;

	private void loadAlbums() {
		((TextView)findViewById(R.id.empty_text)).setText(R.string.no_files);
		// The empty text stays hidden until a load finishes with no albums.
		findViewById(R.id.empty_text).setVisibility(View.GONE);

		TaskRunner.execute(new AlbumLoadTask("", 0L, "") {

			@Override
			public void doInBackground() {
				// Cleared first, so a repeated load replaces the previous result instead of adding
				// to it.
				albums.clear();
				List<Album> allVideoAblums = MediaLibrary.getInstance().getVideoBucketsSimple(getApplicationContext());
				if (allVideoAblums.size() > 0) {
					for (Album album : allVideoAblums) {
						album.items = MediaLibrary.getInstance()
								.queryVideosInBucket(getApplicationContext(), album.id);
						// Buckets whose query returns no videos are dropped, and count is set from
						// the items actually found.
						if (album.items.size() > 0) {
							album.count = album.items.size();
							albums.add(album);
						}
					}
				}
				TaskScheduler.postDelayed("", new Runnable() {
					@Override
					public void run() {
						// The UI is not touched once the activity is finishing.
						if (!isFinishing()) {
							if (albums.size() == 0) {
								findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
							}
							findViewById(R.id.loading_progress).setVisibility(View.GONE);
							albumAdapter.setSections(albums);
						}
					}
				}, 0L);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videopicker);

		// The background is light or dark according to VideoApp.useLightTheme.
		findViewById(R.id.main_content).setBackgroundColor(
				VideoApp.useLightTheme ?
						0xffefefef :
							0xff040f1c
				);

		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});

		recyclerView = findViewById(R.id.rvVertical);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		albumAdapter = new SectionAdapter(this);
		recyclerView.setAdapter(albumAdapter);

		checkStoragePermission();
	}

	@Override
	protected void onResume() {
		if (needsReload) {
			// A pending reload runs only while write-storage permission is held, and the flag is
			// cleared either way.
			if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
				loadAlbums();
			}
			needsReload = false;
		}
		super.onResume();
	}

	@Override
	protected void permissionDenied() {
		finish();
	}

	@Override
	protected void permissionGranted() {
		super.permissionGranted();
		loadAlbums();
	}
}
