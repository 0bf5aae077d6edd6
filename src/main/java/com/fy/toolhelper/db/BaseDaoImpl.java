/*
 * Provides a reflection-based base DAO that maps one annotated entity class to one table and runs
 * JDBC insert, update, delete and select statements for it. The constructor reads the subclass's
 * generic type argument and builds a DaoContext holding the table, columns, primary key and
 * optional extend configuration, then registers map metadata. Writes build SQL with ? placeholders
 * and go through executeDml, which binds each argument through replace; reads go through
 * executeSql, which hands a scrollable result set to a handler. Entity reads expand alias.* into
 * labels of the form alias_column_index, and EntityMappingContext reads those labels back into
 * records that EntityMappingHandler converts and writes through setters. extend fills related
 * fields from other DAOs with one combined query.
 */
package com.fy.toolhelper.db;

import com.fy.sqlparam.impl.SqlMapContext;
import com.fy.sqlparam.impl.SqlMapper;
import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;
import com.fy.toolhelper.util.FormatUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * 通用Dao模板
 */
public abstract class BaseDaoImpl<T> implements IBaseDao<T>, ISqlParameterContext {

	// 替换基础表
	protected static final String PH_BASE_TABLES = " {BASE_TABLES} ";

	// 替换动态表
	protected static final String PH_DYNAMIC_JOIN_TABLES = " {EXTRA_TABLES} ";

	// 替换动态条件
	protected static final String PH_CONDITIONS = " {CONDITIONS} ";

	// 替换排序
	protected static final String PH_ORDER_BY = " {ORDER_BY} ";

	// 替换分页
	protected static final String PH_LIMIT = " {LIMIT} ";

	// 当前Dao对应的实体Class
	private final Class<T> entityClass;

	// Dao的上下文
	private final IBaseDao.IDaoContext<T> daoContext;

	// 基于实体Class的映射处理器
	private final EntityMappingHandler entityMappingHandler;

	/***
	 * 默认的实体映射方式
	 */
	private class EntityMappingHandler implements IEntityMappingHandler<List<T>> {
		/**
		 * Builds entities from the records the context holds under the key "table alias". When
		 * args are given, only records whose named column, compared as a string, equals the given
		 * value are kept. setExtendEntities uses this filter to pick the related rows that match
		 * one base entity.
		 */
		@Override
		public List<T> mapping(IEntityMappingContext mappingContext, String tableAlias, Object... args) throws Exception {
			/***
			 * 快捷处理: 指定结果要拥有某个值
			 */
			String assignedEqualsKey = null;
			Object assignedEqualsValue = null;
			// args[0] is the value to match and args[1] is the column name; setExtendEntities
			// passes them in that order.
			if (args != null && args.length > 0) {
				assignedEqualsValue = args[0];
				assignedEqualsKey = (String) args[1];
			}
			EntityMappingContext entityMappingContext = (EntityMappingContext) mappingContext;
			ITableInfo targetTableInfo = daoContext.getTableInfo();
			String targetTableName = targetTableInfo.getTableAnno().name();
			// The key must match the one EntityMappingContext used when it filled its map, e.g.
			// table "user" with alias "u" gives "user u".
			String wholeTableName = generateWholeTableName(targetTableName, tableAlias);
			IColumnInfo assignedEqualKeyColumn = null;
			if (assignedEqualsKey != null) {
				// columnMap is keyed by both column names and field names, so a field name is also
				// found here.
				assignedEqualKeyColumn = daoContext.getColumnInfoByColumnName(assignedEqualsKey);
				if (assignedEqualKeyColumn == null) {
					throw new IllegalArgumentException(String.format("指定必须等于指定值的数据库字段(名称为%s)在实体%s不存在", assignedEqualsKey, entityClass.getName()));
				}
			}
			// 开始结果集映射
			List<IEntityRecord> records = entityMappingContext.getRecords(wholeTableName);
			// EntityMappingContext returns an empty list rather than null for an alias it never
			// stored.
			if (records == null || records.isEmpty()) {
				return Collections.emptyList();
			}
			List<T> results = new ArrayList<>(records.size());
			for (IEntityRecord record : records) {
				// The stored value is compared through toString because extend passes the String
				// from DaoContext.getValue; a Long 7 in the row matches the String "7". A null
				// column never matches, so a row with no related data is dropped here.
				if (assignedEqualKeyColumn != null && assignedEqualsValue != null) {
					Object judegeValue = record.getValue(assignedEqualKeyColumn);
					if (judegeValue == null || !assignedEqualsValue.equals(judegeValue.toString())) {// 未匹配则舍弃
						continue;
					}
				}
				// The entity class needs an accessible no-argument constructor.
				T entity = entityClass.newInstance();
				IColumnInfo[] columnInfos = record.getColumnInfos();
				Object[] values = record.getAllValues();
				// Every record must carry at least one column, with column and value arrays of
				// equal length; EntityRecord builds both arrays from the same map, so they always
				// line up.
				if (columnInfos == null || values == null || columnInfos.length == 0 || values.length == 0 || columnInfos.length != values.length) {
					throw new IllegalArgumentException("数据库查询结果无效或结果包含的列数量与查询到的列值数量不匹配");
				}
				for (int i = 0; i < columnInfos.length; i++) {
					IColumnInfo columnInfo = columnInfos[i];
					// A null entry means the record holds a column name with no ColumnInfo in
					// columnMap; that value is skipped.
					if (columnInfo != null) {
						Object value = values[i];
						// The setter comes from the PropertyDescriptor built in DaoContext, so
						// every mapped field needs a JavaBean setter.
						Method setMethod = columnInfo.getDescriptor().getWriteMethod();
						Class<?> fieldTypeClass = columnInfo.getField().getType();
						setValToEntity(setMethod, fieldTypeClass, entity, value);
					}
				}
				results.add(entity);
			}
			return results;
		}

		/***
		 * 根据SetMethod将指定的val转换为正确的类型并且写入到指定的Entity中的Field中
		 *
		 * @param setMethod
		 * @param fieldTypeClass
		 * @param entity
		 * @param val
		 * @throws Exception
		 */
		private void setValToEntity(Method setMethod, Class<?> fieldTypeClass, T entity, Object val) throws Exception {
			// A SQL NULL leaves the field as the new entity has it.
			if (val == null) {
				return;// 空不写, 空就是空
			}
			// isAssignableFrom is also true for supertypes of Integer such as Number or Object, so
			// fields of those types take this branch too. A primitive int field takes none of the
			// branches and gets the value unchanged.
			if (fieldTypeClass.isAssignableFrom(Integer.class)) {
				val = Integer.valueOf(val.toString());
			} else if (fieldTypeClass.isAssignableFrom(Long.class)) {
				val = Long.valueOf(val.toString());
			} else if (fieldTypeClass.isAssignableFrom(String.class)) {
				val = val.toString();
			} else if (fieldTypeClass.isAssignableFrom(Boolean.class)) {
				// Text other than "true" or "false" is parsed as an integer and becomes true only
				// when it equals 1, so "0" and "2" both give false.
				String valStr = val.toString();
				if (!"false".equals(valStr) && !"true".equals(valStr)) {
					val = Integer.valueOf(valStr);
					val = val.equals(1);
				}
			} else if (fieldTypeClass.isEnum()) {
				// The enum must declare a public static valueOf(Integer); the value is parsed
				// first, so "3" calls valueOf(3). This mirrors replace, which writes enums through
				// their value() method.
				val = fieldTypeClass.getMethod("valueOf", Integer.class).invoke(null, Integer.valueOf(val.toString()));
			}
			try {
				setMethod.invoke(entity, val);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
				// The message names the converted value and its runtime class; the caught
				// exception is printed but not attached as the cause.
				throw new IllegalArgumentException(String.format("实体%s设置字段的值失败, 当前值为%s, 类型为%s, 目标类型为%s", entityClass.getName(), val, val.getClass().getName(), fieldTypeClass.getName()));
			}
		}
	}

