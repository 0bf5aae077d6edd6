/*
 * Example ActionTool that stores and lists Person rows. Initialisation creates the table through
 * the globally scoped PersonDao bean. Before each run, a parameter such as "save:name" is split:
 * the part before the colon picks the action, and the rest is put into the per-run context as
 * "name", which the save action receives through its ToolParam. Failures become a map with success
 * false and the exception message.
 */
package example;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fy.toolhelper.tool.ActionTool;

/**
 * 示例工具: 运行参数为"save:名称"或"list"
 */
public class PersonTool extends ActionTool {

	@Override
	protected boolean onInit(GlobalContext context, String prop) throws Exception {
		getBean(PersonDao.class).createTableIfAbsent(getDBConnection());
		return true;
	}

	@Override
	protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context, String defaultAction) throws Exception {
		String param = request != null ? request.getParameter("action") : defaultAction;
		if (param == null) {
			return null;
		}
		// The limit of 2 keeps later colons in the name, so "save:a:b" gives action "save" and
		// name "a:b". "list" gives a single part, so no name is stored.
		String[] parts = param.split(":", 2);
		if (parts.length > 1) {
			context.putTempory("name", parts[1]);
		}
		return parts[0];
	}

	@Override
	protected Object onCatchException(Throwable target) throws Exception {
		Map<String, Object> result = new HashMap<>();
		result.put("success", false);
		result.put("message", target.getMessage());
		return result;
	}

	@Override
	protected void onAfterAct(String action, Object result) throws Exception {
		System.out.println("action " + action + " done");
	}

	@BeanDeclare(forClass = PersonDao.class, scope = BeanScope.GLOBAL)
	private PersonDao declarePersonDao() throws Exception {
		return new PersonDao();
	}

	@Action(aliases = "add")
	private Person save(@ToolParam("name") String name) throws Exception {
		Connection connection = getDBConnection();
		startTransaction();
		Person person = new Person();
		person.setName(name);
		getBean(PersonDao.class).save(connection, person);
		return person;
	}

	@Action
	private Map<String, Object> list() throws Exception {
		Map<String, Object> result = new HashMap<>();
		result.put("people", getBean(PersonDao.class).listAll(getDBConnection()));
		return result;
	}
}
