package com.fy.toolhelper.db;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

/**
 * 定义基础持久化操作方法,类似命名规则的子接口将具有基础持久化操作方法
 * @param <T> 实体类型
 * */
public interface IBaseDao<T> {

    /**
     * 保存一个实体到表中
     * @param entity 实体
     * */
    void save(Connection conn, T entity) throws Exception;

    /**
     * 删除指定的实体
     * @param entity 实体
     * @return Long 删除记录数
     * */
    long delete(Connection conn, T entity) throws Exception;

    /**
     * 批量删除指定的实体
     * @param entities 实体
     * @return Long 删除记录数
     * */
    long delete(Connection conn, Collection<T> entities) throws Exception;

    /**
     * 删除指定KeyID的实体
     * @param keyID keyID
     * @return Long 删除记录数
     * */
    long deleteByKeyID(Connection conn, Long keyID) throws Exception;

    /**
     * 批量删除指定KeyID的实体
     * @param keyIDs keyID
     * @return Long 删除记录数
     * */
    long deleteByKeyIDs(Connection conn, Collection<Long> keyIDs) throws Exception;

    /**
     * 更新指定的实体
     * @param entity 实体
     * @return Long 更新记录数
     * */
    long update(Connection conn, T entity) throws Exception;

    /**
     * 更新指定的实体,并忽略要更新实体中的null属性 更新数据库中对应字段
     * @param entity 实体
     * @return Long 更新记录数
     * */
    long updateIgnoreNull(Connection conn, T entity) throws Exception;

    /**
     * 打开事务,一般用于以下操作:
     * 1 延长链接，几个操作同时使用一个连接，好让它们共用一个事务。
     * 2 暂时关闭自动提交功能，可以提高批量操作的效率。
     * 如果开启事务,那么应该在操作完数据后再关闭连接,当然话对资源利用会有所损耗
     * */
    void startTransaction(Connection conn) throws Exception;

    /**
     * 提交事务
     * */
    void commit(Connection conn) throws Exception;

    /**
     * 复位事务
     * */
    void rollBack(Connection conn) throws Exception;

    /**
     * 扩展当前实体,主键对应的表,是父类有多个继承类子类,当前的实体作为其中一种子类存在,方自动填充空方法
     * @param targetEntity 要扩展的目标
     * @param fieldNames   扩展的属性名称
     * @param expEntitys   扩展的实体
     */
    void extend(Connection conn, T targetEntity, String[] fieldNames, IBaseDao<?>[] expEntitys) throws Exception;

    /**
     * 批量扩展目标实体中的属性
     * @param targetEntities 要扩展的目标
     * @param fieldNames 扩展的属性名称
     * @param expEntitys 扩展的实体
     * */
    void extend(Connection conn, List<T> targetEntities, String[] fieldNames, IBaseDao<?>[] expEntitys) throws Exception;

    /**
     * Dao上下文信息
     */
    interface IDaoContext<T> {

        /**
         * 获取所在表信息
         */
        ITableInfo getTableInfo();

        /**
         * {@link com.fy.toolhelper.db.IBaseDao.ExtendConfig}
         */
        IExtendInfo getExtendInfo();

        /**
         * 通过实体属性名称,列信息
         * @param fieldName 属性名称
         */
        IColumnInfo getColumnInfoByFieldName(String fieldName);

        /**
         * 通过列名称,获取列信息
         * @param columnName 表中列
         */
        IColumnInfo getColumnInfoByColumnName(String columnName);

        /**
         * 获取主键值
         * @param entity 实体
         * @return 实体主键值
         */
        String getPrimaryKeyValue(T entity) throws Exception;

        /**
         * 获取指定表的数据
         * @param entity 实体
         * @return 实体对应表数据
         */
        Object getValue(IColumnInfo columnInfo, T entity) throws Exception;

        /**
         * @see #getValue(IBaseDao.IColumnInfo, Object)
         */
        List<Object> getValues(IColumnInfo columnInfo, List<T> entities) throws Exception;

        /**
         * Batch form of getPrimaryKeyValue. Keys come back as strings whatever the Java type of
         * the key column is, so compare them with string values.
         */
        List<String> getPrimaryKeyValues(List<T> entities) throws Exception;
    }

    /**
     * 表映射实体的信息获取
     */
    interface ITableInfo {
        /**
         * 获取表信息
         */
        Table getTableAnno();

        /**
         * 获取表对应实体类型
         */
        Class<?> getEntityClass();

        /**
         * 获取表所有的信息
         * @return 表下所有列信息
         */
        IColumnInfo[] getColumnInfos();

        /**
         * 获取表下所有外键表映射信息
         * @return 所有外键列信息
         */
        IColumnInfo[] getJoinColumnInfos();

        /**
         * 获取主键列信息
         * @return 主键列
         */
        IColumnInfo getPrimaryKeyColumnInfo();
    }

    /**
     * 列映射实体类的信息获取
     */
    interface IColumnInfo {
        /**
         * 列对应类的属性
         * @return  属性
         */
        Field getField();

