/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.param;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapper;

/**
 * SQL参数: 收集查询条件, 生成格式化上下文
 */
public interface ISqlParameter {

	void query(ISqlMapEntry mapEntry);

	ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper);
}
