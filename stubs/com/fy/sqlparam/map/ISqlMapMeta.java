/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map;

/**
 * 映射信息: 名称及其代表的SQL(列表达式或连接), SQL中可含{#:名称}标签
 */
public interface ISqlMapMeta {

	String getName();

	String getSql();
}
