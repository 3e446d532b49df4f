package com.telnovik.diagram;

import android.content.Context;
import android.content.Intent;

/**
 * An interface representing a demo chart.
 */
public interface IDemoChart {
  /** The chart title key. */
  String NAME = "name";
  /** The chart description key. */
  String DESC = "desc";

  /**
   * Returns the chart name.
   * 
   * @return the chart name
   */
  String getName();

  /**
   * Returns the chart description.
   * 
   * @return the chart description
   */
  String getDesc();

  /**
   * Executes the chart demo.
   * 
   * @param context the context
   * @return the built intent
   */
  Intent execute(Context context);
}
