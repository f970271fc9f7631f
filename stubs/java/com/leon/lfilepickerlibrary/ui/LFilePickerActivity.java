// Stand-in for the LFilePicker library's picker screen (not served by any registry): lists the
// current folder's subfolders and the files with the wanted endings, starting at external
// storage; a folder opens on a tap, a file is returned (RESULT_OK, String ArrayList "paths").
// The app asks for single mode only. The UI is built in code.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LFilePickerActivity extends Activity {
    public static final String EXTRA_TITLE = "title", EXTRA_FILTER = "filter",
            EXTRA_ICON_STYLE = "iconStyle", RESULT_PATHS = "paths";
    /** Icon colours by withIconStyle. */
    private static final int[] ICON_COLORS = {0xFF757575, 0xFF1E88E5, 0xFFFB8C00};

    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> entries = new ArrayList<>();
    private File current = root;
    private String[] filter;
    private int iconColor;
    private TextView pathView;
    private ArrayAdapter<File> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        filter = in.getStringArrayExtra(EXTRA_FILTER);
        // In this stub the icon style only picks the colour of plainly drawn icons: abs(style) % 3
        // indexes ICON_COLORS, so a style of 4 gives index 1. LFilePicker instead shows its own
        // set of icon images for each style.
        iconColor = ICON_COLORS[Math.abs(in.getIntExtra(EXTRA_ICON_STYLE, 0)) % ICON_COLORS.length];
        int pad = (int) (12 * getResources().getDisplayMetrics().density);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(in.getStringExtra(EXTRA_TITLE) != null ? in.getStringExtra(EXTRA_TITLE) : "选择文件");
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(iconColor);
        title.setPadding(pad, pad, pad, pad);
        page.addView(title);
        pathView = new TextView(this);
        pathView.setPadding(pad, pad / 2, pad, pad / 2);
        page.addView(pathView);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File f = getItem(position);
                boolean up = f.equals(current.getParentFile());
                row.setText(up ? ".." : f.isDirectory() ? f.getName() + "/" : f.getName());
                GradientDrawable icon = new GradientDrawable();
                icon.setSize(pad * 2, pad * 2);
                icon.setCornerRadius(pad / 3f);
                if (f.isDirectory()) icon.setColor(iconColor);
                else icon.setStroke(pad / 4, iconColor);
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(pad);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPick(entries.get(position)));
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        open(root);
    }

    private void onPick(File f) {
        if (f.isDirectory()) {
            open(f);
        } else {
            // Because this stub has no multiple selection, a tap on a file always ends the picker
            // at once with a list holding just that one path.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_PATHS,
                    new ArrayList<>(Arrays.asList(f.getPath()))));
            finish();
        }
    }

    /** Shows the folder: a ".." row (below the start folder only), subfolders, then matching files. */
    private void open(File dir) {
        current = dir;
        entries.clear();
        if (!dir.equals(root) && dir.getParentFile() != null) entries.add(dir.getParentFile());
        File[] files = dir.listFiles();
        List<File> found = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() || matches(f.getName())) found.add(f);
            }
        }
        found.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        entries.addAll(found);
        pathView.setText(dir.getPath());
        adapter.notifyDataSetChanged();
    }

    private boolean matches(String name) {
        if (filter == null || filter.length == 0) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ending : filter) {
            if (lower.endsWith(ending.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (!current.equals(root) && current.getParentFile() != null) open(current.getParentFile());
        else super.onBackPressed();
    }
}
