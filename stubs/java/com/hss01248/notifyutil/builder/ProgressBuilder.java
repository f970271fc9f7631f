// Stand-in for the NotifyUtil library (not served by any registry): a silent notification
// with a progress bar, updated in place under the same id.
package com.hss01248.notifyutil.builder;

public class ProgressBuilder extends BaseBuilder {
    public ProgressBuilder(int id, int smallIcon, String title, int progress, int max, String text) {
        super(id, smallIcon, title, false);
        builder.setOnlyAlertOnce(true);
        setProgressAndFormat(progress, max, false, text);
    }

    public ProgressBuilder setProgressAndFormat(int progress, int max, boolean indeterminate, String text) {
        builder.setProgress(max, progress, indeterminate).setContentText(text);
        if (!indeterminate && max > 0) builder.setSubText(progress * 100 / max + "%");
        return this;
    }
}
