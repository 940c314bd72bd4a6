/*
 * Click handler for the row popup's delete button: asks TrackingData to confirm deleting the
 * record at the popup's stored row position, then closes the popup.
 */
package com.quavoto.sleepbot;

import android.view.View;

class PopupDeleteClickListener implements View.OnClickListener {

			final TrackingData.mPopupWindow popupWindow;

			PopupDeleteClickListener(TrackingData.mPopupWindow popupWindow){
				this.popupWindow = popupWindow;
			}
			
			public void onClick(View v) {
				TrackingData.showDeleteDialog(popupWindow.context, popupWindow.position);
				popupWindow.dismiss();
			}
		};
