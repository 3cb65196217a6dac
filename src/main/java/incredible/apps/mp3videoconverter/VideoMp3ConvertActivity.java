/*
 * Previews a video file and converts its audio track into an audio file by queuing an
 * AudioConvertTask through Groundy. Once permissionGranted has read the input path, duration,
 * audio presence, title and source audio bitrate, the save button sizes a progress dialog from an
 * estimated output size and starts the task. The public callback object receives the task's
 * progress, success and failure and restores the UI. The tag dialog fills the shared metadata map
 * and the advanced dialog sets static AudioFormats indexes. Cover art comes back through Crop
 * activity results into coverFile and addCover, which startConvert sends along with the metadata
 * map.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.mp3videoconverter.media.AudioFormats;
import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.apps.mp3videoconverter.media.FilePicker;
import incredible.apps.mp3videoconverter.media.RatingPrompter;
import incredible.apps.mp3videoconverter.media.ThemeHelper;
import incredible.apps.mp3videoconverter.media.VideoRequestHandler;
import incredible.apps.mp3videoconverter.video.VideoController;
import incredible.apps.mp3videoconverter.task.AudioConvertTask;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.HashMap;

/**
 * Also acts as the VideoController.PlaybackListener, so the on-screen controller drives the
 * VideoView through the overrides further down.
 */
public class VideoMp3ConvertActivity extends BaseActivity implements VideoController.PlaybackListener{

    /**
     * Set only while an MP3 tag dialog exists; onCropResult finds the cover controls through this
     * view and does nothing when it is null.
     */
    private View editDialogView;
    private File coverFile;
    /**
     * Whether cover art should be embedded; startConvert adds the coverArt argument only when this
     * is true, a cover file exists and the format is position 0.
     */
    private boolean addCover = false;
    private AlertDialog editDialog;
    private TextView advanceView;
    /**
     * Returns null for empty text so callers skip blank tags; text made only of spaces still
     * counts as non-empty and is returned as typed.
     */
    public static String textOrNull(EditText text) {
        return text.getText().toString().isEmpty() ? null : text.getText().toString();
    }
    /**
     * Reached from onActivityResult for Crop.REQUEST_CROP; a failed crop, or a crop that finishes
     * after the tag dialog was closed, leaves the cover state unchanged.
     */
    private void onCropResult(int result,Intent data)
    {
        if (result == RESULT_OK) {
            if(editDialogView == null)
                return;
            if( editDialog == null || !editDialog.isShowing())
                return;
            addCover=true;
            // The crop output is the fixed cache file chosen in startCrop, so each new crop
            // overwrites the previous cover image.
            coverFile = new File(Crop.getOutput(data).getPath());

            View addCoverBtn = editDialogView.findViewById(R.id.ib_add_cover);
            View delCoverBtn = editDialogView.findViewById(R.id.ib_delete_cover);
            View editCoverBtn = editDialogView.findViewById(R.id.ib_edit_cover);
            ImageView coverView = editDialogView.findViewById(R.id.im_cover);

            // If the cropped file is missing, the controls fall back to the state with no cover
            // and addCover is cleared.
            if(coverFile != null && coverFile.exists()){
                addCover = true;
                coverView.setVisibility(View.VISIBLE);
                delCoverBtn.setVisibility(View.VISIBLE);
                editCoverBtn.setVisibility(View.VISIBLE);
                addCoverBtn.setVisibility(View.GONE);
                Picasso.with(getApplicationContext()).load(coverFile).fit().into(coverView);
            } else {
                addCover = false;
                coverView.setVisibility(View.GONE);
                delCoverBtn.setVisibility(View.GONE);
                editCoverBtn.setVisibility(View.GONE);
                addCoverBtn.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Starts true and becomes false only when the retriever reports no audio track or
     * Incredibletool returns a negative bitrate.
     */
    private boolean hasAudio = true;
    private EditText titleField;
    private ProgressAlertDialog progressDialog;
    /**
     * Milliseconds; taken from the intent extra, replaced by the retriever's value, and filled
     * from the MediaPlayer in layoutVideo only while it is still 0.
     */
    private long durationMs = 0;
    private String inputPath;
    private TaskHandler taskHandler;
    private String title;

    private Spinner formatSpinner;

    private VideoView videoView;
    private FrameLayout surfaceLayout;
    private VideoController videoController;
    private ImageView playIcon;
    /**
     * Both colors are fixed when the activity is constructed; dimColor is the opposite base color
     * at alpha 0x80, used for the disabled advanced option.
     */
    private int textColor = VideoApp.useLightTheme ? Color.BLACK : Color.WHITE;
    private int dimColor = VideoApp.useLightTheme ? 0x80000000 : 0x80FFFFFF;

    /**
     * Source audio bitrate from Incredibletool; 0 means unknown and is used when the tool throws,
     * and it sizes progress for every format except position 0.
     */
    private int audioBitrate = 0;
    /**
     * Estimated output size in bytes, sent to the task together with the progress dialog's max.
     */
    private long expectedSize = 0;

    /**
     * outputPath builds the .mp3 target from the current title field, and this writes that file's
     * base name back into the field and into title, so the field shows the name the output path
     * uses.
     */
    public void updateTitleFromFile(){
        title = FileUtils.stripExtension(new File(outputPath(".mp3")).getName());
        titleField.setText(title);
    }
    /**
     * Spinners start at the static AudioFormats indexes; OK writes the choices back into those
     * statics, so they stay in effect for later conversions until onCreate resets them.
     */
    public void showAdvanceDialog()
    {
        View view = getLayoutInflater().inflate(R.layout.dialog_covert_advance,null);
        final Spinner frequencySpinner = view.findViewById(R.id.sp_frequency);
        final Spinner channelSpinner = view.findViewById(R.id.sp_channel);
        final Spinner bitrateSpinner = view.findViewById(R.id.sp_bitrate);

        // Each adapter here overrides only getView, which colors the closed spinner's text with
        // the theme color.
        ArrayAdapter frequencyAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.simple_dropdown_item_1line,
                android.R.id.text1,AudioFormats.sampleRateNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }
        };
        frequencySpinner.setAdapter(frequencyAdapter);
        ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.simple_dropdown_item_1line,
                android.R.id.text1,AudioFormats.channelModeNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }
        };

