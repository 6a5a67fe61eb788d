package com.alterix.monitor_ble;

import android.app.AlarmManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This final class is an interface class for passing graph data and string resources from Android
 * resources to the graph web page
 */
public final class GraphInterface {
	private final Context mContext;
	private final double[][] mData;
	private final double[][] mCumulativeData;
	private final String mXLabel;
	private final String mYLabel;
	private final int mWidth;
	private final int mHeight;
	private final long mXMin;
	private final long mXMax;
	private final int mYMin;
	private final int mTicks;
	private final PageLoadListener mListener;
	private final long mTimeScale;
	private final Calendar mStartTime;
	public static final int HEIGHT_WIDTH_AUTO = -1;

    /**
     * Constructor to create a GraphInterface object without a PageLoadListener
     *
     * @param context The Android Context of the parent
     * @param data The output data to be displayed on the graph
     * @param cumulativeData The cumulative data to be displayed on the graph
     * @param xLabel The label for the x-axis
     * @param yLabel The label for the y-axis
     * @param width The width of the graph
     * @param height The height of the graph
     * @param xMin The minimum x value to be represented as a time
     * @param xMax The maximum x value to be represented as a time
     * @param yMin The minimum y value
     * @param ticks The tick interval on the y axis
     * @param timeScale The number of milliseconds the output data range should represent
     * @param startTime The calendar of the starting point
     */
	public GraphInterface(Context context, final double[][] data, final double[][] cumulativeData,
			final String xLabel, final String yLabel, final int width, final int height,
			final int yMin, final long xMin, final long xMax, final int ticks, long timeScale,
			final Calendar startTime) {
		// The signature takes yMin before xMin and xMax, unlike the parameter list above, so
		// callers must pass them in that order. The arrays and the Calendar are kept by reference,
		// not copied.
		this.mContext = context;
		this.mData = data;
		this.mCumulativeData = cumulativeData;
		this.mXLabel = xLabel;
		this.mYLabel = yLabel;
        this.mWidth = width;
        this.mHeight = height;
		this.mXMin = xMin;
		this.mXMax = xMax;
		this.mYMin = yMin;
		this.mTicks = ticks;
        // Without a listener, finishedLoading and finishedLoadingNoDataURL do nothing.
        this.mListener = null;
        this.mTimeScale = timeScale;
        this.mStartTime = startTime;
	}

    /**
     * Constructor to create a GraphInterface object
     *
     * @param context The Android Context of the parent
     * @param data The output data to be displayed on the graph
     * @param cumulativeData The cumulative data to be displayed on the graph
     * @param xLabel The label for the x-axis
     * @param yLabel The label for the y-axis
     * @param width The width of the graph
     * @param height The height of the graph
     * @param xMin The minimum x value to be represented as a time
     * @param xMax The maximum x value to be represented as a time
     * @param yMin The minimum y value
     * @param ticks The tick interval on the y axis
     * @param timeScale The number of milliseconds the output data range should represent
     * @param startTime The calendar of the starting point
     * @param listener The PageLoadListener to notify when the page has loaded
     */
    public GraphInterface(Context context, final double[][] data, final double[][] cumulativeData,
                          final String xLabel, final String yLabel, final int width,
                          final int height, final int yMin, final long xMin, final long xMax,
                          final int ticks, long timeScale, final Calendar startTime,
                          PageLoadListener listener) {
        this.mContext = context;
        this.mData = data;
        this.mCumulativeData = cumulativeData;
        this.mXLabel = xLabel;
        this.mYLabel = yLabel;
        this.mWidth = width;
        this.mHeight = height;
        this.mXMin = xMin;
        this.mXMax = xMax;
        this.mYMin = yMin;
        this.mTicks = ticks;
        this.mTimeScale = timeScale;
        this.mStartTime = startTime;
        this.mListener = listener;
    }

    /**
     * A public interface implemented by the parent to allow the fragment to notify the parent when
     * the page has loaded.
     */
    public interface PageLoadListener {
        /**
         * Callback to be attached to the listener and invoked when the webpage has fully finished
         * loading.
         *
         * @param dataURL The data representation String of the graph
         */
        public void onPageLoaded(String dataURL);
        /**
         * Callback to be attached to the listener and invoked when the webpage has fully finished
         * loading.
         */
        public void onPageLoadedNoDataURL();
    }

    /**
     * Reacts on the client side when the graphs webpage has finished loading.
     *
     * @param dataURL The data representation of the output of the graph
     */
	@JavascriptInterface
	public void finishedLoading(String dataURL) {
		// The page's script calls this on a WebView background thread, so a listener that touches
		// views must post that work to the UI thread.
		if(this.mListener != null)
			this.mListener.onPageLoaded(dataURL);
	}
    /**
     * Reacts on the client side when the graphs webpage has finished loading.
     */
    @JavascriptInterface
    public void finishedLoadingNoDataURL() {
        // The same thread and null-listener rules apply as in finishedLoading.
        if(this.mListener != null)
            this.mListener.onPageLoadedNoDataURL();
    }

    /**
     * Returns a JSON-based string of the current measurement outputs.
     *
     * @return The JSON-based string of the measurement outputs
     */
	@JavascriptInterface
	public String getData() {
		// Gson writes double[][] as nested JSON arrays, for example [[1000.0,2.5],[2000.0,3.0]].
		final Gson gson = new Gson();
        return gson.toJson(this.mData);
	}

