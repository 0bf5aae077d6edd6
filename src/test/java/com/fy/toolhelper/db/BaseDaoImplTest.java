/*
 * Integration tests for BaseDaoImpl against a live database, reached through the
 * toolhelper.jdbc.url system property or a local default. The entity classes User and Order and
 * their DAOs share one static connection opened before all tests, and each test starts from
 * emptied tables with auto-commit on. UserDao declares named SQL fragments and two extends that
 * fill a User's orders from th_order. The tests cover saving with generated keys, deleting,
 * updating, transactions, row mapping and value conversion, argument binding, SQL formatting, DAO
 * metadata, and the error messages for bad mappings and bad calls.
 */
package com.fy.toolhelper.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.impl.SqlPart;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.sqlparam.map.config.MapMetaConfig.MapMeta;
import com.fy.toolhelper.db.IBaseDao.Extend;
import com.fy.toolhelper.db.IBaseDao.ExtendConfig;

public class BaseDaoImplTest {

	/**
	 * Enum stored in an INT column. The tests expect HIGH to be bound as 2 and a stored 1 to be
	 * read back as LOW.
	 */
	public enum Level {
		LOW(1), HIGH(2);

		private final int value;

		Level(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		public static Level valueOf(Integer value) {
			// Any value other than 2, including 1, gives LOW.
			return value == 2 ? HIGH : LOW;
		}
	}

	/**
	 * Entity for th_user. orders and anyOrder have no Column annotation and are filled by the
	 * extends declared on UserDao.
	 */
	@Table(name = "th_user")
	public static class User {
		@Id
		@Column(name = "id")
		private Long id;
		@Column(name = "name")
		private String name;
		@Column(name = "age")
		private Integer age;
		/**
		 * Boolean over an INT column: true is stored and read back as TRUE, and a stored 0 reads
		 * back as FALSE.
		 */
		@Column(name = "active")
		private Boolean active;
		@Column(name = "level")
		private Level level;
		private List<Order> orders;
		private Order anyOrder;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public Boolean getActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
		public Level getLevel() { return level; }
		public void setLevel(Level level) { this.level = level; }
	}

	@Table(name = "th_order")
	public static class Order {
		@Id
		@Column(name = "id")
		private Long id;
		/**
		 * Marked both JoinColumn and Column. The context test expects it as the first join column
		 * and finds the same column info by field name userId or by column name user_id.
		 */
		@JoinColumn(name = "user_id")
		@Column(name = "user_id")
		private Long userId;
		@Column(name = "title")
		private String title;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public Long getUserId() { return userId; }
		public void setUserId(Long userId) { this.userId = userId; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	public static class UserDao extends BaseDaoImpl<User> {
		/**
		 * Both extends key users by the userID meta (u.id) and join through the orderTable meta.
		 * Their toFieldName is given once as the column name user_id and once as the field name
		 * userId, and the extend test expects both to fill. The orderTitle meta carries the
		 * {#:orderTable} tag, so querying it pulls that LEFT JOIN into the dynamic join
		 * placeholder.
		 */
		@ExtendConfig(pkFieldMapMeta = "userID", values = {
				@Extend(name = "orders", entityClass = Order.class, setFieldName = "orders", tableMapMeta = "orderTable", dbAlias = "o", fromFieldName = "id", toFieldName = "user_id"),
				@Extend(name = "anyOrder", entityClass = Order.class, setFieldName = "anyOrder", tableMapMeta = "orderTable", dbAlias = "o", fromFieldName = "id", toFieldName = "userId", conditions = "o.title <> 'hidden'") })
		@MapMetaConfig(baseTables = "FROM th_user u", value = { @MapMeta(name = "userID", meta = "u.id"), @MapMeta(name = "userName", meta = "u.name"),
				@MapMeta(name = "orderTitle", meta = "o.title{#:orderTable}"), @MapMeta(name = "orderTable", meta = "LEFT JOIN th_order o ON o.user_id = u.id") })
		public UserDao() throws Exception {
		}
	}

	/**
	 * Has no MapMetaConfig. It is used to save orders and as the other DAO passed to extend.
	 */
	public static class OrderDao extends BaseDaoImpl<Order> {
		public OrderDao() throws Exception {
		}
	}

	/**
	 * Shared by all tests. The DAOs are built once, after the tables exist.
	 */
	private static Connection conn;
	private static UserDao userDao;
	private static OrderDao orderDao;

	@BeforeClass
	public static void createTables() throws Exception {
		// CREATE OR REPLACE replaces tables left by earlier runs. active and level are INT
		// columns, so the Boolean and enum fields need conversion.
		conn = DriverManager.getConnection(System.getProperty("toolhelper.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root"));
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE OR REPLACE TABLE th_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32), age INT, active INT, level INT)");
			st.execute("CREATE OR REPLACE TABLE th_order (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id BIGINT, title VARCHAR(32))");
		}
		// Constructing a DAO reads the entity annotations, which is where
		// rejectsInvalidEntityMappings sees its errors.
		userDao = new UserDao();
		orderDao = new OrderDao();
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	@Before
	public void clear() throws Exception {
		// Auto-commit is reset so a transaction left open by one test does not affect the next.
		// TRUNCATE empties both tables before every test.
		conn.setAutoCommit(true);
		try (Statement st = conn.createStatement()) {
			st.execute("TRUNCATE th_user");
			st.execute("TRUNCATE th_order");
		}
	}

