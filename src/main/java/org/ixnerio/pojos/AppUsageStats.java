package org.ixnerio.pojos;

/**
 * The app usage part of PMPData. Nothing collects usage yet, so it holds nothing.
 */
public class AppUsageStats {
}
