/*
 * Reuses every behaviour of Res_1_Activity, swapping in the articles layout and five article pages
 * through setResources alone.
 */
package com.quavoto.sleepbot;

public class Res_2_Activity extends Res_1_Activity
{
	protected void setResources()
	{
		back = R.layout.articles;
		shows = new int[5];
		
		shows[0] = R.raw.article_sleepdebt;
		shows[1] = R.raw.article_disordertypes;
		shows[2] = R.raw.article_diagnostics;
		shows[3] = R.raw.article_sleeplength;
		shows[4] = R.raw.article_health;
	}
}
