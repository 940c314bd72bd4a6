/*
 * Draws the app's line, bar and pattern charts on a custom View from arrays of numbers supplied
 * before drawing. A caller first calls set, or set_pattern for the pattern chart, which store the
 * series, labels, scale and chart type in fields; onDraw then picks a renderer by type. Each
 * renderer starts with drawView, which paints the background, title, axes and labels and fills an
 * array with each horizontal label's x position, so data point i is plotted above label i. getPNG
 * turns the drawn view into PNG bytes.
 */
package com.quavoto.sleepbot.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.quavoto.sleepbot.GraphActivity;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;

import java.io.ByteArrayOutputStream;

/**
 * GraphView is an Android View component that implements a basic line graph;
 * covers the sleep chart and the pattern chart
 */
public class GraphView extends View {

	protected static final String TAG = Utilities.getTag(GraphView.class);
	protected static final float RATE_DIFF = 5;
	
	protected Context context;
	protected String title;
	/**
	 * One entry per horizontal label; onDraw clamps entries above max by overwriting them, then
	 * scales them by diff.
	 */
	protected float[] values;
	/**
	 * Optional series drawn alongside values on the time chart, indexed like values; a value of
	 * zero or less marks a point with no rating.
	 */
	protected float[] rValues;
	protected String[] horlabels;
	protected String[] verlabels;
	protected Paint paint;
	/**
	 * Day count passed to set; time charts covering more than 30 days are drawn without markers.
	 */
	protected int range;
	protected int type;
	/**
	 * Bedtime line position in vertical label rows from the top, set only for the time chart.
	 */
	protected float hour;
	/**
	 * Base stroke width captured in set and restored after thicker or hairline strokes.
	 */
	protected float ori_stroke;
	/**
	 * Value mapped to the full plot height in onDraw: a value equal to diff rises cheight pixels
	 * above the baseline.
	 */
	protected int diff;
	protected int max;
	
	/**
	 * Pattern rows filled by set_pattern; draw_pattern draws nothing unless all three have the
	 * same length.
	 */
	private float[] eValues;
	private float[] sValues;
	private float[] dValues;

	
	/**
	 * Creates a new GraphView
     *
     * @param context the Context
	 */
	public GraphView(Context context) {
		// The context becomes the long-click listener only when its runtime class is exactly
		// GraphActivity, since a subclass fails the == test.
		super(context);

        // register listener
		if (context.getClass() == GraphActivity.class)  setOnLongClickListener((View.OnLongClickListener) context);
		
	}
	
	public void setRatings(float[] values){
	};
	
	/**
	 * Stores settings through set with no line values, so the values field keeps what it held,
	 * then unpacks three rows: row 0 holds column indices into drawView's x positions, rows 1 and
	 * 2 hold hour values for each vertical bar's two ends.
	 */
	public void set_pattern(Context context, 
			float[][]values, 
			String title, 
			String[] horlabels,
			String[] verlabels, 
			int type,
			int days,
			int max,
			int diff,
			float[]ratings) {
		set(context, 
				null, 
				title, 
				horlabels, 
				verlabels, 
				type, 
				days, 
				max,
				diff, 
				ratings);

		// A null array becomes three empty rows and each null row an empty array, so draw_pattern
		// finds equal lengths and draws no bars.
		if (values == null) values = new float[][]{new float[0],new float[0],new float[0]};
		dValues = (values[0] == null) ? (new float[0]) : values[0];
		sValues = (values[1] == null) ? (new float[0]) : values[1];
		eValues = (values[2] == null) ? (new float[0]) : values[2];
		
	}
	
	/**
	 * Scales a density-independent value to the density of the canvas.
	 *
	 * @param canvas the canvas whose density is used
	 */
    public float getScaled( Canvas canvas, float in) {
    	// Scales against a 160 dpi baseline: at density 320, 11 becomes 22; a density of 0 yields
    	// 0.
    	return canvas.getDensity()*in/160.0f;
    } 

    /**
     * Same scaling rounded to the nearest int, e.g. 5 at density 240 gives 7.5, which rounds to 8.
     */
    public int getScaled( Canvas canvas, int in) {
    	return Math.round(canvas.getDensity()*in/160.0f);
    } 

