package com.quavoto.sleepbot.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jjoe64.graphview.compatible.ScaleGestureDetector;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.GraphActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.io.ByteArrayOutputStream;

/**
 * GraphView is a view that draws 2D graphs. this view can display various
 * styles and types of graphs. the user just provide data value and set criteria
 * then GraphView will draw graph accordingly.
 */
public class GraphView extends View {
	private static final int BORDER = 20;
	private static final int HORI_START = 30;

	public float[] x1;
	
	private float[] yX;
	private float[] pX;
	private String[] verlabels;
	private String[] horlabels;

	private Paint paint;
	private Path path;
	private boolean useAxis;
	private Resources resources;

	private LinearGradient yAxisShader;
	private Bitmap marker;
	
	private PathEffect dashEffect;
	private float[] dValues;
	private float[] sValues;
	private float[] eValues;
	private int end_index;
	private float hour;

	private int mWidth;

	private int mHeight;

	private int xAxisTextColor;
	private int yAxisTextColor;

	private int axisColor;

	private int textColor;

	private int titleColor;

	private int start_index;

	private int range;

	private int type;
	private int[] colors;
	
	private boolean drawDisconnectedLines;
	private boolean scrollable;
	private ScaleGestureDetector scaleDetector;
	private boolean scalable;
	private float lastTouchEventX;
	private double viewportStart;
	private double viewportSize;
	
	private float[] rValues;

	private int max;
	private int diff;
	private Integer backgroundColor;

	private int graphheight;
	private float graphwidth;
	
	private float title_font_size;
	private Paint.Align title_align;
	
	private String title;
	private float density;
	private float yAxisShaderWidth;
	private int[] cValues;

	private int baselineColor;

	private boolean useVerticalTicker;

	private float oriStroke;

	private Typeface font;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GraphView(Context context) {
		super(context);
		initView();
	}

	/**
	 * This method initializes all the data for the View.
	 */
	private void initView() {
		path = new Path();
		paint = new Paint();
		// The fixed sizes cap the number of vertical labels and horizontal positions at 6000; more
		// would overflow the arrays in initGraphFixings.
		yX = new float[6000];
		pX = new float[6000];

		dashEffect = new DashPathEffect(new float[] { 8, 16 }, 0);

		resources = getResources();
		marker = BitmapFactory.decodeResource(resources, R.drawable.graphmarker);
		density = resources.getDisplayMetrics().density;

		start_index = 0;
		
		
		backgroundColor = resources.getColor(R.color.plot_background);
		axisColor = resources.getColor(R.color.graph_axis);
		xAxisTextColor = resources.getColor(R.color.graph_x_color);
		yAxisTextColor = resources.getColor(R.color.graph_y_color);
		textColor = resources.getColor(R.color.graph_text);
		titleColor = resources.getColor(R.color.graph_title);
		colors = new int[] { resources.getColor(R.color.graph_line_color), resources.getColor(R.color.highlighted_line_color) };
		baselineColor = resources.getColor(R.color.graph_baseline);
		
		drawDisconnectedLines = true;
		verlabels = new String[0];
		horlabels = new String[0];

		yAxisShaderWidth = 40 * density;
		yAxisShader = new LinearGradient(0, 0, yAxisShaderWidth, 0,
				0xCD020C1E, 0x00, Shader.TileMode.REPEAT);
		// If the font cannot be loaded, font stays null and the default typeface is used.
		try {
			font = Functions.fontRobotoThin(getContext());
		} catch (Exception e) {

		}

		// The drawing cache is kept enabled so getPNG can read the rendered bitmap.
		setDrawingCacheEnabled(true);
	}

	/**
	 * change text color
	 * 
	 * @param color
	 */
	public void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * 
	 * @param values
	 * @param title
	 * @param horlabels
	 * @param verlabels
	 * @param type
	 * @param days
	 * @param max
	 * @param diff
	 * @param ratings
	 */
	public void set_pattern(float[][] values, String title, String[] horlabels,
			String[] verlabels, int type, int days, int max, int diff,
			float[] ratings) {
		set(null, title, horlabels, verlabels, type, days, max, diff, ratings);
		// set runs first with null values, so this.values is empty and the pattern arrays below
		// are the only data drawn.
		if (values == null) {
			values = new float[][] { new float[0], new float[0] ,  new float[0]};
		}
		// A null row becomes an empty array, so draw_pattern's length check still holds.
		this.dValues = values[0] == null ? new float[0] : values[0];
		this.sValues = values[1] == null ? new float[0] : values[1];
		this.eValues = values[2] == null ? new float[0] : values[2];			
		this.end_index = this.horlabels.length;
	}

