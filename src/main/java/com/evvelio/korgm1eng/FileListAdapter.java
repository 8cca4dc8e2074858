/*
 * Draws each FileItem row with the stock ArrayAdapter view, then sets that row's enabled look and
 * background from the flags and from MainActivity's current selection.
 */
package com.evvelio.korgm1eng;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the file browser. Folder rows show enabled as the constructor says; file rows show
 * enabled only after setAllEnabled(true), which loadDirectory calls while a device is connected.
 * The row at MainActivity.selectedIndex, the file being sent, is highlighted.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {
    private final boolean foldersEnabled;
    private boolean allEnabled = false;
    /**
     * Null until setMainActivity is called; until then no row is highlighted.
     */
    private MainActivity mainActivity;

    public FileListAdapter(Context context, int resource, List<FileItem> items, boolean foldersEnabled) {
        super(context, resource, items);
        this.foldersEnabled = foldersEnabled;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setAllEnabled(boolean allEnabled) {
        this.allEnabled = allEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Set on every call because ArrayAdapter recycles row views through convertView. A
        // recycled row would otherwise keep the enabled state and background of whatever row it
        // showed before.
        view.setEnabled(getItem(position).isDirectory() ? foldersEnabled : allEnabled);
        boolean sending = mainActivity != null && position == mainActivity.selectedIndex;
        // Resource 0 clears the background, so a recycled view that was highlighted returns to
        // plain.
        view.setBackgroundResource(sending ? R.color.colorListViewClick : 0);
        return view;
    }
}
