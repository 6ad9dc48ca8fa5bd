/*
 * An AlertDialog in the app's dialog theme that shows a title and a message from string resources,
 * with one Close button that dismisses it. The two-argument constructor uses the generic error
 * string as the title, and both constructors fill the dialog through populate.
 */
package com.raltetec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raltetec.app.R;

public class ErrorDialog extends AlertDialog {

    public ErrorDialog(Context context, int messageResId) {
        super(context, R.style.AppTheme_DialogTheme);
        populate(R.string.error, messageResId);
    }

    public ErrorDialog(Context context, int titleResId, int messageResId) {
        super(context, R.style.AppTheme_DialogTheme);
        populate(titleResId, messageResId);
    }

    private void populate(int titleResId, int messageResId) {
        setTitle(getContext().getString(titleResId));
        setMessage(getContext().getString(messageResId));

        setButton(BUTTON_POSITIVE, getContext().getString(R.string.close), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
