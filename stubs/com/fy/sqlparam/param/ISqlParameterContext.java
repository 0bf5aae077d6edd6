/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.param;

import java.util.List;

import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlPart;

/**
 * 格式化SQL时的默认信息: 映射信息, 语句片段和条件
 */
public interface ISqlParameterContext {

	void addDefaultMapMeta(ISqlMapMeta mapMeta);

	ISqlMapMeta getDefaultMapMetaByName(String name);

	void addDefaultSqlPart(ISqlPart sqlPart);

	List<ISqlPart> getDefaultSqlParts();

	void addDefaultMapEntry(ISqlMapEntry mapEntry);

	List<ISqlMapEntry> getDefaultMapEntries();
}
