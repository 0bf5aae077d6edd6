/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.impl;

import com.fy.sqlparam.map.ISqlMapMeta;

public class SqlMapMeta implements ISqlMapMeta {

	private final String name;

	private final String sql;

	public SqlMapMeta(String name, String sql) {
		this.name = name;
		this.sql = sql;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSql() {
		return sql;
	}
}
