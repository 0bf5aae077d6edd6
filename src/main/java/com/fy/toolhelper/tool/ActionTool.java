/*
 * Dispatches a tool run to an annotated action method of a subclass and manages the per-run and
 * global state that method needs. The first constructor call scans the subclass for @Action and
 * @BeanDeclare methods and fills two static registries. excuteAction then binds the tool, request,
 * response and RunToolParam to a thread-local map, runs onInit until it succeeds, lets onBeforeAct
 * choose the action name, fills the method's parameters by type or @ToolParam, and passes the
 * result to the action's ResultHandler. Beans come from declaring methods and are cached by scope
 * in the global pool or the thread-local map. A connection fetched during the run is committed, or
 * rolled back on failure, before the thread-local map is released.
 */
package com.fy.toolhelper.tool;

import com.fy.wetoband.bean.RunToolParam;
import com.fy.wetoband.tool.manager.Tool;

import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public abstract class ActionTool extends Tool {

	/**
	 * 工具临时缓存键KEY --> 当前工具
	 */
	private static final String TLP_KEY_TOOL = "DF#TLP_KEY_TOOL#";

	/**
	 * 工具临时缓存键KEY --> HTTP请求
	 */
	private static final String TLP_KEY_REQUEST ="DF#TLP_KEY_REQUEST#";

	/**
	 * 工具临时缓存键KEY --> HTTP响应
	 */
	private static final String TLP_KEY_RESPONSE ="DF#TLP_KEY_RESPONSE#";
	
	/**
	 * 工具临时缓存键KEY --> 工具入参
	 */
	private static final String TLP_KEY_RUNTOOLPARAM ="DF#TLP_KEY_RUNTOOLPARAM#";
	
	/**
	 * 工具临时缓存键KEY --> 数据库连接
	 */
	private static final String TLP_KEY_DB_CONN ="DF#TLP_KEY_DB_CONN#";
	
	/**
	 * Bean声明默认名称
	 */
	private static final String BEAN_DEFAULT_NAME = "DF#BEAN_DEFAULT_NAME#";

	private static final Logger LOG = Logger.getLogger(ActionTool.class);

	/**
	 * Per-run map, created at the start of excuteAction and removed at its end. It holds String
	 * keys (the TLP_KEY_* entries and putTempory values) next to Class keys that map to the
	 * TEMPORY bean caches, so the two kinds of key never collide.
	 */
	private static final ThreadLocal<Map<Object, Object>> threadLocalPool = new ThreadLocal<Map<Object, Object>>();

	/**
	 * Lives for the whole JVM and holds putGlobal values plus, under Class keys, the
	 * name-to-instance maps of GLOBAL beans.
	 */
	private static final Map<Object, Object> globalPool = new ConcurrentHashMap<Object, Object>();

	/**
	 * Target class, then bean name, then the declaring method. It is static, so one registry
	 * serves every ActionTool subclass.
	 */
	private static final Map<Class<?>, Map<String, BeanDeclareMethod>> beanDeclaringMap = new ConcurrentHashMap<Class<?>, Map<String, BeanDeclareMethod>>();

	/**
	 * Maps each action name and each non-blank alias to the same ActionMethod.
	 */
	private static final Map<String, ActionMethod> actionMap = new ConcurrentHashMap<String, ActionMethod>();

	private static final GlobalContext globalContext = new GlobalContext() {
		@Override
		public void putGlobal(String key, Object value) {
			globalPool.put(key, value);
		}
	};

	/**
	 * Writes into the current thread's map, so it only works between threadLocalPool.set in
	 * excuteAction and releaseTempory.
	 */
	private static final TemporyContext temporyContext = new TemporyContext() {
		@Override
		public void putTempory(String key, Object value) {

			threadLocalPool.get().put(key, value);
		}
	};

	/**
	 * Falls back to the connection that the base Tool hands out.
	 */
	private static final ConnectionProvider defaultConnectionProvider = new ConnectionProvider() {
		@Override
		public Connection getConnection(ActionTool tool) {
			return tool.getConnectionImpl();
		}
	};
	/**
	 * 工具是否已启动标志位
	 */
	private static volatile boolean hasInit = false;

	/**
	 * The scan runs only while both registries are empty. The first pass always registers the
	 * default JsonResultHandler declaration, so later constructions of any subclass skip the scan
	 * and reuse what the first one registered.
	 */
	public ActionTool() {

		synchronized (ActionTool.class) { // 防止重复初始化
			if (actionMap.isEmpty() && beanDeclaringMap.isEmpty()) {

				Method defaultResultHandlerBeanDeclareMethod = null;
				try {
					defaultResultHandlerBeanDeclareMethod = ActionTool.class.getDeclaredMethod("decareDefaultResultHandler");
				} catch (NoSuchMethodException | SecurityException e) {
					e.printStackTrace();
					LOG.error("工具异常:", e);
					putException(e);
				}
				addBeanDeclareMethod(JsonResultHandler.class, null,
						new BeanDeclareMethod(defaultResultHandlerBeanDeclareMethod,
								defaultResultHandlerBeanDeclareMethod.getAnnotation(BeanDeclare.class)));

				// getDeclaredMethods returns only the subclass's own methods, not inherited ones.
				// Private ones are made accessible so invoke can reach them later.
				Method[] methods = this.getClass().getDeclaredMethods();
				for (Method method : methods) {
					method.setAccessible(true);

					String methodName = method.getName();
					Action actionAnno = method.getAnnotation(Action.class);
					if (actionAnno != null) {

						String[] aliases = actionAnno.aliases();
						// A duplicate method name makes addActionMethod return false, while a
						// duplicate alias throws inside it. Either way construction fails with
						// IllegalArgumentException.
						if (!addActionMethod(methodName, aliases, new ActionMethod(method, actionAnno))) {
							throw new IllegalArgumentException("出现同名的Action方法:" + methodName + "!");
						}
					}

					BeanDeclare beanDeclareAnno = method.getAnnotation(BeanDeclare.class);
					if (beanDeclareAnno != null) {

						Class<?> declareForClass = beanDeclareAnno.forClass();
						String name = beanDeclareAnno.name();
						if (!addBeanDeclareMethod(declareForClass, name, new BeanDeclareMethod(method, beanDeclareAnno))) {
							throw new IllegalArgumentException("重复的Bean声明方法: " + methodName + "!");
						}
					}
				}
			}
		}
	}

	/**
	 * Servlet entry point, with no RunToolParam.
	 */
	public final void act(HttpServletRequest request, HttpServletResponse response) {
		excuteAction(request, response, null);
	}

	/**
	 * Its boolean becomes hasInit. Returning false makes the next run call onInit again.
	 */
	protected abstract boolean onInit(GlobalContext context, String prop) throws Exception;

	/**
	 * The returned string selects the action from actionMap. Null aborts the run with
	 * IllegalArgumentException.
	 */
	protected abstract String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String defaultAction)
			throws Exception;

	/**
	 * Its return value replaces the action result and goes through onAfterAct and the exception
	 * ResultHandler.
	 */
	protected abstract Object onCatchException(Throwable target) throws Exception;

	protected abstract void onAfterAct(String action, Object result) throws Exception;

	protected ConnectionProvider onProvideConnecitonProvider() throws Exception {
		// 可由子类覆盖
		return defaultConnectionProvider;
	}
	
	protected ResultHandler<Object> onProvideExceptionResultHandler() throws Exception {
		// 可由子类覆盖
		return getBean(JsonResultHandler.class);
	}
	
	protected void onHandleConnectionWhenExit(Connection connection) throws Exception {
		// 可由子类覆盖
	}

	@Override
	public Object toolMain(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}
	
	/**
	 * Platform entry point, with no servlet request or response. Request-typed action parameters
	 * therefore receive null.
	 */
	@Override
	public Object toolMain(RunToolParam runToolParam) {
		return excuteAction(null, null, runToolParam);
	}

	/**
	 * Returns false only for a clashing primary name. A clashing alias throws instead. Aliases
	 * that are empty after trimming are ignored, so the annotation default { "" } registers only
	 * the method name.
	 */
	private boolean addActionMethod(String actionName, String[] actionAliases, ActionMethod actionMethod) {

		if (actionMap.containsKey(actionName))
			return false;
		actionMap.put(actionName, actionMethod);
		if (actionAliases.length > 0) {
			for (String actionAlias : actionAliases) {
				if (!actionAlias.trim().isEmpty()) {

					if (actionMap.containsKey(actionAlias)) {
						throw new IllegalArgumentException("出现同名的Action方法别名:" + actionAlias + "!");
					}
					actionMap.put(actionAlias, actionMethod);
				}
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * The inner HashMap is created lazily. A null or empty name is stored under BEAN_DEFAULT_NAME,
	 * matching the lookup that getBean(Class) performs.
	 */
	private boolean addBeanDeclareMethod(Class<?> declareForClass, String name, BeanDeclareMethod beanDeclareMethod) {

		Map<String, BeanDeclareMethod> beanDeclareMethodMap = beanDeclaringMap.get(declareForClass);
		if (beanDeclareMethodMap == null) {

			beanDeclareMethodMap = new HashMap<String, BeanDeclareMethod>();
			beanDeclaringMap.put(declareForClass, beanDeclareMethodMap);
		}

		if (name == null || name.isEmpty()) {
			name = BEAN_DEFAULT_NAME;
		}

		if (beanDeclareMethodMap.containsKey(name))
			return false;
		beanDeclareMethodMap.put(name, beanDeclareMethod);
		return true;
	}

	/**
	 * These four entries must be stored before anything else runs. getBeanImpl and
	 * arrangeMethodArgs read them back through getTempory when bean-declaring methods need the
	 * request, response or RunToolParam.
	 */
	private Object excuteAction(HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam) {

		threadLocalPool.set(new HashMap<Object, Object>());
		temporyContext.putTempory(TLP_KEY_TOOL, this);
		temporyContext.putTempory(TLP_KEY_REQUEST, request);
		temporyContext.putTempory(TLP_KEY_RESPONSE, response);
		temporyContext.putTempory(TLP_KEY_RUNTOOLPARAM, runToolParam);

		String toolAction = null;

		try {

			// Holding the class lock makes concurrent first runs execute onInit and the eager
			// GLOBAL beans only once. Those beans go into globalPool, so a repeated pass after a
			// false onInit finds them cached and does not rebuild them.
			synchronized (ActionTool.class) {
				if (!hasInit) {
					hasInit = onInit(globalContext, getToolConfig());

					// 启动时初始化所有即时单例
					initEagerBeans(BeanScope.GLOBAL, request, response, runToolParam);
				}
			}

			toolAction = onBeforeAct(request, response, temporyContext, getRunToolParam());
			if (toolAction == null) {
				throw new IllegalArgumentException("未指定ACTION");
			} else {

				ActionMethod acionMethod = actionMap.get(toolAction);
				if (acionMethod == null) {
					throw new IllegalArgumentException("ACTION名称为" + toolAction + "的方法不存在");
				}

				// 初始化所有临时即时单例
				initEagerBeans(BeanScope.TEMPORY, request, response, runToolParam);

				// Arguments are resolved for each call. An exception thrown by the action arrives
				// wrapped in InvocationTargetException.
				Object result = acionMethod.method.invoke(this, arrangeMethodArgs(acionMethod.method, request, response, runToolParam));
				// The run's work is committed before the result is handed on, so a failed commit goes
				// to onCatchException instead of reaching the caller as a success.
				commitTransactionIfNeed();
				onAfterAct(toolAction, result);
				
				// The handler class is looked up as a bean under the default name, so every
				// handler class needs a @BeanDeclare entry. JsonResultHandler has one built in.
				Class<? extends ResultHandler<?>> resultHandlerClass = acionMethod.annotation.resultHandler();
				
				ResultHandler<Object> resultHandler = (ResultHandler<Object>) getBean(resultHandlerClass);
				return resultHandler.handle(request, response, runToolParam, result);
			}
		} catch (Throwable e) {

			// Unwrapping lets logging and onCatchException see the action's own exception instead
			// of the reflection wrapper.
			if (e instanceof InvocationTargetException) {
				e =((InvocationTargetException) e).getTargetException();
			}

			e.printStackTrace();
			LOG.error("工具异常:", e);
			putException(e);

			try {
				
				// 出现异常，回滚本次请求所有事务
				rollBackTransactionIfUsed();
				
				Object result = onCatchException(e);
				onAfterAct(toolAction, result);
				
				ResultHandler<Object> resultHandler = onProvideExceptionResultHandler();
				return resultHandler.handle(request, response, runToolParam, result);
				
			} catch (Exception ex) { // 处理错误过程出现异常
				ex.printStackTrace();
				LOG.error("工具异常:", ex);
				
			}
		} finally {

			try {
				// 无论如何，最终提交所有事务
				Connection conn = commitTransactionIfNeed();
				if (conn != null) {
					
					onHandleConnectionWhenExit(conn);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				LOG.error("工具异常:", e);
				
			} finally {
				// The nested finally clears and removes the thread-local map even when the exit
				// hook throws.
				releaseTempory();
			}
		}

		return null;
	}

	/**
	 * Request, response, RunToolParam and HttpSession parameters are matched by type. Other
	 * parameters are filled only from a single @ToolParam annotation; all others get null.
	 */
	private Object[] arrangeMethodArgs(Method method, HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam) {

		// Generic parameter types are used so that a parameter like Map<String, X> resolves to its
		// raw class. A type variable or generic array leaves paramTypeClass null, and that
		// argument stays null.
		Type[] paramTypes = method.getGenericParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();
		Object[] args = new Object[paramTypes.length];

		for (int i = 0; i < paramTypes.length; i++) {

			Class<?> paramTypeClass = null;

			if (paramTypes[i] instanceof Class) {
				paramTypeClass = (Class<?>) paramTypes[i];
			} else if (paramTypes[i] instanceof ParameterizedType) {

				Type rawType = ((ParameterizedType) paramTypes[i]).getRawType();
				if (rawType instanceof Class) {
					paramTypeClass = (Class<?>) rawType;
				} else {
					continue;
				}
			}

			if (paramTypeClass != null) {

				if (HttpServletRequest.class.isAssignableFrom(paramTypeClass)) {
					args[i] = request;
				} else if (HttpServletResponse.class.isAssignableFrom(paramTypeClass)) {
					args[i] = response;
				} else if (RunToolParam.class.isAssignableFrom(paramTypeClass)) {
					args[i] = runToolParam;
				} else if (HttpSession.class.isAssignableFrom(paramTypeClass)) {
					// For platform runs the request is null, so a session parameter also receives
					// null.
					args[i] = request == null ? null : request.getSession();
				} else if (annotations[i].length == 1 && annotations[i][0] instanceof ToolParam) {

					ToolParam toolParamAnno = (ToolParam) annotations[i][0];

					BeanScope beanScope = toolParamAnno.scope();
					String paramName = toolParamAnno.value();

					switch (beanScope) {
					case GLOBAL:
						args[i] = getGlobal(paramName);
						break;
					case TEMPORY:
						args[i] = getTempory(paramName);
						break;
					// ONCE has no pool, so a @ToolParam with that scope always yields null.
					default:
						args[i] = null;
						break;
					}
				} else {
					args[i] = null;
				}
			}
		}

		return args;
	}

	/**
	 * 单例对象、实例对象在此处初始化
	 * (按作用域即时初始化声明为isEager的Bean)
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	private void initEagerBeans(BeanScope scope, HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

		// Scans every registered declaration and builds only those matching the requested scope
		// that are marked isEager.
		for (Map<String, BeanDeclareMethod> beanDeclareMethodMap : beanDeclaringMap.values()) {
			for (BeanDeclareMethod beanDeclareMethod : beanDeclareMethodMap.values()) {
				
				BeanScope beanScope = beanDeclareMethod.annotation.scope();
				if (scope.equals(beanScope) && beanDeclareMethod.annotation.isEager()) {

					// 即时初始化该作用域的Bean
					getBeanImpl(beanDeclareMethod);
				}
			}
		}
	}
	
	/**
	 * Synchronized on the class, so two threads cannot both miss the cache and create two GLOBAL
	 * instances. GLOBAL instances are kept in globalPool and TEMPORY instances in the thread's map
	 * until the run ends. ONCE leaves cacheMap null, so every call invokes the declaring method
	 * again and nothing is cached.
	 */
	private static synchronized <T> T getBeanImpl(BeanDeclareMethod beanDeclareMethod) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		Class<?> clazz = beanDeclareMethod.annotation.forClass();
		String name = beanDeclareMethod.annotation.name();
		if (name.isEmpty()) {
			name = BEAN_DEFAULT_NAME;
		}

		Map<Object, Object> cacheMap = null;
		switch (beanDeclareMethod.annotation.scope()) {
		case GLOBAL:
			cacheMap = globalPool;
			break;
		case TEMPORY:
			cacheMap = threadLocalPool.get();
			break;
		default:
			break;
		}

		T bean = null;
		Map<String, Object> beanMap = null;
		if (cacheMap != null) {

			beanMap = (Map<String, Object>) cacheMap.get(clazz);
			if (beanMap == null) {
				beanMap = new HashMap<String, Object>();
				cacheMap.put(clazz, beanMap);
			}

			bean = (T) beanMap.get(name);
			if (bean != null) {
				return bean;
			}
		}

		// The declaring method runs on the tool bound to this run, with its own parameters filled
		// like an action's.
		ActionTool tool = getCurrentContext();
		bean = (T) beanDeclareMethod.method.invoke(tool,
				tool.arrangeMethodArgs(beanDeclareMethod.method, (HttpServletRequest) getTempory(TLP_KEY_REQUEST),
						(HttpServletResponse) getTempory(TLP_KEY_RESPONSE), (RunToolParam) getTempory(TLP_KEY_RUNTOOLPARAM)));

		// A null result is rejected, so a cache hit can be recognised simply by a non-null entry.
		if (bean == null) {
			throw new RuntimeException("Bean声明方法没有产生有效的Bean实例");
		}

		if (beanMap != null) {
			beanMap.put(name, bean);
		}

		LOG.debug("产生了Bean[CLASS:" + clazz.getName() + ", NAME:" + name + "]的实例");
		
		return bean;
	}

	private static ActionTool getCurrentContext() {
		Map<Object, Object> temporyMap = threadLocalPool.get();
		// Returns null when no run is active on this thread, which the public helpers turn into an
		// IllegalAccessException.
		return temporyMap == null ? null : (ActionTool) temporyMap.get(TLP_KEY_TOOL);
	}
	
	private Connection getConnectionImpl() {
		return super.getConnection();
	}
	
	/**
	 * Each call asks the provider again and overwrites the stored connection. Only the most
	 * recently fetched connection is the one that startTransaction, commit and rollback act on.
	 */
	private static Connection getDBConnection(boolean isThrowsExceptionIfNull) throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		ConnectionProvider connProvider = tool.onProvideConnecitonProvider();
		if (connProvider == null) {
			throw new IllegalArgumentException("未提供数据库连接提供者!");
		}
		
		Connection conn = connProvider.getConnection(tool);
		if (isThrowsExceptionIfNull && conn == null) {
			throw new IllegalArgumentException("无法获取数据库连接!");
		}
		temporyContext.putTempory(TLP_KEY_DB_CONN, conn);
		return conn;
	}
	
	/**
	 * Commits only when startTransaction switched auto-commit off, then switches it back on.
	 * Calling it twice therefore commits once.
	 */
	public static Connection commitTransactionIfNeed() throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		Connection conn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (conn == null) {
			return null;
		}
		
		if (!conn.getAutoCommit()) { 
			conn.commit();
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	/**
	 * Like commitTransactionIfNeed, but it discards the pending work. With auto-commit on,
	 * statements were already committed and nothing is undone.
	 */
	public static Connection rollBackTransactionIfUsed() throws Exception {
		ActionTool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		Connection conn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (conn == null) {
			return null;
			
		}
		if (!conn.getAutoCommit()) {
			conn.rollback(); 
			conn.setAutoCommit(true);
		}
		return conn;
	}
	
	private void releaseTempory() {
		Map<Object, Object> temporyMap = threadLocalPool.get();
		if (temporyMap != null) {
			
			// Clearing and removing the map keeps a pooled thread from carrying the previous run's
			// request, beans or connection into its next run.
			temporyMap.clear();
			threadLocalPool.remove();
		}
	}
	
	
	/**
	 * Registered by hand in the constructor, because getDeclaredMethods on the subclass does not
	 * return this method.
	 */
	@BeanDeclare(forClass=JsonResultHandler.class, scope=BeanScope.GLOBAL)
	private JsonResultHandler decareDefaultResultHandler() {
		return new JsonResultHandler();
	}
	
	public static synchronized boolean hasToolContext() {
		
		if (getCurrentContext() != null)
			return true;
		else
			return false;
	}

	/**
	 * Outside a run the thread has no map, so this call throws NullPointerException.
	 * hasToolContext tells whether a run is active.
	 */
	public static Object getTempory(String key) {
		return threadLocalPool.get().get(key);
	}

	public static synchronized Object getGlobal(String key) {
		return globalPool.get(key);
	}
	
	public static <T> T getBean(Class<T> clazz) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return getBean(clazz, BEAN_DEFAULT_NAME);
	}
	
	/**
	 * A null class or an empty name returns null. A class or name with no declaration throws
	 * IllegalArgumentException.
	 */
	public static <T> T getBean(Class<T> clazz, String name) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		
		if (clazz == null || name == null || name.isEmpty())
			return null;

		Map<String, BeanDeclareMethod> beanDeclareMethodMap = beanDeclaringMap.get(clazz);
		if (beanDeclareMethodMap == null) {
			throw new IllegalArgumentException("没有类型" + clazz.getName() + "对应的Bean声明");
		} else {

			BeanDeclareMethod beanDeclareMethod = beanDeclareMethodMap.get(name);
			if (beanDeclareMethod == null) {
				throw new IllegalArgumentException("没有类型" + clazz.getName() + "且名称为" + name + "对应的Bean声明");
			}
			
			return getBeanImpl(beanDeclareMethod);
		}
	}
	
	public static Connection getDBConnection() throws Exception {
		return getDBConnection(true);
	}
	
	public static Connection getNullableDBConnection() throws Exception {
		return getDBConnection(false);
	}
	
	/**
	 * 缺省情况下连接为自动提交，即auto-commit
	 * 如果想要实现自定义事务，需要在执行业务语句之前，根据需要，显示的调用 startTransaction()
	 * @throws Exception
	 */
	public static void startTransaction() throws Exception {
		
		ActionTool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		Connection conn = (Connection) threadLocalPool.get().get(TLP_KEY_DB_CONN);
		if (conn == null) {
			return;
		}
		
		if (conn.getAutoCommit()) {
			conn.setAutoCommit(false);
		}
	}
	
	public static Map<Object, Object> invokeToolByToolAlias(String toolAlias, String toolVersionID, String param) throws Exception {
		
		Tool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		if (toolAlias == null || toolAlias.isEmpty()) {
			throw new IllegalArgumentException("根据别名调用工具的工具别名不能为空!");
		}
		
		// An empty version becomes 0. A non-numeric version or ID makes Long.valueOf throw
		// NumberFormatException.
		long toolVersionId = 0L;
		if (toolVersionID != null && !toolVersionID.isEmpty()) {
			toolVersionId = Long.valueOf(toolVersionID);
		}
		
		return tool.runToolMain(toolAlias, toolVersionId, param);
	}
	
	public static Map<Object, Object> invokeToolByToolID(String toolID, String toolVersionID, String param) throws Exception {
		
		Tool tool = getCurrentContext();
		if (tool == null) {
			throw new IllegalAccessException("未绑定工具上下文!");
		}
		
		if (toolID == null || toolID.isEmpty()) {
			throw new IllegalArgumentException("根据工具ID调用调用的工具ID无效!");
		}
		
		long toolIDLong = Long.valueOf(toolID);
		long toolVersionIDLong = 0L;
		if (toolVersionID != null && !toolVersionID.isEmpty()) {
			toolVersionIDLong = Long.valueOf(toolVersionID);
		}
		
		return tool.runToolMain(toolIDLong, toolVersionIDLong, param);
	}
	
	public interface GlobalContext {

		void putGlobal(String key, Object value);
	}

	public interface TemporyContext {

		void putTempory(String key, Object value);
	}

	public interface ConnectionProvider {
		Connection getConnection(ActionTool tool);
	}
	
	public interface ResultHandler<ST> {
		Object handle(HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam, ST source) throws Exception;
	}
	
	/**
	 * GLOBAL lasts for the JVM, TEMPORY lasts for one run, and ONCE creates a new instance on
	 * every request.
	 */
	protected enum BeanScope {
		GLOBAL, TEMPORY, ONCE
	}

	@Target(value = { ElementType.PARAMETER })
	@Retention(value = RetentionPolicy.RUNTIME)
	@Documented
	protected @interface ToolParam {
		// Key read from globalPool or from the run's map, depending on scope. Values placed
		// through putTempory in onBeforeAct are reachable with the default scope.
		String value();

		BeanScope scope() default BeanScope.TEMPORY;
	}

	@Target(value = { ElementType.METHOD })
	@Retention(value = RetentionPolicy.RUNTIME)
	@Documented
	public @interface Action {
		// The default single empty alias is skipped during registration.
		String[] aliases() default { "" };
		Class<? extends ResultHandler<?>> resultHandler() default JsonResultHandler.class;
	}

	@Target(value = { ElementType.METHOD })
	@Retention(value = RetentionPolicy.RUNTIME)
	@Documented
	protected @interface BeanDeclare {
		// The empty default is stored and looked up as BEAN_DEFAULT_NAME.
		String name() default "";

		Class<?> forClass();

		BeanScope scope();

		boolean isEager() default false;
	}
	
	protected static class JsonResultHandler implements ResultHandler<Object> {

		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, RunToolParam runToolParam, Object source)
				throws Exception {
			// A platform run has no response, so the raw result is returned unconverted.
			if (source == null || response == null) {
				return source;
			}

			JSONObject result = JSONObject.fromObject(source);
			String resultJson = result.toString();
			
			response.setContentType("text/json; charset=utf-8");
			response.setCharacterEncoding("utf-8");
			// The length counts UTF-8 bytes, not characters. For example, {"a":"中"} has 9
			// characters but 11 bytes.
			response.setContentLength(resultJson.getBytes("utf-8").length);

			PrintWriter pw = null;
			try {
				pw = response.getWriter();
				pw.write(resultJson);
				pw.flush();

			} finally {
				if (pw != null) {
					pw.close();
				}
			}
			// Returns the JSONObject that was written rather than the original result.
			return result;
		}
	}
	
	private static class ActionMethod {

		private final Method method;

		private final Action annotation;

		public ActionMethod(Method method, Action action) {
			this.method = method;
			this.annotation = action;
		}
	}

	private static class BeanDeclareMethod {
		private final Method method;

		private final BeanDeclare annotation;

		public BeanDeclareMethod(Method method, BeanDeclare beanDeclare) {
			this.method = method;
			this.annotation = beanDeclare;
		}
	}
}
