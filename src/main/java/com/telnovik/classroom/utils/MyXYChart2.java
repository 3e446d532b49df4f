/*
 * Builds a time chart view of one day of points that come from passPoints. The whole series is
 * drawn with a filled area, and copies of the points inside six fixed clock windows are drawn over
 * it as extra series in a second fill colour. Callers pass the points, call setBeginEnd and
 * setMaxY, and only then call createView. The x axis bounds and the y maximum are read from fields
 * while the renderer is built, so that order matters. The canvas hooks from AbstractChart are
 * empty, and all drawing is done by the view from ChartFactory.
 */
package com.telnovik.classroom.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MyXYChart2 extends AbstractChart{
	
	private static final long serialVersionUID = 1L;
	
	double []y_points = new double[]{100,100,300};
	long[] x_time = new long[]{600000L, 1200000L, 1800000L};
	/**
	 * Filled by initValues. Index 0 holds the full series, and indexes 1 to 6 hold the window
	 * slices.
	 */
	List<Date[]> x;
	List<double[]> y;
	private double member_ymax;
	private int buildingID;
	private long time_begin;
	private long time_end;
	
	public MyXYChart2(int buildingID) {
		super();
		this.buildingID = buildingID;
	}

	/**
	 * Stores the array references as given, so later changes to those arrays show up when the
	 * chart is built.
	 */
	public void passPoints(long[] x,double[] y)
	{
		y_points = y;
		x_time = x;
	}
	
	/**
	 * Reads x_time[0], so it needs at least one point. The Calendar uses the default time zone and
	 * keeps the seconds and milliseconds of the first point.
	 */
	public void setBeginEnd()
	{
		Date date = new Date(x_time[0]);
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(x_time[0]);	
	    cal.set(Calendar.HOUR_OF_DAY, 7);
	    cal.set(Calendar.MINUTE, 30);
	    time_begin = cal.getTimeInMillis(); //第一天早晨7:30
	    cal.set(Calendar.HOUR_OF_DAY, 22);
	    time_end = cal.getTimeInMillis();	//第一天晚上22:30
	    
	}
	
	private void timeinit()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date test ;
		Date test2;
		Date test1 ;
		try {
			test = sdf.parse("2012-01-01 00:00");
			test2 = sdf.parse("2012-01-01 00:10");
			test1 = sdf.parse("2012-01-01 00:05");
		
		x_time[0] = test.getTime();
		x_time[1] = test1.getTime();
		x_time[2] = test2.getTime();
		
		} catch (ParseException e) {
			e.printStackTrace();
			}
		
	}
	
	
	 
	public String getName(){
		return "My XY Chart";
	}
	public String getDesc()
	{
		return "network usage statistics";
	}
	
	
	@Override
	public void draw(Canvas canvas, int left, int top, int width, int height, Paint paint) {
	}
	
	@Override
	public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer,
			float x, float y, int seriesIndex, Paint paint) {
	}
	
	

	@Override
	public int getLegendShapeWidth(int seriesIndex) {
		return 0;
	}
	
	
	 /**
	  * The seven titles, colours and styles match the seven series from initValues: one full
	  * series and six window slices. buildDateDataset loops over titles, so the lists must hold at
	  * least that many entries.
	  */
	 public GraphicalView createView(Context context){
		 String[] titles = new String[] {"test","test","test","test","test","test",
				 "test"};
	     int[] colors = new int[] { Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE, 
                Color.BLUE, Color.BLUE };
	     PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE, PointStyle.CIRCLE, PointStyle.CIRCLE,
	    		 PointStyle.CIRCLE,PointStyle.CIRCLE,PointStyle.CIRCLE,PointStyle.CIRCLE};
	     XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
	     initValues();
	     XYMultipleSeriesDataset dataset = buildDateDataset(titles, x, y);
		 return ChartFactory.getTimeChartView(context, dataset, renderer, "HH:mm");
	    }
	 
	 public void setMaxY(double ym)
	 {
		 this.member_ymax = ym;
	 }
	 
	 
	 /**
	   * Builds an XY multiple series renderer.
	   * 
	   * @param colors the series rendering colors
	   * @param styles the series point styles
	   * @return the XY multiple series renderers
	   */
	  private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
	    XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	    setRenderer(renderer, colors, styles);
	    return renderer;
	  }

	 
	  
	  
	  /**
	   * Fixes the view to the span set by setBeginEnd, and the y axis runs from 0 to member_ymax +
	   * 300, so a maximum of 500 gives 0 to 800. Pan and zoom are switched off, so the view cannot
	   * leave these limits.
	   */
	  private void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles)
	  {
		    renderer.setXTitle("时间");
		    renderer.setAxisTitleTextSize(15);
		    renderer.setLabelsTextSize(15);
		    renderer.setMargins(new int[] {20, 15, 0, 15});
		    double time_begin = this.time_begin;
		    double time_end  = this.time_end;
		    double ten = member_ymax;
		    double ymin = 0 ;
		    double ymax = ten+300 ;
		    renderer.setXAxisMin(time_begin);
		    renderer.setXAxisMax(time_end);
		    renderer.setYAxisMin(ymin);
		    renderer.setYAxisMax(ymax);
		    renderer.setYLabels(6);
		    renderer.setXLabels(9);
		    renderer.setPointSize((float) 1.0);
		    renderer.setShowGrid(true);
		    renderer.setPanLimits(new double[] {time_begin, time_end, ymin, ymax});
			renderer.setZoomLimits(new double[] {time_begin, time_end, ymin, ymax});
			renderer.setZoomEnabled(false, false);
			renderer.setPanEnabled(false, false);
		    renderer.setZoomButtonsVisible(false);
		    renderer.setShowLegend(false);
		    renderer.setApplyBackgroundColor(true);
			renderer.setBackgroundColor(Color.parseColor("#ededed"));
			renderer.setMarginsColor(Color.parseColor("#ededed"));
			renderer.setAxesColor(Color.BLACK);
			renderer.setLabelsColor(Color.BLACK);
			renderer.setGridColor(Color.BLACK);
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsColor(0, Color.BLACK);
		    renderer.setTextTypeface("sans_serif", Typeface.BOLD); //sans_serif is the font type
		    int length = colors.length;
		    // Renderer i styles dataset series i. Series 0 is the whole day with a light blue
		    // fill, and series 1 to 6 are the windows drawn over it with a translucent fill.
		    for (int i = 0; i < length; i++) {
		      XYSeriesRenderer r = new XYSeriesRenderer();
		      r.setColor(colors[i]);
		      r.setPointStyle(styles[i]);
		      r.setFillPoints(true);
		      r.setLineWidth((float)4.0);
		      r.setFillBelowLine(true);
		      r.setFillBelowLineColor(Color.parseColor("#A2C8E8")); //第一天的颜色
		      if (i >= 1 && i <= 6)
		    		  r.setFillBelowLineColor(Color.parseColor("#99F07A94")); //每个时间段的颜色
		      else if(i == 7)
		      {
		    	  r.setDisplayChartValues(true);
		    	  r.setChartValuesTextSize((float)20);
		    	  r.setChartValuesTextAlign(Paint.Align.RIGHT);
		      }		      
		      renderer.addSeriesRenderer(r);  
		    }
	  }

	  
	  
	  /**
	   * Each y array must be at least as long as the x array at the same index, because only the x
	   * length bounds the inner loop.
	   */
	  protected XYMultipleSeriesDataset buildDateDataset(String[] titles, 
				List<Date[]> xValues,
				List<double[]> yValues) {
			XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
			int length = titles.length;
			for (int i = 0; i < length; i++) {
				TimeSeries series = new TimeSeries(titles[i]); //add into datasets
				Date[] xV = xValues.get(i);
				double[] yV = yValues.get(i);
				int seriesLength = xV.length;
				for (int k = 0; k < seriesLength; k++) {
					series.add(xV[k], yV[k]);	
				}
				dataset.addSeries(series);
			}
			return dataset;
		}
	  
	  
	  /**
	   * Series 0 uses the y_points array itself, while the slices added after it get their own
	   * copies of the values.
	   */
	  private void initValues() {
			Date[] aa = convert2Date(x_time);
			x = new ArrayList<Date[]>();
			y = new ArrayList<double[]>();
			
			x.add(0,aa);
			y.add(0,y_points);

			addBreakPoints(x, y, aa, y_points);

		}
		
		private Date[] convert2Date(long[] a)
		{
			int n = a.length;
			Date[] d = new Date[n];
			for (int i = 0; i<n; i++)
				d[i] = new Date(a[i]); 
			
			return d;
		}
	
		private Date add5min(Date d)
		{
			long mill = d.getTime();
			mill += 5*10*60*1000;	
			Date date = new Date(mill);
			return date;
		}
		
		/**
		 * Copies the points inside six fixed clock windows on the first point's day into six extra
		 * series, added at list positions 1 to 6. A first pass counts the points in each window to
		 * size the arrays, and a second pass fills them. Bounds are exclusive, so with one-minute
		 * points the 09:30 to 09:50 window holds 09:31 through 09:49, which is 19 points. Window 0
		 * starts at the first point itself, so that point is never in it.
		 */
		private void addBreakPoints(List<Date[]> list_x, List<double[]> list_y, Date[] x, double[] y)
		{
			Date[] start = new Date[6], end = new Date[6];
			Date date = x[0];
			int i;
			for (i = 0; i < 6; i++)
			{
				start[i] = new Date(date.getTime());
				end[i] = new Date(date.getTime());
			}
			// setHours and setMinutes work in the default time zone and keep the date, seconds and
			// milliseconds of the first point.
			end[0].setHours(8); end[0].setMinutes(0);
			start[1].setHours(9); start[1].setMinutes(30);
			end[1].setHours(9); end[1].setMinutes(50);
			start[2].setHours(12);start[2].setMinutes(10);
			end[2].setHours(13);end[2].setMinutes(30);
			start[3].setHours(15); start[3].setMinutes(5);
			end[3].setHours(15);end[3].setMinutes(20);
			start[4].setHours(16);start[4].setMinutes(55);
			end[4].setHours(19);end[4].setMinutes(20);
			start[5].setHours(21);start[5].setMinutes(45);
			end[5].setHours(23);end[5].setMinutes(0);
			int sizecnt[] = new int[6];

			for (i = 0; i < x.length; i++)
			{
				date = x[i];
				for (int j = 0; j < 6; j++)
				{
					if (date.after(start[j]) && date.before(end[j]))
						sizecnt[j]++;
				}
			}
			Date[][] break_x = new Date[6][];
			for (i = 0; i < 6; i++)
				break_x[i] = new Date[sizecnt[i]];
			
			
			double[][] break_y = new double[6][];
			for (i = 0; i < 6; i++)
				break_y[i] = new double[sizecnt[i]];
			
			// The counts are reset so the second pass can use them as write positions for each
			// window.
			for (i = 0; i < 6; i++)
				sizecnt[i] = 0;
			
			for (i = 0; i < x.length; i++)
			{
				date = x[i];
				for (int j = 0; j < 6; j++)
				{
					if (date.after(start[j]) && date.before(end[j]))
					{
						break_y[j][sizecnt[j]] = y[i];
						break_x[j][sizecnt[j]] = date;
						sizecnt[j]++;
					}
				}
			}
			sizecnt[0] = 0;
			for (i = 0; i < 6; i++)
			{
				list_x.add(i+1,break_x[i]);
				list_y.add(i+1,break_y[i]);
			}		
			
		}


}
