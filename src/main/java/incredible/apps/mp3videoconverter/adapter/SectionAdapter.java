/*
 * Shows a vertical list of albums. Each row holds the album name, a horizontal list of its videos
 * driven by an ItemAdapter, and a more button. The caller fills the list through setSections,
 * which copies the albums into the adapter's own list and redraws every row. The more button opens
 * FileListActivity for the album and passes along the action number the host Activity received, so
 * taps there lead to the same target screen.
 */
package incredible.apps.mp3videoconverter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import incredible.apps.mp3videoconverter.FileListActivity;
import incredible.apps.mp3videoconverter.R;
import incredible.apps.mp3videoconverter.media.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {
    private final List<MediaLibrary.Album> sections;
    private final Activity activity;
    public SectionAdapter(Activity activity) {
        this.activity = activity;
        // Starts empty; getItemCount is 0 until setSections is called.
        this.sections = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(@NonNull final SectionViewHolder holder, int position) {
        final MediaLibrary.Album album = sections.get(position);
        final String title = album.name;
        holder.titleView.setText(title);

        // Each bind builds a new ItemAdapter and layout manager for the row's nested list, so a
        // recycled row never shows the previous album's items.
        ItemAdapter itemAdapter = new ItemAdapter(activity, album.items);
        holder.listView.setHasFixedSize(true);
        holder.listView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        holder.listView.setAdapter(itemAdapter);
        // The inner list does not take part in nested scrolling, which leaves vertical scrolling
        // to the outer list.
        ViewCompat.setNestedScrollingEnabled(holder.listView, false);
        // With more than three items the button is shown; otherwise INVISIBLE hides it but keeps
        // its space in the layout.
        holder.moreButton.setVisibility(album.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FileListActivity.class);
                intent.putExtra("_id", album.id);
                intent.putExtra("_title", album.name);
                intent.putExtra("_action", activity.getIntent().getIntExtra("_action", 12));
                // Request code 2 identifies this launch when the host Activity receives the
                // result.
                activity.startActivityForResult(intent, 2);
            }
        });
    }



    @NonNull
    @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_vertical, parent, false);
        return new SectionViewHolder(itemView);
    }


    /**
     * Copies the given albums into the internal list, so later changes to the caller's list aren't
     * seen until the next call. An empty list clears the adapter.
     */
    public void setSections(List<MediaLibrary.Album> folders) {
        sections.clear();
        sections.addAll(folders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }


    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView listView;
        Button moreButton;

        public SectionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
            listView = itemView.findViewById(R.id.rvHorizontal);
            moreButton = itemView.findViewById(R.id.btnMore);
        }
    }
}
