/*
 * Lists the videos of one album as rows with a title, duration and thumbnail, or as a single
 * placeholder row with a message when the album has none. View type 2 marks a video row and 1 the
 * placeholder, and both onCreateViewHolder and onBindViewHolder branch on it. Tapping a video
 * starts another screen with the video's path and duration; which screen depends on the action
 * number the hosting Activity was opened with.
 */
package incredible.apps.mp3videoconverter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.TrimVideoActivity;
import incredible.apps.mp3videoconverter.VideoMp3ConvertActivity;
import incredible.apps.mp3videoconverter.media.MediaLibrary;
import incredible.apps.mp3videoconverter.media.VideoRequestHandler;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.EmptyViewHolder> {
    private final List<MediaLibrary.MediaItem> items;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Read once from the host Activity's "_action" extra, defaulting to 12 when it is absent.
     */
    private final int actionType;
    /**
     * String resource shown in the placeholder row.
     */
    private int emptyTextRes = R.string.no_output;

    ItemAdapter(Activity activity, List<MediaLibrary.MediaItem> items) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.items = items;
        this.actionType = activity.getIntent().getIntExtra("_action", 12);
    }

    @Override
    public void onBindViewHolder(@NonNull EmptyViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            final MediaLibrary.MediaItem item = items.get(position);
            videoHolder.titleView.setText(item.displayName);
            videoHolder.durationView.setText(item.durationText);

            // The thumbnail is requested by a URI made of VideoRequestHandler.SCHEME, a colon and
            // the file path. The same drawable serves as placeholder and error image, and fit
            // sizes the bitmap to the ImageView.
            Picasso.with(this.activity.getApplicationContext()).load(VideoRequestHandler.SCHEME + ":" + item.path)
                    .placeholder(R.drawable.video_thumb)
                    .fit()
                    .error(R.drawable.video_thumb)
                    .into(videoHolder.thumbView);

            // item is final and captured on each bind, so a recycled row opens the item it was
            // last bound to.
            videoHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action 13 opens the trimmer, any other action the converter.
                    if (actionType == 13) {
                        activity.startActivity(new Intent(activity, TrimVideoActivity.class)
                                .putExtra("result_file", item.path)
                                .putExtra("duration", item.duration));
                    } else {
                        activity.startActivity(new Intent(activity, VideoMp3ConvertActivity.class)
                                .putExtra("result_file", item.path)
                                .putExtra("duration", item.duration));
                    }
                }
            });

        } else {
            // Placeholder row: the message is set only if the inflated view has an empty_text
            // view.
            if (holder.itemView.findViewById(R.id.empty_text) != null) {
                ((TextView) holder.itemView.findViewById(R.id.empty_text)).setText(emptyTextRes);
            }
        }
    }

    @NonNull
    @Override
    public EmptyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns 2 when the list has items; any other type gets the placeholder
        // layout.
        if (viewType == 2) {
            return new VideoViewHolder(inflater.inflate(R.layout.item_horizontal, parent, false));
        } else {
            return new EmptyViewHolder(inflater.inflate(R.layout.item_empty, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row so that the placeholder is drawn: 0 items gives a
        // count of 1, and 4 items gives 4.
        return items.size() > 0 ? items.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, so all rows share one type.
        return items.size() > 0 ? 2 : 1;
    }

    /**
     * Base holder that also serves as the placeholder row; VideoViewHolder extends it so the
     * adapter can use a single holder type parameter.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class VideoViewHolder extends EmptyViewHolder {
        final TextView durationView;
        final ImageView thumbView;
        final TextView titleView;

        VideoViewHolder(View itemView) {
            super(itemView);
            durationView = itemView.findViewById(R.id.txtDuration);
            thumbView = itemView.findViewById(R.id.ivThumb);
            titleView = itemView.findViewById(R.id.txtTitle);
        }
    }
}
