/*
 * Shows every aids record in a list through AttributeAdapter, requerying it on each resume so that
 * changes made on other screens appear. Three buttons share one click listener that slides a cover
 * button left or right and flips a boolean flag. An analytics session spans onStart to onStop.
 * getAttributeInfo supplies a managed cursor over all records, ordered by _id.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.models.AttributeAdapter;

public class AidsListActivity extends com.quavoto.sleepbot.activities.AidsListActivity {

    /**
     * Created in onCreate and requeried in onResume.
     */
    AttributeAdapter adapter;
    private Button onButton, offButton;
    private Button coverButton;
    /**
     * Starts false in setupToggleButtons, and each click flips it.
     */
    private boolean state;
    private Animation animLeft, animRight;
    private View.OnClickListener ls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_list);

        adapter = new AttributeAdapter(this);

        ListView list = (ListView) findViewById(R.id.attribute_list);
        list.setAdapter(adapter);

        setupToggleButtons();

    }
    
    @Override
	public void onStart() {
    	super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
        FlurryAgent.onEvent(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }

    // sets up the sliding on/off toggle buttons
    private void setupToggleButtons() {
        state = false;
        onButton = (Button) findViewById(R.id.onbutton);
        offButton = (Button) findViewById(R.id.offbutton);
        coverButton = (Button) findViewById(R.id.cover);
        animLeft = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
        animRight = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
        ls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the flag is false the click plays slide_to_right, and when it is true it
                // plays slide_to_left, so alternate clicks move the cover back and forth.
                if (state) {
                    coverButton.startAnimation(animLeft);
                    state = !state;
                } else {
                    coverButton.startAnimation(animRight);
                    state = !state;
                }
            }
        };
        // All three buttons share the listener, so a click on any of them toggles the cover the
        // same way.
        onButton.setOnClickListener(ls);
        offButton.setOnClickListener(ls);
        coverButton.setOnClickListener(ls);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requerying on each resume refreshes the list after returning from another screen.
        adapter.requery();
    }

    public void add_attribute(View v) {

    }

    // returns a cursor over all attributes, ordered by id
    public Cursor getAttributeInfo() {

        // managedQuery ties the cursor's lifecycle to this activity, so the caller does not close
        // it.
        Cursor cur = managedQuery(AidsProvider.CONTENT_URI, null, null,
                null, "_id ASC");

        return cur;

    }
}
