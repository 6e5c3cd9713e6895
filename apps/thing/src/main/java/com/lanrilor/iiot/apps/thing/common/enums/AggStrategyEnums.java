/*
 * Maps aggregation strategy codes such as "max" or "avg" to a display label and to a paired
 * by-time-list string, each found by scanning the constants for the code. Unknown codes give an
 * empty string, so callers never get null.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

public enum AggStrategyEnums {
	
	AGG_STRATEGY_MAX("max","最大值","maxByTimeList"),
	AGG_STRATEGY_MIN("min","最小值","minByTimeList"),
	AGG_STRATEGY_sum("sum","求和值","sumByTimeList"),
	AGG_STRATEGY_avg("avg","平均值","avgByTimeList"),
	AGG_STRATEGY_count("count","计数值","countByTimeList"),
	AGG_STRATEGY_discount("discount","去重计数值","discountByTimeList"),
	AGG_STRATEGY_spread("spread","极差值","spreadByTimeList"),
	AGG_STRATEGY_middle("middle","中值","middleByTimeList"),
	AGG_STRATEGY_first("first","首位值","firstByTimeList"),
	AGG_STRATEGY_last("last","末位值","lastByTimeList");
	private String aggStrategy;
	private String displayName;
	private String aggStrategyByTime;
	/**
	 * Argument order is code, label, then by-time-list string; both lookups match only the code.
	 */
	AggStrategyEnums(String aggStrategy,String displayName,String aggStrategyByTime) {
		this.aggStrategy = aggStrategy;
		this.displayName = displayName;
		this.aggStrategyByTime = aggStrategyByTime;
	}
	public static String getDisplayName(String aggStrategy) {
		for (AggStrategyEnums aggStrategyEnums : AggStrategyEnums.values()) {
			if (aggStrategyEnums.aggStrategy.equals(aggStrategy)) {
				return aggStrategyEnums.displayName;
			}
		}
		// Null also lands here, because equals on a stored code never matches null.
		return "";
	}
	
	/**
	 * Example: "spread" returns "spreadByTimeList", while "SPREAD" returns "" because the match is
	 * case-sensitive.
	 */
	public static String getAggStrategyByTime(String aggStrategy) {
		for (AggStrategyEnums aggStrategyEnums : AggStrategyEnums.values()) {
			if (aggStrategyEnums.aggStrategy.equals(aggStrategy)) {
				return aggStrategyEnums.aggStrategyByTime;
			}
		}
		return "";
	}
}
