package com.alterix.monitor_ble;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DataHelper is a class that handles the processing of sqlite data and returns a visible form of
 * data ready for display.
 *
 */
public final class DataHelper {

	/** The stored context. */
	private final Context mContext;

	/**
	 * Actual constructor for DataHelper.
	 * @param context the context to use
	 */
	public DataHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Points keep the form {time, value} as built by getMlData. The value at index 1 is changed in
	 * place.
	 */
	private List<double[]> getCleanedData(Date start, Date end) {
		double[][] initData = getMlData(start,end);
		List<double[]> cleanData = new ArrayList<double[]>();

		boolean disconnectHappened = false;
		double lastResult = -1;
		//clean data: after a sharp drop, skip points until the value rises again
		for (double[] result: initData) {
			// A fall of more than 20 from the previous raw value starts skipping. lastResult
			// starts at -1, so the first point never triggers this.
			if (lastResult - result[1] > 20) {
				disconnectHappened = true;
			}

			// Skipped points still update lastResult. For example, 30, 5, 8 keeps 30, skips 5 (a
			// fall of 25) and keeps 8, because 8 is above 5.
			if (disconnectHappened && lastResult < result[1]) {
				disconnectHappened = false;
				cleanData.add(result);
			}
			else if(!disconnectHappened) {
				cleanData.add(result);
			}
			lastResult = result[1];
		}

		double cumulativeResult = 0;
		lastResult = -1;
		//offset values after each sharp drop by the value before the drop
		for (double[] result: cleanData) {
			// Each later sharp fall adds the value before the fall to every following point.
			// Cleaned 30, 8 becomes 30, 38. lastResult holds the value before the offset is added.
			if (lastResult - result[1] > 20) {
				cumulativeResult = cumulativeResult + lastResult;
			}
			lastResult = result[1];
			result[1] = result[1] + cumulativeResult;
		}
		
		return cleanData;
	}

	/**
	 * Get measurements (and time) between start and end as a list of pairs.
	 * @param start the starting time
	 * @param end the ending time
	 * @return a list of measurements combined with time data
	 */
	public double[][] getMlData(Date start, Date end) {
		Measurement[] data = DBHelper.getInstance(mContext).getMeasurements(start, end);

		double[][] mlData = new double[data.length][];
		int i = 0;
		for (Measurement d: data) {
			mlData[i++] = new double [] { d.getTime(), d.getVolume() };
		}
		return mlData;
	}

	/**
	 * Get averaged measurements (and time) between start and end as a list of pairs.
	 * The first and last points are kept as they are. No averaging is done if the number of
	 * inner points is at most maxPoints.
	 * @param start the starting time
	 * @param end the ending time
	 * @param maxPoints the maximum number of inner data points to be returned
	 * @return a list of measurements combined with time data
	 */
	public double[][] getMlDataMovAve(Date start, Date end, int maxPoints) {
		double[][] primitiveCleanedData = getMlData(start,end);
	
		List<double[]> cleanedData = new ArrayList<double[]>();

		for (double[] result: primitiveCleanedData) {
			cleanedData.add(result);
		}
		
		double[][] aveData;
		//if not enough points, do no averaging
		int nPointsOfAverage = (int)Math.ceil((double)(cleanedData.size() - 2)/(double)maxPoints);
		if (nPointsOfAverage <= 1)
			aveData = cleanedData.toArray(new double[][]{});
		else {
			// Integer division drops leftover inner points. With 12 points and a group size of 3,
			// index 10 is never averaged, while index 11 is still kept as the last point.
			int nPoints = (cleanedData.size() - 2) / nPointsOfAverage;
			aveData = new double[nPoints + 2][];
			aveData[0] = cleanedData.get(0);
			aveData[nPoints + 1] = cleanedData.get(cleanedData.size() - 1);
			for (int n = 0; n < nPoints; n++) {
				double ml = 0;
				double time = 0;
				for (int j = 0; j < nPointsOfAverage; j++) {
				time += cleanedData.get(n*nPointsOfAverage + j + 1)[0];
				ml += cleanedData.get(n*nPointsOfAverage + j + 1)[1];
				}
				aveData[n + 1] = new double[]{time/nPointsOfAverage, ml/nPointsOfAverage};
			}
		}
		return aveData;
	}
	
	/**
	 * Get accumulated data between times start and end. Sharp drops between consecutive
	 * values are added to the running total.
	 * @param start the starting time
	 * @param end the ending time
	 * @return a list of accumulated measurements combined with time data
	 */
	public double[][] getCumulativeData(Date start, Date end) {
		double[][] initData = getMlData(start,end);

		double lastResult = -1;
		double cumulativeResult = 0;

		for (double[] result: initData) {
			// The size of any fall of more than 20 is added to the running total. lastResult keeps
			// the raw value. For example, 10, 50, 5, 60 becomes 10, 50, 50, 105: after the fall of
			// 45, every reading is offset by 45.
			if (lastResult - result[1] > 20) {
				cumulativeResult = cumulativeResult + (lastResult - result[1]);
			}

			lastResult = result[1];

			result[1] = result[1] + cumulativeResult;
		}

		return initData;
	}
	
	public double getTotalCumulativeAmount(Date start) {
		double[][] cumulData = getCumulativeData(start,new Date(System.currentTimeMillis()));
		List<double[]> cumulDataList = new ArrayList<double[]>();
		//put the data in a list so we can do handy things like test its nonemptiness

		for(double[] result: cumulData) {
			cumulDataList.add(result);
		}
		
		if (!cumulDataList.isEmpty()) {
			// Points are in ascending time order, so the last entry is the latest total. When
			// there are no points, the result is 0.
			return cumulDataList.get(cumulDataList.size()-1)[1];
		} else {
			return 0;
		}
	}

}
