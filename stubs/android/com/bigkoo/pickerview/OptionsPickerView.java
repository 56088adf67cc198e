package com.bigkoo.pickerview;

/*
 * A small stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry
 * serves. It holds only what this app calls: a one-column options picker, shown as a
 * single-choice dialog over the list's items at the time show() is called.
 */

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView {
    private final Builder builder;
    private List<String> items;
    private int selected;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int subCalSize;
        private int submitColor;
        private int cancelColor;
        private int textColorCenter;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSubCalSize(int subCalSize) {
            this.subCalSize = subCalSize;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            this.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            this.cancelColor = cancelColor;
            return this;
        }

        public Builder setTextColorCenter(int textColorCenter) {
            this.textColorCenter = textColorCenter;
            return this;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }

    private OptionsPickerView(Builder builder) {
        this.builder = builder;
    }

    /** Keeps the caller's list itself, so items added to it later are offered too. */
    public void setPicker(List<String> items) {
        this.items = items;
    }

    public void show() {
        selected = 0;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.context,
                android.R.layout.select_dialog_singlechoice, new ArrayList<>(items)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(builder.textColorCenter);
                return view;
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected = which;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.listener.onOptionsSelect(selected, 0, 0, ((AlertDialog) dialog).getButton(which));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        submit.setTextColor(builder.submitColor);
        submit.setTextSize(builder.subCalSize);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTextColor(builder.cancelColor);
        cancel.setTextSize(builder.subCalSize);
    }
}
