/*
 * Feeds a two-section list of download tasks to a list view. Row 0 is the first tab title, the
 * next rows are the downloading tasks, then comes the second tab title, then the completed tasks.
 * getItem and getItemViewType both compute the position from the downloading-task count, so they
 * always agree on where each header falls. getView creates one of two row layouts, keeps per-row
 * check states in the panel's checkedStates list, and hands task rows to the panel for state
 * binding and icon loading.
 */
package cn.fendedex.gameclient.activityauxiliary;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fendedex.gameclient.R;
import cn.fendedex.gameclient.image.ItemHolder;

/**
 * Reads all of its data from the shared DownloadPanel, so the panel's lists must be changed before
 * the list view is told to refresh.
 */
class HomeDownloadAdapter extends BaseAdapter {

    final DownloadPanel panel;

    HomeDownloadAdapter(DownloadPanel panel) {
        this.panel = panel;
    }

    /**
     * Counts every tab title as a row, so with two titles, 3 downloading tasks and 4 completed
     * tasks there are 9 rows.
     */
    public int getCount() {
        return panel.tabTitles.size()
                + panel.downloadingTasks.size()
                + panel.completedTasks.size();
    }

    /**
     * With 2 downloading tasks, position 0 is title 0 and positions 1 and 2 are tasks 0 and 1.
     * Position 3 gives j = 0, which is title 1, and position 4 gives j = 1, which is completed
     * task 0.
     */
    public Object getItem(int i) {
        if (i < panel.downloadingTasks.size() + 1) {
            if (i == 0) {
                return panel.tabTitles.get(0);
            } else {
                return panel.downloadingTasks.get(i - 1);
            }
        } else {
            int j = i - panel.downloadingTasks.size() - 1;
            if (j == 0) {
                return panel.tabTitles.get(1);
            } else {
                return panel.completedTasks.get(j - 1);
            }
        }
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Type 0 marks the two header rows and type 1 marks task rows. getView and isEnabled depend on
     * this split.
     */
    public int getItemViewType(int i) {
        if (i < panel.downloadingTasks.size() + 1) {
            if (i == 0)
                return 0;
        } else {
            int j = i - panel.downloadingTasks.size() - 1;
            if (j == 0)
                return 0;
        }

        return 1;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null) {
            int type = getItemViewType(i);

            if (type == 0) {
                // The header layout is used as a bare TextView, which the instanceof check below
                // relies on.
                view = panel.activity.getLayoutInflater().inflate(R.layout.home_listview_header, null);
            } else {
                view = panel.activity.getLayoutInflater().inflate(R.layout.home_download_listview_item, null);
                ListItemViews views = new ListItemViews(panel);
                views.checkBox = (CheckBox) view.findViewById(R.id.cbItemId);
                views.icon = (ImageView) view.findViewById(R.id.ivAppIcon);
                views.title = (TextView) view.findViewById(R.id.tvAppName);
                views.subtitle = (TextView) view.findViewById(R.id.tvDownloadProgress);
                views.status = (TextView) view.findViewById(R.id.tvDownloadProgressPercentage);
                views.actionButton = (Button) view.findViewById(R.id.btnItemButton);
                views.progressBar = (ProgressBar) view.findViewById(R.id.pbDownloadProgress);
                views.checkBox.setOnCheckedChangeListener(panel);
                views.actionButton.setOnClickListener(panel);
                view.setTag(views);
            }
        }

        // Grows checkedStates by one entry only when the position equals its size, so an entry
        // exists for a row only once every earlier row has been drawn.
        if (i == panel.checkedStates.size()) {
            panel.checkedStates.add(Boolean.valueOf(false));
        }

        if (view instanceof TextView) {
            ((TextView) view).setText((String) getItem(i));
        } else {
            ItemHolder holder = (ItemHolder) getItem(i);
            ListItemViews views = (ListItemViews) view.getTag();
            // The position and the holder stored as tags let the panel, as shared listener, tell
            // which row's checkbox or button fired.
            views.checkBox.setTag(i);
            views.checkBox.setChecked(((Boolean) panel.checkedStates.get(i)).booleanValue());
            views.title.setText(holder.downloadTask.appName);
            views.actionButton.setTag(holder);
            panel.bindTaskState(holder, views);
            // icons are only loaded while the list is not scrolling
            if (!panel.scrolling) {
                panel.updateTaskIcon(holder, views);
            } else if (views.icon.getTag() != null) {
                views.icon.setImageBitmap((Bitmap) views.icon.getTag());
            } else {
                views.icon.setImageResource(R.drawable.default_icon);
            }
            // Links the holder to this row's current views, which are reused as the list recycles
            // rows.
            holder.views = views;
        }
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Always reports non-empty, so the list never switches to an empty view.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * Only task rows can be selected; the headers are not.
     */
    public boolean isEnabled(int i) {
        return getItemViewType(i) == 1;
    }
}
