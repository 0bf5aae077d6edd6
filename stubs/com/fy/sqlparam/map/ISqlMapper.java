/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

import java.util.List;

import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * 格式化器: 以默认信息和参数条件格式化语句
 */
public interface ISqlMapper {

	ISqlMapResult map(ISqlParameterContext context, List<ISqlMapEntry> entries, String sql);
}
