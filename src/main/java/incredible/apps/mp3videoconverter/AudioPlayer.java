/*
 * Screen that plays one audio file in a MusicPlayerView. Creation sets up the views and asks for
 * storage permission, the grant callback loads and starts the track, a denial leaves the screen,
 * and destruction releases the player.
 */
package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3videoconverter.view.AudioPlayer2;
import incredible.apps.mp3videoconverter.view.MusicPlayerView;

/**
 * Plays the audio file of the "result_file" extra once storage permission is granted. Leaving
 * the screen releases the player.
 */
public class AudioPlayer extends BaseActivity {

	private MusicPlayerView playerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		playerView = findViewById(R.id.music_player);
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Leads to permissionGranted or permissionDenied below, so the track is loaded only after
		// this point.
		checkStoragePermission();
	}

	@Override
	protected void onDestroy() {
		playerView.release();
		super.onDestroy();
	}

	@Override
	protected void permissionDenied() {
		// Without permission there is nothing to play, so the screen closes as the back button
		// would.
		onBackPressed();
	}

	@Override
	protected void permissionGranted() {
		// Failures are only logged; the player then stays empty.
		try {
			playerView.loadTrack(new AudioPlayer2(getIntent().getStringExtra("result_file")));
			playerView.startPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
