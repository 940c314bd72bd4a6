package com.quavoto.sleepbot.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.models.Attribute;
import com.quavoto.sleepbot.utils.AidsUtility;

/**
 * Edits or inserts one attribute row addressed by the intent's data URI; the action decides which,
 * and unknown actions finish the activity at once.
 */
public class AidsEditActivity extends BaseSimpleActivity {
    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;

    private int mState;
    private Uri mUri;

    private EditText name_view;
    private Spinner type_view;
    private LinearLayout properties_view;

    private Attribute original;
    private Attribute backup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_edit);

        // Find the editable views
        name_view = (EditText) findViewById(R.id.name);
        type_view = (Spinner) findViewById(R.id.type);
        properties_view = (LinearLayout) findViewById(R.id.attribute_list);

        type_view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                AidsUtility.getViewTypeNames(this)));
        // Selecting a type rebuilds the property views; setSelection calls in this class land here
        // too, so setupProperties can run more than once per load.
        type_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setupProperties(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected the type falls back to position 1 and its property views
                // are built for it.
                type_view.setSelection(1, true);
                setupProperties(1);
            }
        });
    }

    public void save(View v) {
        ContentValues values = new ContentValues();
        values.put(AidsProvider.AidsColumn.NAME, name_view.getText().toString());
        values.put(AidsProvider.AidsColumn.TYPE, original.getType());
        values.put(AidsProvider.AidsColumn.MODIFIED, System.currentTimeMillis());
        getContentResolver().update(mUri, values, null, null);
        finish();
    }

    public void cancel(View v) {
        // A row inserted for this screen is dropped again.
        if (mState == STATE_INSERT) {
            delete(v);
        } else {
            finish();
        }
    }

    public void delete(View v) {
        getContentResolver().delete(mUri, null, null);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume reads the intent, so an insert action inserts one row and a
        // return to this screen keeps what was typed.
        if (mUri == null && setState(getIntent())) {
            initializeViews();
        }
    }

    private void initializeViews() {
        // An empty result means the row is gone; the activity finishes rather than editing
        // nothing.
        Cursor mCursor = getContentResolver().query(mUri, null, null, null, null);
        if (!mCursor.moveToFirst()) {
            mCursor.close();
            finish();
            return;
        } else {
            original = new Attribute(mCursor);
            mCursor.close();
            try {
                // The backup keeps the type and properties as loaded, so switching back to the
                // loaded type can restore them.
                backup = original.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            name_view.setText(original.getName());
            // The stored type is used directly as a spinner position, so type values must match
            // the order of AidsUtility.getViewTypeNames.
            type_view.setSelection(original.getType(), true);
            setupProperties(original.getType());
        }
    }

    /**
     * Updates the views based on the user selected type, and saves user changes into our model
     *
     * @param aidsType AidsUtility attribute type
     */
    private void setupProperties(int aidsType) {
        // Only re-setup the views if we are switching to a different type
        if (aidsType != original.getType() || properties_view.getChildCount() == 0) {
            // The type is written before the comparison below, so that check sees the newly
            // selected type.
            original.setType(aidsType);

            boolean clearP = true;
            // If the selected type from the user was the original type, then
            // we restore any changes. i.e., value limits get saved.
            if (original.getType() == backup.getType()) {
                // Returning to the loaded type restores its saved properties, such as value
                // limits, and keeps the views' values instead of clearing them.
                original.cloneProperties(backup);
                clearP = false;
            }
            AidsUtility.initializePropertyViews(properties_view, original, clearP);
        }
    }

    private boolean setState(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set that state, and the data being edited.
            mState = STATE_EDIT;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: set that state, and create a new entry
            // in the container.
            mState = STATE_INSERT;
            // For an insert the provider creates the row first, and the returned URI is then
            // edited like an existing one.
            // The provider needs a name, which the user then fills in.
            ContentValues values = new ContentValues();
            values.put(AidsProvider.AidsColumn.NAME, "");
            mUri = getContentResolver().insert(intent.getData(), values);

            // If we were unable to create a new database entry, then just finish this activity.  A
            // RESULT_CANCELED will be sent back to the original activity if they requested a
            // result.
            if (mUri == null) {
                finish();
                return false;
            }

            // The new entry was created.
            setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
        } else {
            finish();
            return false;
        }
        return true;
    }
}