	/**
	 * get accurate size of label/text in graph
	 * 
	 * @param in
	 *            size from from {link #getTextSize() getTextSize()}
	 * @return accurate size of with respect to screen density
	 */
	private float getScaled(float in) {
		return in * density;
	}

	/**
	 * get the number of entries between start_index and end_index
	 * 
	 * @param vLengthReal
	 *            : size of points to be drawn
	 * @return number of entries to draw, never more than vLengthReal
	 */
	private int getLength(int vLengthReal) {
		// When end_index >= start_index the count is inclusive, so the default end_index =
		// values.length yields length + 1 and relies on the clamp below to fall back to
		// vLengthReal.
		int vLength;
		if (end_index >= start_index) {
			vLength = end_index - start_index + 1;
		} else {
			vLength = vLengthReal - start_index + (end_index + 1);
		}
		// Clamping keeps the count within the array, so the index loops in the callers never wrap
		// more than once.
		if (vLength > vLengthReal) {
			vLength = vLengthReal;
		}
		return vLength;
	}

	/**
	 * draw the pattern graph: one vertical bar per entry from its start to its
	 * end value
	 * 
	 * @param canvas
	 */
	private void draw_pattern(Canvas canvas) {

		// The pattern graph needs three arrays of equal length; on any mismatch or null nothing is
		// drawn.
		if (dValues == null || eValues == null || sValues == null
				|| eValues.length != sValues.length
				|| eValues.length != dValues.length) {
			return;
		}

		float width = getPaddedWidth();

		paint.setColor(baselineColor);
		paint.setStrokeWidth(this.oriStroke + getStrokeOffset());
		// Baselines go on every third vertical label starting at index 2, skipping the last label.
		for (int i = 2; i < verlabels.length - 1; i += 3) {
			canvas.drawLine(HORI_START, yX[i], width, yX[i], paint);
		}
		paint.setStrokeWidth(this.oriStroke);

		float height = mHeight - 10;
		float graphheight = height - 20 * 2;

		// The height is split into 24 hour slots. With a graphheight of 240, px = 10, so a start
		// value of 6 sits 60 pixels above the bottom.
		float px = graphheight / 24;

		float[] eValues = this.eValues;
		float[] sValues = this.sValues;
		float[] dValues = this.dValues;

		Paint paint = this.paint;
		int vLength = eValues.length;
		float[] eY = new float[vLength], sY = new float[vLength], eX = new float[vLength];

		for (int i = 0; i < vLength; i++) {
			sY[i] = 20 - sValues[i] * px + graphheight - 2;
			eY[i] = 20 - eValues[i] * px + graphheight - 2;
			// dValues holds column indexes into pX, which initGraphFixings only fills up to the
			// number of horizontal entries.
			eX[i] = pX[(int) dValues[i]];
		}

		paint.setStrokeWidth(this.oriStroke + 4);
		paint.setColor(this.colors[0]);
		for (int i = 0; i < vLength; i++) {
			canvas.drawLine(eX[i], sY[i], eX[i], eY[i], paint);
		}

	}

	/**
	 * update data of graph View
	 * 
	 * @param start
	 *            : starting index datas in value that's to be drawn on graph
	 *            view
	 * @param values
	 * @param horlabels
	 * @param length
	 *            : end index up to which the graph is to be drawn
	 */
	public void updateValues(int start, float[] values, String[] horlabels,
			int length) {
		this.values = values;
		this.horlabels = horlabels;
		this.start_index = start;
		this.end_index = length;

		invalidate();
	}

	/**
	 * update the internal color values if the user change color
	 * 
	 * @param cValues
	 *            : int array of color index
	 */
	public void updateColorValues(int[] cValues) {
		// Clearing keeps an all-zero array of the old length, so every bar falls back to colors[0]
		// without the lookup in drawLines failing.
		if (cValues == null && this.cValues != null) {
			this.cValues = new int[this.cValues.length];
		} else {
			this.cValues = cValues;
		}
		invalidate();
	}

