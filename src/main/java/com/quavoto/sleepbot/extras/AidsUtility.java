/*
 * Describes the kinds of attribute input widgets by integer type code and builds the matching
 * editor inside a LinearLayout. Each code from 0 to 7 indexes two parallel tables, one of label
 * string resources and one of storage kinds, and the lookup methods map out-of-range codes to a
 * default. initializePropertyViews reads an Attribute's type, name and defaults, empties the
 * parent and inflates the layout for that code, seeding checkbox and number editors from the
 * defaults.
 */
package com.quavoto.sleepbot.extras;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Attribute;

public class AidsUtility
{
	public static final String ATT_NAME = "name";
	public static final String ATT_VALUE = "value";

	public static final String VALUE = "value";

	/**
	 * Each widget kind has a code, used as an array index, and a _VIEW label resource; the codes
	 * run 0 to 7 with no gaps, and UNKNOWN is -1, outside every table.
	 */
	public interface AidsTypes
	{
		int UNKNOWN_VIEW = R.string.attribute_type_text;
		public static final int UNKNOWN = -1;

		public static final int CHECK_BOX_VIEW = R.string.attribute_type_checkbox;
		public static final int CHECK_BOX = 0;

		public static final int TEXT_VIEW = R.string.attribute_type_text;
		public static final int TEXT = 1;

		public static final int NUMBER_VIEW = R.string.attribute_type_number;
		public static final int NUMBER = 2;

		public static final int RATING_VIEW = R.string.attribute_type_rating;
		public static final int RATING = 3;

		public static final int SLIDER_VIEW = R.string.attribute_type_silder;
		public static final int SLIDER = 4;

		public static final int DROP_DOWN_NUM_VIEW = R.string.attribute_type_drop_num;
		public static final int DROP_DOWN_NUM = 5;

		public static final int DROP_DOWN_TEXT_VIEW = R.string.attribute_type_drop_text;
		public static final int DROP_DOWN_TEXT = 6;

		public static final int MULTI_SELECT_VIEW = R.string.attribute_type_multi;
		public static final int MULTI_SELECT = 7;

		/**
		 * Listed in code order, so VIEWS[TEXT] is TEXT_VIEW; adding a kind means placing it here
		 * and in createTypes at its code.
		 */
		public static final int[] VIEWS = { CHECK_BOX_VIEW,
				TEXT_VIEW,
				NUMBER_VIEW,
				RATING_VIEW,
				SLIDER_VIEW,
				DROP_DOWN_NUM_VIEW,
				DROP_DOWN_TEXT_VIEW,
				MULTI_SELECT_VIEW };
		public static final int[] TYPES = createTypes();

		static int[] createTypes()
		{
			// Sized to the eight codes; a new code past 7 would throw
			// ArrayIndexOutOfBoundsException here during interface initialization.
			int[] types = new int[8];
			types[CHECK_BOX] = AidsJavaTypes.BOOL;
			types[TEXT] = AidsJavaTypes.STRING;
			types[NUMBER] = AidsJavaTypes.NUMBER;
			types[RATING] = AidsJavaTypes.NUMBER;
			types[SLIDER] = AidsJavaTypes.NUMBER;
			types[DROP_DOWN_NUM] = AidsJavaTypes.NUMBER;
			types[DROP_DOWN_TEXT] = AidsJavaTypes.STRING;
			types[MULTI_SELECT] = AidsJavaTypes.STRING;
			return types;
		}
	}

	/**
	 * Keeps the Attribute it was built with for both the click and checked-change callbacks.
	 */
	public static class SetPropertyClickListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
	{
		Attribute att;

		public SetPropertyClickListener(Attribute attribute)
		{
			att = attribute;
		}

		@Override
		public void onClick(View v)
		{
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{

		}

	}

	/**
	 * Filled by the first getViewTypeNames call and reused afterwards, so later calls ignore their
	 * context.
	 */
	private static String[] TYPE_NAMES;

	public static String[] getViewTypeNames(Context context)
	{
		if ( TYPE_NAMES == null )
		{
			TYPE_NAMES = new String[AidsTypes.VIEWS.length];
			int length = TYPE_NAMES.length;
			for (int i = 0; i < length; i++)
				TYPE_NAMES[i] = context.getString(AidsTypes.VIEWS[i]);
			return TYPE_NAMES;
		}
		else
			return TYPE_NAMES;

	}

	public static int getViewType(int aidsType)
	{
		// For example -1 or 8 returns the text label resource, since UNKNOWN_VIEW shares
		// TEXT_VIEW's resource.
		if ( aidsType < 0 || aidsType >= AidsTypes.VIEWS.length )
			return AidsTypes.UNKNOWN_VIEW;

		return AidsTypes.VIEWS[aidsType];
	}
	
	/**
	 * Storage kinds that TYPES maps each widget code to; only BOOL, STRING and NUMBER appear in
	 * that table.
	 */
	public interface AidsJavaTypes
	{
		public static final int BOOL = 0;
		public static final int STRING = 1;
		public static final int NUMBER = 2;
		public static final int DATE = 3;
		public static final int GEO = 4;
	}

	public static int getJavaType(int aidsType)
	{
		// Out-of-range codes, including UNKNOWN, are stored as strings.
		if ( aidsType < 0 || aidsType >= AidsTypes.TYPES.length )
			return AidsJavaTypes.STRING;

		return AidsTypes.TYPES[aidsType];
	}

	public static View getView(Context context, int type)
	{
		return new View(context);
	}

	public static void initializePropertyViews(LinearLayout parent, Attribute att, boolean clearExisting)
	{

		// View.inflate with a non-null root attaches the layout to parent and returns parent
		// itself, so each findViewById below searches the whole parent; clearing it first keeps
		// that lookup from finding a widget left by an earlier call.
		parent.removeAllViews();
		if ( clearExisting )
			att.clearProperties();

		LinearLayout root = null;
		switch (att.getType())
		{
			case AidsTypes.CHECK_BOX:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_checkbox, parent);
				CheckBox cb = (CheckBox) root.findViewById(R.id.checkBox);
				cb.setText(att.getName());
				// Only the text true, in any letter case, checks the box; null or any other
				// default leaves it unchecked.
				cb.setChecked(Boolean.parseBoolean(att.getDefaults()));
				break;
			case AidsTypes.TEXT:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_edit_text, parent);
				break;
			case AidsTypes.NUMBER:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_edit_text, parent);
				EditText number = (EditText) root.findViewById(R.id.editText);
				number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_NORMAL);
				try
				{
					// The default round-trips through double, so "7" shows as 7.0; a null or
					// unparsable default shows 0.
					number.setText(String.valueOf(Double.parseDouble(att.getDefaults())));
				} catch (Exception e)
				{
					number.setText("0");
				}

				break;
			case AidsTypes.RATING:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_ratingbar, parent);

				break;
			case AidsTypes.SLIDER:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_seekbar, parent);
				break;
			case AidsTypes.DROP_DOWN_NUM:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_drop_down, parent);
				break;
			case AidsTypes.DROP_DOWN_TEXT:
				root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_drop_down, parent);
				break;
			case AidsTypes.MULTI_SELECT:
				break;
				
		}
		// unknown or unsupported types fall back to a plain text field
		if ( root == null )
			root = (LinearLayout) View.inflate(parent.getContext(), R.layout.attribute_type_edit_text, parent);
	}
}
