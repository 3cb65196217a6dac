/*
 * Provides an abstract full-screen list whose subclasses supply the adapter, the items and the
 * reaction to a selection. onCreate sets up the activity_listview layout, the title and a back
 * button that finishes with RESULT_CANCELED. It then runs loadItems on a TaskRunner task and uses
 * runOnUiThread to hand the results to the adapter. Once the results arrive, the loading spinner
 * is hidden, and the empty text is shown when there are no items. onDestroy asks TaskRunner to
 * cancel its pending work.
 */
package incredible.apps.mp3videoconverter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import incredible.apps.mp3videoconverter.media.TaskRunner;

public abstract class ItemListActivity<T> extends BaseActivity {

  protected ItemAdapter<T> adapter;


  protected abstract ItemAdapter<T> createAdapter();


  protected abstract List<T> loadItems();


  protected abstract void onItemSelected(T item);


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_listview);
    final ListView listView = findViewById(R.id.listview);
    TextView title = findViewById(R.id.title_list);
    title.setText(getTitle());
    findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    adapter = this.createAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the loading spinner is still visible, so onItemSelected only sees
        // items after loading has finished.
        if (findViewById(R.id.loading_progress).getVisibility() != View.VISIBLE) {
          onItemSelected(adapter.getItem(position));
        }
      }
    });

    TaskRunner.execute(new TaskRunner.AlbumLoadTask("", 0L, "") {
      @Override
      public void execute() {
        // loadItems runs inside the task rather than on the UI thread; only the view updates below
        // are posted back to the UI thread.
        final List<T> metadata = loadItems();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Results that arrive while the activity is finishing are dropped rather than applied
            // to a screen that is going away.
            if (!isFinishing()) {
              adapter.addItems(metadata);
              if (metadata.size() == 0) {
                findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
              }
              findViewById(R.id.loading_progress).setVisibility(View.GONE);
              adapter.notifyDataSetChanged();
            }
          }
        });
      }
    });
  }


  @Override
  protected void onDestroy() {
    // The cancel request comes before super.onDestroy, while the activity is still intact.
    TaskRunner.cancelAll("", true);
    super.onDestroy();
  }

}
