/*
 * Negative-button handler for the retry dialog: pressing it cancels the dialog and sends nothing,
 * so the failed request is dropped.
 */
package com.norrenor.fragment;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final BaseFragment fragment;

    CancelClickListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
