/*
 * Provides a generic list adapter that keeps its own list of items and inflates the same row
 * layout for every position. getView only inflates or reuses the row, so subclasses override it to
 * fill in the data. clear notifies the list itself, but addItems does not, so callers must call
 * notifyDataSetChanged after adding.
 */
package incredible.apps.mp3videoconverter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter<T> extends BaseAdapter {

  private final List<T> items = new ArrayList<>();
  private final LayoutInflater inflater;
  private int layoutRes;

  private static class ViewHolder {

    final View view;

    ViewHolder(View view) {
      this.view = view;
    }

  }


  public ItemAdapter(Activity activity, int resId) {
    this.layoutRes = resId;
    this.inflater = activity.getLayoutInflater();
  }


  /**
   * No notification is sent here; callers such as ItemListActivity and OutputFragment call
   * notifyDataSetChanged afterwards.
   */
  public void addItems(List<T> items) {
    this.items.addAll(items);
  }


  public void clear() {
    this.items.clear();
    this.notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    return this.items.size();
  }


  @Override
  public T getItem(int position) {
    return this.items.get(position);
  }


  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder(this.inflater.inflate(this.layoutRes, parent, false));
      convertView = viewHolder.view;
      // The holder is stored in the view's tag, and a recycled convertView gets it back there
      // instead of being inflated again.
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    return convertView;
  }

}
