/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * {#:名称}标签移除并将其映射信息加入{EXTRA_TABLES}, 条件填入{CONDITIONS}, 其他{名称}取同名的默认语句片段
 */
public class SqlMapper implements ISqlMapper {

	private static final Pattern TAG = Pattern.compile("\\{#:([^}]*)\\}");

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Z_]+)\\}");

	@Override
	public ISqlMapResult map(ISqlParameterContext context, List<ISqlMapEntry> entries, String sql) {
		Set<String> usedNames = new LinkedHashSet<>();
		List<String> extraTables = new ArrayList<>();
		String body = resolveTags(context, sql, usedNames, extraTables);
		// 默认条件在前, 参数条件在后, 值按顺序作为参数
		List<ISqlMapEntry> allEntries = new ArrayList<>(context.getDefaultMapEntries());
		allEntries.addAll(entries);
		List<String> conditions = new ArrayList<>();
		final List<Object> args = new ArrayList<>();
		for (ISqlMapEntry entry : allEntries) {
			String column = resolveTags(context, getMapMeta(context, entry.getMetaName()).getSql(), usedNames, extraTables);
			List<String> symbols = new ArrayList<>();
			for (Object value : entry.getValues()) {
				symbols.add("?");
				args.add(value);
			}
			conditions.add(column + " IN (" + String.join(", ", symbols) + ")");
		}
		Matcher matcher = PLACEHOLDER.matcher(body);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String text = "";
			if ("CONDITIONS".equals(name)) {
				text = conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
			} else if ("EXTRA_TABLES".equals(name)) {
				text = String.join(" ", extraTables);
			} else {
				for (ISqlPart sqlPart : context.getDefaultSqlParts()) {
					if (name.equals(sqlPart.getName())) {
						text = sqlPart.getSql();
						break;
					}
				}
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(text));
		}
		matcher.appendTail(result);
		final String mappedSql = result.toString();
		return new ISqlMapResult() {
			@Override
			public String getSql() {
				return mappedSql;
			}

			@Override
			public Object[] getArgObjs() {
				return args.toArray();
			}
		};
	}

	/**
	 * 移除sql中的标签, 标签对应的连接(先处理其自身的标签)按首次使用的顺序加入extraTables一次
	 */
	private String resolveTags(ISqlParameterContext context, String sql, Set<String> usedNames, List<String> extraTables) {
		Matcher matcher = TAG.matcher(sql);
		while (matcher.find()) {
			String name = matcher.group(1);
			if (usedNames.add(name)) {
				extraTables.add(resolveTags(context, getMapMeta(context, name).getSql(), usedNames, extraTables));
			}
		}
		return matcher.replaceAll("");
	}

	private ISqlMapMeta getMapMeta(ISqlParameterContext context, String name) {
		ISqlMapMeta mapMeta = context.getDefaultMapMetaByName(name);
		if (mapMeta == null) {
			throw new IllegalArgumentException(String.format("没有名称为[%s]的映射信息", name));
		}
		return mapMeta;
	}
}