	/**
	 * Draw the pattern graph onto the given canvas.
	 *
	 * @param canvas the canvas to draw onto
	 */
	protected void draw_pattern(Canvas canvas) {
		int cheight;
		int cwidth;
		
		float y1[];
		float y2[];
		float xxts[];
		
    	float xL[] = new float[2000];
    	
    	drawView(canvas, xL);
        
        cheight = getHeight()-10;
    	 
    	// cwidth serves as the vertical plot span here, split into 24 hourly steps.
    	cwidth = cheight - 40;

    	//one vertical step per hour
    	float vinterval = (float) cwidth / 24;
    	
    	// These checks run after drawView, so axes and labels still appear when pattern data is
    	// missing or mismatched.
    	if ((dValues == null)||(eValues == null)||(sValues == null)) return;
    	
    	if ((eValues.length != sValues.length)||(eValues.length!=dValues.length)) return;

    	int tcolor =  context.getResources().getColor(R.color.graph_line_color);
		
		y1 = new float[eValues.length];
		y2 = new float[eValues.length];
		xxts = new float[eValues.length];

		for (int j = 0; j < eValues.length; j++) {
			// Maps an hour to y, with 0 near the bottom and 24 at y 18; e.g. view height 450 gives
			// cwidth 400 and a step of about 16.67, so 6 hours lands at 20 - 100 + 400 - 2 = 318.
			y1[j] = 20 - sValues[j]*vinterval + cwidth - 2;
			y2[j] = 20 - eValues[j]*vinterval + cwidth - 2;
			// The index is truncated, so 2.7 selects the x position of label 2.
			xxts[j] =  xL[(int)dValues[j]];
		} 
				
		paint.setStrokeWidth(ori_stroke + 1);
		paint.setColor(tcolor);

		for (int j = 0; j < xxts.length; j++) {
				canvas.drawLine(xxts[j], y1[j], xxts[j], y2[j], paint);
		}

		
	}

	/**
	 * Sets the graph values and parameters of the graph view
	 *
     * @param values
     * @param title
     * @param horlabels the String against the horizontal axis
     * @param verlabels the String against the vertical axis
     * @param type
	 */
	public void set(Context context, float[] values, String title,
			String[] horlabels, String[] verlabels, 
			int type, int days, int max, 
			int diff,
			float []rValues) {

		// Null values or title keep the earlier ones, while null label arrays become empty arrays
		// so drawView can loop over them.
		this.context = context; 
		if(values != null) this.values = values;
		if(title != null) this.title = title;

		
		if(horlabels == null) this.horlabels = new String[0];
		else this.horlabels = horlabels;

		if(verlabels == null) this.verlabels = new String[0];
		else this.verlabels = verlabels;
	
		// A new Paint is built on every call, resetting color, text settings and style; its width
		// of 3 becomes the base width.
		paint = new Paint();
		paint.setAntiAlias( true );
		paint.setStrokeWidth(3);
		ori_stroke = paint.getStrokeWidth();
		this.range  = days; 
		
		this.type  = type;
		this.max = max;
		this.diff = diff;
		
		this.rValues = rValues;
		
		//date chart
		if (type == GraphActivity.TYPE_TIME) {
			// Example: an optimal hour of 10 gives 2, meaning the bedtime line sits on the third
			// vertical label row from the top.
			hour  = 12 - Preferences.getOptimalHour(context);
		}
	}
	
