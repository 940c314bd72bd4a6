/*
 * Click handler for the row popup's edit button: hands the popup's stored row position to
 * TrackingData.editAction, then closes the popup.
 */
package com.quavoto.sleepbot;

import android.view.View;

class PopupEditClickListener implements View.OnClickListener {

			final TrackingData.mPopupWindow popupWindow;

			PopupEditClickListener(TrackingData.mPopupWindow popupWindow){
				this.popupWindow = popupWindow;
			}
			
			public void onClick(View v) {
				TrackingData.editAction(popupWindow.context, popupWindow.position);
				popupWindow.dismiss();
			}
		}
