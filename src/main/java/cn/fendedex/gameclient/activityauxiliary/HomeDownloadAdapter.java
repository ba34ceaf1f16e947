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

class HomeDownloadAdapter extends BaseAdapter {

    final DownloadPanel panel;

    HomeDownloadAdapter(DownloadPanel panel) {
        this.panel = panel;
    }

    public int getCount() {
        return panel.tabTitles.size()
                + panel.downloadingTasks.size()
                + panel.completedTasks.size();
    }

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

    public int getItemViewType(int i) {
        super.getItemViewType(i);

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
            int typ = getItemViewType(i);

            if (typ == 0) {
                view = panel.activity.getLayoutInflater().inflate(R.layout.home_listview_header, null);
            } else {
                view = panel.activity.getLayoutInflater().inflate(R.layout.home_download_listview_item, null);
                ListItemViews listitemviews = new ListItemViews(panel);
                listitemviews.checkBox = (CheckBox) view.findViewById(R.id.cbItemId);
                listitemviews.icon = (ImageView) view.findViewById(R.id.ivAppIcon);
                listitemviews.title = (TextView) view.findViewById(R.id.tvAppName);
                listitemviews.subtitle = (TextView) view.findViewById(R.id.tvDownloadProgress);
                listitemviews.status = (TextView) view.findViewById(R.id.tvDownloadProgressPercentage);
                listitemviews.actionButton = (Button) view.findViewById(R.id.btnItemButton);
                listitemviews.progressBar = (ProgressBar) view.findViewById(R.id.pbDownloadProgress);
                listitemviews.checkBox.setOnCheckedChangeListener(panel);
                listitemviews.actionButton.setOnClickListener(panel);
                view.setTag(listitemviews);
            }
        }

        if (i == panel.checkedStates.size()) {
            panel.checkedStates.add(Boolean.valueOf(false));
        }

        if (view instanceof TextView) {
            TextView textview = (TextView) view;
            textview.setText((String) getItem(i));
        } else {
            ItemHolder itemh = (ItemHolder) getItem(i);
            ListItemViews listitemviews1 = (ListItemViews) view.getTag();
            listitemviews1.checkBox.setTag(i);
            listitemviews1.checkBox.setChecked(((Boolean) panel.checkedStates.get(i)).booleanValue());
            listitemviews1.title.setText(itemh.downloadTask.appName);
            listitemviews1.actionButton.setTag(itemh);
            panel.bindTaskState(itemh, listitemviews1);
            // icons are only loaded while the list is not scrolling
            if (!panel.scrollable) {
                panel.updateTaskIcon(itemh, listitemviews1);
            } else if (listitemviews1.icon.getTag() != null) {
                listitemviews1.icon.setImageBitmap((Bitmap) listitemviews1.icon.getTag());
            } else {
                listitemviews1.icon.setImageResource(R.drawable.default_icon);
            }
            itemh.views = listitemviews1;
        }
        return view;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isEnabled(int i) {
        return getItemViewType(i) == 1;
    }
}
