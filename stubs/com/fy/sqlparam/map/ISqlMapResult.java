/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

/**
 * 格式化结果: 语句及其参数
 */
public interface ISqlMapResult {

	String getSql();

	Object[] getArgObjs();
}
