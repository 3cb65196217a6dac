/*
 * Lets the user cut a segment from the video chosen through FilePicker and save it with a
 * background Groundy task. Once storage permission is granted, the video's duration is found (from
 * the intent, then MediaMetadataRetriever, then MediaPlayer) and the HgLVideoTrimmer is
 * configured; its save flow hands start, end, expected size and destination to onTrim. onTrim
 * sizes and shows the progress dialog, disables save and queues TrimVideoTask. The saveCallback
 * object receives progress, success and failure, and a successful result opens ResultActivity on
 * the new file.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.apps.mp3videoconverter.media.FilePicker;
import incredible.apps.mp3videoconverter.media.ThemeHelper;
import incredible.apps.mp3videoconverter.task.TrimVideoTask;
import incredible.apps.mp3videoconverter.vtrim.HgLVideoTrimmer;

import java.io.File;

public class TrimVideoActivity extends BaseActivity {

	private HgLVideoTrimmer trimmer;
	private ProgressAlertDialog progressDialog;

	private long durationMs = 0;

	private TaskHandler taskHandler;

	@Override
	public void onBackPressed() {
		if (!getIntent().hasExtra("result_file")) {
			// Unless the activity carries "result_file", MainActivity is started with CLEAR_TOP
			// first, so back returns to it.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_trim);

		trimmer = findViewById(R.id.timeLine);

		progressDialog = new ProgressAlertDialog(this);
		// Mode 1 is the starting mode; onTrim picks 0 or 1 again for each save.
		progressDialog.setMode(1);
		progressDialog.setMessage(getString(R.string.progress_dialog_saving));
		progressDialog.setCancelable(false);
		progressDialog.setOnButtonClickListener(new ProgressAlertDialog.ButtonClickListener() {
			@Override
			public void onButtonClick() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (taskHandler != null) {
					// The dialog button hides the dialog and moves the running task to the
					// background instead of cancelling it.
					taskHandler.pushtoBackground(getApplicationContext(), true);
				}
			}
		});

		((TextView)findViewById(R.id.title_audio_cutter)).setText(R.string.label_video_cutter);
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});

		checkStoragePermission();
	}

	@Override
	protected void onDestroy() {
		if (taskHandler != null) {
			// Clears the callbacks so a task still running cannot deliver results into this
			// destroyed activity.
			taskHandler.clearCallbacks();
		}
		if (trimmer != null) {
			trimmer.release();
			trimmer.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void permissionDenied() {
		onBackPressed();
	}

	@Override
	protected void permissionGranted() {
		try { 
			findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving goes through the trimmer, which reports back through onTrim or
					// onError on the listener set below.
					trimmer.onSaveClicked();
				}
			});

			final String path = FilePicker.getSelectedPath(this);
			if (path == null) {
				onBackPressed();
				return;
			}

			if (getIntent().hasExtra("duration")) {
				// A "duration" extra avoids probing the file; Bundle.getLong returns 0 when the
				// value is not a long, which falls through to the probes below.
				durationMs = getIntent().getExtras().getLong("duration");
			}

			// A duration of 0 means unknown here, and the probes below try to replace it.
			if (durationMs == 0) {
				MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
				try {
					metadataRetriever.setDataSource(path);
					// A missing or non-numeric duration string throws here and sends control to
					// the MediaPlayer fallback.
					durationMs = Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				} catch (Exception e) {
					e.printStackTrace();
					// Fall back to MediaPlayer when the retriever cannot read the duration
					try {
						MediaPlayer player = MediaPlayer.create(getApplicationContext(), Uri.fromFile(new File(path)));
						// MediaPlayer.create returns null when it cannot open the file; the call
						// on null then lands in the inner catch and leaves the duration at 0.
						durationMs = player.getDuration();
						player.release();
					} catch (Exception e2) { e2.printStackTrace(); }
				} finally {
					// The retriever is released whatever the outcome of the probes.
					metadataRetriever.release();
				}
			}

			if (durationMs == 0) {
				// A duration still at 0 after every probe means the video cannot be trimmed, so an
				// error toast is shown and the activity leaves.
				Toast.makeText(getApplicationContext(), R.string.error_load_video, Toast.LENGTH_SHORT).show();
				onBackPressed();
				return;
			}

			// The trimmer's selectable range is bounded by the measured duration in milliseconds.
			trimmer.setMaxDuration((int) durationMs);
			trimmer.setVideoURI(Uri.fromFile(new File(path)));
			trimmer.setVideoInformationVisibility(true);
			trimmer.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimListener() {
				@Override
				public void onTrim(int startTimeMs, int endTimeMs, long expectedSize, String destPath) {
					final String title = FileUtils.stripExtension(new File(destPath).getName());

					// Returns before any dialog is shown when FileUtils will not start another
					// conversion.
					if (!FileUtils.canStartConversion(TrimVideoActivity.this)) {
						return;
					}

					// The bar counts thousands: 2,500,000 gives max 2500. Below 1000 the max would
					// be 0, so mode 0 is used instead, for this save only.
					progressDialog.setMode(expectedSize < 1000 ? 0 : 1);

					progressDialog.setProgressSafe(0);
					// This max is also passed to the task as its "max" argument.
					progressDialog.setMax((int) (expectedSize/1000));
					progressDialog.show();
					// Save stays disabled until onSaveSuccess or onSaveFailure re-enables it.
					findViewById(R.id.action_save).setEnabled(false);

					// The returned handler is kept for the dialog button and for onDestroy.
					taskHandler = Groundy.create(TrimVideoTask.class)
							.callback(saveCallback)
							.arg("title", title)
							.arg("max", progressDialog.getMax())
							.arg("input", path)
							.arg("start", startTimeMs)
							.arg("end", endTimeMs)
							.arg("expectedSize", expectedSize)
							.arg("output", destPath)
							.queueUsing(TrimVideoActivity.this);


				}

				@Override
				public void onError(String message) {
					Log.e("OnTrim", "onError");

					progressDialog.dismiss();

					// The alert is posted with runOnUiThread, so it is built on the main thread
					// whichever thread calls onError.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new AlertDialog.Builder(TrimVideoActivity.this)
							.setTitle(R.string.alert_title_failure)
							.setMessage(getString(R.string.save_error_convert))
							.setPositiveButton("OK", null)
							.create().show();
						}
					});
				}

				@Override
				public void onCancel() {

				}

			});

		} catch (Throwable e) {
			// Any throwable from setup, checked or not, propagates unchanged.
			throw rethrow(e);
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is erased, so it never fails and the original throwable
		// is thrown as it is; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}

	private final Object saveCallback = new Object() {
		@OnSuccess(TrimVideoTask.class) public void onSaveSuccess(@Param("resultCode") int resultCode,
				@Param("output") String destPath,
				@Param("startTime") long conversionStart) {
			onTrimFinished(resultCode, destPath, conversionStart);
			findViewById(R.id.action_save).setEnabled(true);
		}

		@OnProgress(TrimVideoTask.class) public void onSaveProgress(@Param("com.telly.groundy.key.PROGRESS") int progress,
				@Param("_message") String message) {
			// A progress of -1 updates only the message and leaves the bar where it is.
			if (progress == -1) {
				progressDialog.setMessage(message);
			} else {
				progressDialog.setProgressWithText(progress, message);
			}
		}

		@OnFailure(TrimVideoTask.class) public void onSaveFailure(@Param("com.telly.groundy.key.ERROR") String error) {
			findViewById(R.id.action_save).setEnabled(true);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AlertDialog dialog = new AlertDialog.Builder(TrimVideoActivity.this)
			.setTitle(R.string.alert_title_failure)
			.setMessage(getString(R.string.save_error_convert))
			.setPositiveButton(android.R.string.ok, null)
			.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
			dialog.show();
		}
	};

	private void onTrimFinished(int resultCode, String destPath, long conversionStart) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Result code 0 means success; any other code shows the same failure alert as
		// onSaveFailure.
		if (resultCode == 0) {

			long timeTaken = System.currentTimeMillis() - conversionStart;
			// The elapsed time since the start time the task reports is only logged.
			Log.e("Time Taken", timeTaken + " ms");

			// The "result_file" extra makes ResultActivity show the saved title, skip relaunching
			// MainActivity on back and consider a rating prompt; 34 is the request code of this
			// launch.
			startActivityForResult(new Intent(this, ResultActivity.class)
			.setData(Uri.fromFile(new File(destPath))).putExtra("is_video", true)
			.putExtra("result_file", destPath),
					34);

		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.alert_title_failure)
			.setMessage(getString(R.string.save_error_convert))
			.setPositiveButton(android.R.string.ok, null)
			.create();
			dialog.getWindow()
			.setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
			dialog.show();
		}
	}
}
