/*
 * Tests ActionTool through one TestTool registered once under the alias "tester" with
 * configuration "cfg". The tool's hooks record what they see in static fields. Its actions cover
 * argument injection, a result handler, and a call action that runs whatever Callable a test sets,
 * so each test supplies its own body through run. Bean declarations exercise the GLOBAL, TEMPORY
 * and ONCE scopes and eager creation. A live table th_tool_row, emptied before each test and read
 * through separate connections, shows whether a run's transaction was committed or rolled back.
 */
package com.fy.toolhelper.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fy.wetoband.bean.RunToolParam;
import com.fy.wetoband.tool.manager.Tool;

public class ActionToolTest {

	/**
	 * The system property overrides the default JDBC URL.
	 */
	private static final String JDBC_URL = System.getProperty("toolhelper.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root");

	/**
	 * Result handler for the wrapped action. It replaces the action's result with a map holding it
	 * under "wrapped".
	 */
	public static class Wrapper implements ActionTool.ResultHandler<Object> {
		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam, Object source) {
			return Collections.singletonMap("wrapped", source);
		}
	}

	/** The one test tool: ActionTool registers the actions of the first subclass made in a JVM. */
	public static class TestTool extends ActionTool {
		/**
		 * Static so tests can read what the hooks saw. inits counts onInit calls, and the eager
		 * counters count bean creations.
		 */
		static int inits, eagerGlobals, eagerTempories;
		static Throwable caught;
		static String afterAction;
		static Object afterResult;
		static Connection exitConnection;
		static Callable<Object> body;
		/**
		 * When set, it replaces the default connection provider. The commit-failure test sets it
		 * and clears it in finally.
		 */
		static ConnectionProvider provider;

		@Override
		protected boolean onInit(GlobalContext context, String prop) {
			inits++;
			// Stores the prop string given at registration as the global "config", which actions
			// and bean declarations read back.
			context.putGlobal("config", prop);
			return true;
		}

		@Override
		protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String defaultAction) {
			context.putTempory("who", "run of " + defaultAction);
			// The action name comes from the request's "action" parameter when there is a request,
			// and from the default action otherwise.
			return request != null ? request.getParameter("action") : defaultAction;
		}

		@Override
		protected Object onCatchException(Throwable target) {
			// Records the exception and turns it into an error map, which becomes the run's
			// result.
			caught = target;
			return Collections.singletonMap("error", target.getMessage());
		}

		@Override
		protected void onAfterAct(String action, Object result) {
			afterAction = action;
			afterResult = result;
		}

		@Override
		protected ConnectionProvider onProvideConnecitonProvider() throws Exception {
			return provider != null ? provider : super.onProvideConnecitonProvider();
		}

		@Override
		protected void onHandleConnectionWhenExit(Connection connection) {
			exitConnection = connection;
		}

		/**
		 * Reachable as greet, hello or hi. Parameters are filled by type (RunToolParam, request,
		 * response) or by ToolParam name and scope: config from the global context and who from
		 * the run's context. Under tool.run there is no request or response, so both are null.
		 */
		@Action(aliases = { "hello", "hi" })
		private Map<String, Object> greet(RunToolParam param, HttpServletRequest request, HttpServletResponse response, @ToolParam(value = "config", scope = BeanScope.GLOBAL) String config,
				@ToolParam("who") String who) {
			Map<String, Object> result = new HashMap<>();
			result.put("param", param == null ? "none" : param.getParam());
			result.put("request", request != null);
			result.put("response", response != null);
			result.put("config", config);
			result.put("who", who);
			return result;
		}

		@Action
		private Object call() throws Exception {
			return body.call();
		}

		/**
		 * resultHandler names Wrapper, which is also declared as a global bean below.
		 */
		@Action(resultHandler = Wrapper.class)
		private Object wrapped() {
			return "raw";
		}

		@BeanDeclare(forClass = Wrapper.class, scope = BeanScope.GLOBAL)
		private Wrapper declareWrapper() {
			return new Wrapper();
		}

		/**
		 * Eager beans are created without being asked for: the global counter once, and the list
		 * once per run, as beansFollowTheirScopes counts.
		 */
		@BeanDeclare(forClass = AtomicInteger.class, scope = BeanScope.GLOBAL, isEager = true)
		private AtomicInteger declareCounter() {
			eagerGlobals++;
			return new AtomicInteger();
		}

		@BeanDeclare(forClass = List.class, scope = BeanScope.TEMPORY, isEager = true)
		private List<Object> declareRunList() {
			eagerTempories++;
			return new ArrayList<>();
		}

		/**
		 * ONCE scope gives a new Object on each getBean call.
		 */
		@BeanDeclare(forClass = Object.class, scope = BeanScope.ONCE)
		private Object declareOnce() {
			return new Object();
		}

		/**
		 * Named bean of type Object. Its declaration takes the global config and gives "named
		 * cfg".
		 */
		@BeanDeclare(forClass = Object.class, name = "named", scope = BeanScope.GLOBAL)
		private Object declareNamed(@ToolParam(value = "config", scope = BeanScope.GLOBAL) String config) {
			return "named " + config;
		}

		@BeanDeclare(forClass = Integer.class, scope = BeanScope.ONCE)
		private Integer declareNothing() {
			return null;
		}
	}

	private static TestTool tool;

	@BeforeClass
	public static void register() throws Exception {
		tool = new TestTool();
		// "cfg" reaches onInit as prop. The tests expect onInit to run only once across all runs.
		Tool.register(1L, "tester", "cfg", tool);
		try (Connection conn = DriverManager.getConnection(JDBC_URL); Statement st = conn.createStatement()) {
			// Table for checking what a run's transaction left behind.
			st.execute("CREATE OR REPLACE TABLE th_tool_row (name VARCHAR(32))");
		}
	}

	@Before
	public void clear() throws Exception {
		// Only these two statics are reset. The counters accumulate, so tests compare against
		// values read earlier.
		TestTool.caught = null;
		TestTool.exitConnection = null;
		try (Connection conn = DriverManager.getConnection(JDBC_URL); Statement st = conn.createStatement()) {
			st.execute("TRUNCATE th_tool_row");
		}
	}

	private static Object run(Callable<Object> body) {
		// Sets the body, then runs the call action. With no request, onBeforeAct uses "call" as
		// the action.
		TestTool.body = body;
		return tool.run("call");
	}

	private static void insert(String name) throws Exception {
		// Inserts through the run's own connection, so the row is part of the run's transaction.
		try (Statement st = ActionTool.getDBConnection().createStatement()) {
			st.execute("INSERT INTO th_tool_row VALUES ('" + name + "')");
		}
	}

	private static List<String> rows() throws Exception {
		List<String> names = new ArrayList<>();
		// Reads through a new connection, so only committed rows are seen.
		try (Connection conn = DriverManager.getConnection(JDBC_URL); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT name FROM th_tool_row")) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		}
		return names;
	}

	@Test
	public void runDispatchesToActionWithArrangedArguments() {
		// Under tool.run there is no request, so RunToolParam carries the run parameter "hello"
		// and request and response are null.
		Map<?, ?> result = (Map<?, ?>) tool.run("hello");
		assertEquals("hello", result.get("param"));
		assertEquals(false, result.get("request"));
		assertEquals(false, result.get("response"));
		assertEquals("cfg", result.get("config"));
		assertEquals("run of hello", result.get("who"));
		assertSame(result, TestTool.afterResult);
		assertEquals("hello", TestTool.afterAction);
		assertEquals("greet", ((Map<?, ?>) tool.run("greet")).get("param"));
		// onInit still ran only once, despite the runs above.
		assertEquals(1, TestTool.inits);
		assertEquals(Collections.singletonMap("wrapped", "raw"), tool.run("wrapped"));
	}

	@Test
	public void actWritesTheResultAsJson() {
		StringWriter written = new StringWriter();
		Map<String, Object> headers = new HashMap<>();
		// Proxy request that answers only getParameter("action"), with "hi", and returns null for
		// everything else, so the action sees no RunToolParam and reports "none".
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) && "action".equals(args[0]) ? "hi" : null);
		// Proxy response that hands out a writer over the StringWriter and records the first
		// argument of every other call by method name, so the content type and length can be
		// checked.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					if ("getWriter".equals(method.getName())) {
						return new PrintWriter(written);
					}
					headers.put(method.getName(), args[0]);
					return null;
				});
		tool.act(request, response);
		JSONObject json = JSONObject.fromObject(written.toString());
		assertEquals("none", json.get("param"));
		assertEquals(true, json.get("request"));
		assertEquals(true, json.get("response"));
		assertEquals("cfg", json.get("config"));
		assertEquals("text/json; charset=utf-8", headers.get("setContentType"));
		assertEquals(written.toString().length(), headers.get("setContentLength"));
	}

	@Test
	public void beansFollowTheirScopes() throws Exception {
		// Earlier tests may already have raised eagerTempories, so the count is taken first.
		int tempories = TestTool.eagerTempories;
		Object[] first = (Object[]) run(() -> new Object[] { ActionTool.getBean(AtomicInteger.class).incrementAndGet(), ActionTool.getBean(List.class),
				ActionTool.getBean(List.class), ActionTool.getBean(Object.class), ActionTool.getBean(Object.class), ActionTool.getBean(Object.class, "named") });
		Object[] second = (Object[]) run(() -> new Object[] { ActionTool.getBean(AtomicInteger.class).incrementAndGet(), ActionTool.getBean(List.class) });
		// The global counter keeps its value across runs and goes up by one per run.
		assertEquals((Integer) first[0] + 1, second[0]);
		assertEquals(1, TestTool.eagerGlobals);
		// The eager global was made once overall, while the eager run-scoped list was made once in
		// each of the two runs.
		assertEquals(tempories + 2, TestTool.eagerTempories);
		// Within one run the TEMPORY list is the same object, and across runs it is a new one.
		// ONCE gives a new object per call.
		assertSame(first[1], first[2]);
		assertNotSame(first[1], second[1]);
		assertNotSame(first[3], first[4]);
		assertEquals("named cfg", first[5]);
	}

	@Test
	public void failuresGoToOnCatchExceptionAndRollBack() throws Exception {
		// The body opens the run's connection, starts a transaction, inserts a row and throws.
		Object result = run(() -> {
			ActionTool.getDBConnection();
			ActionTool.startTransaction();
			insert("lost");
			throw new IllegalStateException("boom");
		});
		// The message reaches the result through onCatchException, onAfterAct still sees the call
		// and its result, and the insert is rolled back.
		assertEquals(Collections.singletonMap("error", "boom"), result);
		assertSame(IllegalStateException.class, TestTool.caught.getClass());
		assertEquals("call", TestTool.afterAction);
		assertSame(result, TestTool.afterResult);
		assertTrue(rows().isEmpty());
		// An unknown action and a null action are also reported through onCatchException. For the
		// null action, onAfterAct gets null.
		assertEquals(Collections.singletonMap("error", "ACTION名称为nothing的方法不存在"), tool.run("nothing"));
		assertEquals(Collections.singletonMap("error", "未指定ACTION"), tool.run(null));
		assertNull(TestTool.afterAction);
	}

	@Test
	public void connectionTransactionIsCommittedAtTheEndOfTheRun() throws Exception {
		Connection[] used = new Connection[1];
		// Inside the run auto-commit is off, and the insert is invisible to other connections.
		// After the run the row is committed, the connection is passed to
		// onHandleConnectionWhenExit, and auto-commit is back on.
		Object autoCommit = run(() -> {
			used[0] = ActionTool.getDBConnection();
			ActionTool.startTransaction();
			insert("kept");
			assertTrue(rows().isEmpty());
			// getNullableDBConnection returns the connection already opened in this run.
			assertSame(used[0], ActionTool.getNullableDBConnection());
			return used[0].getAutoCommit();
		});
		assertEquals(false, autoCommit);
		assertEquals(Collections.singletonList("kept"), rows());
		assertSame(used[0], TestTool.exitConnection);
		assertTrue(used[0].getAutoCommit());
	}

	@Test
	public void aCommitThatFailsGivesTheFailureResult() throws Exception {
		Connection real = DriverManager.getConnection(JDBC_URL);
		// Provider returning a proxy over one real connection whose commit throws. Every other
		// call goes to the real connection.
		TestTool.provider = t -> (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if ("commit".equals(method.getName())) {
				throw new SQLException("commit failed");
			}
			return method.invoke(real, args);
		});
		try {
			Object result = run(() -> {
				ActionTool.getDBConnection();
				ActionTool.startTransaction();
				insert("unsaved");
				return "saved";
			});
			// The commit that fails at the end of the run becomes the error result, and the insert
			// is not kept.
			assertEquals(Collections.singletonMap("error", "commit failed"), result);
			assertTrue(rows().isEmpty());
		} finally {
			TestTool.provider = null;
			real.close();
		}
	}

	@Test
	public void invokesOtherToolsByAliasAndID() {
		// Calls the same tool from inside a run, once by alias and once by ID "1", picking the
		// actions hi and greet. The "result" entry holds the action's return value.
		Object[] result = (Object[]) run(() -> new Object[] { ActionTool.invokeToolByToolAlias("tester", "", "hi").get("result"),
				ActionTool.invokeToolByToolID("1", "2", "greet").get("result"), ActionTool.hasToolContext() });
		assertEquals("hi", ((Map<?, ?>) result[0]).get("param"));
		assertEquals("greet", ((Map<?, ?>) result[1]).get("param"));
		assertEquals(true, result[2]);
	}

	@Test
	public void contextGivesTemporyAndGlobalValuesOnlyInARun() {
		// Outside a run there is no tool context. It is bound during the run and gone afterwards.
		assertFalse(ActionTool.hasToolContext());
		Object[] result = (Object[]) run(() -> new Object[] { ActionTool.hasToolContext(), ActionTool.getTempory("who"), ActionTool.getGlobal("config") });
		assertEquals(true, result[0]);
		assertEquals("run of call", result[1]);
		assertEquals("cfg", result[2]);
		assertFalse(ActionTool.hasToolContext());
	}

	@Test
	public void rejectsMissingBeansContextAndTools() throws Exception {
		// Outside a run, missing bean declarations fail with IllegalArgumentException.
		// getDBConnection and tool invocation need a bound context and fail with
		// IllegalAccessException.
		assertEquals("没有类型java.lang.String对应的Bean声明", assertThrows(IllegalArgumentException.class, () -> ActionTool.getBean(String.class)).getMessage());
		assertEquals("没有类型java.lang.Object且名称为other对应的Bean声明", assertThrows(IllegalArgumentException.class, () -> ActionTool.getBean(Object.class, "other")).getMessage());
		assertEquals("未绑定工具上下文!", assertThrows(IllegalAccessException.class, () -> ActionTool.getDBConnection()).getMessage());
		assertEquals("未绑定工具上下文!", assertThrows(IllegalAccessException.class, () -> ActionTool.invokeToolByToolID("1", null, "hi")).getMessage());
		// Inside a run, these failures become error results through onCatchException: a
		// declaration that returns null, an empty alias and a null tool ID.
		assertEquals(Collections.singletonMap("error", "Bean声明方法没有产生有效的Bean实例"), run(() -> ActionTool.getBean(Integer.class)));
		assertEquals(Collections.singletonMap("error", "根据别名调用工具的工具别名不能为空!"), run(() -> ActionTool.invokeToolByToolAlias("", null, "hi")));
		assertEquals(Collections.singletonMap("error", "根据工具ID调用调用的工具ID无效!"), run(() -> ActionTool.invokeToolByToolID(null, null, "hi")));
	}
}
