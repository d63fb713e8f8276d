/*
 * Builds a dialog in code, with no layout resource: a fixed message and one confirm button. The
 * button runs an optional listener, set through setOnCertainButtonClickListener, and then
 * dismisses the dialog.
 */
package com.zm.czsgz.vivo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示用户前往设置打开存储权限的对话框
 */
public class PermissionDialog extends Dialog {
    private OnCertainButtonClickListener onCertainButtonClickListener;

    public PermissionDialog(Context context) {
        super(context);
        setTitle("权限申请通知");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText("游戏热更新需要获取您的文件读写权限，请前往设置中打开存储权限");
        layout.addView(message);
        Button certain = new Button(context);
        certain.setText("确定");
        certain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; with none set, the click only closes the dialog.
                if (onCertainButtonClickListener != null) {
                    onCertainButtonClickListener.onCertainButtonClick();
                }
                // Dismissal comes after the callback, so the listener runs while the dialog is
                // still showing.
                dismiss();
            }
        });
        layout.addView(certain);
        setContentView(layout);
    }

    /**
     * Calling this again replaces the earlier listener, and null makes the button only close the
     * dialog.
     */
    public void setOnCertainButtonClickListener(OnCertainButtonClickListener listener) {
        onCertainButtonClickListener = listener;
    }

    public interface OnCertainButtonClickListener {
        void onCertainButtonClick();
    }
}
