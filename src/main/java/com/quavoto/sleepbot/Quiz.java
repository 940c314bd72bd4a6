/*
 * Eight spinners share one answer list, and each answer's position is recorded per spinner.
 * show_score adds up the recorded positions and shows the sum followed by one of four result
 * texts, chosen by threshold.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class Quiz extends Activity
{

	private TextView score; 
	private CharSequence[] result_texts;

	/**
	 * Keyed by spinner view id, so choosing again on the same spinner replaces its earlier answer
	 * instead of adding to it.
	 */
	private HashMap<Integer, Integer> scores;

	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		setContentView(R.layout.quiz);
		score = (TextView)findViewById(R.id.quiz_result_value);
		
		scores = new HashMap<Integer, Integer>();

		initialize_spinner(R.id.quiz_ans_1);
		initialize_spinner(R.id.quiz_ans_2);
		initialize_spinner(R.id.quiz_ans_3);
		initialize_spinner(R.id.quiz_ans_4);
		initialize_spinner(R.id.quiz_ans_5);
		initialize_spinner(R.id.quiz_ans_6);
		initialize_spinner(R.id.quiz_ans_7);
		initialize_spinner(R.id.quiz_ans_8);
		result_texts = getResources().getTextArray(R.array.quiz_results_text);
	}

	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void initialize_spinner(int id)
	{
		Spinner s = (Spinner)findViewById(id);

		ArrayAdapter<CharSequence> adapter = 
			ArrayAdapter.createFromResource(this, R.array.quiz_chocie_values, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s.setAdapter(adapter);
		// Remember the chosen answer per spinner
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				// The position itself is the score, so the first choice counts 0.
				scores.put(parent.getId(), pos);	
			}

			public void onNothingSelected(AdapterView<?> parent) {}});
	}

	public void finish_quiz(View v)
	{
		finish();
	}

	public void show_score(View v)
	{
		findViewById(R.id.quiz_result_title).setVisibility(View.VISIBLE);
		score.setVisibility(View.VISIBLE);
		int sum = 0;

		// Only spinners with an entry in scores add to the sum.
		for(Integer i:scores.values())
		{
			sum += i;
		}

		String result_text;

		// The sum is picked by strict thresholds, so 21 or more gives text 3, 11 to 20 gives text
		// 2, 6 to 10 gives text 1, and 5 or less gives text 0. For example, a sum of 12 shows "12"
		// followed directly by result_texts[2].
		if(sum > 20)
		{
			result_text = String.valueOf(sum) + result_texts[3];
		}
		else if(sum > 10)
		{
			result_text = String.valueOf(sum) + result_texts[2];
		}
		else if(sum > 5)
		{
			result_text = String.valueOf(sum) + result_texts[1];
		}
		else
		{
			result_text = String.valueOf(sum) + result_texts[0];
		}
		score.setText(result_text);
	}
}