	/**
	 * get length of color values from array or create one if no value is there
	 * 
	 * @return cValues : size of number of values
	 */
	public int[] getColorValues() {
		// With no colors set, a fresh all-zero array sized to values is returned and is not
		// stored.
		return this.cValues == null ? new int[this.values.length] : this.cValues;
	}

	/**
	 * This method is to set the value of the graph view
	 * 
	 * @param values
	 * @param title
	 * @param horlabels
	 * @param verlabels
	 * @param type
	 * @param range
	 * @param max
	 * @param diff
	 * @param ratings
	 */
	public void set(float[] values, String title, String[] horlabels,
			String[] verlabels, int type, int range, int max, int diff,
			float[] ratings) {
		if (values == null) {
			this.values = new float[0];
		} else {
			this.values = values;
		}
		if (title == null) {
			this.title = "";
		} else {
			this.title = title;
		}
		if (horlabels == null) {
			this.horlabels = new String[0];
		} else {
			this.horlabels = horlabels;
		}
		if (verlabels == null) {
			this.verlabels = new String[0];
		} else {
			this.verlabels = verlabels;
		}
		this.range = range;
		this.type = type;
		this.max = max;
		this.diff = diff;
		this.rValues = ratings;
		this.start_index = 0;
		this.end_index = this.values.length;

		if (type == GraphActivity.TYPE_TIME) {
			// Only the time graph uses hour, which is the baseline row counted from the top of a
			// 12-row label scale.
			hour = 12 - Preferences.getOptimalHour(getContext());
		}
	}

	/**
	 * set the background color of graph view
	 * 
	 * @param color
	 */
	public void setBackgroundColor(Integer color) {
		this.backgroundColor = color;
	}

	/**
	 * set color of Axis
	 * 
	 * @param color
	 */
	public void setAxisColor(int color) {
		this.axisColor = color;
	}

	/**
	 * set alignment of title of graph view
	 * 
	 * @param align
	 */
	public void setTitleAlign(Paint.Align align) {
		this.title_align = align;
	}

	/**
	 * set font size of graph view title
	 * 
	 * @param font_size
	 */
	public void setTitleSize(float font_size) {
		this.title_font_size = font_size;
	}

	/**
	 * draw title of graph view
	 * 
	 * @param canvas
	 */
	private void drawTitle(Canvas canvas) {
		if (title != null) {
			initPaint();
			paint.setColor(titleColor);

			paint.setTextSize(getScaled(title_font_size == 0 ? 24
					: title_font_size));
			paint.setTypeface(font);
			if (title_align == null) {
				canvas.drawText(title, density / 2 * 80, density / 2 * 50,
						paint);
			} else {
				paint.setTextAlign(title_align);
				canvas.drawText(title, graphwidth / 2 + HORI_START, density / 2
						* 50, paint);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(null);
		}
	}

	/**
	 * draw background of graph view
	 * 
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		if (backgroundColor != null) {
			paint.setColor(backgroundColor);
			canvas.drawRect(new Rect(0, 0, this.mWidth, this.mHeight), paint);
		}
	}

	/**
	 * draw X axis and Y axis if axis drawing is enabled
	 * 
	 * @param canvas
	 */
	private void drawAxis(Canvas canvas) {
		float width = getPaddedWidth();
		if (useAxis) {
			paint.setColor(axisColor);
			canvas.drawLine(HORI_START, graphheight + 20, width,
					graphheight + 20, paint);
			canvas.drawLine(HORI_START, getPaddedHeight() - 20,
					HORI_START, 20, paint);
		}
	}

	/**
	 * extra stroke width added to baseline strokes
	 * 
	 * @return hardcoded stroke-width
	 */
	private int getStrokeOffset() {
		return 1;
	}

	/**
	 * get height of graph view that is to be drawn
	 * 
	 * @return corrected height
	 */
	private int getPaddedHeight() {
		return mHeight - BORDER / 2;
	}

	/**
	 * get width upto which the graphs are to be drawn
	 * 
	 * @return width
	 */
	private int getPaddedWidth() {
		return mWidth - BORDER / 2;
	}

	/**
	 * get content height for graph
	 * 
	 * @return height of graph
	 */
	private int getContentHeight() {
		return getPaddedHeight() - (2 * BORDER);
	}

	/**
	 * get content width for graph
	 * 
	 * @return width of graph
	 */
	private int getContentWidth() {
		return getPaddedWidth() - (2 * BORDER);
	}

	/**
	 * draw vertical labels of the graph, text and marker of vertical labels and
	 * supplements the vertical labels as background with respect to Y-axis of
	 * any values
	 * 
	 * @param canvas
	 */
	private void drawVerticalLabels(Canvas canvas) {

		if (type != GraphActivity.TYPE_ACCEL && type != GraphActivity.TYPE_SOUND) {
			paint.setShader(yAxisShader);
			canvas.drawRect(new RectF(0, 0, yAxisShaderWidth, getHeight()),
					paint);
			paint.setShader(null);
		}

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getTextSize());
		paint.setColor(yAxisTextColor);
		for (int i = 0; i < verlabels.length; i++) {
			canvas.drawText(verlabels[i], 10, yX[i] + 3, paint);

			if (i != 0 && i != verlabels.length - 1) {

				paint.setStrokeWidth(0);
				if (useVerticalTicker) {
					canvas.drawLine(HORI_START - 4, yX[i], HORI_START + 8,
							yX[i], paint);
				}
				paint.setStrokeWidth(this.oriStroke);
			}
		}
	}

