// Stand-in for the LFilePicker library (not served by any registry): the builder that opens
// the file picker activity (ui.LFilePickerActivity) for a result.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.filepicker.activity.Consant;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Activity activity;
    private int requestCode = Consant.REQUESTCODE_FROM_ACTIVITY;
    private String title;
    private String[] fileFilter;
    private int iconStyle;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The argument is ignored in this stub, so picking always stays single-file; in LFilePicker
     * this flag chooses between picking one file and picking several.
     */
    public LFilePicker withMutilyMode(boolean multiMode) {
        return this;
    }

    public LFilePicker withFileFilter(String[] endings) {
        this.fileFilter = endings;
        return this;
    }

    public LFilePicker withIconStyle(int iconStyle) {
        this.iconStyle = iconStyle;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class)
                .putExtra(LFilePickerActivity.EXTRA_TITLE, title)
                .putExtra(LFilePickerActivity.EXTRA_FILTER, fileFilter)
                .putExtra(LFilePickerActivity.EXTRA_ICON_STYLE, iconStyle);
        activity.startActivityForResult(intent, requestCode);
    }
}