        /**
         * 获取列对应类的属性的get/set方法
         * @return 对应的get/set方法
         * @see PropertyDescriptor#getReadMethod() PropertyDescriptor#getWriteMethod()
         */
        PropertyDescriptor getDescriptor();

        /**
         * 获取列对应Id 注解
         * @return Id注解
         */
        Id getIdAnno();

        /**
         * 获取列对应Column 注解
         * @return Column注解
         */
        Column getColumnAnno();

        /**
         * 获取列对应JoinColumn注解
         * @return JoinColumn注解
         */
        JoinColumn getJoinColumnAnno();
    }

    /**
     * Entity的一条记录信息获取,可用于通过记录获取其所对应实体的属性值,或根据实体字段获取所对应的值
     */
    interface IEntityRecord {

        /**
         * 获取对应表所有的列信息,相比较于entityClass,这个获取的排除了类中不属于表的字段
         */
        IColumnInfo[] getColumnInfos();

        /**
         * 获取记录中指定列的值
         */
        Object getValue(IColumnInfo columnInfo);

        /**
         * 获取记录中所有列的值
         */
        Object[] getAllValues();

        /**
         * @see IDaoContext#getPrimaryKeyValue(Object)
         */
        String getPrimaryKeyValue() throws Exception;

    }

    /**
     * Entity映射的记录管理,即对应表的所有记录
     */
    interface IEntityMappingContext {
        /**
         * 通过要查询的表名获取对应的记录
         * @param tableName 表名称
         */
        List<IEntityRecord> getRecords(String tableName);
    }

    /**
     * Builds one entity from mapped records. The context supplies the records of each table by
     * name, and pkValue is the string key in the same form that getPrimaryKeyValue returns. params
     * are passed through as given and may be empty.
     */
    interface IEntityMappingHandler<T> {
        /**
         * 实现的映射处理
         * @param context 上下文
         * @param pkValue 对应的主键值
         * @param params  额外的参数
         */
        T mapping(IEntityMappingContext context, String pkValue, Object... params) throws Exception;
    }

    /**
     * 扩展配置信息
     **/
    @Documented
    @Target(value = {ElementType.CONSTRUCTOR})
    @Retention(value = RetentionPolicy.RUNTIME)
    @interface ExtendConfig {

        /**
         * 主键通过名称映射数据库或其他表(可用dlx数据库结构映射),此配置名称是Dlx中映射文件名,全名称,置空则不配置
         */
        String pkFieldMapMeta();

        /**
         * 扩展分类信息,由Extend记录具体扩展信息
         *
         * @see Extend
         */
        Extend[] values();
    }

    /**
     * One extension entry, normally listed in ExtendConfig.values(). Runtime retention lets the
     * entry be read by reflection from the entity constructor. Every attribute except conditions
     * has no default, so each use must write them all out. Attributes described as optional still
     * have to be given as "" to mean unset.
     */
    @Documented
    @Target(value = {ElementType.CONSTRUCTOR})
    @Retention(value = RetentionPolicy.RUNTIME)
    @interface Extend {

        /**
         * 扩展实体名称
         */
        String name();

        /**
         * 扩展实体类
         */
        Class<?> entityClass();

        /**
         * 填充到实体中的属性名称
         */
        String setFieldName();

        /**
         * 扩展表名称映射,此配置为Dlx中映射文件名
         */
        String tableMapMeta();

        /**
         * 配置数据库直连别名,类比于Adm的数据源配置
         * 可空,默认使用当前实体所对应的数据源别名
         *
         * @return 与Adm中数据库名称配置一致
         */
        String dbAlias();

        /**
         * fromFieldName 扩展查询条件,列表示,与实体属性名无关，是数据库的字段名
         * 本实体在表中的主键名称，可空，默认使用实体主键所对应的名称
         */
        String fromFieldName();

        /**
         * toFieldName，关联上的扩展实体的字段名称
         * 目标表中所对应的关键字段名称，可空，默认使用{@link #fromFieldName()}对应的名称
         */
        String toFieldName();

        /**
         * 扩展表查询的附加条件，可为空
         */
        String conditions() default "";


    }

    /**
     * The ExtendConfig data that IDaoContext.getExtendInfo returns, looked up by the entity's
     * property name.
     */
    public interface IExtendInfo {
        /**
         * 获取主键映射名称
         */
        String getPkFieldMapMetaName();

        /**
         * 获取扩展实体注解
         */
        Extend[] getExtendAnnos();

        /**
         * 通过扩展实体属性,获取注解
         */
        Extend getExtendAnnoByName(String fieldName);

        /**
         * 扩展属性通过名称获取属性
         */
        Field getExtendFieldByName(String fieldName);
    }

    /**
     * ResultSet结果处理器
     * @param <RT> 返回类型
     */
    interface IResultSetHandler<RT> {

        /**
         * 处理ResultSet返回结果,处理结果不应为null,应返回如null或空的情况
         * @param resultSet 返回值
         * @return RT 结果对象
         */
        RT handleResetSet(ResultSet resultSet) throws Exception;

    }



}
