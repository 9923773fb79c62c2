/*
 * Closes the shake-game result dialog and sets canShake back to true, so the game accepts another
 * shake only after the user confirms.
 */
package com.norrenor.fragment;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final ShakeGameFragment fragment;

	DismissDialogListener(ShakeGameFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		fragment.canShake = true;
	}

}