        channelSpinner.setAdapter(channelAdapter);
        ArrayAdapter<String> bitrateAdapter=new ArrayAdapter<String>(getApplicationContext(),R.layout.simple_dropdown_item_1line,
                android.R.id.text1, AudioFormats.bitrateNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }
        };
        bitrateSpinner.setAdapter(bitrateAdapter);
        channelSpinner.setSelection(AudioFormats.channelIndex);
        frequencySpinner.setSelection(AudioFormats.sampleRateIndex);
        bitrateSpinner.setSelection(AudioFormats.bitrateIndex);

        final AlertDialog advanceDialog = new AlertDialog.Builder(VideoMp3ConvertActivity.this)
                .setTitle(R.string.dialog_title_advance)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AudioFormats.bitrateIndex = bitrateSpinner.getSelectedItemPosition();
                        AudioFormats.sampleRateIndex = frequencySpinner.getSelectedItemPosition();
                        AudioFormats.channelIndex = channelSpinner.getSelectedItemPosition();
                        // Worked case: a table value of 128 and durationMs 180500 give 180 whole
                        // seconds, so the estimate is 128*180/8*1000 = 2,880,000.
                        int bitRate = AudioFormats.bitrates[AudioFormats.bitrateIndex];
                        long duration = durationMs/1000 ;
                        expectedSize =  bitRate*duration/8L *1000 ;
                        Log.e("expected filesize"+expectedSize,bitRate+" "+duration);

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restore default sample rate, channel and bitrate selections
                        AudioFormats.sampleRateIndex = 3;
                        AudioFormats.channelIndex = 0;
                        AudioFormats.bitrateIndex = 1;
                    }
                })
                .create();
        // The window background is set to the theme color before the dialog is shown, and both
        // steps are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                advanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
                advanceDialog.show();
            }
        });
    }
    /**
     * Format position 0 selects the layout with cover controls. Genre labels come from string
     * resources for display, while AudioFormats.genreNames at the same index holds the value
     * stored in metadata.
     */
    public void showEditTagDialog()
    {
        boolean isMp3 = formatSpinner.getSelectedItemPosition() == 0;
        int resourceId = isMp3?R.layout.dialod_edit_tag2: R.layout.dialod_edit_tag;
        View view= getLayoutInflater().inflate(resourceId, null);
        final EditText titleText = view.findViewById(R.id.et_title);
        final EditText artistText = view.findViewById(R.id.et_artist);
        final EditText albumText= view.findViewById(R.id.et_album);
        final Spinner genreSpinner = view.findViewById(R.id.sp_genre);
        String[]genreNames = new String[AudioFormats.genreResIds.length];
        int i=0;
        for (int res: AudioFormats.genreResIds)
        {
            genreNames[i++] = getString(res);
        }

        if (isMp3)
        {
            // A cover picked earlier puts the dialog back into the state that shows a cover.
            if(coverFile != null)
                addCover = true;

            final View addCoverBtn = view.findViewById(R.id.ib_add_cover);
            final View delCoverBtn = view.findViewById(R.id.ib_delete_cover);
            final View editCoverBtn = view.findViewById(R.id.ib_edit_cover);
            final ImageView coverView = view.findViewById(R.id.im_cover);

            if(addCover){
                coverView.setVisibility(View.VISIBLE);
                delCoverBtn.setVisibility(View.VISIBLE);
                editCoverBtn.setVisibility(View.VISIBLE);
                addCoverBtn.setVisibility(View.GONE);
            }
            else {
                coverView.setVisibility(View.GONE);
                delCoverBtn.setVisibility(View.GONE);
                editCoverBtn.setVisibility(View.GONE);
                addCoverBtn.setVisibility(View.VISIBLE);
            }
            // Adding and editing both start the same image picker; its result goes through
            // onActivityResult to startCrop and then to onCropResult.
            addCoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crop.pickImage(VideoMp3ConvertActivity.this);
                }
            });
            // Clearing coverFile and addCover makes startConvert leave out the coverArt argument.
            delCoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverFile = null;
                    addCover=false;
                    coverView.setVisibility(View.GONE);
                    delCoverBtn.setVisibility(View.GONE);
                    editCoverBtn.setVisibility(View.GONE);
                    addCoverBtn.setVisibility(View.VISIBLE);
                }
            });
            // With no custom cover, the preview comes from a URI built from
            // VideoRequestHandler.SCHEME and the input path.
            if(coverFile != null)
                Picasso.with(getApplicationContext()).load(coverFile).fit().into(coverView);
            else
                Picasso.with(getApplicationContext()).load(VideoRequestHandler.SCHEME + ":" + inputPath).into(coverView);
            editCoverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crop.pickImage(VideoMp3ConvertActivity.this);
                }
            });
        }
        // Unlike the other adapters, this one also colors the drop-down rows, because it sets its
        // own drop-down layout.
        ArrayAdapter genreAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.simple_dropdown_item_1line,
                android.R.id.text1,genreNames)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v =super.getDropDownView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }
        };
        genreAdapter.setDropDownViewResource(R.layout.simple_dropdown_item_1line);
        genreSpinner.setAdapter(genreAdapter);

        // metadata is emptied after OK unless VideoApp.debugEnabled is set, and it is also emptied
        // on cancel, so earlier tags are filled in here only in debug mode.
        if(metadata.size() > 0) {
            titleText.setText(metadata.get("title"));
            artistText.setText(metadata.get("author"));
            albumText.setText(metadata.get("album"));
            int index = 0;

            String genreName = metadata.get("genre");
            if(genreName != null ){
                // Index 0 means no genre, so the search starts at 1. A name with no match runs the
                // loop to the array length and selects 0.
                for(index = 1; index < AudioFormats.genreResIds.length; index++)
                    if(AudioFormats.genreNames[index].equals(genreName))
                        break;
                if(index < AudioFormats.genreResIds.length)
                    genreSpinner.setSelection(index);
                else
                    genreSpinner.setSelection(0);
            }
            else
                genreSpinner.setSelection(0);

        }
        // Only fields that are not empty overwrite earlier values; a genre is stored only for
        // positions above 0.
        final AlertDialog title_dialog = new AlertDialog.Builder(VideoMp3ConvertActivity.this)
            .setTitle(R.string.dialog_title_tag)
            .setView(view)
            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = textOrNull(titleText);
                    if(text != null) {
                        // The title field on screen is not updated here; startConvert reads
                        // titleField, not this value.
                        title = text;
                        metadata.put("title", title);
                    }

                    text = textOrNull(artistText);
                    if(text != null)
                        metadata.put("author",text);
                    text = textOrNull(albumText);
                    if(text != null)
                        metadata.put("album",text);
                    int genrePos = genreSpinner.getSelectedItemPosition();
                    if(genrePos > 0)
                        metadata.put("genre",AudioFormats.genreNames[genrePos]);
                    // When debug is off, any collected tags are discarded and RatingPrompter shows
                    // its dialog, so tags reach the task only in debug mode.
                    if(!VideoApp.debugEnabled &&  metadata.size() > 0) {
                        metadata.clear();
                        RatingPrompter prompter = new RatingPrompter(VideoMp3ConvertActivity.this);
                        prompter.showProDialogAt(1);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel discards every stored tag, including ones saved by an earlier OK.
                    metadata.clear();
                }
            })
            .create();
        // Only the MP3 dialog is registered, because only its layout has the cover controls that
        // onCropResult changes.
        if(isMp3){
            editDialog = title_dialog;
            editDialogView = view;
        }
        else {
            editDialog = null;
            editDialogView = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                title_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
                title_dialog.show();
            }
        });
    }

    private void showNoAudioError() {
        AlertDialog dialog = new AlertDialog.Builder(VideoMp3ConvertActivity.this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(getString(R.string.no_audio_error_message))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        dialog.show();
    }
    /**
     * The play icon is shown while paused and hidden while playing. The paused flag behind
     * isPaused is not changed here.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setVisibility(View.VISIBLE);
            videoView.pause();
        } else {
            playIcon.setVisibility(View.GONE);
            videoView.start();
        }
    }
    /**
     * resultCode 0 is success. Success refreshes the title field and offers to open AudioPlayer on
     * the output with request code 34; any other code shows the failure dialog.
     */
    private void onConvertFinished(int resultCode, final String output, long startTime)
    {
        progressDialog.dismiss();
        AlertDialog alertDialog;
        if (resultCode == 0) {
            updateTitleFromFile();
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_success)
                    .setMessage(getString(R.string.save_success_convert))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The result for request 34 lands in the last branch of
                            // onActivityResult, which refreshes the title when a converted file
                            // already exists.
                            startActivityForResult(new Intent(VideoMp3ConvertActivity.this, AudioPlayer.class).
                                    putExtra("is_video", false)
                                    .putExtra("result_file", output), 34);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        } else {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
        }
        alertDialog.show();
    }

    public final Object callback = new Object() {
        @SuppressWarnings("unused")
        @OnSuccess(AudioConvertTask.class)
        public void onSuccess(@Param("resultCode") int resultCode, @Param("output") String output,@Param("startTime") long startTime) {
            onConvertFinished(resultCode,output,startTime);
            // Enables the save button again; startConvert disabled it.
            findViewById(R.id.action_save).setEnabled(true);
        }
        @SuppressWarnings("unused")
        @OnProgress(AudioConvertTask.class)
        public void onProgress(@Param("com.telly.groundy.key.PROGRESS") int progress,@Param("_message") String message) {
            // Updates that arrive after the dialog was dismissed are dropped, for example once the
            // task has been sent to the background.
            if(progressDialog == null || !progressDialog.isShowing())
                return ;
            // A progress of -1 carries only a new message and no numeric progress.
            if(progress ==-1)
                progressDialog.setMessage(message);
            else {
               progressDialog.setProgressWithText(progress, message);
            }
        }

        @SuppressWarnings("unused")
        @OnFailure(AudioConvertTask.class)
        public void onFailure(@Param("com.telly.groundy.key.ERROR") String error) {
            // Like onSuccess, this enables save again, and it dismisses the dialog only if it is
            // still showing.
            findViewById(R.id.action_save).setEnabled(true);
            if(progressDialog!=null&&progressDialog.isShowing())progressDialog.dismiss();
            AlertDialog alertDialog = new AlertDialog.Builder(VideoMp3ConvertActivity.this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
            alertDialog.show();
        }
    };
    /**
     * Does nothing unless FileUtils.canStartConversion allows it. Picks progress mode 1 with a max
     * of expectedSize/1000 when a size estimate exists, and mode 0 when it does not.
     */
    private void onSaveClicked() {
        playIcon.setVisibility(View.VISIBLE);
        progressDialog.setMode(0);
        if (FileUtils.canStartConversion(this)) {
            int selectedPos = formatSpinner.getSelectedItemPosition();
            if( selectedPos == 0 )
            {
               // Worked case: a table value of 128 and durationMs 180000 give 128*180/8*1024 =
               // 2,949,120 bytes and a max of 2949. A clip under one second gives 0, which selects
               // mode 0.
               int bitrate = AudioFormats.bitrates[AudioFormats.bitrateIndex];
               // estimated output size in bytes from bitrate and duration
               expectedSize =  bitrate*(durationMs/1000) /8*1024 ;
                if(expectedSize <=1024) {
                    progressDialog.setMode(0);
                }
                else {
                    Log.e("expected filesize"+expectedSize,bitrate+" "+durationMs);
                    progressDialog.setMode(1);
                    progressDialog.setProgressSafe(0);
                    progressDialog.setMax((int) (expectedSize / 1000));
                }
            }
            else if (audioBitrate > 0) {

                int bitrate =  audioBitrate;
                expectedSize =  bitrate*(durationMs/1000) /8*1024 ;
                Log.e("expected filesize"+expectedSize,bitrate+" "+durationMs);
                progressDialog.setMode(1);
                progressDialog.setProgressSafe(0);
                progressDialog.setMax((int) (expectedSize / 1000));

            }
            else{
                progressDialog.setMode(0);
            }
            // Any estimate below 2000 falls back to mode 0, whichever branch produced it.
            if(expectedSize <2000)
                progressDialog.setMode(0);

            // The preview is paused so it does not play while the conversion runs.
            if (videoView.isPlaying()) {
                videoView.pause();
                playIcon.setVisibility(View.VISIBLE);
            }
            progressDialog.show();
            startConvert();
        }
    }
    /**
     * Fits the video inside surfaceLayout while keeping its aspect ratio. Example: 1920x1080
     * (1.78) in a 1080x1200 area (0.9) is wider, so it becomes 1080 wide and 1080/1.78 = 607 high,
     * centered.
     */
    private void layoutVideo(MediaPlayer mediaPlayer) {
        float videoRatio = (float) mediaPlayer.getVideoWidth() / (float)mediaPlayer.getVideoHeight();
        int screenWidth = surfaceLayout.getWidth();
        int screenHeight = surfaceLayout.getHeight();
        float screenRatio = (float) screenWidth / (float) screenHeight;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        if (videoRatio > screenRatio) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoRatio);
        } else {
            lp.width = (int) (videoRatio * (float) screenHeight);
            lp.height = screenHeight;
        }

        // The player's duration is used only if neither the intent nor the retriever supplied one.
        if(durationMs == 0)
            durationMs = mediaPlayer.getDuration();

        videoView.setLayoutParams(lp);
        playIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Requests a square crop into the fixed cache file "cropped"; the result returns as
     * Crop.REQUEST_CROP.
     */
    private void startCrop(Uri source) {
        File output = new File(getCacheDir(), "cropped");
        Crop.of(source, Uri.fromFile(output)).asSquare().start(this);
    }

    /**
     * Packs the task arguments: the format index picks the extension from AudioFormats.extensions,
     * and metadata is passed under both "meta" and "HashMap". Must run after
     * progressDialog.setMax, because the current max is sent as "max".
     */
    private void startConvert() {

        title =  titleField.getText().toString();
        int output_index = formatSpinner.getSelectedItemPosition();
        String output = outputPath("."+AudioFormats.extensions[output_index]);

        Groundy groundy = Groundy.create(AudioConvertTask.class)
                .callback(callback)
                .arg("title",title )
                .arg("duration",durationMs)
                .arg("selectedPos",output_index)
                .arg("expectedSize",expectedSize)
                .arg("max",progressDialog.getMax())
                .arg("addCover",addCover)
                .arg("input",inputPath)
                .arg("meta",metadata)
                .arg("HashMap",metadata)
                .arg("output", output);
        if(coverFile != null && output_index == 0 && addCover)
            groundy.arg("coverArt",coverFile.getAbsolutePath());

        // Callbacks are tied to this activity. taskHandler is kept so the dialog button can push
        // the task to the background and onDestroy can clear the callbacks.
        taskHandler = groundy.queueUsing(this);
        findViewById(R.id.action_save).setEnabled(false);
    }
    /**
     * The playback overrides below return neutral values while videoView is null.
     */
    @Override
    public int getDuration() {
        return videoView != null ? videoView.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * paused is set only here and cleared only in start, so isPaused does not track play and pause
     * done through togglePlayback.
     */
    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
            paused = true;
        }
    }
    /**
     * Tag map with the keys title, author, album and genre; filled by the tag dialog and sent to
     * the task.
     */
    private  HashMap<String, String> metadata = new HashMap<>();
    @Override
    public void seekTo(int pos) {
        if (videoView != null)
            videoView.seekTo(pos);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
    boolean paused = false;

    /**
     * Full screen is not supported: the setter does nothing and isFullScreen always returns false.
     */
    @Override
    public void setFullScreen(boolean fullScreen) {
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void start() {
        if (videoView != null) {
            videoView.start();
            playIcon.setVisibility(View.GONE);
            paused=false;
        }
    }
    @Override
    public boolean isLooping() {
        return false;
    }
    @Override
    public int getBufferPercentage() {
        return videoView != null ? videoView.getBufferPercentage() : 0;
    }

    /**
     * Pauses playback when the activity leaves the foreground and updates the controller's
     * play/pause button to match.
     */
    @Override
    protected void onPause() {
        if (videoController != null && isPlaying()) {
            pause();
            videoController.updatePausePlay();
        }
        super.onPause();
    }

    /**
     * Sets up the views, the format spinner, the video controller and the progress dialog. Loading
     * the input and wiring the save button happen in permissionGranted, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_convert);

        videoView = findViewById(R.id.video_loader);
        surfaceLayout = findViewById(R.id.layout_surface_view);
        playIcon = findViewById(R.id.icon_video_play);

        formatSpinner = findViewById(R.id.sp_format);
        advanceView = findViewById(R.id.action_advance);
        ArrayAdapter formatAdapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.simple_dropdown_item_1line,
                android.R.id.text1,AudioFormats.codecNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if(v!=null && v instanceof TextView)
                    ((TextView) v).setTextColor(textColor);
                return v;
            }
        };
        formatSpinner.setAdapter(formatAdapter);

        VideoController.Builder videoControllerBuilder = new VideoController.Builder(this,this);
        videoControllerBuilder.setPauseIcon(R.drawable.ic_media_pause);
        videoControllerBuilder.setPlayIcon(R.drawable.ic_media_play);
        videoController = videoControllerBuilder.build(surfaceLayout);

        // The advanced option starts disabled; the format listener enables it for every position
        // except 1.
        advanceView.setEnabled(false);
        advanceView.setTextColor(dimColor);
        final int accentColor = ThemeHelper.getAccentColor(this);

        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                advanceView.setEnabled(position !=1);
                advanceView.setTextColor(position !=1?accentColor:dimColor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        advanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvanceDialog();

            }
        });

        progressDialog = new ProgressAlertDialog(this);
        progressDialog.setMode(0);
        progressDialog.setMessage(getString(R.string.progress_dialog_saving));
        progressDialog.setCancelable(false);
        // The dialog button hides the dialog and sends the task to the background. After that,
        // onProgress ignores further updates because the dialog is no longer showing.
        progressDialog.setOnButtonClickListener(new ProgressAlertDialog.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                if(taskHandler != null)
                    taskHandler.pushtoBackground(getApplicationContext(), true);
            }
        });


        titleField = findViewById(R.id.title_audio_cutter);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        findViewById(R.id.action_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditTagDialog();
            }
        });
        checkStoragePermission();
        // Resets the shared audio options to the same defaults that the advanced dialog's cancel
        // restores, each time the activity is created.
        AudioFormats.sampleRateIndex = 3;
        AudioFormats.channelIndex = 0;
        AudioFormats.bitrateIndex = 1;
    }

    @Override
    protected void permissionDenied() {
        onBackPressed();
    }

    /**
     * Leaves the screen when no input path can be resolved. Otherwise it reads the media facts
     * first, then sets up the preview, so the no-audio warning appears last.
     */
    @Override
    protected void permissionGranted() {
        inputPath = FilePicker.getInputPath(this);
        if (inputPath == null) {
            onBackPressed();
            return;
        }

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });

        // Any nonzero duration reported by the retriever replaces this extra.
        if (getIntent().hasExtra("duration"))
            durationMs = getIntent().getExtras().getLong("duration");

        MediaMetadataRetriever extractor = new MediaMetadataRetriever();
        try {
            extractor.setDataSource(inputPath);
            // A missing duration makes parseLong throw. The catch then skips the audio and title
            // reads, so hasAudio keeps its current value and title stays null.
            long duration = Long.parseLong(extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (duration != 0 && (durationMs == 0 || duration != durationMs))
                durationMs = duration;

            String hasAudioTag = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            if (hasAudioTag != null)
                hasAudio = hasAudioTag.equalsIgnoreCase("Yes");

            title = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released on every path, also when the duration is missing.
            try {
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            // A negative result means no audio track. An exception sets 0 (unknown) and leaves
            // hasAudio unchanged.
            audioBitrate = Incredibletool.getAudioBitrate(inputPath);
            if(audioBitrate <0)
                hasAudio = false;
            System.out.println("audioBitrate"+audioBitrate);

        }catch(Exception e)
        {
            audioBitrate = 0;
            e.printStackTrace();
        }
        
        // Falls back to the input file name without its extension.
        if (title == null)
            title = FileUtils.stripExtension(new File(inputPath).getName());

        // getConvertName derives the display name from title, and updateTitleFromFile then
        // replaces it with the base name of the resolved .mp3 output path.
        titleField.setText(FileUtils.getConvertName(title));
        updateTitleFromFile();

        // Returning false lets VideoView fall back to its default error handling.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                return false;
            }
        });
        // Layout waits for onPrepared because the video's size is known only once the player is
        // prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                layoutVideo(mp);
                videoController.show();
            }
        });
        videoView.setVideoURI(Uri.fromFile(new File(inputPath)));
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // Returns false so the touch is not consumed and the event keeps going after the toggle.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                togglePlayback();
                return false;
            }
        });

        if (!hasAudio) showNoAudioError();
    }
    /**
     * Routes a picked image to cropping and a finished crop to onCropResult; every other request,
     * including 34 from the player, refreshes the title.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            startCrop(intent.getData());
        }
        else if(requestCode == Crop.REQUEST_CROP){
            onCropResult(resultCode,intent);
        }else{
            // The title field is refreshed only when a converted .mp3 or .m4a with this name
            // already exists.
            if(FileUtils.isConvertedExists(FileUtils.getConvertName(title),".mp3") ||
                    FileUtils.isConvertedExists(FileUtils.getConvertName(title),".m4a")){
                updateTitleFromFile();
            }
        }
    }
    /**
     * When the activity was not started with a result_file extra, MainActivity is brought forward
     * with FLAG_ACTIVITY_CLEAR_TOP before this activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (!getIntent().hasExtra("result_file"))
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.onBackPressed();
    }
    /**
     * Clears the callbacks so a task that is still running does not call back into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (taskHandler != null) {
            taskHandler.clearCallbacks();
        }
        super.onDestroy();
    }
    /**
     * Reads the title from the text field; the local variable shadows the title field.
     * FileUtils.getConvertedFile turns the input file, that title and the extension into the
     * output path.
     */
    public String outputPath(String extension) {
        String title = titleField.getText().toString();
        File input_file = new File(inputPath);
        File output_file = FileUtils.getConvertedFile(input_file, title, extension);
        return output_file.getAbsolutePath();
    }
}
