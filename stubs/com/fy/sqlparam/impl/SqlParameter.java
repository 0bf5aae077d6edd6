/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;

public class SqlParameter implements ISqlParameter {

	private final List<ISqlMapEntry> queries = new ArrayList<>();

	@Override
	public void query(ISqlMapEntry mapEntry) {
		queries.add(mapEntry);
	}

	@Override
	public ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper) {
		return new SqlMapContext(context, mapper, queries.toArray(new ISqlMapEntry[queries.size()]));
	}

	/**
	 * 条件: Query.to(映射名称).in(值集合)
	 */
	public static class Query implements ISqlMapEntry {

		private final String metaName;

		private Collection<?> values;

		private Query(String metaName) {
			this.metaName = metaName;
		}

		public static Query to(String metaName) {
			return new Query(metaName);
		}

		public Query in(Collection<?> values) {
			this.values = values;
			return this;
		}

		@Override
		public String getMetaName() {
			return metaName;
		}

		@Override
		public Collection<?> getValues() {
			return values;
		}
	}
}
