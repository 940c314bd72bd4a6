/*
 * Shows the activity's attribute rows in a list, one row per record, with its name, a type label
 * and a checkbox that is ticked when the attribute is not hidden. The constructor only fetches the
 * cursor, so loadData must be called before any rows appear; requery clears the list, fetches a
 * fresh cursor, reloads it and redraws. Tapping the name or the type opens the edit screen for
 * that record's content URI, and toggling the checkbox writes the hide flag both to the in-memory
 * item and through the content resolver.
 */
package com.quavoto.sleepbot.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.AidsListActivity;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.utils.AidsUtility;

import java.util.LinkedList;

public class AttributeAdapter extends ArrayAdapter<Attribute> {

    private int layout;
    private LayoutInflater mInflater;
    private AidsListActivity context;
    /**
     * Latest cursor from the activity; loadData reads from it and requery replaces it.
     */
    private Cursor cursor;

    public AttributeAdapter(AidsListActivity context) {
        super(context, 0, new LinkedList<Attribute>());
        this.layout = R.layout.attribute_list_item;
        this.context = context;
        this.cursor = context.getAttributeInfo();
        mInflater = LayoutInflater.from(context);
    }

    public void requery() {
        // Clearing first matters because loadData only appends, so reloading without it would
        // duplicate every row.
        this.clear();
        cursor = context.getAttributeInfo();
        loadData();
        this.notifyDataSetChanged();
    }

    public void loadData() {
        if(cursor != null) {
            // An empty cursor makes moveToFirst false, so nothing is added.
            if(cursor.moveToFirst()) {
                do {
                    Attribute attr = new Attribute(cursor);
                    this.add(attr);
                } while(cursor.moveToNext());
            }
        }
    }

    /**
     * Listeners are attached only when a row view is first inflated; they act on the item that
     * the view was last bound to, so a recycled view's taps and checks act on its current item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        final Attribute item = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            // The row layout is inflated without a parent view.
            convertView = mInflater.inflate(layout, null);
            holder = new ViewHolder();
            // One listener serves both text views and reads holder.item when clicked, so it
            // follows whichever item the row is bound to.
            View.OnClickListener listener =
                new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = ContentUris.withAppendedId(AidsProvider.CONTENT_URI, holder.item.getId()) ;
                            context.startActivity(new Intent(android.content.Intent.ACTION_EDIT, uri));
                        }
                    };
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.name.setClickable(true);
            holder.name.setOnClickListener(listener);
            holder.type = (TextView)convertView.findViewById(R.id.type);
            holder.type.setClickable(true);
            holder.type.setOnClickListener(listener);
            holder.showDefault = (CheckBox)convertView.findViewById(R.id.show_default);
            holder.showDefault.setClickable(true);
            holder.showDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ContentValues cv = new ContentValues();
                    // A ticked box means shown, so it stores hide 0, and an unticked box stores 1.
                    cv.put("hide", isChecked ? 0 : 1);
                    holder.item.setHidden(!isChecked);
                    // The update is limited to the row whose _id matches the bound item.
                    context.getContentResolver().update(
                            AidsProvider.CONTENT_URI,
                            cv,
                            "_id=" + holder.item.getId(),
                            null);
                }});
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // This must come before setChecked below, or the change listener would write the hide flag
        // to the previous item's row.
        holder.item = item;
        holder.name.setText(item.getName());
        // The numeric type code is turned into display text for the row.
        holder.type.setText(AidsUtility.getViewType(item.getType()));
        // setChecked on a reused view also fires the change listener, which writes the item's own
        // hide value back to the database.
        holder.showDefault.setChecked(!item.isHidden());

        return convertView;
    }

    /**
     * Caches a row's views and the item it currently shows, so recycled views skip the lookups and
     * the listeners can reach the current item.
     */
    private static class ViewHolder {
        TextView name;
        TextView type;
        CheckBox showDefault;
        Attribute item;
    }
}
