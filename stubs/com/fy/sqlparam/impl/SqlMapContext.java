/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.impl;

import java.util.Arrays;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.param.ISqlParameterContext;

public class SqlMapContext implements ISqlMapContext {

	private final ISqlParameterContext context;

	private final ISqlMapper mapper;

	private final ISqlMapEntry[] entries;

	public SqlMapContext(ISqlParameterContext context, ISqlMapper mapper, ISqlMapEntry... entries) {
		this.context = context;
		this.mapper = mapper;
		this.entries = entries;
	}

	@Override
	public ISqlMapResult generateMapResult(String sql) {
		return mapper.map(context, Arrays.asList(entries), sql);
	}
}
