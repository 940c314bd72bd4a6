/*
 * Lists the stored attributes using an AttributeAdapter bound to a ListView, and queries the list
 * again on every resume so that changes made on other screens appear. The add button starts an
 * ACTION_INSERT intent on the provider's collection URI. The class also builds a three-button
 * sliding toggle, whose shared click listener flips one boolean flag and picks the slide animation
 * from it.
 */
package com.quavoto.sleepbot.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.models.AttributeAdapter;

public class AidsListActivity extends BaseSimpleActivity {

    /**
     * Created in onCreate and requeried in onResume, so it must exist before the first resume.
     */
    AttributeAdapter adapter;

    // the sliding on/off toggle
    private Button onButton;
    private Button offButton;
    private Button coverButton;

    /**
     * Flipped on each toggle click: a click while true slides the cover left, a click while false
     * slides it right.
     */
    private boolean state;
    private Animation animLeft;
    private Animation animRight;

    private View.OnClickListener ls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_list);

        adapter = new AttributeAdapter(this);
        ListView list = (ListView) findViewById(R.id.attribute_list);
        list.setAdapter(adapter);
    }

    private void setupToggleButtons() {
        state = false;
        animLeft = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
        animRight = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);

        // One listener is shared by all three buttons, so a click on any of them flips the same
        // state.
        ls = new Button.OnClickListener() {
            public void onClick(View v) {
                if (state) {
                    coverButton.startAnimation(animLeft);
                    state = !state;
                } else {
                    coverButton.startAnimation(animRight);
                    state = !state;
                }
            }
        };

        onButton.setOnClickListener(ls);
        offButton.setOnClickListener(ls);
        coverButton.setOnClickListener(ls);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the insert or edit screen, so new or
        // changed rows are shown.
        adapter.requery();
    }

    public void add_attribute(View v) {
        startActivity(new Intent(Intent.ACTION_INSERT, AidsProvider.CONTENT_URI));
    }

    public Cursor getAttributeInfo() {
        // The returned cursor is not closed here, so the caller has to close it.
        return getContentResolver().query(AidsProvider.CONTENT_URI, null, null, null, "_id ASC");
    }
}
