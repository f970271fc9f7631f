/*
 * Adds a checkbox directly below the content text of the alert dialog, and narrows the chained
 * setters so they return this subtype. The checkbox is built in the constructor, so its text and
 * checked state can be set before the dialog is shown. onCreate then inserts it into the inflated
 * layout. The confirm listener is wrapped so callers receive this dialog and can read the checkbox
 * state.
 */
package cn.pedant.SweetAlert;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

/**
 * 带复选框的 SweetAlertDialog，复选框位于内容文字下方
 */
public class SweetAlertCheckDialog extends SweetAlertDialog {
    /**
     * Built in the constructor rather than in onCreate, so setters called before show() already
     * have a view to act on.
     */
    private final CheckBox mCheckBox;

    public interface OnCheckSweetClickListener {
        void onClick(SweetAlertCheckDialog sweetAlertDialog);
    }

    public SweetAlertCheckDialog(Context context, int alertType) {
        super(context, alertType);
        mCheckBox = new CheckBox(getContext());
        mCheckBox.setTextColor(Color.parseColor("#797979"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = findViewById(R.id.content_text);
        ViewGroup parent = (ViewGroup) content.getParent();
        // Index of the content text plus one places the checkbox right after it in the same
        // parent; the layout only exists after super.onCreate, so this must follow that call.
        parent.addView(mCheckBox, parent.indexOfChild(content) + 1);
    }

    public SweetAlertCheckDialog setmCheckBoxText(String text) {
        mCheckBox.setText(text);
        return this;
    }

    public void setCheckBoxIsCheck(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public boolean getCheckBoxIsCheck() {
        return mCheckBox.isChecked();
    }

    public SweetAlertCheckDialog setConfirmClickListener(final OnCheckSweetClickListener listener) {
        super.setConfirmClickListener(new OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Passes the outer dialog instead of the base-typed argument, so the listener can
                // call getCheckBoxIsCheck without a cast.
                listener.onClick(SweetAlertCheckDialog.this);
            }
        });
        return this;
    }

    @Override
    public SweetAlertCheckDialog setTitleText(String text) {
        super.setTitleText(text);
        return this;
    }

    @Override
    public SweetAlertCheckDialog setContentText(String text) {
        super.setContentText(text);
        return this;
    }

    @Override
    public SweetAlertCheckDialog setCancelText(String text) {
        super.setCancelText(text);
        return this;
    }

    @Override
    public SweetAlertCheckDialog setConfirmText(String text) {
        super.setConfirmText(text);
        return this;
    }

    @Override
    public SweetAlertCheckDialog showCancelButton(boolean isShow) {
        super.showCancelButton(isShow);
        return this;
    }
}
