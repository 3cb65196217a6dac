/*
 * Lists the videos of one media bucket and hands the chosen one on. loadItems queries MediaLibrary
 * by the bucket id extra, and the adapter fills each row with name, duration and a thumbnail. A
 * tap opens the trimmer or the converter with the file's path and duration. The title extra is
 * applied before the base class builds its layout.
 */
package incredible.apps.mp3videoconverter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import incredible.apps.mp3videoconverter.media.MediaLibrary;
import incredible.apps.mp3videoconverter.media.MediaLibrary.MediaItem;
import incredible.apps.mp3videoconverter.media.VideoRequestHandler;

/**
 * All videos of one folder. SectionAdapter opens it with the folder's bucket id ("_id"), name
 * ("_title") and the picker's action ("_action").
 */
public class FileListActivity extends ItemListActivity<MediaItem> {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate, which shows getTitle() in the layout.
    setTitle(getIntent().getStringExtra("_title"));
    super.onCreate(savedInstanceState);
  }


  @Override
  protected ItemAdapter<MediaItem> createAdapter() {
    return new ItemAdapter<MediaItem>(this, R.layout.item_file) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // Starts from the row the base adapter returns and only fills in its fields.
        View convert = super.getView(position, convertView, parent);
        MediaItem item = getItem(position);
        ((TextView) convert.findViewById(R.id.txtTitle)).setText(item.displayName);
        ((TextView) convert.findViewById(R.id.txtDuration)).setText(item.durationText);
        // Picasso loads the thumbnail through the VideoRequestHandler scheme, sized to the
        // ImageView, and shows video_thumb while loading and if loading fails.
        Picasso.with(getApplicationContext()).load(VideoRequestHandler.SCHEME + ":" + item.path)
            .placeholder(R.drawable.video_thumb)
            .fit()
            .error(R.drawable.video_thumb)
            .into((ImageView) convert.findViewById(R.id.ivThumb));
        return convert;
      }
    };
  }


  @Override
  protected List<MediaItem> loadItems() {
    // A missing id extra queries bucket 0.
    return MediaLibrary.getInstance().queryVideosInBucket(getApplicationContext(), getIntent().getLongExtra("_id", 0));
  }


  @Override
  protected void onItemSelected(MediaItem item) {
    // Action 13 opens the trimmer, any other action the converter, as adapter.ItemAdapter does.
    Class<?> target = getIntent().getIntExtra("_action", 12) == 13 ? TrimVideoActivity.class : VideoMp3ConvertActivity.class;
    startActivity(new Intent(this, target).putExtra("result_file", item.path).putExtra("duration", item.duration));
  }

}
