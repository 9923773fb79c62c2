package com.norrenor.fragment;

import android.content.DialogInterface;

/**
 * Closes the dialog whose button was pressed, whichever button it was, and does nothing else.
 */
class PayResultDismissListener implements DialogInterface.OnClickListener {
    final SliderWebFragment host;

    PayResultDismissListener(SliderWebFragment host) {
        this.host = host;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
