/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

/**
 * 格式化上下文
 */
public interface ISqlMapContext {

	ISqlMapResult generateMapResult(String sql);
}