	/**
	 * Saves a user with active TRUE and level HIGH. save writes the generated id back into the
	 * object, and later calls use that id.
	 */
	private static User user(String name, Integer age) throws Exception {
		User user = new User();
		user.setName(name);
		user.setAge(age);
		user.setActive(true);
		user.setLevel(Level.HIGH);
		userDao.save(conn, user);
		return user;
	}

	private static Order order(Long userId, String title) throws Exception {
		Order order = new Order();
		order.setUserId(userId);
		order.setTitle(title);
		orderDao.save(conn, order);
		return order;
	}

	/**
	 * Reads one User by id. "u" is the alias used in the SQL.
	 */
	private static User find(Long id) throws Exception {
		return userDao.getEntityBySql(conn, "SELECT u.* FROM th_user u WHERE u.id = ?", "u", id);
	}

	/**
	 * getCountBySql needs a SELECT COUNT statement; rejectsInvalidCalls shows that a plain column
	 * select is refused.
	 */
	private static long count() throws Exception {
		return userDao.getCountBySql(conn, "SELECT COUNT(*) FROM th_user");
	}

	@Test
	public void saveWritesGeneratedKeyBack() throws Exception {
		User first = user("ann", 30);
		User second = user("bob", null);
		// Consecutive saves get consecutive ids, checked as second id minus one. bob is saved with
		// a null age.
		assertEquals(Long.valueOf(second.getId() - 1), first.getId());
		User stored = find(first.getId());
		assertEquals("ann", stored.getName());
		assertEquals(Integer.valueOf(30), stored.getAge());
		assertEquals(Boolean.TRUE, stored.getActive());
		// assertSame checks that the stored int 2 comes back as the HIGH constant itself.
		assertSame(Level.HIGH, stored.getLevel());
	}

	@Test
	public void deleteEntitiesRemovesTheirRows() throws Exception {
		User a = user("a", 1);
		User b = user("b", 2);
		User c = user("c", 3);
		// delete returns the number of rows removed: 1 for one entity, 2 for a list of two.
		assertEquals(1, userDao.delete(conn, a));
		assertEquals(2, userDao.delete(conn, Arrays.asList(b, c)));
		assertEquals(0, count());
	}

	@Test
	public void deleteByKeyIDsRemovesTheirRows() throws Exception {
		User a = user("a", 1);
		User b = user("b", 2);
		User c = user("c", 3);
		assertEquals(1, userDao.deleteByKeyID(conn, a.getId()));
		assertEquals(2, userDao.deleteByKeyIDs(conn, Arrays.asList(b.getId(), c.getId())));
		assertEquals(0, count());
	}

