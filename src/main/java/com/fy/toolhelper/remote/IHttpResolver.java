package com.fy.toolhelper.remote;

/**
 * HttpClientConnector calls the URL, request and context hooks before sending, and calls
 * resolveResponse before the result handler.
 */
public interface IHttpResolver<CT, RQT, RPT> {

    /**
     * 处理URL内的前置参数,这里的参数非请求参数,而是为整个请求设置参数:
     * 1 对于url内restful的替换,等配置
     *
     * @param url 当前请求地址
     * @return 返回请求的地址
     */
    String resolveRequestURL(String url) throws Exception;

    /**
     * 处理当前上下文内容
     *
     * @param context 当前请求的上下文
     */
    void resolveContext(CT context) throws Exception;

    /**
     * 处理当前请求内容:在访问之前配置
     *
     * @param request 最终请求的内容
     */
    void resolveRequest(RQT request) throws Exception;

    /**
     * 处理当前响应内容:在访问之后配置
     *
     * @param response 响应结果
     */
    void resolveResponse(RQT request, RPT response) throws Exception;

}