	/**
	 * get size of text label
	 * 
	 * @return size of text
	 */
	private float getTextSize() {
		return getScaled(10);
	}

	/**
	 * draw the dashed optimal-hour baseline, only for the time graph
	 * 
	 * @param canvas
	 */
	private void drawBaseLine(Canvas canvas) {
		if (type == GraphActivity.TYPE_TIME) {

			// When hour rounds up, as with 3.5 giving 4, the line sits midway between label rows 3
			// and 4. Otherwise it sits on row h. h must fall within the vertical label positions.
			int h = Math.round(hour);
			float baseY;
			if (h > hour) {
				baseY = (yX[h] + yX[h - 1]) / 2;
			} else {
				baseY = yX[h];
			}

			this.paint.setColor(this.baselineColor);

			// set default style to stroke
			this.paint.setStyle(Paint.Style.STROKE);

			// add 1 to increase a bit the baseline width
			this.paint.setStrokeWidth(this.oriStroke + getStrokeOffset() + 1);

			// draw dotted line
			this.paint.setPathEffect(this.dashEffect);
			this.path.reset();
			this.path.moveTo(HORI_START, baseY);
			this.path.lineTo(getPaddedWidth(), baseY);
			canvas.drawPath(this.path, this.paint);

			this.paint.setStrokeWidth(this.oriStroke);
			this.paint.setColor(this.textColor);

			this.paint.setPathEffect(null);
		}
	}

	/**
	 * draw the text of the horizontal labels
	 * 
	 * @param canvas
	 */
	private void drawHorizontalLabels(Canvas canvas) {
		int hLengthReal = horlabels.length;
		int hLength = getLength(hLengthReal);
		boolean smallScreen = density < 1.5;

		paint.setTextSize(getTextSize());
		paint.setColor(xAxisTextColor);
		paint.setTextAlign(Paint.Align.CENTER);

		int index = start_index;
		int mod = 0;
		for (int i = 0; i < hLength; i++) {
			String label = horlabels[index];

			if (label != null && label.length() > 0) {
				mod++;
			}
			if (++index >= hLengthReal) {
				index = 0;
			}
		}
		// At most about 13 labels are shown: with 30 non-empty labels mod = 3, so every third one
		// is drawn. The 0 case guards against all labels being empty.
		mod = (int) Math.ceil(mod / (double) 13);
		mod = mod == 0 ? 1 : mod;

		int written = 0;
		index = start_index;
		float height = getPaddedHeight();
		for (int i = 0; i < hLength; i++) {
			String label = horlabels[index];

			if (label != null && label.length() > 0) {
				if (smallScreen && label.length() > 5) {

					// On low-density screens labels longer than 5 chars are cut to 6 and written
					// back into horlabels, so the truncation persists across redraws.
					horlabels[index] = label.substring(0, 6);
					label = horlabels[index];
				}
				if (written % mod == 0) {
					// The label's x comes from pX[i], the position within the window, not from
					// index.
					canvas.drawText(label, pX[i], height, paint);
				}

				written++;
			}
			if (++index >= hLengthReal) {
				index = 0;
			}
		}
	}