	protected void drawView(Canvas canvas, float xL[]) {
		float height;
		float width;

		
        // The whole view is filled with the background color first, covering the previous frame.
        paint.setColor(context.getResources().getColor(R.color.plot_background));
		canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
		
        height = getHeight()-10;
    	width =  getWidth()-10; 
    	
    	// Plot area is 40 pixels less than the view size minus 10 in each direction; the y axis
    	// sits at x 30 and the x axis at height - 20.
    	float cheight = height - 40;
    	float cwidth = width - 40;
    	
    	 // Keeps each vertical label's y so grid lines and the bedtime line align with label rows.
    	 float yL[] = new float[2000];

		 int color_axis = context.getResources().getColor(R.color.graph_axis);
    	 int color_baseline = context.getResources().getColor(R.color.graph_baseline);
    	 int color_text = context.getResources().getColor(R.color.graph_text);
    	 
    	 float text_size = this.getScaled(canvas, 11f);
    	 float title_size = this.getScaled(canvas, 18.5f);
    	 
		 float botY = height - 20;    	 
    	 
    	 paint.setColor(color_text);
    	 paint.setTextSize(title_size);
    	 paint.setTextAlign(Align.CENTER);

    	// Any exception from drawing the title is logged with the title text, and drawing goes on.
    	try {
    		canvas.drawText(title, 30 + cwidth / 2, 25 , paint);
    	} catch (Exception e) {
    		Log.i(TAG, "" + title);
    	}
    	
 	   	//draw axes
	   	paint.setColor(color_axis);
	   	//horizontal
	   	canvas.drawLine(30, height - 20, width,  height - 20, paint); 
	    //vertical
	   	canvas.drawLine(30, botY, 30,  20, paint);

	    paint.setTextAlign(Align.LEFT);
	    //verlabels
	    
	    paint.setTextSize(text_size);
	    paint.setColor(color_text);
	    int vers = verlabels.length-1;
    	for (int i = 0; i < verlabels.length; i++) {  
			// Labels spread evenly from y 16 to cheight + 16; e.g. cheight 400 with 25 labels
			// gives a step of 400 / 24, about 16.67.
			float y = ((float) cheight / vers) * i + 20 - 4;//heights
			yL[i] = y;
			canvas.drawText(verlabels[i], 6, y + 3, paint);
			//small marks
			if(i == 0 || i == verlabels.length-1) continue;
	
			// Ticks are drawn only for inner rows; width 0 gives a hairline, then the base width
			// is restored.
			paint.setStrokeWidth(0);
			canvas.drawLine(26, y, 34,  y, paint);			
			paint.setStrokeWidth(ori_stroke);
		}
    	
    	if (type == GraphActivity.TYPE_PATTERN) {
    	  	//horizontal grid lines
    		 
    		paint.setColor(color_axis);
			paint.setStrokeWidth(ori_stroke + 1);    		 
	    	// Grid lines fall on rows 2, 5, 8 and so on, stopping before the last two rows.
	    	for (int i=2; i<verlabels.length-2;i+=3){
	    		canvas.drawLine(30, yL[i],  width,  yL[i], paint);
	    		
	    	}
			paint.setStrokeWidth(ori_stroke);
	    	paint.setColor(color_text);
    	}

    	
	    // Computed for every chart type but drawn only on the time chart; when rounding goes up,
	    // e.g. 2.5 to 3, the line sits halfway between rows 2 and 3, otherwise on the rounded row.
	    int inthour = (int) Math.round(hour);
	    
	    float inty = 0;
	    if(inthour > hour) {
	    	inty = (yL[inthour] + yL[inthour - 1])/2;
	    }
	    else {inty = yL[inthour];}
	    
	    //horizontal bedtime line
	    if (type == GraphActivity.TYPE_TIME) {
	    	paint.setColor(color_baseline);
	    	paint.setStrokeWidth(ori_stroke + 1);
	    	canvas.drawLine(30, inty, width,  inty, paint);
	    	paint.setStrokeWidth(ori_stroke);
	    	paint.setColor(color_text);
	 
	    }
	    

	    
	    // A density of 0 does not count as small, so labels are shortened only when a density
	    // below 160 is reported.
	    boolean smallScreen = 
				canvas.getDensity()!= 0  &&
				canvas.getDensity() < 160
	    ;
	    	
	    paint.setTextSize(text_size);
		//horlabels
    	int hors = horlabels.length-1;
    	//for small screen shorten the labels
    	paint.setColor(color_text);
		for (int i = 0; i < horlabels.length; i++) {
            // Labels span cwidth from x 30; e.g. getWidth 490 gives cwidth 440, and 5 labels sit
            // at 30, 140, 250, 360 and 470.
            float x = ((float) cwidth / hors) * i + 30;//graph line 
            xL[i] = x;
            
            //labels
            paint.setTextAlign(Align.CENTER);
            if (smallScreen) {
            	// Labels longer than five characters are cut to six, and the cut text is written
            	// back into horlabels, so it persists across draws.
            	if (horlabels[i].length()>5) horlabels[i] = horlabels[i].substring(0,6);
            }
			canvas.drawText(horlabels[i], x, height, paint);
		}

	}
	
