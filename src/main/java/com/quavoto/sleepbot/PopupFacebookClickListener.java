/*
 * Click handler for the row popup's Facebook button: posts the record at the popup's stored row
 * position through TrackingData.facebookAction, then closes the popup.
 */
package com.quavoto.sleepbot;

import android.view.View;

class PopupFacebookClickListener implements View.OnClickListener {

			final TrackingData.mPopupWindow popupWindow;

			PopupFacebookClickListener(TrackingData.mPopupWindow popupWindow){
				this.popupWindow = popupWindow;
			}
			
			public void onClick(View v) {
				TrackingData.facebookAction(popupWindow.context, popupWindow.position);
				popupWindow.dismiss();
			}
		};