	/**
	 * initialize the data for graphs
	 */
	private void initGraphFixings() {

		int vers;
		float hors;
		graphheight = getContentHeight();
		graphwidth = getContentWidth();
		int n = verlabels.length - 1;
		// A single label or none would give n <= 0; it is forced to 1 to avoid division by zero.
		n = n <= 0 ? 1 : n;
		// Integer division spreads the label rows. With a graphheight of 300 and 7 labels, vers =
		// 50 and the rows sit at y = 16, 66, 116, and so on.
		vers = graphheight / n;
		for (int i = 0; i < verlabels.length; i++) {
			yX[i] = vers * i + 20 - 4;
		}

		int hLengthReal = horlabels.length;
		int hLength = getLength(hLengthReal);

		n = hLength - 1;
		n = n <= 0 ? 1 : n;
		hors = graphwidth / n;
		for (int i = 0; i < hLength; i++) {
			pX[i] = i * hors + HORI_START;
		}

	}

	/**
	 * draw back-end of the graph view
	 * 
	 * @param canvas
	 */
	private void drawBackView(Canvas canvas) {
		drawBackground(canvas);
		drawAxis(canvas);
		drawBaseLine(canvas);
	}

	/**
	 *	Draw front-end of the graph view
	 * @param canvas
	 */
	private void drawFrontView(Canvas canvas) {
		drawTitle(canvas);
		
		drawHorizontalLabels(canvas);

		drawVerticalLabels(canvas);
	}

	/**
	 * initialize the paint parameters
	 */
	private void initPaint() {
		paint.reset();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);

