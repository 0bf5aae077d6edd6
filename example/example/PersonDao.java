/*
 * Data access for Person rows through BaseDaoImpl. One method creates the example_person table
 * when it is absent, and the other lists all rows ordered by id, using the base table declared on
 * the constructor.
 */
package example;

import java.sql.Connection;
import java.util.List;

import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.toolhelper.db.BaseDaoImpl;

/**
 * 示例Dao
 */
public class PersonDao extends BaseDaoImpl<Person> {

	@MapMetaConfig(baseTables = "FROM example_person p")
	public PersonDao() throws Exception {
		super();
	}

	public void createTableIfAbsent(Connection connection) throws Exception {
		executeDml(connection, "CREATE TABLE IF NOT EXISTS example_person (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL)", null);
	}

	public List<Person> listAll(Connection connection) throws Exception {
		// formatSql replaces PH_BASE_TABLES with the baseTables text of the constructor's
		// MapMetaConfig. The "p" alias passed next matches the alias used in this SQL.
		ISqlMapResult result = formatSql("SELECT p.*" + PH_BASE_TABLES + "ORDER BY p.id", null);
		return listEntitiesBySql(connection, result.getSql(), "p", result.getArgObjs());
	}
}