	@Test
	public void updateWritesEveryColumnAndUpdateIgnoreNullKeepsStored() throws Exception {
		User a = user("a", 1);
		User change = new User();
		change.setId(a.getId());
		change.setName("renamed");
		// updateIgnoreNull writes only the non-null name, so age 1 stays. update then writes every
		// column, so the null age and level overwrite the stored values.
		assertEquals(1, userDao.updateIgnoreNull(conn, change));
		User stored = find(a.getId());
		assertEquals("renamed", stored.getName());
		assertEquals(Integer.valueOf(1), stored.getAge());
		assertEquals(1, userDao.update(conn, change));
		stored = find(a.getId());
		assertEquals("renamed", stored.getName());
		assertNull(stored.getAge());
		assertNull(stored.getLevel());
	}

	@Test
	public void transactionCommitsOrRollsBack() throws Exception {
		// The rolled-back row is gone. The committed row must be visible from a second, separate
		// connection, which shows it was really committed.
		userDao.startTransaction(conn);
		user("gone", 1);
		userDao.rollBack(conn);
		assertEquals(0, count());
		userDao.startTransaction(conn);
		user("kept", 1);
		userDao.commit(conn);
		try (Connection other = DriverManager.getConnection(System.getProperty("toolhelper.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root"))) {
			assertEquals(1, userDao.getCountBySql(other, "SELECT COUNT(*) FROM th_user"));
		}
	}

	@Test
	public void extendFillsListAndSingleFieldsFromOtherDao() throws Exception {
		// a has a 'hidden' and an 'a2' order, b has 'b1', and none has no orders. After extend,
		// a's list holds only 'a2', anyOrder picks 'a2', and the user without orders keeps a null
		// list rather than an empty one.
		User a = user("a", 1);
		User b = user("b", 2);
		User none = user("none", 3);
		order(a.getId(), "hidden");
		order(a.getId(), "a2");
		order(b.getId(), "b1");
		List<User> users = Arrays.asList(a, b, none);
		userDao.extend(conn, users, new String[] { "orders", "anyOrder" }, new IBaseDao<?>[] { orderDao });
		assertEquals(1, a.orders.size());
		assertEquals("a2", a.orders.get(0).getTitle());
		assertEquals("a2", a.anyOrder.getTitle());
		assertEquals("b1", b.orders.get(0).getTitle());
		assertNull(none.orders);
		User single = find(b.getId());
		// extend also accepts a single entity instead of a list.
		userDao.extend(conn, single, new String[] { "orders" }, new IBaseDao<?>[] { orderDao });
		assertEquals(b.getId(), single.orders.get(0).getUserId());
	}

	@Test
	public void entityQueriesMapRowsAndConvertValues() throws Exception {
		User a = user("a", 1);
		user("b", 2);
		try (Statement st = conn.createStatement()) {
			// Sets b's columns directly to 0 and 1 so that reading them as FALSE and LOW can be
			// checked.
			st.execute("UPDATE th_user SET active = 0, level = 1 WHERE name = 'b'");
		}
		List<User> users = userDao.listEntitiesBySql(conn, "SELECT u.* FROM th_user u ORDER BY u.id", "u");
		assertEquals(2, users.size());
		assertEquals(a.getId(), users.get(0).getId());
		assertEquals(Boolean.FALSE, users.get(1).getActive());
		assertSame(Level.LOW, users.get(1).getLevel());
		// No row has an id below 0, so getEntityBySql returns null instead of failing.
		assertNull(userDao.getEntityBySql(conn, "SELECT u.* FROM th_user u WHERE u.id < ?", "u", 0));
		// getMapsBySql keys each row by the given names in select-column order, so name becomes
		// "n" and age becomes "a".
		List<Map<String, Object>> maps = userDao.getMapsBySql(conn, new String[] { "n", "a" }, "SELECT u.name, u.age FROM th_user u WHERE u.name IN (?, ?)", new Object[] { "a", "b" });
		assertEquals(2, maps.size());
		assertEquals("a", maps.get(0).get("n"));
		// Arguments are flattened: 1 and the array {2} fill the two placeholders, and both rows
		// match.
		assertEquals(2L, userDao.getCountBySql(conn, "SELECT COUNT(*) FROM th_user WHERE age IN (?, ?)", 1, new Integer[] { 2 }));
		assertEquals(2L, userDao.executeDml(conn, "UPDATE th_user SET age = ?", null, 9));
		// executeSql hands the ResultSet to the lambda and returns what the lambda returns.
		// MIN(age) is 9 after the update above.
		assertEquals(Integer.valueOf(9), userDao.executeSql(rs -> rs.next() ? rs.getInt(1) : null, conn, "SELECT MIN(age) FROM th_user"));
	}

