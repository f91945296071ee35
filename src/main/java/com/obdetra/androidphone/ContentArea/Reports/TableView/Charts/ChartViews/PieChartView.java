/*
 * Turns a PieChartViewDataSource's parallel arrays of values, angles, colors, titles, percents and
 * parent indexes into a multi-ring HighCharts command. processCommandData first pads the hierarchy
 * so that every leaf reaches the deepest ring. It then writes one ring per depth with its inner
 * size, fills commandNormalState and sets the no-data flag. The recursive level helpers build
 * rings from a tree of ChartViewDataSeries instead, sizing each ring by its depth.
 * setGroupSortAttr reruns the whole build after changing the data source's sort.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.PieChartViewDataSource;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PieChartView extends ChartViewDataHelper {
	private PieChartViewDataSource dataSource;

	/**
	 * Writes ring levelIndex into levels, replacing any entry already at that index. It then
	 * recurses one level out on the children of non-zero series; a childless series stands in for
	 * itself, so its slice continues outward.
	 */
	private void computeChartCategoriesDataForLevel(List<ChartViewDataSeries> series,
			List<String> levels, int levelIndex, int levelCount, int previousLevelSize, int startIndex) {
		
		List<String> points = new ArrayList<String>();

		int seriesCount = 0;
		if (series != null)
			seriesCount = series.size();
			
		if (seriesCount > 0) {
			for (int i = 0; i < series.size(); i++) {
				double actualValue = 0.0;	
				
				if (Math.abs((Double) series.get(i).seriesYValue.get(0)) != 0) {
					actualValue = Math.abs((Double) series.get(i).seriesXValue.get(0));
					String point = String.format(Locale.US,
							"{name:\"%s\",x:%f, y:%f,color:\"%s\",percent:\"%s\"}",
							series.get(i).seriesName,
							Math.abs((Double) series.get(i).seriesYValue.get(0)),
							actualValue,
							rgbString(series.get(i).seriesColor),
							-(Double) series.get(i).seriesXValue.get(0));
					points.add(point);
					if (actualValue != 0) {
						hasAtLeastOneNonZeroValue = true;
					}
				}	
			}
		}else{
			hasAtLeastOneNonZeroValue = false;
		}
		
		
		

		// Ring size grows from a minimum of 60, or 50 above three rings, in equal steps, and the
		// outermost ring is forced to 100. Example: three rings give steps of 20, so 60, 80 and
		// 100. A single ring is 100 when there is no previous ring and 0 otherwise.
		int levelSize = 100;

		if (levelCount == 1) {
			levelSize = previousLevelSize == 0 ? 100 : 0;

		} else {
			int minSize = 60;
			if (levelCount > 3) {
				minSize = 50;
			}

			int b = (100 - minSize) / (levelCount - 1);
			levelSize = minSize + b * levelIndex;
		}

		if (levelIndex == levelCount - 1 && levelCount > 1)
			levelSize = 100;

		

		// Rings after the first set innerSize to the previous ring's size so they sit around it.
		String strLevel = String.format(Locale.US,"{name:'L%d', size:'%s', data:[%s]}",
						levelIndex + 1,
						levelSize + "%"
								+ (levelIndex != 0 ? ("', innerSize:'" + previousLevelSize + "%")
										: ""),
						StringsHelper.implode(points, ","));

		if (levelIndex < levels.size()) {
			levels.set(levelIndex, strLevel);
		} else {
			levels.add(strLevel);
		}

		if (levelIndex + 1 < levelCount) {
			List<ChartViewDataSeries> subseriesArray = new ArrayList<ChartViewDataSeries>();
			for (int i = 0; i < series.size(); i++) {
				if (Math.abs((Double) series.get(i).seriesYValue.get(0)) != 0) {
					if (series.get(i).subSeries != null
							&& series.get(i).subSeries.size() > 0) {
						subseriesArray.addAll(series.get(i).subSeries);
					} else {
						subseriesArray.add(series.get(i));
					}

				}
			}
			computeChartCategoriesDataForLevel(subseriesArray, levels,
					levelIndex + 1, levelCount, levelSize,
					startIndex + seriesCount);
		}
	}

	/**
	 * Counts rings: 0 for no series, 1 when no non-zero series has subseries, and one more for
	 * each further level. Example: top series whose subseries have none give 2.
	 */
	private int computeChartNumberOfLevels(List<ChartViewDataSeries> array) {
		if (array == null || array.size() == 0)
			return 0;

		List<ChartViewDataSeries> subseriesArray = new ArrayList<ChartViewDataSeries>();
		for (int i = 0; i < array.size(); i++) {
			if (Math.abs((Double) array.get(i).seriesYValue.get(0)) != 0) {
				if (array.get(i).subSeries != null
						&& array.get(i).subSeries.size() > 0) {
					subseriesArray.addAll(array.get(i).subSeries);
				}
			}
		}

		if (subseriesArray.size() == 0) { // we have a pie chart
			return 1;
		} else {
			return 1 + computeChartNumberOfLevels(subseriesArray);
		}
	}
	

	@Override
	public String getFileName() {
		return "file:///android_asset/HighCharts/categories_multiple.htm";
	}

	@Override
	protected void processCommandData() {
		ArrayList<Double> numbersArray = dataSource.numbersArray();
		ArrayList<Double> anglesArray = dataSource.anglesArray();
		ArrayList<Integer> colorsArray = dataSource.colorsArray();
		ArrayList<String> titlesArray = dataSource.titlesArray();
		ArrayList<Double> percentsArray = dataSource.percentsArray();
		ArrayList<Integer> parentsArray = dataSource.parentsArray();

		/**
		 * Adding extra points for sizing
		 */
		// this builds the hierarchy
		ArrayList<Boolean> hasChildrenArray = new ArrayList<Boolean>();
		// hasChildrenArray marks every index that appears as some entry's parent; -1 means a root.
		for (Integer data : parentsArray) {
			hasChildrenArray.add(false);
		}
		for (Integer data : parentsArray) {
			if (data >= 0) {
				hasChildrenArray.set(data, true);

			}

		}
		ArrayList<Integer> levelInfoNoLeavesArray = new ArrayList<Integer>();
		int maxDepth = 0;
		// Depth is the number of parent hops to a root, so roots have depth 0.
		for (Integer data : parentsArray) {
			int lastParentIndex = data;
			int depth = 0;

			while (lastParentIndex != -1) {
				lastParentIndex = parentsArray.get(lastParentIndex);
				depth++;
			}
			maxDepth = Math.max(depth, maxDepth);
			levelInfoNoLeavesArray.add(depth);

		}
		// A leaf shallower than maxDepth gets a copy inserted right after it, as its only child
		// one level deeper; the copy is visited next and copied again until it reaches maxDepth.
		// Example: parents [-1, 0, -1] give depths [0, 1, 0], so index 2 gains a child at index 3
		// with parent 2.
		for (int index = 0; index < parentsArray.size(); index++) {
			if (maxDepth - levelInfoNoLeavesArray.get(index) > 0
					&& !hasChildrenArray.get(index)) {

				numbersArray.add(index + 1, numbersArray.get(index));
				anglesArray.add(index + 1, anglesArray.get(index));
				colorsArray.add(index + 1, colorsArray.get(index));
				titlesArray.add(index + 1, titlesArray.get(index));
				percentsArray.add(index + 1, percentsArray.get(index));
				levelInfoNoLeavesArray.add(index + 1,
						levelInfoNoLeavesArray.get(index) + 1);

				hasChildrenArray.add(index + 1, false);
				parentsArray.add(index + 1, index);
				hasChildrenArray.set(index, true);

				// hence fix parents
				for (int i = 0; i < parentsArray.size(); i++) {
					if (parentsArray.get(i) > index) {
						parentsArray.set(i, parentsArray.get(i) + 1);
					}
				}
			}
		}

		/**
		 * Model ready to build
		 */
		hasAtLeastOneNonZeroValue = false;

		StringBuilder chartCategories = new StringBuilder();
		for (int level = 0; level < maxDepth + 1; level++) {
			double previousLevelSize = 0;
			// Inner size for level n is n/(maxDepth+1)·75 + 25 percent, and 0 for the center.
			// Example: with maxDepth 1, level 1 gets 62.5%.
			previousLevelSize = level <= 0 ? 0
					: ((double) level / (double) (maxDepth + 1)) * 75 + 25;

			// find all indexes for this level

			List<Integer> levelIndexes = new ArrayList<Integer>();
			for (int index = 0; index < levelInfoNoLeavesArray.size(); index++) {
				if (levelInfoNoLeavesArray.get(index) == level) {
					levelIndexes.add(index);
				}

			}

			chartCategories.append(String.format(Locale.US,"{name:'%s', size:'100%%',innerSize:'%s%%',data:[",Integer.toString(level),Double.toString(
					previousLevelSize)));

			for (int indexIndex = 0; indexIndex < levelIndexes.size(); indexIndex++) {
				int index = levelIndexes.get(indexIndex);
				// Values within 0.00001 of zero get no slice.
				if (Math.abs(numbersArray.get(index)) > 0.00001) {

					// this is our point
					int color = colorsArray.get(index);
					String title = titlesArray.get(index);
					// Backslashes are escaped before quotes so the added escape characters are not
					// doubled; the title sits inside a single-quoted string.
					title = title.replace("\\", "\\\\");
					title = title.replace("'", "\\'");
					double x = Math.abs(numbersArray.get(index));
					// The slice angle becomes a percent of a full turn of 2·M_PI, so an angle of
					// M_PI gives 50.
					double xpercent = Math.abs(anglesArray.get(index)) * 100.0
							/ (2.0 * PieChartViewDataSource.M_PI);

					
					
					if (Math.abs(numbersArray.get(index)) > 0.0f) {
						hasAtLeastOneNonZeroValue = true;
					}

					String colorstr = rgbString(color);
					Double potentialBugFixPercent = -percentsArray.get(index);
					chartCategories.append(String.format(Locale.US,"{ name: '%s' , x: %f ,y: %f , color: '%s', " +
							"percent: %s},"
							,title,x,xpercent,colorstr, potentialBugFixPercent));
					


				}
				

			}
			chartCategories.append("],");
			// Labels are turned off on every ring but the outermost.
			if (level < maxDepth) {
				chartCategories
						.append("dataLabels: { formatter: function() {return null;}}");
			}
			chartCategories.append("},");
			
		}
		
		
		
		
		commandNormalState = String.format(Locale.US, "%s,[%s]", objectFormatterOptions.toString(), chartCategories);
		isNoDataMessageDisplayNecessary = !hasAtLeastOneNonZeroValue;

	}

	public void setDataSource(PieChartViewDataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void setGroupSortAttr(String groupSortAttr) {
		
		
		// Requires a data source already set; the options and the command are rebuilt so the new
		// sort takes effect.
		dataSource.setGroupSortAttr(groupSortAttr);
		processCommonData();
		processCommandData();
	}
}
