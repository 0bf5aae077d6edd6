/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

/**
 * 语句片段: 占位符{名称}对应的文本
 */
public interface ISqlPart {

	String getName();

	String getSql();
}