	@Test
	public void argumentsAreFlattenedAndBoundByType() throws Exception {
		// A java.util.Date is expected to be bound as a timestamp, while the java.sql.Date
		// argument below is bound as a date.
		java.util.Date when = new java.util.Date(Timestamp.valueOf("2020-01-02 03:04:05").getTime());
		// Nine placeholders are filled from eight arguments. 1 and the array {2, 3} fill the first
		// three for a sum of 6, the list [4, 5] is bound as the text '4, 5', HIGH as 2, the byte
		// array as binary, and null as SQL NULL. Each comparison column should yield 1.
		List<Map<String, Object>> row = userDao.getMapsBySql(conn, new String[] { "sum", "list", "enum", "date", "time", "bytes", "nul" },
				"SELECT ? + ? + ?, ? = '4, 5', ? = 2, ? = DATE('2020-01-02'), ? = TIMESTAMP('2020-01-02 03:04:05'), HEX(?) = '0102', ? IS NULL",
				1, new Object[] { 2, 3 }, Arrays.asList(4, 5), Level.HIGH, java.sql.Date.valueOf("2020-01-02"), when, new byte[] { 1, 2 }, null);
		// The sum is compared through toString, so the numeric type the driver returns does not
		// matter.
		assertEquals("6", row.get(0).get("sum").toString());
		for (String key : new String[] { "list", "enum", "date", "time", "bytes", "nul" }) {
			assertEquals(key, "1", row.get(0).get(key).toString());
		}
	}

	@Test
	public void formatSqlFillsPlaceholdersTagsAndConditions() throws Exception {
		// A fresh UserDao is used so that the default parts added here do not reach the shared
		// userDao used at the end.
		UserDao dao = new UserDao();
		dao.addDefaultSqlPart(new SqlPart("ORDER_BY", "ORDER BY u.id DESC"));
		dao.addDefaultSqlPart(new SqlPart("LIMIT", "LIMIT 1"));
		dao.addDefaultMapEntry(SqlParameter.Query.to("userName").in(Arrays.asList("a", "b")));
		// There are three default SQL parts after adding two, so the constructor had already
		// registered one.
		assertEquals(3, dao.getDefaultSqlParts().size());
		assertEquals(1, dao.getDefaultMapEntries().size());
		assertEquals("u.id", dao.getDefaultMapMetaByName("userID").getSql());
		SqlParameter param = new SqlParameter();
		param.query(SqlParameter.Query.to("orderTitle").in(Arrays.asList("x")));
		// The placeholders expand in place: the base tables, the join pulled in by the orderTitle
		// tag, the conditions (the default userName entry, then the parameter's query, joined by
		// AND), then the default ORDER BY and LIMIT.
		String sql = "SELECT u.*" + BaseDaoImpl.PH_BASE_TABLES + BaseDaoImpl.PH_DYNAMIC_JOIN_TABLES + "WHERE" + BaseDaoImpl.PH_CONDITIONS + BaseDaoImpl.PH_ORDER_BY + BaseDaoImpl.PH_LIMIT;
		ISqlMapResult result = dao.formatSql(sql, param);
		// Whitespace is collapsed before comparing, so only the words and their order are checked.
		assertEquals("SELECT u.* FROM th_user u LEFT JOIN th_order o ON o.user_id = u.id WHERE u.name IN (?, ?) AND o.title IN (?) ORDER BY u.id DESC LIMIT 1", result.getSql().replaceAll("\\s+", " ").trim());
		// Arguments follow condition order: the default entry's a and b, then x.
		assertArrayEquals(new Object[] { "a", "b", "x" }, result.getArgObjs());
		User a = user("a", 1);
		user("b", 2);
		order(a.getId(), "x");
		// Only user a has an order titled x, so one row comes back.
		List<User> found = dao.listEntitiesBySql(conn, result.getSql(), "u", result.getArgObjs());
		assertEquals(1, found.size());
		assertEquals(a.getId(), found.get(0).getId());

		// With no parameter and no defaults, the conditions placeholder becomes 1 = 1 and the
		// ORDER BY placeholder is dropped.
		result = userDao.formatSql("SELECT u.*" + BaseDaoImpl.PH_BASE_TABLES + "WHERE" + BaseDaoImpl.PH_CONDITIONS + BaseDaoImpl.PH_ORDER_BY, null);
		assertEquals("SELECT u.* FROM th_user u WHERE 1 = 1", result.getSql().replaceAll("\\s+", " ").trim());
		assertEquals(2, userDao.listEntitiesBySql(conn, result.getSql(), "u", result.getArgObjs()).size());
		// A tag naming an undeclared meta fails at formatting time with IllegalArgumentException.
		assertEquals("没有名称为[nothing]的映射信息", assertThrows(IllegalArgumentException.class, () -> userDao.formatSql("SELECT 1 {#:nothing}", null)).getMessage());
	}