	/**
	 * 标签管理
	 */
	private final ISqlMapper sqlMapper = new SqlMapper();
	/**
	 * These lists keep insertion order, and the getters below return the live lists, so a caller
	 * can change them.
	 */
	private final List<ISqlPart> defaultSqlParts = new LinkedList<>();
	private final List<ISqlMapEntry> defaultMapEntries = new LinkedList<>();
	/**
	 * Map metadata keyed by name; addDefaultMapMeta refuses a second entry under a name already
	 * present.
	 */
	private final Map<String, ISqlMapMeta> mapMetasMap = new HashMap<>();

	@Override
	public void save(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("保存的实体不能为null");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder insertDml = new StringBuilder("INSERT INTO ").append(tableInfo.getTableAnno().name()).append(" (");
		List<Object> values = new LinkedList<>();
		for (IColumnInfo columnInfo : tableInfo.getColumnInfos()) {
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			Object value = readMethod.invoke(entity);
			// 主键为null时不插入该列
			if (columnInfo.getIdAnno() == null || value != null) {
				values.add(value);
				String columnName = columnInfo.getColumnAnno().name();
				insertDml.append("`").append(columnName).append("`,");
			}
		}
		// Drops the comma after the last column name before opening the VALUES list.
		insertDml.deleteCharAt(insertDml.length() - 1).append(") VALUES (");
		appendReplaceSymbols(insertDml, values.size());
		insertDml.append(");");
		// A non-null PrimaryKeyResult makes executeDml ask the driver for generated keys.
		PrimaryKeyResult pkResult = new PrimaryKeyResult();
		executeDml(connection, insertDml.toString(), pkResult, values.toArray());
		List<String> pkValues = pkResult.getPkValues();
		// Only the first generated key is used. Its string form is converted to the id field's
		// type, e.g. "42" into a Long field gives 42L.
		if (pkValues != null && !pkValues.isEmpty()) {
			String pkValue = pkValues.get(0);
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method writeMethod = pkColumnInfo.getDescriptor().getWriteMethod();
			entityMappingHandler.setValToEntity(writeMethod, pkColumnInfo.getField().getType(), entity, pkValue);
		}
	}

