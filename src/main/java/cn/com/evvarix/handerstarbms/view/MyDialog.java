/*
 * The layout and the text field are set up in onCreate, so getMessage works only once the dialog
 * has been created. Each button forwards its click to whichever listener is set at the time of the
 * click. Neither button closes the dialog by itself; that is left to the listeners, which may be
 * set before or after the dialog is shown.
 */
package cn.com.evvarix.handerstarbms.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.evvarix.handerstarbms.R;

/**
 * The rename dialog: a text field with yes and no buttons, each reported to its listener.
 */
public class MyDialog extends Dialog {
    private EditText editText;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoOnclick();
    }

    public MyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename);
        editText = findViewById(R.id.editTextName);
        findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with no listener set does nothing when tapped.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesOnclick();
                }
            }
        });
        findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnclickListener != null) {
                    noOnclickListener.onNoOnclick();
                }
            }
        });
    }

    public void setYesOnclickListener(onYesOnclickListener listener) {
        yesOnclickListener = listener;
    }

    public void setNoOnclickListener(onNoOnclickListener listener) {
        noOnclickListener = listener;
    }

    /**
     * The field is read live, so this returns what is typed at the moment of the call. It needs
     * onCreate to have run first, since editText is assigned only there.
     */
    public String getMessage() {
        return editText.getText().toString();
    }
}
