/*
 * Shows one page of converted output files, taken from the media directory for mediaType.
 * mediaType comes from the "_position" argument: 0 means video, and any other value is treated as
 * audio. onCreateView builds the adapter and calls reloadItems, which clears the list and scans
 * the directory on a TaskRunner task. The scan's results are then handed to TaskScheduler to
 * update the views. Each row shows the name, size and duration, plus a Picasso thumbnail for
 * videos. Tapping a row opens the player screen, and a popup menu offers open, delete, share and
 * open-with. A successful delete triggers a reload.
 */
package incredible.apps.mp3videoconverter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import incredible.apps.mp3videoconverter.media.FileUtils;
import incredible.apps.mp3videoconverter.media.MediaLibrary;
import incredible.apps.mp3videoconverter.media.MediaLibrary.MediaItem;
import incredible.apps.mp3videoconverter.media.TaskRunner;
import incredible.apps.mp3videoconverter.media.TaskScheduler;
import incredible.apps.mp3videoconverter.media.ThemeHelper;
import incredible.apps.mp3videoconverter.media.VideoRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OutputFragment extends Fragment {

  private ListView listView;
  protected ItemAdapter<MediaItem> adapter;

  private int mediaType = 0;


  public static OutputFragment newInstance(int position) {
    OutputFragment fragment = new OutputFragment();
    Bundle bundle = new Bundle();
    // onCreateView reads this value back as mediaType.
    bundle.putInt("_position", position);
    fragment.setArguments(bundle);
    return fragment;
  }


  private ItemAdapter<MediaItem> createAdapter() {
    return new ItemAdapter<MediaItem>(getActivity(), R.layout.adapter_output) {
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        // super.getView only inflates or reuses the row. The binding below, listeners included, is
        // redone on every call, so a reused row always acts on its current item and position.
        View convert = super.getView(position, convertView, parent);
        final MediaItem item = getItem(position);
        TextView titleText = convert.findViewById(R.id.title);
        titleText.setText(item.displayName);

        TextView sizeText = convert.findViewById(R.id.size);
        sizeText.setText(item.sizeText);

        TextView durationText = convert.findViewById(R.id.duration);
        durationText.setText(item.durationText);

        ImageButton moreBtn = convert.findViewById(R.id.btn_more);
        moreBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showItemMenu(item, view, position);
          }
        });
        convert.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openItem(position);
          }
        });
        // Thumbnails load only for videos. Inside this branch mediaType is 0, so both the
        // placeholder and the error image resolve to video_thumb.
        if (mediaType == 0) {
          String requestThumb = VideoRequestHandler.SCHEME + ":" + item.path;
          Picasso.with(getActivity().getApplicationContext()).load(requestThumb)
                  .fit()
                  .placeholder(mediaType == 0 ? R.drawable.video_thumb : R.drawable.mp3)
                  .error(mediaType == 0 ? R.drawable.video_thumb : R.drawable.mp3)
                  .into((ImageView) convert.findViewById(R.id.output_thumb));
        }
        return convert;
      }
    };
  }


  public void reloadItems() {
    // Clearing first removes the old rows at once; the list is refilled only when the background
    // scan finishes.
    this.adapter.clear();
    TaskRunner.execute(new TaskRunner.AlbumLoadTask("", 0L, "") {
      @Override
      public void execute() {
        final List<MediaItem> metadata = loadOutputs();
        // The scan results go to TaskScheduler with no delay, and the view updates are made from
        // there rather than from inside the loading task.
        TaskScheduler.postDelayed("", new Runnable() {
          @Override
          public void run() {
            // The page's view may be gone by now, when the user left or swiped away.
            if (getView() == null) return;
            getView().findViewById(R.id.loading_progress).setVisibility(View.GONE);
            // An empty result shows the empty text instead of adding rows. notifyDataSetChanged
            // runs in both cases so the list redraws after the earlier clear.
            if (metadata.size() == 0) {
              getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
            } else {
              adapter.addItems(metadata);
            }
            adapter.notifyDataSetChanged();
          }
        },0L);
      }
    });
  }


  protected List<MediaItem> loadOutputs() {
    List<MediaItem> mediaItems = new ArrayList<>();
    // Each file in the directory is looked up in MediaLibrary by its absolute path. If no entry is
    // found, createVideoItem builds one from the file. Files for which both calls return null are
    // left out of the list.
    File[] targets = FileUtils.getMediaDirectory(mediaType).listFiles();
    for (File file : targets) {
      MediaItem item = MediaLibrary.findVideoByPath(getActivity().getApplicationContext(), file.getAbsolutePath());
      if (item == null) {
        item = MediaLibrary.createVideoItem(getActivity().getApplicationContext(), file);
      }
      if (item != null) {
        mediaItems.add(item);
      }
    }
    return mediaItems;
  }


  protected void openItem(int pos) {
    // Videos open ResultActivity with is_video true, and audio opens AudioPlayer. Both receive the
    // file path as the "result_file" extra.
    startActivity((mediaType == 0 ? new Intent(getActivity(), ResultActivity.class).putExtra("is_video", mediaType == 0) : new Intent(getActivity(), AudioPlayer.class)).putExtra("result_file", adapter.getItem(pos).path));
  }


  public void showItemMenu(final MediaItem item, View view, final int pos) {
    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
    popupMenu.getMenuInflater().inflate(R.menu.menu_option, popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
          case R.id.menu_open:
            openItem(pos);
            break;
          case R.id.menu_open_delete:
            AlertDialog deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_delete).setMessage(R.string.dialog_msg_delete).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                File targetFile = new File(item.path);
                // The list reloads only when the file existed and was really deleted. scanFile
                // lets the media scanner update its record for the removed path first.
                if (targetFile.exists() && targetFile.delete()) {
                  MediaScannerConnection.scanFile(getActivity(), new String[] {targetFile.getAbsolutePath()}, null, null);
                  reloadItems();
                }
              }
            }).setNegativeButton(android.R.string.no, null).create();
            if (deleteDialog.getWindow() != null) {
              deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getBackgroundColor()));
            }
            deleteDialog.show();
            break;
          case R.id.menu_open_share:
            try {
              Intent share = new Intent(Intent.ACTION_SEND);
              // FileUtils.getFileUri supplies the URI, and the read-grant flag lets the receiving
              // app open it. The MIME type follows mediaType.
              Uri uri = FileUtils.getFileUri(getActivity(), new File(item.path));
              share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

              share.setType(mediaType != 0 ? "audio/*" : "video/*");
              share.putExtra(Intent.EXTRA_STREAM, uri);
              startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
            } catch (Exception err) {
            }
            break;
          case R.id.menu_open_with:
            try {
              Uri uri = FileUtils.getFileUri(getActivity(), new File(item.path));
              Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
              viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              viewIntent.setDataAndType(uri, mediaType != 0 ? "audio/*" : "video/*");
              startActivity(Intent.createChooser(viewIntent, getResources().getString(R.string.open_with)));
            } catch (Exception err) {
            }
            break;
        }
        // Returning true marks every menu click as handled.
        return true;
      }
    });
    popupMenu.show();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View view = inflater.inflate(R.layout.fragment_output, container, false);
    // mediaType is read before createAdapter and reloadItems run, because the thumbnails, the
    // directory and the intents all depend on it.
    mediaType = getArguments().getInt("_position");
    listView = view.findViewById(R.id.listview);
    adapter = createAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openItem(position);
      }
    });
    reloadItems();
    return view;
  }

}
