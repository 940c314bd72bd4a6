/*
 * Click handler for the row popup's share button: sends the record at the popup's stored row
 * position through TrackingData.shareAction, then closes the popup.
 */
package com.quavoto.sleepbot;

import android.view.View;

class PopupShareClickListener implements View.OnClickListener {

			final TrackingData.mPopupWindow popupWindow;

			PopupShareClickListener(TrackingData.mPopupWindow popupWindow){
				this.popupWindow = popupWindow;
			}
			
			public void onClick(View v) {
				TrackingData.shareAction(popupWindow.context, popupWindow.position);
				popupWindow.dismiss();
			}
		};
