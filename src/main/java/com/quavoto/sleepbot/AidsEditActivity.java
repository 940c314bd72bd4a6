/*
 * Edits one aids record held by the content provider, chosen from the launching intent on the
 * first resume: an edit action uses the given URI, while an insert action first adds a row with an
 * empty name and then edits that row. setState must run before initializeViews, since it sets
 * mUri, which initializeViews queries. initializeViews loads the row into an Attribute, keeps a
 * clone as backup, and fills the name field and type spinner. Each type chosen in the spinner goes
 * through setupProperties, which rebuilds the property views and restores the backed-up properties
 * when the loaded type is picked again.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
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

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.utils.AidsUtility;
import com.quavoto.sleepbot.models.Attribute;

public class AidsEditActivity extends Activity {

    private Spinner type_view;
    private EditText name_view;
    private LinearLayout properties_view;

    private Cursor mCursor;
    /**
     * Set only by setState; once non-null, later resumes skip reading the intent again.
     */
    private Uri mUri;
    /**
     * Holds STATE_EDIT or STATE_INSERT; it is only written here.
     */
    private int mState;
    /**
     * original is the working copy whose type follows the spinner, and backup keeps the properties
     * as loaded.
     */
    private Attribute original;
    private Attribute backup;

    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attribute_edit);

        // fetch UI objects
        name_view = (EditText) findViewById(R.id.name);
        type_view = (Spinner) findViewById(R.id.type);
        properties_view = (LinearLayout) findViewById(R.id.attribute_list);

        // setup type spinning menu
        type_view.setAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_dropdown_item,
                AidsUtility.getViewTypeNames(this)));

        // The spinner position is used directly as the type value, matching
        // setSelection(original.getType()) below.
        type_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                setupProperties(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the spinner falls back to position 1 and builds that
                // type's properties.
                type_view.setSelection(1, true);
                setupProperties(1);
            }

        });

    }

    @Override
	public void onStart() {
    	super.onStart();
        // The analytics session is opened here and closed in onStop, with the page view and event
        // named by the simple class name, e.g. "AidsEditActivity".
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
        FlurryAgent.onEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    public void save(View v) {

    }

    public void cancel(View v) {

    }

    public void delete(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // validate intent; only the first resume reads it, so an insert adds one row and a
        // return to this screen keeps what was typed
        if (mUri != null || !setState(getIntent()))
            return;

        // populate views
        initializeViews();

    }

    private void initializeViews() {
    	
        // get Attribute with specified id
        mCursor = managedQuery(mUri, null, null, null, null);
        // An empty cursor means no row exists at the URI, so the screen closes without filling
        // views.
        if (!mCursor.moveToFirst()) {
            finish();
            return;
        }

        // fill views with data
        original = new Attribute(mCursor);
        try {
            backup = original.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        name_view.setText(original.getName());
        type_view.setSelection(original.getType(), true);
        // The direct call builds the property views now, and the check in setupProperties keeps a
        // later selection callback for the same type from rebuilding them.
        setupProperties(original.getType());
    }

    private void setupProperties(int aidsType) {

        // Rebuild only when the type changes or no property views exist yet; e.g. loaded type 2,
        // picking 3 clears the properties, then picking 2 again copies backup's properties back
        // with clearP false.
        if (aidsType != original.getType() || properties_view.getChildCount() == 0) {

            boolean clearP = true;
            // The type is set before the comparison so it is checked against the newly chosen
            // type.
            original.setType(aidsType);
            if (original.getType() == backup.getType()) {
                original.cloneProperties(backup);
                clearP = false;
            }

            AidsUtility.initializePropertyViews(properties_view, original, clearP);

        }

    }

    private boolean setState(Intent intent) {

        final String action = intent.getAction();

        // set according to action
        if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            mState = STATE_INSERT;
            // Insert creates the row first, so the screen then edits it like an existing one; a
            // null URI means the insert failed.
            // The provider needs a name, which the user then fills in.
            ContentValues values = new ContentValues();
            values.put(AidsProvider.AidsColumn.NAME, "");
            // The insert goes to the URI carried by the intent, and the returned row URI becomes
            // the one this screen edits.
            mUri = getContentResolver().insert(intent.getData(), values);
            if (mUri == null) {
                finish();
                return false;
            }
            // The caller receives the new row's URI as the result intent's action string.
            setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
        } else {
            // invalid action, finish now
            finish();
            return false;
        }

        return true;
    }

}
