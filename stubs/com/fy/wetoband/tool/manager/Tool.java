/*
 * Stand-in of the tool platform (com.fy.wetoband) for toolhelper: only what ActionTool and a host need to run a tool.
 */
package com.fy.wetoband.tool.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fy.wetoband.bean.RunToolParam;

public abstract class Tool {

	/**
	 * 平台数据库连接的JDBC URL设置(系统属性)
	 */
	private static final String JDBC_URL_PROPERTY = "toolhelper.jdbc.url";

	/**
	 * 已注册的工具, 以工具ID和别名为键
	 */
	private static final Map<Object, Tool> tools = new ConcurrentHashMap<>();

	private String toolConfig;

	private String runToolParam;

	private Throwable exception;

	private Connection connection;

	public static void register(long toolId, String toolAlias, String toolConfig, Tool tool) {
		tool.toolConfig = toolConfig;
		tools.put(toolId, tool);
		tools.put(toolAlias, tool);
	}

	/**
	 * 平台启动一次运行
	 */
	public Object run(String param) {
		runToolParam = param;
		return toolMain(new RunToolParam(param));
	}

	public abstract Object toolMain(HttpServletRequest request, HttpServletResponse response);

	public abstract Object toolMain(RunToolParam runToolParam);

	protected String getToolConfig() {
		return toolConfig;
	}

	protected String getRunToolParam() {
		return runToolParam;
	}

	protected void putException(Throwable e) {
		exception = e;
	}

	protected synchronized Connection getConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection(System.getProperty(JDBC_URL_PROPERTY, "jdbc:mariadb://localhost:3306/test?user=root"));
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException("无法打开平台数据库连接", e);
		}
	}

	public Map<Object, Object> runToolMain(String toolAlias, long toolVersionId, String param) throws Exception {
		return runRegisteredTool(toolAlias, param);
	}

	public Map<Object, Object> runToolMain(long toolId, long toolVersionId, String param) throws Exception {
		return runRegisteredTool(toolId, param);
	}

	/**
	 * 被调用的工具在自己的线程中运行, 调用者的运行上下文不受影响
	 */
	private static Map<Object, Object> runRegisteredTool(Object key, final String param) throws Exception {
		final Tool tool = tools.get(key);
		if (tool == null) {
			throw new IllegalArgumentException("平台中没有工具: " + key);
		}
		FutureTask<Object> task = new FutureTask<>(() -> tool.run(param));
		new Thread(task).start();
		Map<Object, Object> result = new HashMap<>();
		result.put("result", task.get());
		return result;
	}
}
