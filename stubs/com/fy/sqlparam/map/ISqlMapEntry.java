/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

import java.util.Collection;

/**
 * 映射条件: 指定名称的映射信息的值在values中
 */
public interface ISqlMapEntry {

	String getMetaName();

	Collection<?> getValues();
}