	/**
	 * Deletes the row whose primary key equals the entity's key, through the _dt table alias, and
	 * returns the update count from executeDml.
	 */
	@Override
	public long delete(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableInfo.getTableAnno().name());
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
		Object pkValue = readMethod.invoke(entity);
		if (pkValue == null) {
			throw new IllegalArgumentException("删除的实体的主键值不能为null");
		}
		deleteDml.append(" _dt WHERE ");
		deleteDml.append("_dt.`").append(pkColumnInfo.getColumnAnno().name()).append("` = ?;");
		return executeDml(connection, deleteDml.toString(), null, pkValue);
	}

	@Override
	public long delete(Connection connection, Collection<T> entities) throws Exception {
		assertConnectionValid(connection);
		if (entities == null || entities.isEmpty()) {
			throw new IllegalArgumentException("删除的实体集合不能为null或为空");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableInfo.getTableAnno().name());
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		String pkColumnName = pkColumnInfo.getColumnAnno().name();
		Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
		deleteDml.append(" _dt WHERE ");
		deleteDml.append("_dt.`").append(pkColumnName).append("` IN (");
		List<Object> pkValues = new ArrayList<>(entities.size());
		for (T entity : entities) {
			Object pkValue = readMethod.invoke(entity);
			if (pkValue == null) {
				throw new IllegalArgumentException("删除的实体的主键值不能为null");
			}
			deleteDml.append("?,");
			pkValues.add(pkValue);
		}
		deleteDml.deleteCharAt(deleteDml.length() - 1).append(");");
		return executeDml(connection, deleteDml.toString(), null, pkValues.toArray());
	}

	@Override
	public long deleteByKeyID(Connection connection, Long id) throws Exception {
		assertConnectionValid(connection);
		if (id == null) {
			throw new IllegalArgumentException("指定删除的主键值不能为null");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableInfo.getTableAnno().name());
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		deleteDml.append(" _dt WHERE ");
		deleteDml.append("_dt.`").append(pkColumnInfo.getColumnAnno().name()).append("` = ?;");
		return executeDml(connection, deleteDml.toString(), null, id);
	}

	@Override
	public long deleteByKeyIDs(Connection connection, Collection<Long> ids) throws Exception {
		assertConnectionValid(connection);
		if (ids == null || ids.isEmpty()) {
			throw new IllegalArgumentException("指定删除的主键值集合不能为null或空");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableInfo.getTableAnno().name());
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		String pkColumnName = pkColumnInfo.getColumnAnno().name();
		deleteDml.append(" _dt WHERE ");
		deleteDml.append("_dt.`").append(pkColumnName).append("` IN (");
		for (Long id : ids) {
			deleteDml.append(id).append(",");
		}
		deleteDml.deleteCharAt(deleteDml.length() - 1).append(");");
		return executeDml(connection, deleteDml.toString(), null);
	}

	@Override
	public long update(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableInfo.getTableAnno().name());
		updateDml.append(" _ut SET ");
		IColumnInfo[] columnInfos = tableInfo.getColumnInfos();
		List<Object> updateObjs = new ArrayList<>(columnInfos.length);
		for (IColumnInfo columnInfo : columnInfos) {
			updateDml.append("_ut.`").append(columnInfo.getColumnAnno().name()).append("` = ?,");
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			updateObjs.add(readMethod.invoke(entity));
		}
		updateDml.deleteCharAt(updateDml.length() - 1);
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		Method pkReadMethod = pkColumnInfo.getDescriptor().getReadMethod();
		// The key is read after the SET loop, so it ends up last in the argument list, matching
		// the WHERE placeholder.
		Object pkValue = pkReadMethod.invoke(entity);
		if (pkValue == null) {
			throw new IllegalArgumentException("更新的实体的主键值不能为null");
		}
		// WHERE
		updateDml.append(" WHERE ");
		updateDml.append("_ut.").append(pkColumnInfo.getColumnAnno().name()).append(" = ?;");
		updateObjs.add(pkValue);
		return executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
	}

	@Override
	public long updateIgnoreNull(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);
		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}
		ITableInfo tableInfo = daoContext.getTableInfo();
		StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableInfo.getTableAnno().name());
		updateDml.append(" _ut SET ");
		IColumnInfo[] columnInfos = tableInfo.getColumnInfos();
		List<Object> updateObjs = new ArrayList<>(columnInfos.length);
		for (IColumnInfo columnInfo : columnInfos) {
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			Object value = readMethod.invoke(entity);
			if (value != null) {
				updateDml.append("_ut.`").append(columnInfo.getColumnAnno().name()).append("` = ?,");
				updateObjs.add(value);
			}
		}
		updateDml.deleteCharAt(updateDml.length() - 1);
		IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
		Method pkReadMethod = pkColumnInfo.getDescriptor().getReadMethod();
		Object pkValue = pkReadMethod.invoke(entity);
		if (pkValue == null) {
			throw new IllegalArgumentException("更新的实体的主键值不能为null");
		}
		// WHERE
		updateDml.append(" WHERE ");
		updateDml.append("_ut.").append(pkColumnInfo.getColumnAnno().name()).append(" = ?;");
		updateObjs.add(pkValue);
		return executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
	}

	/**
	 * Turns auto-commit off; commit and rollBack act only while it is off, and neither turns it
	 * back on.
	 */
	@Override
	public void startTransaction(Connection connection) throws Exception {
		assertConnectionValid(connection);
		if (connection.getAutoCommit()) {
			connection.setAutoCommit(false);
		}
	}

	/**
	 * With auto-commit on there is no open transaction, so nothing is committed.
	 */
	@Override
	public void commit(Connection connection) throws Exception {
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	@Override
	public void rollBack(Connection connection) throws Exception {
		// Same rule as commit: with auto-commit on there is nothing to roll back.
		assertConnectionValid(connection);
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	/***
	 * 将指定的实体列表扩展其他字段
	 *
	 * @param connection
	 * @param entities
	 * @param names
	 * @param daos
	 * @throws Exception
	 */
	@Override
	public void extend(Connection connection, List<T> entities, String[] names, IBaseDao<?>[] daos) throws Exception {
		// Any empty input makes this a no-op. With input present, the DAO subclass must carry
		// ExtendConfig on a public constructor, or DaoContext leaves extendInfo null and this
		// throws.
		if (entities == null || entities.isEmpty() || names == null || names.length == 0 || daos == null || daos.length == 0) {
			return;
		}
		IExtendInfo extendInfo = daoContext.getExtendInfo();
		if (extendInfo == null) {
			throw new IllegalArgumentException("无法扩展实体, 因为没有拓展配置");
		}
		setExtendEntities(connection, entities, extendInfo, names, daos);
	}

	@Override
	public void extend(Connection connection, T entity, String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entity == null) {
			return;
		}
		// Reuses the list form with a one-element list.
		List<T> single = new ArrayList<>(1);
		single.add(entity);
		extend(connection, single, names, daos);
	}

	/***
	 * 添加一个默认的键语句
	 * 
	 * @param mapMeta
	 */
	public void addDefaultMapMeta(ISqlMapMeta mapMeta) {
		// Names must be unique across all metas registered on this DAO.
		String mapMetaName = mapMeta.getName();
		if (mapMetasMap.containsKey(mapMetaName)) {
			throw new IllegalArgumentException(String.format("出现相同名称的映射信息[%s], 请更改", mapMetaName));
		}
		mapMetasMap.put(mapMetaName, mapMeta);
	}

	/***
	 * 根据名称获取默认的语句
	 *
	 * @param name
	 * @return
	 */
	public ISqlMapMeta getDefaultMapMetaByName(String name) {
		return mapMetasMap.get(name);
	}

	/**
	 * 增加默认的键语句
	 * 
	 * @param sqlPart
	 */
	public void addDefaultSqlPart(ISqlPart sqlPart) {
		// Parts accumulate in call order and are never deduplicated.
		defaultSqlParts.add(sqlPart);
	}

	/***
	 * 获取默认语句键值
	 * 
	 * @return
	 */
	public List<ISqlPart> getDefaultSqlParts() {
		return defaultSqlParts;
	}

	/***
	 * 添加一个默认的键语句
	 * 
	 * @param mapEntry
	 */
	public void addDefaultMapEntry(ISqlMapEntry mapEntry) {
		defaultMapEntries.add(mapEntry);
	}

	/***
	 * 获取默认语句键值
	 * 
	 * @return
	 */
	public List<ISqlMapEntry> getDefaultMapEntries() {
		return defaultMapEntries;
	}

	@SuppressWarnings("unchecked")
	public BaseDaoImpl() throws Exception {
		// 泛型参数初始化为真实实体类型类
		Type[] parameterizedTypes = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments();
		// The cast needs a concrete class argument, as in UserDao extends BaseDaoImpl<User>; a
		// subclass that passes a type variable or a parameterized type fails with
		// ClassCastException.
		entityClass = (Class<T>) parameterizedTypes[0];
		entityMappingHandler = new EntityMappingHandler();
		// DaoContext scans this DAO's own constructors for ExtendConfig, which is why the instance
		// is passed in. The map-meta initializer runs last, after the context exists.
		daoContext = new DaoContext<>(entityClass, this);
		// 初始化构造函数上的MapMeta信息
		MapMetaConfig.MapMetaAnnoInitializor.initFor(this);
	}

	protected final IDaoContext<T> getDaoContext() {
		return daoContext;
	}

	/***
	 * 对SQL语句和参数进行格式化输出 ISqlMapResult result = this.formatSql(metaSql, null); 或 ISqlMapResult result = this.formatSql(metaSql, sqlParameter);
	 *
	 * @param sql
	 * @param param
	 * @return
	 */
	protected final ISqlMapResult formatSql(String sql, ISqlParameter param) {
		// Without a parameter a plain SqlMapContext over this DAO and its sqlMapper is used; with
		// one, the parameter builds its own context. The result carries the final SQL and its
		// argument array, as setExtendEntities uses.
		if (sql == null || sql.isEmpty()) {
			throw new IllegalArgumentException("格式化的SQL语句不能为空");
		}
		ISqlMapContext mapContext = null;
		if (param == null) {
			mapContext = new SqlMapContext(this, sqlMapper);
		} else {
			mapContext = param.generateMapContext(this, sqlMapper);
		}
		return mapContext.generateMapResult(sql);
	}

	/****
	 * 根据SQL查询一个实体总, 调用者必须自己提供一个完整正确的SQL语句, 并且设置实体字段的别名未指定即可, 如果语句不正确或要求别名, 抛异常 该方法的SQL语句中必须包涵指定的别名!
	 *
	 * @param connection
	 * @param sql
	 * @param entityAlias
	 * @param args
	 * @return
	 * @throws Exception
	 */
	protected final T getEntityBySql(Connection connection, String sql, final String entityAlias, Object... args) throws Exception {
		// After the expansion the SQL must select this DAO's columns under the alias_column_index
		// labels, because mapEntity reads them by those labels.
		sql = replaceEnititySelectFieldWithAliasSqlPiece(sql, entityAlias);
		return executeSql(new IResultSetHandler<T>() {
			@Override
			public T handleResetSet(ResultSet rs) throws Exception {
				// 判断是否查询到多个结果
				if (getResultSetContainsRecordCount(rs) > 1) {
					throw new IllegalArgumentException("需要查询单个实体的sql语句返回了多个结果!");
				}
				List<T> entities = mapEntity(rs, entityAlias);
				if (entities.isEmpty()) {
					return null;
				}
				return entities.get(0);
			}
		}, connection, sql, args);
	}

	/***
	 * 根据SQL查询实体集合, 调用者必须自己提供一个完整正确的SQL语句, 并且设置实体字段的别名未指定即可, 如果语句不正确或要求别名, 抛异常 该方法的SQL语句中必须包涵指定的别名!
	 *
	 * @param connection
	 * @param sql
	 * @param entityAlias
	 * @param args
	 * @return
	 * @throws Exception
	 */
	protected final List<T> listEntitiesBySql(Connection connection, String sql, final String entityAlias, Object... args) throws Exception {
		// Same alias expansion as getEntityBySql; no rows give an empty list.
		sql = replaceEnititySelectFieldWithAliasSqlPiece(sql, entityAlias);
		return executeSql(new IResultSetHandler<List<T>>() {
			@Override
			public List<T> handleResetSet(ResultSet rs) throws Exception {
				return mapEntity(rs, entityAlias);
			}
		}, connection, sql, args);
	}

	/***
	 * 根据语句获取指定的结果集, 仅支持指定结果的SELECT FIELDS语句, 别名参数必须预先包涵
	 *
	 * @param connection
	 * @param resultKeys
	 * @param sql
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public final List<Map<String, Object>> getMapsBySql(Connection connection, final String[] resultKeys, String sql, Object... args) throws Exception {
		if (sql.matches("\\b+(SELECT (.*\\.\\*)+).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT FIELDS语句!", sql));
		}
		return executeSql(new IResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handleResetSet(ResultSet rs) throws Exception {
				List<Map<String, Object>> result = new LinkedList<>();
				rs.beforeFirst();
				while (rs.next()) {
					Map<String, Object> record = new HashMap<>();
					// Keys are matched to columns by position, so resultKeys[0] takes column 1;
					// more keys than selected columns make getObject throw.
					for (int i = 0; i < resultKeys.length; i++) {
						String resultKey = resultKeys[i];
						record.put(resultKey, rs.getObject(i + 1));
					}
					result.add(record);
				}
				return result;
			}
		}, connection, sql, args);
	}

	/***
	 * 获取符合指定SQL的数量(必须符合SELECT (...)COUNT..)格式)
	 *
	 * @param connection
	 * @param sql
	 * @param args
	 * @return 返回查询到的条数
	 * @throws Exception
	 */
	protected final long getCountBySql(Connection connection, String sql, Object... args) throws Exception {
		// The count is column 1 of the first row; a query that returns no rows throws.
		if (!sql.matches("\\b+(SELECT COUNT).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT COUNT语句!", sql));
		}
		return executeSql(new IResultSetHandler<Long>() {
			@Override
			public Long handleResetSet(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getLong(1);// 只有一列作为count的结果输出
				}
				throw new IllegalArgumentException("没有查询任何信息!");
			}
		}, connection, sql, args).longValue();
	}

	/***
	 * 执行SELECT语句
	 *
	 * @param resultSetHandler
	 * @param connection
	 * @param sql
	 * @param args
	 * @return
	 * @throws Exception
	 */
	protected final <RT> RT executeSql(IResultSetHandler<RT> resultSetHandler, Connection connection, String sql, Object... args) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 创建请求语句
			pstmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// Nested Object[] arguments are flattened first, e.g. (5, new Object[]{1, 2}) binds
			// three parameters 5, 1 and 2.
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					replace(i + 1, pstmt, args[i]);
				}
			}
			rs = pstmt.executeQuery();
			// 处理返回数据
			return resultSetHandler.handleResetSet(rs);
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/***
	 * 执行DML操作(非SELECT操作)
	 *
	 * @param connection
	 * @param dml
	 * @param pkResult
	 * @param args
	 * @return 返回受影响的条数
	 * @throws Exception
	 */
	protected final long executeDml(Connection connection, String dml, PrimaryKeyResult pkResult, Object... args) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 1 创建请求语句
			if (pkResult != null) {
				// Generated keys are requested only when the caller will read them.
				pstmt = connection.prepareStatement(dml, Statement.RETURN_GENERATED_KEYS);
			} else {
				pstmt = connection.prepareStatement(dml);
			}
			// 2 设置参数, 如果参数为数组, 将该数组展开放置ArgObjs中
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					replace(i + 1, pstmt, args[i]);
				}
			}
			pstmt.executeUpdate();
			if (pkResult != null) {
				rs = pstmt.getGeneratedKeys();
				// The count only sizes the list; only the first key is read and stored.
				List<String> pkValues = new ArrayList<>(getResultSetContainsRecordCount(rs));
				if (rs.next()) {
					pkValues.add(rs.getString(1));
				}
				// rs is closed in the finally block below, so after return only the copied
				// pkValues hold usable data.
				pkResult.setPkResultSet(rs);
				pkResult.setPkValues(pkValues);
			}
			// Returns the driver's update count for the single statement as a long.
			return pstmt.getUpdateCount();
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/***
	 * 主键结果集结构
	 */
	protected class PrimaryKeyResult {
		private ResultSet pkResultSet;

		private List<String> pkValues;

		public ResultSet getPkResultSet() {
			return pkResultSet;
		}

		public void setPkResultSet(ResultSet pkResultSet) {
			this.pkResultSet = pkResultSet;
		}

		public List<String> getPkValues() {
			return pkValues;
		}

		public void setPkValues(List<String> pkValues) {
			this.pkValues = pkValues;
		}
	}

	/***
	 * 检查连接是否有效
	 *
	 * @param connection
	 * @throws SQLException
	 */
	private void assertConnectionValid(Connection connection) throws SQLException {
		// A null or closed connection becomes IllegalArgumentException; isClosed itself may still
		// throw SQLException.
		if (connection == null || connection.isClosed()) {
			throw new IllegalArgumentException("数据库连接无效");
		}
	}

	/***
	 * 访问ResultSet, 获取查询到的结果映射为对象, 流程中任意阶段出现错误将中断映射并抛异常, 请确保结构集的有效
	 *
	 * @param resultSet
	 * @return
	 * @throws Exception
	 */
	private List<T> mapEntity(ResultSet resultSet, String entityAlias) throws Exception {
		// Reads this DAO's labeled columns under entityAlias and maps every row without a value
		// filter.
		EntityMappingContext mappingContext = new EntityMappingContext(resultSet, entityAlias);
		return entityMappingHandler.mapping(mappingContext, entityAlias);
	}

	/***
	 * 将指定的SQL语句片段中的tableAlias.*替换为tableAlias.COLUMN_NAME AS tableAlias_COLUMN_NAME_INDEX的格式
	 *
	 * @param sql
	 * @return
	 */
	private String replaceEnititySelectFieldWithAliasSqlPiece(String sql, String entityAlias) {
		// Example: alias "u" with columns id and name turns "SELECT u.* FROM user u" into "SELECT
		// u.id AS u_id_0,u.name AS u_name_1 FROM user u". The index is the column's position in
		// getColumnInfos, the same index EntityMappingContext uses when reading. A null alias
		// becomes the text "null".
		String targetPiece = new StringBuilder(String.valueOf(entityAlias)).append(".*").toString();
		if (!sql.contains(targetPiece)) {
			// Without alias.* the SQL is returned unchanged, so it must already select the
			// alias_column_index labels for mapping to read them.
			return sql;
		}
		IColumnInfo[] columnInfos = daoContext.getTableInfo().getColumnInfos();
		StringBuilder replacePiece = new StringBuilder();
		for (int i = 0; i < columnInfos.length; i++) {
			IColumnInfo columnInfo = columnInfos[i];
			String columnName = columnInfo.getColumnAnno().name();
			replacePiece.append(",").append(entityAlias).append(".").append(columnName).append(" AS ").append(generateWholeColumnLabel(entityAlias, columnName, i));
		}
		// Removes the leading comma and replaces every occurrence of alias.*.
		return sql.replace(targetPiece, replacePiece.delete(0, 1).toString());
	}

	/***
	 * DML插入语句使用的
	 *
	 * @param builder
	 * @param count
	 */
	private void appendReplaceSymbols(StringBuilder builder, int count) {
		// Appends count placeholders separated by commas, e.g. 3 gives ?,?,?.
		for (int i = 0; i < count; i++) {
			builder.append("?,");
		}
		builder.deleteCharAt(builder.length() - 1);
	}

	/***
	 * 设置指定的替换参数 特殊类型支持: byte[], Collection, Enum等
	 *
	 * Collection类型: 取Collection#toString()的结果并去掉方括号
	 *
	 * @param index
	 * @param ps
	 * @param object
	 * @throws Exception
	 */
	private void replace(int index, PreparedStatement ps, Object object) throws Exception {
		// A null argument is bound with setObject(index, null).
		if (object == null) {
			ps.setObject(index, null);
			return;
		}
		if (object instanceof byte[]) {
			ps.setBytes(index, (byte[]) object);
			return;
		}
		// java.sql.Date and Timestamp both extend java.util.Date, so they are tested first to keep
		// their own setters; any other java.util.Date becomes a Timestamp with the same
		// milliseconds.
		if (object instanceof Date) {
			ps.setDate(index, (Date) object);
			return;
		}
		if (object instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) object);
			return;
		}
		if (object instanceof java.util.Date) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) object).getTime()));
			return;
		}
		if (Collection.class.isAssignableFrom(object.getClass())) {
			// A collection becomes one string parameter, e.g. a list of 1, 2 and 3 binds "1, 2, 3"
			// as a single value, not as three placeholders.
			object = ((Collection<?>) object).toString().replaceAll("\\[|\\]", "");
		}
		// 处理设置Enum值对其编码的处理
		if (object.getClass().isEnum()) {
			// Enum类型必须提供public的value方法
			object = object.getClass().getMethod("value").invoke(object);
		}
		ps.setObject(index, object);
	}

	/**
	 * 格式化SQL语句参数, 如果存在Object[], 则将其展开放入argObjs中, 否则直接返回目标
	 *
	 * @param sources
	 * @return
	 */
	private Object[] formatObjArrayInArgObjs(Object[] sources) {
		// Only one level is flattened. byte[] and other primitive arrays are not Object[], so each
		// stays a single argument for replace.
		if (sources == null || sources.length == 0) {
			return sources;
		}
		Object[] result = null;
		for (Object source : sources) {
			Object[] subArray = null;
			if (source instanceof Object[]) {
				subArray = (Object[]) source;
			} else {
				subArray = new Object[] { source };
			}
			if (result == null) {
				result = subArray;
			} else {
				// Each later argument, wrapped or already an array, is appended to the result
				// through FormatUtils.concatArrays.
				result = FormatUtils.concatArrays(result, new Object[][] { subArray });
			}
		}
		return result;
	}

	/***
	 * 获取ResultSet中包含的记录总数
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private int getResultSetContainsRecordCount(ResultSet rs) throws SQLException {
		// getRow on the last row gives the count, or 0 when there are no rows. beforeFirst then
		// rewinds so callers can iterate from the start with next().
		rs.last();
		int count = rs.getRow();
		rs.beforeFirst();
		return count;
	}

	/***
	 * 将指定实体列表实现扩展
	 *
	 * @param connection
	 * @param entities
	 * @param extendInfo
	 * @param names
	 * @param daos
	 * @throws Exception
	 */
	private void setExtendEntities(Connection connection, List<T> entities, IExtendInfo extendInfo, final String[] names, IBaseDao<?>[] daos) throws Exception {
		// 按实体类型整理扩展实体的Dao
		final Map<Class<?>, BaseDaoImpl<?>> extendDaoMap = new HashMap<>(daos.length);
		for (IBaseDao<?> dao : daos) {
			// Every dao must be a BaseDaoImpl; they are keyed by entity class, so a later dao for
			// the same class replaces an earlier one.
			BaseDaoImpl<?> daoReal = (BaseDaoImpl<?>) dao;
			extendDaoMap.put(daoReal.entityClass, daoReal);
		}
		// 定制查询语句
		StringBuilder sql = new StringBuilder("SELECT ");
		// 预处理附加条件
		StringBuilder where = new StringBuilder();
		for (String name : names) {
			// Each name must match an Extend name in the ExtendConfig; an unknown name yields null
			// here.
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			String dbAlias = extendAnno.dbAlias();
			String tableMapMetaName = extendAnno.tableMapMeta();
			String extraConditions = extendAnno.conditions();
			// Each select item is the extend alias wildcard followed by a {#:tableMapMeta} marker
			// that formatSql resolves through the sqlMapper; e.g. alias r with meta roleTable
			// gives r.*{#:roleTable},
			sql.append(dbAlias).append(".*").append("{#:").append(tableMapMetaName).append("},");
			if (!extraConditions.isEmpty()) {
				where.append(" AND ").append(extraConditions);
			}
		}
		sql.deleteCharAt(sql.length() - 1);
		// 提取基本实体的主键
		List<String> pkValues = daoContext.getPrimaryKeyValues(entities);
		// The placeholder constants carry their own spaces, so WHERE needs none; each extend's
		// extra conditions follow as " AND cond".
		sql.append(PH_BASE_TABLES).append(PH_DYNAMIC_JOIN_TABLES).append("WHERE").append(PH_CONDITIONS).append(where);
		ISqlParameter param = new SqlParameter();
		// The parameter's one condition restricts the meta named by pkFieldMapMetaName to the base
		// entities' key values.
		param.query(SqlParameter.Query.to(extendInfo.getPkFieldMapMetaName()).in(pkValues));
		ISqlMapResult result = formatSql(sql.toString(), param);

		// 修正实体字段为别名
		String completeSql = result.getSql();
		for (String name : names) {
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			String dbAlias = extendAnno.dbAlias();
			BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
			// Expansion happens after formatSql and uses each extend DAO's own column list, so the
			// labels match what that DAO's EntityMappingContext reads.
			completeSql = extendEntityDaoImpl.replaceEnititySelectFieldWithAliasSqlPiece(completeSql, dbAlias);
		}
		// 开始按上面的SQL查询数据
		executeSql(new IResultSetHandler<Void>() {
			@Override
			public Void handleResetSet(ResultSet rs) throws Exception {
				// For each name, every base entity remaps the whole result set and keeps only rows
				// whose toFieldName column equals the entity's fromFieldName value, e.g. fromValue
				// "7" keeps rows whose dept_id reads 7.
				for (String name : names) {
					// 拿到名称对应的附加配置
					Extend extendAnno = extendInfo.getExtendAnnoByName(name);
					Field extendField = extendInfo.getExtendFieldByName(name);
					// 拿到当前扩展字段的别名
					String extendEntityAlias = extendAnno.dbAlias();
					// 拿到本实体需要读取的字段和对应附加实体的关联字段
					String fromFieldName = extendAnno.fromFieldName();
					String toFieldName = extendAnno.toFieldName();
					// 拿到本实体需要读取字段的值
					IColumnInfo fromFieldColumn = daoContext.getColumnInfoByFieldName(fromFieldName);
					if (fromFieldColumn == null) {
						throw new IllegalArgumentException(String.format("拓展实体配置错误, 实体%s没有名称为%s的数据库字段", entityClass.getName(), fromFieldName));
					}
					// 遍历所有基本实体, 逐一构造实体
					for (T entity : entities) {
						// getValue returns the field's string form, which matches the string
						// comparison inside mapping.
						Object fromValue = daoContext.getValue(fromFieldColumn, entity);
						if (fromValue == null) {
							continue;
						}
						// 拿到对应附加实体的映射器
						BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
						// The context is created on the extend DAO instance so that it reads that
						// DAO's table and columns.
						BaseDaoImpl<?>.EntityMappingContext extendEntityMappingContext = extendEntityDaoImpl.new EntityMappingContext(rs, extendEntityAlias);
						// toFieldName is looked up through getColumnInfoByColumnName, which also
						// finds field names because columnMap holds both.
						List<?> extendEntities = extendEntityDaoImpl.entityMappingHandler.mapping(extendEntityMappingContext, extendEntityAlias, fromValue, toFieldName);
						if (extendEntities.isEmpty()) {
							continue;
						}
						Class<?> fieldTypeClass = extendField.getType();
						// A Collection field receives the whole matched list; any other field type
						// receives only the first match. The field is written directly by
						// reflection, not through a setter.
						if (Collection.class.isAssignableFrom(fieldTypeClass)) {
							extendField.set(entity, extendEntities);
						} else {
							extendField.set(entity, extendEntities.get(0));
						}
					}
				}
				return null;
			}
		}, connection, completeSql, result.getArgObjs());
	}

	private static String generateWholeTableName(String tableName, String tableAlias) {
		// Example: "user" and "u" give "user u".
		return new StringBuilder(tableName).append(" ").append(tableAlias).toString();
	}

	private static String generateWholeColumnLabel(String tableAlias, String fieldName, int index) {
		// Example: "u", "name" and 1 give "u_name_1"; the same label is built when writing the
		// SELECT and when reading results.
		return new StringBuilder(tableAlias).append("_").append(fieldName).append("_").append(index).toString();
	}

	/**
	 * Built once per DAO from the entity's annotations; holds the table info, the name-to-column
	 * lookup and the optional extend info.
	 */
	public static class DaoContext<T> implements IDaoContext<T> {

		private final ITableInfo tableInfo;

		/**
		 * Each ColumnInfo is stored under both its column name and its field name; if one field's
		 * column name equals another field's name, the later put wins.
		 */
		private final Map<String, IColumnInfo> columnMap;

		private IExtendInfo extendInfo;

		@Override
		public ITableInfo getTableInfo() {
			return tableInfo;
		}

		@Override
		public IColumnInfo getColumnInfoByFieldName(String fieldName) {
			if (fieldName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时属性名称不能为null");
			}
			return columnMap.get(fieldName);
		}

		@Override
		public IColumnInfo getColumnInfoByColumnName(String columnName) {
			if (columnName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时字段名称不能为null");
			}
			return columnMap.get(columnName);
		}

		@Override
		public IExtendInfo getExtendInfo() {
			return extendInfo;
		}

		/**
		 * @param entityClass
		 * @param daoImpl
		 * @throws IntrospectionException
		 * @throws NoSuchFieldException
		 * @throws SecurityException
		 */
		@SuppressWarnings("unchecked")
		public DaoContext(Class<T> entityClass, BaseDaoImpl<T> daoImpl) throws IntrospectionException, NoSuchFieldException, SecurityException {
			// Only fields declared on the entity class itself are scanned, not inherited ones.
			// Fields without @Column are ignored entirely.
			Table tableAnno = entityClass.getAnnotation(Table.class);
			if (tableAnno == null) {
				throw new IllegalArgumentException(String.format("实体%s未配置Table注解!", entityClass.getName()));
			}
			// 拿到所有字段, 按注解分捡
			TableInfo tableInfo = new TableInfo();
			tableInfo.setTableAnno(tableAnno);
			tableInfo.setEntityClass(entityClass);
			this.tableInfo = tableInfo;
			Field[] fields = entityClass.getDeclaredFields();
			Field.setAccessible(fields, true);
			columnMap = new HashMap<>();
			// 所有列信息
			List<IColumnInfo> allColumnInfos = new LinkedList<>();
			// 级联信息
			List<IColumnInfo> joinColumnInfos = new LinkedList<>();
			// 主键信息
			IColumnInfo primaryKeyColumnInfo = null;
			for (Field field : fields) {
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				// @Id counts only on a field that also has @Column; an @Id without @Column is
				// skipped and leads to the missing-Id error below.
				Id idAnno = field.getAnnotation(Id.class);
				Column columnAnno = field.getAnnotation(Column.class);
				JoinColumn joinColumnAnno = field.getAnnotation(JoinColumn.class);
				// 普通字段定义
				if (columnAnno != null) {
					ColumnInfo columnInfo = new ColumnInfo();
					// 赋值
					columnInfo.setField(field);
					columnInfo.setIdAnno(idAnno);
					columnInfo.setColumnAnno(columnAnno);
					columnInfo.setJoinColumnAnno(joinColumnAnno);
					// PropertyDescriptor requires a getter and setter named after the field, e.g.
					// name needs getName and setName, or it throws IntrospectionException.
					columnInfo.setDescriptor(new PropertyDescriptor(fieldName, entityClass));
					// 添加到信息集合中
					allColumnInfos.add(columnInfo);
					// 以列名和属性名为键
					columnMap.put(columnAnno.name(), columnInfo);
					columnMap.put(fieldName, columnInfo);
					// 设置主键信息
					if (idAnno != null) {
						// A second @Id column makes construction fail.
						if (primaryKeyColumnInfo != null) {
							throw new IllegalArgumentException(String.format("实体%s主键配置错误, 只支持单主键!", entityClass.getName(), fieldName));
						}
						// Long, String and Integer are the only accepted key types; primitive long
						// or int fields fail this check.
						if (!Long.class.isAssignableFrom(fieldType) && !String.class.isAssignableFrom(fieldType) && !Integer.class.isAssignableFrom(fieldType)) {
							throw new IllegalArgumentException(String.format("实体%s字段%s主键类型错误, 只能是String或者Long或者Integer类型!", entityClass.getName(), fieldName));
						}
						primaryKeyColumnInfo = columnInfo;
					}
					// Join columns are also kept in the full column list, so insert and update
					// write them like any other column.
					if (joinColumnAnno != null) {
						joinColumnInfos.add(columnInfo);
					}
				}
			}
			// This array's order fixes the _index suffix in column labels for both building and
			// reading queries.
			tableInfo.setColumnInfos(allColumnInfos.toArray(new IColumnInfo[allColumnInfos.size()]));
			if (primaryKeyColumnInfo == null) {
				throw new IllegalArgumentException(String.format("实体%s没有属性配置Id注解!", entityClass.getName()));
			} else {
				tableInfo.setPrimaryKeyColumnInfo(primaryKeyColumnInfo);
			}
			// 存在级联字段时记录级联信息
			if (!joinColumnInfos.isEmpty()) {
				tableInfo.setJoinColumnInfos(joinColumnInfos.toArray(new IColumnInfo[joinColumnInfos.size()]));
			}
			// 扩展配置信息
			for (Constructor<?> constructor : daoImpl.getClass().getConstructors()) {
				ExtendConfig configAnno = constructor.getAnnotation(ExtendConfig.class);
				if (configAnno != null) {
					extendInfo = new ExtendInfo(entityClass, configAnno.values(), configAnno.pkFieldMapMeta());
					break;// 找到立即退出
				}
			}
		}

		@Override
		public String getPrimaryKeyValue(T entity) throws Exception {
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			Object pkValue = readMethod.invoke(entity);
			if (pkValue == null) {
				return null;
			}
			return pkValue.toString();
		}

		@Override
		public List<String> getPrimaryKeyValues(List<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.emptyList();
			}
			List<String> pkValues = new ArrayList<>(entities.size());
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			for (T entity : entities) {
				Object pkValue = readMethod.invoke(entity);
				if (pkValue == null) {
					pkValues.add(null);
				} else {
					pkValues.add(pkValue.toString());
				}
			}
			return pkValues;
		}

		@Override
		public Object getValue(IColumnInfo columnInfo, T entity) throws Exception {
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			Object value = readMethod.invoke(entity);
			if (value == null) {
				return null;
			}
			return value.toString();
		}

		@Override
		public List<Object> getValues(IColumnInfo columnInfo, List<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.emptyList();
			}
			List<Object> values = new ArrayList<>(entities.size());
			// 未指定列时读取主键
			IColumnInfo targetColumnInfo = columnInfo != null ? columnInfo : tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = targetColumnInfo.getDescriptor().getReadMethod();
			for (T entity : entities) {
				values.add(readMethod.invoke(entity));
			}
			return values;
		}

		/**
		 * Plain holder filled by the DaoContext constructor; joinColumnInfos stays null when the
		 * entity has no join columns.
		 */
		public static class TableInfo implements ITableInfo {
			private Table tableAnno;

			private Class<?> entityClass;

			private IColumnInfo[] columnInfos;

			private IColumnInfo[] joinColumnInfos;

			private IColumnInfo primaryKeyColumnInfo;

			@Override
			public Table getTableAnno() {
				return tableAnno;
			}

			public void setTableAnno(Table tableAnno) {
				this.tableAnno = tableAnno;
			}

			@Override
			public Class<?> getEntityClass() {
				return entityClass;
			}

			public void setEntityClass(Class<?> entityClass) {
				this.entityClass = entityClass;
			}

			@Override
			public IColumnInfo[] getColumnInfos() {
				return columnInfos;
			}

			public void setColumnInfos(IColumnInfo[] columnInfos) {
				this.columnInfos = columnInfos;
			}

			@Override
			public IColumnInfo[] getJoinColumnInfos() {
				return joinColumnInfos;
			}

			public void setJoinColumnInfos(IColumnInfo[] joinColumnInfos) {
				this.joinColumnInfos = joinColumnInfos;
			}

			@Override
			public IColumnInfo getPrimaryKeyColumnInfo() {
				return primaryKeyColumnInfo;
			}

			public void setPrimaryKeyColumnInfo(IColumnInfo primaryKeyColumnInfo) {
				this.primaryKeyColumnInfo = primaryKeyColumnInfo;
			}

		}

		/**
		 * Plain holder per mapped field; idAnno and joinColumnAnno are null when the field lacks
		 * those annotations.
		 */
		public static class ColumnInfo implements IColumnInfo {
			private Field field;

			private PropertyDescriptor descriptor;

			private Id idAnno;

			private Column columnAnno;

			private JoinColumn joinColumnAnno;

			@Override
			public Field getField() {
				return field;
			}

			public void setField(Field field) {
				this.field = field;
			}

			@Override
			public PropertyDescriptor getDescriptor() {
				return descriptor;
			}

			public void setDescriptor(PropertyDescriptor descriptor) {
				this.descriptor = descriptor;
			}

			@Override
			public Id getIdAnno() {
				return idAnno;
			}

			public void setIdAnno(Id idAnno) {
				this.idAnno = idAnno;
			}

			@Override
			public Column getColumnAnno() {
				return columnAnno;
			}

			public void setColumnAnno(Column columnAnno) {
				this.columnAnno = columnAnno;
			}

			@Override
			public JoinColumn getJoinColumnAnno() {
				return joinColumnAnno;
			}

			public void setJoinColumnAnno(JoinColumn joinColumnAnno) {
				this.joinColumnAnno = joinColumnAnno;
			}

		}

		/**
		 * Indexes the Extend annotations and their target fields by name; a repeated name keeps
		 * the last one.
		 */
		public static class ExtendInfo implements IExtendInfo {
			// 扩展实体对应的具有相同含义的字段的语句信息
			private final String pkFieldMapMetaName;

			// 定义的扩展
			private final IBaseDao.Extend[] extendAnnos;

			// 扩展字段的Map
			private final Map<String, Field> extendFieldMap = new HashMap<>();

			// 扩展注解字段的Map
			private final Map<String, IBaseDao.Extend> extendMap = new HashMap<>();

			/**
			 * @param entityClass
			 * @param extendsAnno
			 * @param pkFieldMapMetaName
			 * @throws NoSuchFieldException
			 * @throws SecurityException
			 */
			public ExtendInfo(Class<?> entityClass, IBaseDao.Extend[] extendsAnno, String pkFieldMapMetaName) throws NoSuchFieldException, SecurityException {
				this.pkFieldMapMetaName = pkFieldMapMetaName;
				extendAnnos = extendsAnno;
				for (IBaseDao.Extend extendAnno : extendAnnos) {
					String name = extendAnno.name();
					extendMap.put(name, extendAnno);
					// setFieldName must name a field declared on the entity class itself, or
					// NoSuchFieldException is raised while the DAO is being built.
					Field setValueField = entityClass.getDeclaredField(extendAnno.setFieldName());
					setValueField.setAccessible(true);
					extendFieldMap.put(name, setValueField);
				}
			}

			@Override
			public String getPkFieldMapMetaName() {
				return pkFieldMapMetaName;
			}

			@Override
			public IBaseDao.Extend[] getExtendAnnos() {
				return extendAnnos;
			}

			@Override
			public IBaseDao.Extend getExtendAnnoByName(String name) {
				return extendMap.get(name);
			}

			@Override
			public Field getExtendFieldByName(String name) {
				return extendFieldMap.get(name);
			}
		}
	}

	/**
	 * One row of one entity's columns, kept both as a map keyed by column name and as parallel key
	 * and value arrays.
	 */
	private static class EntityRecord implements IEntityRecord {
		private final IDaoContext<?> belongDaoContext;

		private final Object[] values;

		private final IColumnInfo[] keys;

		private final Map<String, Object> valueMap;

		/**
		 * @param daoContext
		 * @param valueMap
		 */
		public EntityRecord(IDaoContext<?> daoContext, Map<String, Object> valueMap) {
			this.belongDaoContext = daoContext;
			this.valueMap = valueMap;
			// Both arrays follow the map's iteration order; a column name with no ColumnInfo
			// leaves a null key, which mapping skips.
			this.keys = new IColumnInfo[valueMap.size()];
			this.values = new Object[valueMap.size()];
			int index = 0;
			for (Map.Entry<String, Object> entry : this.valueMap.entrySet()) {
				this.keys[index] = belongDaoContext.getColumnInfoByColumnName(entry.getKey());
				this.values[index] = entry.getValue();
				index++;
			}
		}

		@Override
		public Object getValue(IColumnInfo columnInfo) {
			if (columnInfo == null) {
				throw new IllegalArgumentException("获取记录中某列的值时列信息不能为null");
			}
			// Values are looked up by the column annotation name, the same key
			// EntityMappingContext used to fill the map.
			return valueMap.get(columnInfo.getColumnAnno().name());
		}

		@Override
		public String getPrimaryKeyValue() throws Exception {
			// A row without a primary key value throws rather than returning null.
			IColumnInfo pkColumnInfo = belongDaoContext.getTableInfo().getPrimaryKeyColumnInfo();
			Object pkValue = getValue(pkColumnInfo);
			if (pkValue == null) {
				throw new IllegalArgumentException("获取记录中必须指定主键输出");
			}
			return pkValue.toString();
		}

		@Override
		public Object[] getAllValues() {
			return values;
		}

		@Override
		public IColumnInfo[] getColumnInfos() {
			return keys;
		}
	}

	/***
	 * 实体映射上下文
	 *
	 */
	private class EntityMappingContext implements IEntityMappingContext {

		// 相同表可能在多个实体中存在对应, 且在不同的实体使用不同的别名
		private final Map<String, List<IEntityRecord>> recordsMap;

		/**
		 * 基于结果集构造映射上下文
		 *
		 * @param source          结果集(如果未查询到任何结果, 则必须为非null并且大小为0的)
		 * @param mainEntityAlias 对应实体在查询结果中的别名
		 * @throws Exception
		 */
		public EntityMappingContext(ResultSet source, String mainEntityAlias) throws Exception {
			// Reads every row of the result set through this DAO's alias_column_index labels and
			// stores one EntityRecord per row under "table alias". A row whose columns are all SQL
			// NULL still yields a record, because every column name goes into the map with a null
			// value.
			if (source == null) {
				throw new IllegalArgumentException("数据库结果集ResultSet不能为null");
			}
			if (mainEntityAlias == null) {
				throw new IllegalArgumentException("映射的实体在查询结果中的表别名mainEntityAlias不能为null");
			}
			// 初始化
			recordsMap = new HashMap<>();
			// 根据表别名开始读取数据库表的数据, 构造多条不同含义的记录
			ITableInfo targetTableInfo = daoContext.getTableInfo();
			String targetTableName = targetTableInfo.getTableAnno().name();
			String wholeTableName = generateWholeTableName(targetTableName, mainEntityAlias);
			List<IEntityRecord> records = recordsMap.get(wholeTableName);
			if (records != null) {// 以目前的传入情况来看这不可能被触发...
				return;
			}
			IColumnInfo[] columnInfos = targetTableInfo.getColumnInfos();
			// Rewinding first lets several contexts read the same result set, as setExtendEntities
			// does once per entity.
			source.beforeFirst();
			while (source.next()) {
				Map<String, Object> valueMap = new HashMap<>();
				for (int i = 0; i < columnInfos.length; i++) {
					IColumnInfo columnInfo = columnInfos[i];
					String columnName = columnInfo.getColumnAnno().name();
					String wholeColumnLabel = generateWholeColumnLabel(mainEntityAlias, columnName, i);
					Object columnValue = source.getObject(wholeColumnLabel);// 读取相关数据
					valueMap.put(columnName, columnValue);
				}
				// The map is empty only when the entity has no mapped columns.
				if (!valueMap.isEmpty()) {
					if (records == null) {
						records = new LinkedList<>();
						recordsMap.put(wholeTableName, records);
					}
					records.add(new EntityRecord(daoContext, valueMap));
				}
			}
		}

		@Override
		public List<IEntityRecord> getRecords(String wholeTableName) {
			// An unknown key gives an empty list; otherwise callers get a read-only view of the
			// stored records.
			List<IEntityRecord> result = recordsMap.get(wholeTableName);
			if (result == null) {
				return Collections.emptyList();
			}
			return Collections.unmodifiableList(result);
		}
	}

}
