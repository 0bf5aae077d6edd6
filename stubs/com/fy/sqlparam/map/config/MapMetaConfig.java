/*
 * Replacement of the com.fy.sqlparam library for toolhelper: written from its callers in BaseDaoImpl, not the original.
 */
package com.fy.sqlparam.map.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;

import com.fy.sqlparam.impl.SqlMapMeta;
import com.fy.sqlparam.impl.SqlPart;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * 声明在Dao的public构造函数上的映射信息和基础表({BASE_TABLES})
 */
@Documented
@Target(value = { ElementType.CONSTRUCTOR })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface MapMetaConfig {

	String baseTables() default "";

	MapMeta[] value() default {};

	/**
	 * 一条映射信息: 名称及其SQL
	 */
	@Documented
	@Target(value = {})
	@Retention(value = RetentionPolicy.RUNTIME)
	@interface MapMeta {

		String name();

		String meta();
	}

	class MapMetaAnnoInitializor {

		/**
		 * 将context的public构造函数上的映射信息和基础表注册到context中, 没有注解则不注册
		 */
		public static void initFor(ISqlParameterContext context) {
			for (Constructor<?> constructor : context.getClass().getConstructors()) {
				MapMetaConfig configAnno = constructor.getAnnotation(MapMetaConfig.class);
				if (configAnno != null) {
					for (MapMeta mapMeta : configAnno.value()) {
						context.addDefaultMapMeta(new SqlMapMeta(mapMeta.name(), mapMeta.meta()));
					}
					if (!configAnno.baseTables().isEmpty()) {
						context.addDefaultSqlPart(new SqlPart("BASE_TABLES", configAnno.baseTables()));
					}
					break;
				}
			}
		}
	}
}