	@Test
	public void daoContextDescribesTableColumnsKeysAndExtends() throws Exception {
		// getDaoContext exposes the reflected table metadata: three columns for Order, userId as
		// the join column, and id as the key.
		IBaseDao.IDaoContext<Order> context = orderDao.getDaoContext();
		IBaseDao.ITableInfo table = context.getTableInfo();
		assertEquals("th_order", table.getTableAnno().name());
		assertSame(Order.class, table.getEntityClass());
		assertEquals(3, table.getColumnInfos().length);
		assertEquals("userId", table.getJoinColumnInfos()[0].getField().getName());
		assertEquals("id", table.getPrimaryKeyColumnInfo().getColumnAnno().name());
		assertSame(context.getColumnInfoByFieldName("userId"), context.getColumnInfoByColumnName("user_id"));
		Order one = order(7L, "t");
		Order two = new Order();
		// Key values come back as strings, with null for an entity that has no id. getValues with
		// a null column info returns the raw Long ids.
		assertEquals(one.getId().toString(), context.getPrimaryKeyValue(one));
		assertEquals(Arrays.asList(one.getId().toString(), null), context.getPrimaryKeyValues(Arrays.asList(one, two)));
		// getValue also converts to a string, so userId 7 becomes "7".
		assertEquals("7", context.getValue(context.getColumnInfoByFieldName("userId"), one));
		assertEquals(Arrays.asList(one.getId(), null), context.getValues(null, Arrays.asList(one, two)));
		// Order's DAO has no ExtendConfig, so its extend info is null.
		assertNull(context.getExtendInfo());
		IBaseDao.IExtendInfo extendInfo = userDao.getDaoContext().getExtendInfo();
		assertEquals("userID", extendInfo.getPkFieldMapMetaName());
		assertEquals(2, extendInfo.getExtendAnnos().length);
		assertEquals("orderTable", extendInfo.getExtendAnnoByName("orders").tableMapMeta());
		assertEquals("anyOrder", extendInfo.getExtendFieldByName("anyOrder").getName());
	}

	/**
	 * Invalid mappings for the constructor checks below: no Id field, two Id fields in TwoIds, and
	 * a Double key.
	 */
	@Table(name = "x")
	public static class NoId {
		@Column(name = "a")
		private Long a;
		public Long getA() { return a; }
		public void setA(Long a) { this.a = a; }
	}

	@Table(name = "x")
	public static class TwoIds extends NoId {
		@Id
		@Column(name = "b")
		private Long b;
		@Id
		@Column(name = "c")
		private Long c;
		public Long getB() { return b; }
		public void setB(Long b) { this.b = b; }
		public Long getC() { return c; }
		public void setC(Long c) { this.c = c; }
	}

	@Table(name = "x")
	public static class DoubleId {
		@Id
		@Column(name = "a")
		private Double a;
		public Double getA() { return a; }
		public void setA(Double a) { this.a = a; }
	}

	/**
	 * String has no Table annotation.
	 */
	public static class NoTableDao extends BaseDaoImpl<String> {
		public NoTableDao() throws Exception {
		}
	}

	public static class NoIdDao extends BaseDaoImpl<NoId> {
		public NoIdDao() throws Exception {
		}
	}

	public static class TwoIdsDao extends BaseDaoImpl<TwoIds> {
		public TwoIdsDao() throws Exception {
		}
	}