		int firstStroke = 3;
		paint.setStrokeWidth(firstStroke);
	}

	/**
	 * computes the label positions, then draws the background, the data and
	 * the labels.
	 ***/
	@Override
	protected void onDraw(Canvas canvas) {
		// Positions must be computed before anything is drawn, because every later step reads yX
		// and pX.
		initGraphFixings();
		initPaint();
		// oriStroke records the stroke width after initPaint, and the drawing steps restore it
		// after temporary changes.
		this.oriStroke = this.paint.getStrokeWidth();

		drawBackView(canvas);
		if (type == GraphActivity.TYPE_PATTERN) {
			draw_pattern(canvas);
		} else {
			drawLines(canvas);
		}
		
		drawFrontView(canvas);

	}

	/**
	 * set if the graph view is to draw dot lines
	 * 
	 * @param b
	 */
	public void setDrawDisconnectedLines(boolean b) {
		this.drawDisconnectedLines = b;
	}

	private float[] values;

	/**
	 * set the color for graph
	 * 
	 * @param invertedColors
	 */
	public void setColors(int[] invertedColors) {
		this.colors = invertedColors;

	}

	/**
	 * This method draws all the lines in the view.
	 * 
	 * @param canvas
	 */
	private void drawLines(Canvas canvas) {
		if (values == null) {
			return;
		}

		float[] values = this.values;
		float[] rValues = this.rValues;
		int vLengthReal = values.length;

		int stroke_offset = (int) (2 * density);
		float bot = getPaddedHeight() - 20;

		Paint paint = this.paint;
		float lasth = 0, lastr = 0;

		// When scaling and scrolling are both on, the viewport overrides start_index and
		// end_index. end_index takes viewportSize as an absolute index, so a viewport of start 10
		// and size 20 draws entries 10 to 20 inclusive.
		if (scalable && scrollable) {
			start_index = (int) viewportStart;
			end_index = (int) viewportSize;
		}
		if (start_index < 0) {
			start_index = 0;
		}
		// The window may wrap. With 10 values, start 8 and end 2, getLength gives 10 - 8 + 3 = 5
		// entries: 8, 9, 0, 1, 2.
		int vLength = getLength(vLengthReal);
		x1 = new float[vLength];
		float[] x2 = new float[vLength];
		float[] y1 = new float[vLength];
		float[] y2 = new float[vLength];

		float[] r1 = new float[vLength];
		float[] r2 = new float[vLength];

		float[] dotx = new float[vLength];
		float[] doty = new float[vLength];
		float[] dotr = new float[vLength];

		int index = start_index;
		for (int i = 0; i < vLength; i++) {

			// Values above max are clamped in place, so the caller's array is changed as well as
			// the drawn line.
			if (values[index] > this.max) {
				values[index] = this.max;
			}

			// The height is a fraction of diff mapped onto graphheight. With diff 12, a value of 6
			// and graphheight 300, h = 150. A diff of 0 yields an infinite or NaN height.
			float h = values[index] / this.diff * graphheight;
			// rating line points
			float r;
			if (rValues != null) {
				r = rValues[index] / this.diff * graphheight;
				// -1 marks a missing rating segment; the rating loop only draws where both ends
				// are positive.
				r1[i] = lastr > 0 ? 20 - lastr + graphheight : -1;
				r2[i] = rValues[index] > 0 ? 20 - r + graphheight : -1;
				lastr = rValues[index] > 0 ? r : -1;
			}

			x1[i] = 0;
			// The y1 of entry 0 uses lasth = 0, which puts it on the bottom line. The loops that
			// draw segments start at 1, so that point never shows.
			y1[i] = 20 - lasth + graphheight;
			x2[i] = pX[i];
			y2[i] = 20 - h + graphheight;

			if (i > 0) {
				x1[i] = pX[i - 1];
				dotx[i] = x2[i] - 5;
				doty[i] = y2[i] - 5;
				dotr[i] = r2[i] - 5;

			} else {
				// The first dot gets a fixed x of 25 rather than pX[0].
				dotx[i] = 25;
				doty[i] = y2[i] - 5;
				dotr[i] = r2[i] - 5;
			}

			// first point is not drawn because of the way the for loop is
			// arranged.
			lasth = h;

			if (++index >= vLengthReal) {
				index = 0;
			}
		}

		int rColor = 0x80FFFF33;

		// draw data lines:
		paint.setStrokeWidth(this.oriStroke + stroke_offset);

		// set default style to stroke
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(this.colors[0]);

		// The smoothed curve is split into paths of 25 quadratic segments, each drawn and reset,
		// so no single path grows with the number of values. Each segment ends three quarters of
		// the way toward x2/y2.
		if (type == GraphActivity.TYPE_ACCEL) {
			int part = 25;
			// With fewer than two points there is no segment to smooth, so nothing more is drawn
			// for this type, markers included.
			if (vLength < 2) {
				return;
			}

			int pIndex = 1;

			this.path.reset();
			while (pIndex < vLength - 1 - part) {
				this.path.moveTo(x1[pIndex], y1[pIndex]);
				for (int i = pIndex; i <= pIndex + part; i++) {
					this.path.quadTo(x1[i], y1[i], (x1[i] + 3 * x2[i]) / 4,
							(y1[i] + 3 * y2[i]) / 4);
				}

				pIndex += part;
				canvas.drawPath(this.path, this.paint);
				this.path.reset();
			}
			this.path.moveTo(x1[pIndex], y1[pIndex]);
			for (int i = pIndex; i < vLength - 1; i++) {
				this.path.quadTo(x1[i], y1[i], (x1[i] + 3 * x2[i]) / 4,
						(y1[i] + 3 * y2[i]) / 4);
			}
			if (vLength > 0) {
				this.path.lineTo(x2[vLength - 1], y2[vLength - 1]);
			}
			canvas.drawPath(this.path, this.paint);
		}

		float lastLineX = -1;
		float lastLineY = -1;
		if (vLength > 0) {
			lastLineX = x2[0];
			lastLineY = y2[0];
		}
		if (type == GraphActivity.TYPE_TIME) {
			for (int i = 1; i < vLength; i++) {

				// Points at or below bot are treated as having no value. A segment is drawn solid
				// only when both ends are above bot.
				if (y1[i] < bot && y2[i] < bot) {

					// A dashed bridge joins the last drawn point to the start of this segment
					// across any gap. lastLineX/Y then move to the end of the segment.
					if (drawDisconnectedLines) {
						// draw dotted line
						path.reset();
						this.path.moveTo(lastLineX, lastLineY);
						this.path.lineTo(x1[i], y1[i]);

						this.paint.setPathEffect(this.dashEffect);
						canvas.drawPath(this.path, this.paint);
						this.paint.setPathEffect(null);

						lastLineX = x2[i];
						lastLineY = y2[i];
					}
					canvas.drawLine(x1[i], y1[i], x2[i], y2[i], paint);
				} else {

					if (drawDisconnectedLines && y2[i] < bot) {
						path.reset();
						this.path.moveTo(lastLineX, lastLineY);
						this.path.lineTo(x2[i], y2[i]);

						this.paint.setPathEffect(this.dashEffect);
						canvas.drawPath(this.path, this.paint);
						this.paint.setPathEffect(null);

						lastLineX = x2[i];
						lastLineY = y2[i];
					}
					// A lone valid point, whose next neighbour is missing or absent, gets a filled
					// dot so it stays visible without a line.
					if (y2[i] < bot && (i + 1 >= vLength || !(y2[i + 1] < bot))) {

						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(dotx[i] + 2, doty[i] + 2, 3, paint);
						paint.setStyle(Paint.Style.STROKE);
					}
				}
			}

			int old_color = paint.getColor();
			// draw rating dot lines
			if (rValues != null) {
				paint.setColor(rColor);

				for (int i = 1; i < vLength; i++) {
					if (r1[i] > 0 && r2[i] > 0) {
						canvas.drawLine(x1[i], r1[i], x2[i], r2[i], paint);

					} else if (r2[i] > 0
							&& (i + 1 >= vLength || !(r2[i + 1] > 0))) {

						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(dotx[i] + 2, dotr[i] + 2, 3, paint);
						paint.setStyle(Paint.Style.STROKE);
					}
				}
			}

			paint.setColor(old_color);

		}

		if (type == GraphActivity.TYPE_SOUND || type == GraphActivity.TYPE_DEBT || type == GraphActivity.TYPE_AWAKE
				|| type == GraphActivity.TYPE_SLEEP || type == GraphActivity.TYPE_DURATION) {
			for (int i = 0; i < vLength; i++) {
				if (cValues != null) {
					// cValues entries index into colors and must be 0 or 1 with the default
					// two-color array. cValues must hold at least vLength entries.
					paint.setColor(this.colors[cValues[i]]);
				}
				canvas.drawLine(5 + dotx[i], bot, dotx[i] + 5, doty[i] + 3,
						paint);
			}
		}
		// draw data points
		paint.setStyle(Paint.Style.STROKE);
		// Half the marker size centres the bitmap on each point.
		float diffy = this.marker.getHeight() / 2f;
		float diffx = this.marker.getWidth() / 2f;

		// Bitmap markers are drawn only for at most 30 points, and never for the movement graph or
		// for the time graph over a range above 30, which keeps dense graphs readable.
		if (vLength <= 30 && !(range > 30 && type == GraphActivity.TYPE_TIME)
				&& type != GraphActivity.TYPE_ACCEL) {
			for (int i = 0; i < vLength; i++) {
				if (y2[i] < bot) {
					canvas.drawBitmap(this.marker, x2[i] - diffx, y2[i] - diffy,
							paint);
				}

			}
		}
	}

	@Override
	protected void
			onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		mHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * generate a png image file bytes from graph view
	 * 
	 * @return file save as bytes or nothing
	 */
	public byte[] getPNG() {
		byte[] mByteArray = null;

		buildDrawingCache(true);
		Bitmap mBitmap = getDrawingCache(true);

		if (mBitmap == null) {
			SLog.d("drawing cache is null, trying to grab draw it");
		}

		if (mBitmap != null) {
			ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();

			// The quality value is ignored for PNG, which is lossless. The result is null when no
			// cache bitmap exists or compression fails.
			if (mBitmap.compress(Bitmap.CompressFormat.PNG, 90, mByteArrayOpStream)) {
				mByteArray = mByteArrayOpStream.toByteArray();

			} else {
				SLog.d("Bitmap compression failed.");
			}
		} else {
			SLog.d("Bitmap is null");
		}

		return mByteArray;
	}

	/**
	 * enable scrolling or not
	 * 
	 * @param b
	 */
	public void setScrollable(boolean b) {
		this.scrollable = b;
	}
	
	/**
	 * set the viewport start and size
	 * 
	 * @param viewportStart
	 *            where the viewport start should be
	 * @param viewportSize
	 *            viewport size
	 */
	public void setViewPort(double viewportStart, double viewportSize) {
		this.viewportStart = viewportStart;
		this.viewportSize = viewportSize;
	}

	/**
	 * enable scaling and scrolling for graphs
	 * 
	 * @param b
	 *            : enable scaling or not
	 */

	public synchronized void setScalable(boolean b) {
		this.scalable = b;
		if (b && this.scaleDetector == null) {
			this.scrollable = true;

			this.scaleDetector = new ScaleGestureDetector(getContext(),
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
						@Override
						public boolean onScale(
								ScaleGestureDetector detector) {
							double center = GraphView.this.viewportStart
									+ GraphView.this.viewportSize / 2;
							// Zoom keeps the centre fixed. With start 10, size 20 and a factor of
							// 2, the centre is 20, the size becomes 10 and the start becomes 15.
							GraphView.this.viewportSize /= detector
									.getScaleFactor();
							GraphView.this.viewportStart = center
									- GraphView.this.viewportSize / 2;

							// viewportStart must not be < minX
							double minX = 0;
							if (GraphView.this.viewportStart < minX) {
								GraphView.this.viewportStart = minX;
							}

							// viewportStart + viewportSize must not be > maxX
							double maxX = GraphView.this.values.length - 1;
							double overlap = GraphView.this.viewportStart
									+ GraphView.this.viewportSize - maxX;
							// If the zoomed window passes the last index it shifts left. If there
							// is no room, it widens to cover everything from 0.
							if (overlap > 0) {
								// scroll left
								if (GraphView.this.viewportStart - overlap > minX) {
									GraphView.this.viewportStart -= overlap;
								} else {
									// maximal scale
									GraphView.this.viewportStart = minX;
									GraphView.this.viewportSize = maxX
											- GraphView.this.viewportStart;
								}
							}

							GraphView.this.invalidate();
							return true;
						}
					});
		}
	}

	/**
	 * let the viewport start at the last position
	 * 
	 * @throws IllegalStateException
	 *             when the graph is not scrollable
	 */
	public void scrollToEnd() {
		// Scrolling must be enabled first; the viewport fields only drive drawing when both
		// scalable and scrollable are set.
		if (!this.scrollable) {
			throw new IllegalStateException(
					"This GraphView is not scrollable.");
		}
		double max = this.values.length;
		this.viewportStart = max - this.viewportSize;
		invalidate();
	}

	/**
	 * whether scrolling is enabled for the GraphView
	 * 
	 * @return scrollable variable that handles scrolling behavior
	 */
	public boolean isScrollable() {
		return this.scrollable;
	}

	/**
	 * handles touch events of graph view for scaling, scrolling and dragging
	 * cases
	 * 
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isScrollable()) {
			return super.onTouchEvent(event);
		}

		boolean done = false;
		if (this.scalable && this.scaleDetector != null) {
			this.scaleDetector.onTouchEvent(event);
			done = this.scaleDetector.isInProgress();
		}
		if (!done) {
			// on gesture == down-event
			if ((event.getAction() & MotionEvent.ACTION_DOWN) == MotionEvent.ACTION_DOWN) {
				done = true;
			}
			// on gesture == up-event
			if ((event.getAction() & MotionEvent.ACTION_UP) == MotionEvent.ACTION_UP) {
				this.lastTouchEventX = 0;

				done = true;
			}
			// on gesture == move-event
			if ((event.getAction() & MotionEvent.ACTION_MOVE) == MotionEvent.ACTION_MOVE) {
				// An x of 0 means there is no previous touch, so the first move only records a
				// position.
				if (this.lastTouchEventX != 0) {
					onMoveGesture(event.getX() - this.lastTouchEventX);
				}
				this.lastTouchEventX = event.getX();
				done = true;
			}

			if (done) {
				invalidate();
			}
		}

		return done;
	}

	/**
	 * drag touch event
	 */
	private void onMoveGesture(float f) {
		if (this.viewportSize != 0) {
			// scale so that a swipe over the whole graphview will be a viewport
			// swipe
			this.viewportStart -= f * this.viewportSize / this.graphwidth;
			double minX = 0;
			double maxX = this.values.length - 1;
			if (this.viewportStart < minX) {
				this.viewportStart = minX;
			} else if (this.viewportStart + this.viewportSize > maxX) {
				this.viewportStart = maxX - this.viewportSize;
			}
		}

		invalidate();
	}

	public void setUseVerticalTicker(boolean useVerticalTicker) {
		this.useVerticalTicker = useVerticalTicker;
	}

	public void disableUseBackgroundInsteadOfAxis() {
		// useAxis set to true draws the axis lines, so disabling the background option turns the
		// axis on.
		this.useAxis = true;
	}

	public void enableUseBackgroundInsteadOfAxis() {
		this.useAxis = false;
	}

	public void clearColorValues() {
		updateColorValues(null);
	}

}
