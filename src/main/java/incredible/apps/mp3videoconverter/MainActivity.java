/*
 * Home screen that routes each button to its job. The converter and cutter buttons open the video
 * album with an action code, the files button opens the output list, and the theme and rate
 * buttons hand off to ThemeHelper and RatingPrompter.
 */
package incredible.apps.mp3videoconverter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;

/**
 * The home screen: one button per job.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.btn_video_to_mp3).setOnClickListener(this);
		findViewById(R.id.btn_video_cutter).setOnClickListener(this);
		findViewById(R.id.btn_my_files).setOnClickListener(this);
		findViewById(R.id.btn_theme).setOnClickListener(this);
		findViewById(R.id.btn_rate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All five buttons share this listener; ids absent from the switch are ignored.
		switch (v.getId()) {
			case R.id.btn_video_to_mp3:
				// 12 makes a picked video open the converter, 13 the video cutter.
				startActivity(new Intent(this, VideoAlbumActivity.class).putExtra("_action", 12));
				break;
			case R.id.btn_video_cutter:
				startActivity(new Intent(this, VideoAlbumActivity.class).putExtra("_action", 13));
				break;
			case R.id.btn_my_files:
				startActivity(new Intent(this, OutputActivity.class));
				break;
			case R.id.btn_theme:
				ThemeHelper.showThemeDialog(this);
				break;
			case R.id.btn_rate:
				new RatingPrompter(this).showRateOrStore();
				break;
		}
	}
}