	/**
	 * Renders the graph on the canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		//pattern chart
		if (this.type == GraphActivity.TYPE_PATTERN) {
			// The pattern chart reads only the pattern rows, so it is drawn even when values is
			// null.
			draw_pattern(canvas);
			return;
		}
		
		//date, day weekday month chart
		if (values == null){
			// Without values nothing is drawn, not even the background.
			return;
		}
		
		int i;

		float x1[];
		float x2[];
		float y1[];
		float y2[];
		float r1[];
		float r2[];
		float dotx[];
		float doty[];
		float dotr[];
		
		int color_graphline; 
    	float xL[] = new float[2000];
    			
    	drawView(canvas, xL);
    
		float height;
		
        height = getHeight()-10;
        float max = this.max;
        float diff = this.diff;
    	float cheight = height - 40;
    	float botY = height - 20;

    	color_graphline =  context.getResources().getColor(R.color.graph_line_color);

		// Previous point's height and rating height, carried across iterations; both start at 0,
		// so index 0's segment start is the baseline.
		float lasth = 0;
		float lastr = 0;
		int length = values.length;

		x1 = new float[length];
		x2 = new float[length];
		y1 = new float[length];
		y2 = new float[length];
		r1 = new float[length];
		r2 = new float[length];
		dotx = new float[length];
		doty = new float[length];
		dotr = new float[length];

		for (i = 0; i < length; i++) {

			//clip values above the maximum
			if (values[i] > max) values[i] = max;
			// Height above the baseline; e.g. cheight 400, diff 12 and a value of 9 give 300, so
			// y2 = 20 - 300 + 400 = 120.
			float h = values[i] / diff * cheight;

			if(rValues != null){
				float r = rValues[i] / diff * cheight;
				//-1 marks a missing rating
				r1[i] = (lastr > 0) ? (20 - lastr + cheight) : -1;
				// A segment start exists only if the previous rating did; a rating of zero or less
				// yields -1 and resets lastr, so the next segment has no start.
				r2[i] = (rValues[i] > 0) ? (20 - r + cheight) : -1;
				if (rValues[i] > 0) lastr = r;
				else lastr = -1;
			}

			// Each segment runs from the previous point (x of label i-1, previous height) to this
			// one; index 0 only supplies the start for index 1.
			x1[i] = 0;
			y1[i] = 20 - lasth + cheight;
			x2[i] = xL[i];
			y2[i] = 20 - h + cheight;

			if(i>0) {
				x1[i] = xL[i-1];
				// Dot positions sit 5 pixels up and left of the point; index 0 uses x 25, which
				// equals xL[0] - 5.
				dotx[i] = x2[i]-5;
				doty[i] = y2[i]-5;
				dotr[i] = r2[i]-5;
			}
			else {
				dotx[i] = 25;
				doty[i] = y2[i]-5;
				dotr[i] = r2[i]-5;
			}
			lasth = h;
		}
		
		int r_color ;
		r_color = 0x80FFFF33; //semi-transparent yellow
		paint.setStrokeWidth(ori_stroke + 1);
		paint.setColor(color_graphline);
		
		//wave
		if (type == GraphActivity.TYPE_TIME){
			
			for (i = 1; i < length; i++) {
				canvas.drawLine(x1[i], y1[i], x2[i], y2[i], paint);		
				
				if(rValues != null){
					paint.setColor(r_color);
					
					// Rating segments are drawn only when both ends exist.
					if( (r1[i]>0) && (r2[i]>0) ){
						canvas.drawLine(x1[i], r1[i], x2[i], r2[i], paint);
					}
					//single rating without a following one: draw a dot
					else if (( r2[i]>0 )&&( (i+1>=length)||!( r2[i+1]>0 ))) {
						// The dot is filled, then the style goes back to stroke; the +2 offsets
						// put its center 3 pixels up and left of the rating point.
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(dotx[i]+2, dotr[i]+2, 3, paint);
						paint.setStyle(Paint.Style.STROKE);
					}
					paint.setColor(color_graphline);
				}				
			}
		}
		//bar
		else{
			for (i = 1; i < length; i++) {
				// Each bar runs from the x axis up to y2 - 2 at x = 5 + dotx, the point's own x;
				// index 0 gets no bar.
				canvas.drawLine(5 + dotx[i], botY, 5 + dotx[i], 3 + doty[i], paint); 
			}
		}
		
		if((range > 30)&&(type == GraphActivity.TYPE_TIME)) return;
		Bitmap pp = BitmapFactory.decodeResource(getResources(), R.drawable.graphmarker);
		
		for (i = 0; i < length; i++) {
				// Each marker's top-left corner is 8 pixels up and left of its point, e.g. x 22
				// for index 0.
				canvas.drawBitmap(pp, dotx[i]-3, doty[i]-3, paint);
		}
		
	}

    /**
     * Returns null when the view has no drawing-cache bitmap or PNG compression fails; the quality
     * value 90 is ignored for lossless PNG.
     */
    public byte[] getPNG() {
         byte[] yData = null;
         Bitmap mBitmap = getDrawingCache(true);
         if (mBitmap != null) {
             ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
             if (mBitmap.compress(CompressFormat.PNG, 90, mByteArrayOpStream)) {
                 yData = mByteArrayOpStream.toByteArray();
             }
         }
         return yData;
    }
}
