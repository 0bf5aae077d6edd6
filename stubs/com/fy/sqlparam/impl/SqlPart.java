/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.impl;

import com.fy.sqlparam.map.ISqlPart;

/**
 * 语句片段: 与映射信息一样是名称及其SQL
 */
public class SqlPart extends SqlMapMeta implements ISqlPart {

	public SqlPart(String name, String sql) {
		super(name, sql);
	}
}