	public static class DoubleIdDao extends BaseDaoImpl<DoubleId> {
		public DoubleIdDao() throws Exception {
		}
	}

	/**
	 * Declares the meta name a twice, which the constructor rejects.
	 */
	public static class TwiceNamedDao extends BaseDaoImpl<Order> {
		@MapMetaConfig(value = { @MapMeta(name = "a", meta = "o.id"), @MapMeta(name = "a", meta = "o.title") })
		public TwiceNamedDao() throws Exception {
		}
	}

	@Test
	public void rejectsInvalidEntityMappings() throws Exception {
		// Each bad mapping already fails in the DAO constructor with IllegalArgumentException and
		// a fixed message. Keys may only be String, Long or Integer.
		assertEquals("实体java.lang.String未配置Table注解!", assertThrows(IllegalArgumentException.class, NoTableDao::new).getMessage());
		assertEquals("实体" + NoId.class.getName() + "没有属性配置Id注解!", assertThrows(IllegalArgumentException.class, NoIdDao::new).getMessage());
		assertEquals("实体" + TwoIds.class.getName() + "主键配置错误, 只支持单主键!", assertThrows(IllegalArgumentException.class, TwoIdsDao::new).getMessage());
		assertEquals("实体" + DoubleId.class.getName() + "字段a主键类型错误, 只能是String或者Long或者Integer类型!", assertThrows(IllegalArgumentException.class, DoubleIdDao::new).getMessage());
		assertEquals("出现相同名称的映射信息[a], 请更改", assertThrows(IllegalArgumentException.class, TwiceNamedDao::new).getMessage());
	}

	@Test
	public void rejectsInvalidCalls() throws Exception {
		// A connection that is opened and then closed is rejected as invalid, just like a null
		// one.
		Connection closed = DriverManager.getConnection(System.getProperty("toolhelper.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root"));
		closed.close();
		assertEquals("数据库连接无效", assertThrows(IllegalArgumentException.class, () -> userDao.save(null, new User())).getMessage());
		assertEquals("数据库连接无效", assertThrows(IllegalArgumentException.class, () -> userDao.startTransaction(closed)).getMessage());
		assertEquals("保存的实体不能为null", assertThrows(IllegalArgumentException.class, () -> userDao.save(conn, null)).getMessage());
		assertEquals("删除的实体的主键值不能为null", assertThrows(IllegalArgumentException.class, () -> userDao.delete(conn, new User())).getMessage());
		assertEquals("更新的实体的主键值不能为null", assertThrows(IllegalArgumentException.class, () -> userDao.update(conn, new User())).getMessage());
		assertEquals("指定删除的主键值不能为null", assertThrows(IllegalArgumentException.class, () -> userDao.deleteByKeyID(conn, null)).getMessage());
		// getCountBySql and getMapsBySql check the statement shape: a plain column select is not a
		// count, and u.* is not a list of named fields.
		assertEquals("语句[SELECT id FROM th_user]不是有效的SELECT COUNT语句!", assertThrows(IllegalArgumentException.class, () -> userDao.getCountBySql(conn, "SELECT id FROM th_user")).getMessage());
		assertEquals("语句[SELECT u.* FROM th_user u]不是有效的SELECT FIELDS语句!", assertThrows(IllegalArgumentException.class, () -> userDao.getMapsBySql(conn, new String[] { "u" }, "SELECT u.* FROM th_user u")).getMessage());
		user("a", 1);
		user("b", 1);
		// Two rows match, so a single-entity query fails rather than picking one.
		assertEquals("需要查询单个实体的sql语句返回了多个结果!", assertThrows(IllegalArgumentException.class, () -> userDao.getEntityBySql(conn, "SELECT u.* FROM th_user u", "u")).getMessage());
		List<Order> orders = new ArrayList<>();
		orders.add(order(1L, "t"));
		// orderDao has no ExtendConfig, so extend fails whatever names are given.
		assertEquals("无法扩展实体, 因为没有拓展配置", assertThrows(IllegalArgumentException.class, () -> orderDao.extend(conn, orders, new String[] { "x" }, new IBaseDao<?>[] { userDao })).getMessage());
	}
}
