/*
 * Wraps one MediaPlayer for a single audio file and reads the file's tags once. The constructor
 * prepares the player synchronously, then reads title, artist and cover with a
 * MediaMetadataRetriever; the other methods forward straight to the player. After stopPlayback the
 * player must be prepared again before it can start, and after release no other method may be
 * called.
 */
package incredible.apps.mp3videoconverter.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Plays one audio file with a MediaPlayer, prepared on construction, and holds the title, artist
 * and embedded picture of its tags. A file without a title tag is titled by its file name.
 */
public class AudioPlayer2 {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final String title, artist;
    private final Bitmap albumArt;

    public AudioPlayer2(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        // prepare() blocks until the file is ready and throws IOException for an unreadable file;
        // the constructor passes that on before any tags are read.
        mediaPlayer.prepare();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String tag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            title = tag != null ? tag : new File(path).getName();
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            byte[] picture = retriever.getEmbeddedPicture();
            // Artist stays null without a tag; albumArt is null without an embedded picture or
            // when the bytes don't decode.
            albumArt = picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
        } finally {
            // Released in finally so the retriever's resources go even when reading fails.
            retriever.release();
        }
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public void stopPlayback() {
        mediaPlayer.stop();
    }

    public void release() {
        mediaPlayer.release();
    }
}