    /**
     * Returns a JSON-based string of the cumulative results.
     *
     * @return The JSON-based string of the cumulative results
     */
    @JavascriptInterface
    public String getCumulativeData() {
        final Gson gson = new Gson();

        // An empty array skips the filler check and is returned as [].
        if(this.mCumulativeData.length > 0) {
            List<double[]> cumulativeDataArrayList = new ArrayList<>();

            for (double[] result : this.mCumulativeData) {
                cumulativeDataArrayList.add(result);
            }

            // Rows are read as [time in ms, value]. Only the last row is checked, so this relies
            // on the rows being in ascending time order.
            final double[] lastResult = cumulativeDataArrayList.get(cumulativeDataArrayList.size() - 1);
            // The cast drops any fractional milliseconds before the comparison with the start
            // time.
            final long toInt = (long)lastResult[0];

            // If all data lies before the start time, show the last value flat across the range
            if(toInt < this.mStartTime.getTimeInMillis()) {
                // Two points, at the start and at the end of the range, carry the last value.
                // Example: start 1,000,000, timeScale 86,400,000 and last value 42 give
                // [[1000000,42],[87400000,42]].
                final double[][] fillerData = {{this.mStartTime.getTimeInMillis(), lastResult[1]},
                        {this.mStartTime.getTimeInMillis() + mTimeScale, lastResult[1]}};
                return gson.toJson(fillerData);
            }
        }

        return gson.toJson(this.mCumulativeData);
    }

    /**
     * Returns a String timestamp of the starting point of the graph.
     *
     * @return The string formatting of the starting point of the graph's timestamp
     */
    @JavascriptInterface
    public String getGraphTitle() {
        String formattedString;
        final Gson gson = new Gson();

        // A range of one day or less shows a single date, and a longer range shows start - end.
        if(this.mTimeScale <= AlarmManager.INTERVAL_DAY) {
            DateFormat df = SimpleDateFormat.getDateInstance();
            df.setCalendar(Calendar.getInstance());
            // The time zone is set after setCalendar because setCalendar replaces the calendar,
            // and with it the zone used for formatting.
            df.setTimeZone(TimeZone.getDefault());
            formattedString = df.format(new Date(this.mStartTime.getTimeInMillis()));
            // toJson wraps the text in quotes and escapes it, so the page receives a JSON string
            // literal.
            formattedString = gson.toJson(formattedString);
        } else {
            DateFormat df = SimpleDateFormat.getDateInstance();
            df.setCalendar(Calendar.getInstance());
            df.setTimeZone(TimeZone.getDefault());
            String formattedStartTime = df.format(new Date(this.mStartTime.getTimeInMillis()));
            String formattedEndTime = df.format(new Date(this.mStartTime.getTimeInMillis() + mTimeScale));
            String finalFormattedString = formattedStartTime + " - " + formattedEndTime;
            formattedString = gson.toJson(finalFormattedString);
        }

        return formattedString;
    }
	
	/**
	 * Returns the output legend title for the given context.
	 * 
	 * @return The string title for the output
	 */
@JavascriptInterface
	public String getLegendOutput() {
		return this.mContext.getString(R.string.graph_legend_output);
	}
	
	/**
	 * Returns the cumulative title for the given context.
	 * 
	 * @return The string title for the cumulative
	 */
@JavascriptInterface
	public String getLegendCumulative() {
		return this.mContext.getString(R.string.graph_legend_cumulative);
	}

    /**
     * Returns the date format to be used.
     *
     * @return The date format to be used for the graph. Use the time format if the graph shows
     *         12 hours or less.
     */
    @JavascriptInterface
    public String getDateFormat() {
        // A span of exactly 12 hours still uses the time format.
        return this.mXMax - this.mXMin > AlarmManager.INTERVAL_HALF_DAY
                ? this.mContext.getString(R.string.graph_date_format)
                : this.mContext.getString(R.string.graph_time_format);
    }
	
	/**
	 * Returns the height of the graph.
	 * 
	 * @return The height of the graph
	 */
@JavascriptInterface
	public int getHeight() {
		return this.mHeight;
	}
	
	/**
	 * Returns the number of ticks that are placed on the labels for the y-axis.
	 * 
	 * @return the number of ticks that are placed on the y-axis labels
	 */
@JavascriptInterface
	public int getTicks() {
		return this.mTicks;
	}
	
	/**
	 * Returns the width of the graph.
	 * 
	 * @return The width of the graph
	 */
@JavascriptInterface
	public int getWidth() {
		return this.mWidth;
	}
	
	/**
	 * Returns the x-axis label.
	 * 
	 * @return The string title for the x-axis
	 */
@JavascriptInterface
	public String getXLabel() {
		return this.mXLabel;
	}

    /**
     * Returns the maximum x value.
     *
     * @return The maximum x value as a time
     */
@JavascriptInterface
	public long getXMax() {
		return this.mXMax;
	}

    /**
     * Returns the minimum x value.
     *
     * @return The minimum x value as a time
     */
@JavascriptInterface
	public long getXMin() {
		return this.mXMin;
	}
	
	/**
	 * Returns the y-axis label.
	 * 
	 * @return The string title for the y-axis
	 */
@JavascriptInterface
	public String getYLabel() {
		return this.mYLabel;
	}

    /**
     * Returns the minimum y value.
     *
     * @return The minimum y value
     */
@JavascriptInterface
	public int getYMin() {
		return this.mYMin;
	}

}
