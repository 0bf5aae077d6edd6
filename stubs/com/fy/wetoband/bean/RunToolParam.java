/*
 * Stand-in of the tool platform (com.fy.wetoband) for toolhelper: only what ActionTool and a host need to run a tool.
 */
package com.fy.wetoband.bean;

/**
 * 平台交给一次运行的参数
 */
public class RunToolParam {

	private final String param;

	public RunToolParam(String param) {
		this.param = param;
	}

	public String getParam() {
		return param;
	}
}
