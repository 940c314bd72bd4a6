/*
 * Maps attribute type codes to display names, view kinds and value kinds, and builds the input
 * widgets for an attribute. Type codes 0 to 7 index the parallel VIEWS and TYPES arrays in
 * AidsTypes; getViewType and getJavaType read them with a text fallback for out-of-range codes,
 * and getViewTypeNames turns VIEWS into localized strings cached in a static array.
 * initializePropertyViews inflates a per-type layout into a given container and fills in the
 * attribute's defaults.
 */
package com.quavoto.sleepbot.utils;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Attribute;

public class AidsUtility {
	public static final String ATT_NAME = "name";
	public static final String ATT_VALUE = "value";
	public static final String VALUE = "value";
	/**
	 * Filled on the first getViewTypeNames call from that call's context and returned as-is
	 * afterwards, so callers share one array and later locale changes are not reflected.
	 */
	private static String[] TYPE_NAMES = null;
	public static String[] getViewTypeNames(Context context) {
		if (TYPE_NAMES != null)
			return TYPE_NAMES;

		TYPE_NAMES = new String[AidsTypes.VIEWS.length];

		for (int i = 0, j = TYPE_NAMES.length; i < j; ++i) {
			TYPE_NAMES[i] = context.getString(AidsTypes.VIEWS[i]);
		}

		return TYPE_NAMES;
	}
	/**
	 * Returns a string resource id, not a code: for example 3 gives RATING_VIEW, while -1 or 8
	 * fall back to TEXT_VIEW.
	 */
	public static int getViewType(int type) {
		if (type >= 0 && type < AidsTypes.VIEWS.length)
			return AidsTypes.VIEWS[type];

		return AidsTypes.TEXT_VIEW;
	}
	/**
	 * For example 2 (NUMBER) gives AidsJavaTypes.NUMBER, 0 gives BOOL, and any code outside 0 to 7
	 * gives STRING.
	 */
	public static int getJavaType(int type) {
		if (type >= 0 && type < AidsTypes.TYPES.length)
			return AidsTypes.TYPES[type];

		return AidsJavaTypes.STRING;
	}
	public static View getView(Context context, int type) {
		return new View(context);
	}
	/**
	 * Codes 0 to 7 double as indexes into VIEWS and TYPES, so a new type must be appended at the
	 * matching position in both arrays.
	 */
	public interface AidsTypes {
		final static public int UNKNOWN = -1;

		final static public int CHECK_BOX = 0;
		final static public int TEXT = CHECK_BOX + 1;
		final static public int NUMBER = TEXT + 1;
		final static public int RATING = NUMBER + 1;
		final static public int SLIDER = RATING + 1;
		final static public int DROP_DOWN_NUM = SLIDER + 1;
		final static public int DROP_DOWN_TEXT = DROP_DOWN_NUM + 1;
		final static public int MULTI_SELECT = DROP_DOWN_TEXT + 1;

		final static public int CHECK_BOX_VIEW = R.string.attribute_type_checkbox;
		final static public int TEXT_VIEW = R.string.attribute_type_text;
		final static public int NUMBER_VIEW = R.string.attribute_type_number;
		final static public int RATING_VIEW = R.string.attribute_type_rating;
		final static public int SLIDER_VIEW = R.string.attribute_type_silder;
		final static public int DROP_DOWN_NUM_VIEW = R.string.attribute_type_drop_num;
		final static public int DROP_DOWN_TEXT_VIEW = R.string.attribute_type_drop_text;
		final static public int MULTI_SELECT_VIEW = R.string.attribute_type_multi;

		final static public int UNKNOWN_VIEW = TEXT_VIEW;

		final static public int[] VIEWS = { CHECK_BOX_VIEW, TEXT_VIEW,
				NUMBER_VIEW, RATING_VIEW, SLIDER_VIEW, DROP_DOWN_NUM_VIEW,
				DROP_DOWN_TEXT_VIEW, MULTI_SELECT_VIEW };
		/**
		 * Value kind per type code: rating, slider and numeric drop-down are stored as numbers,
		 * while text drop-down and multi-select are strings.
		 */
		final static public int[] TYPES = { AidsJavaTypes.BOOL,
				AidsJavaTypes.STRING, AidsJavaTypes.NUMBER,
				AidsJavaTypes.NUMBER, AidsJavaTypes.NUMBER,
				AidsJavaTypes.NUMBER, AidsJavaTypes.STRING,
				AidsJavaTypes.STRING,

		};
	}

	public interface AidsJavaTypes {
		final public static int BOOL = 0;
		final public static int STRING = BOOL + 1;
		final public static int NUMBER = STRING + 1;
		final public static int DATE = NUMBER + 1;
		final public static int GEO = DATE + 1;
	}
	/**
	 * View.inflate with a non-null root attaches the layout to root and returns root itself, so
	 * view is the container and findViewById searches all of it. Properties are cleared before any
	 * layout is built.
	 */
	public static void initializePropertyViews(LinearLayout root, Attribute att,
			boolean clear) {
		root.removeAllViews();

		if (clear)
			att.clearProperties();

		LinearLayout view = null;
		switch (att.getType()) {
		case AidsTypes.CHECK_BOX:
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_checkbox, root);

			CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
			cb.setText(att.getName());
			// parseBoolean yields true only for "true" in any letter case; a null or other default
			// leaves the box unchecked.
			cb.setChecked(Boolean.parseBoolean(att.getDefaults()));
			break;
		case AidsTypes.DROP_DOWN_NUM:
			// TODO - create
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_drop_down, root);
			break;
		case AidsTypes.DROP_DOWN_TEXT:
			// TODO - create
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_drop_down, root);

			break;
		case AidsTypes.MULTI_SELECT:
			// TODO - create
			break;
		case AidsTypes.NUMBER:
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_edit_text, root);
			EditText number = (EditText) view.findViewById(R.id.editText);
			number.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED);
			
			// The default is normalized through Double, so "5" shows as "5.0"; a null or
			// non-numeric default throws and the field shows "0".
			try {
				number.setText(String.valueOf(Double.parseDouble(att
						.getDefaults())));
			} catch (Exception ex) {
				number.setText("0");
			}
			break;
		case AidsTypes.RATING:
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_ratingbar, root);
			break;
		case AidsTypes.SLIDER:
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_seekbar, root);
			break;
		case AidsTypes.TEXT:
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_edit_text, root);
			break;
		}
		// Multi-select and any unrecognized type inflate nothing in the switch, so they fall back
		// to the plain text layout.
		if (view == null) {
			view = (LinearLayout) View.inflate(root.getContext(),
					R.layout.attribute_type_edit_text, root);

		}
	}
	/**
	 * Implements both click and checked-change callbacks so one instance can be attached to either
	 * kind of control for the given attribute.
	 */
	public static class SetPropertyClickListener implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		Attribute att;

		public SetPropertyClickListener(Attribute att) {
			this.att = att;
		}

		@Override
		public void onClick(View v) {	
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {		
		}
	}
}
