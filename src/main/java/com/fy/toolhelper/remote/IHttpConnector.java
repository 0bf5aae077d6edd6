package com.fy.toolhelper.remote;

import java.util.Map;

    /**
     * Connector over generic context, request and response types, so HTTP libraries other than
     * HttpClient can implement it. Every call passes through the Exception thrown by the resolver,
     * the handler or the transport. doPost has no overload without a params map. In
     * HttpClientConnector, rests fill "{?}" placeholders in order.
     */
    public interface IHttpConnector<CT, RQT, RPT> {

    /**
     * 发送get请求到指定url
     *
     * @param url   请求的URL
     * @param rests restful地址
     * @param <T>   请求处理结果
     * @return 返回具体请求处理后的结果
     */
    <T> T doGet(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Object... rests) throws Exception;

    /**
     * 参数以"a=2&b=2.."的格式
     *
     * @see #doGet(IHttpResolver, IHttpResultHandler, String, Object[])
     */
    <T> T doGet(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception;

    <T> T doPost(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception;

    /**
     * @see #doDelete(IHttpResolver, IHttpResultHandler, String, Map, Object[])
     */
    <T> T doDelete(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Object... rests) throws Exception;

    /**
     * 请求为delete请求,不同于get,delete请求的具体数据在内容中
     * @see #doGet(IHttpResolver, IHttpResultHandler, String, Map, Object...)
     */
    <T> T doDelete(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception;

    /**
     * @see #doPut(IHttpResolver, IHttpResultHandler, String, Map, Object[])
     */
    <T> T doPut(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Object... rests) throws Exception;

    /**
     * 请求为put请求,不同于get,put请求的具体数据在内容中
     * @see #doGet(IHttpResolver, IHttpResultHandler, String, Map, Object...)
     */
    <T> T doPut(IHttpResolver<CT, RQT, RPT> resolver, IHttpResultHandler<CT, RQT, RPT, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception;
}
