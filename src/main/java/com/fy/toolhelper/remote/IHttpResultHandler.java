package com.fy.toolhelper.remote;

/**
 * Called once per request, before the pooled connection is released.
 */
public interface IHttpResultHandler<CT, RQT, RPT, T> {
    /**
     * http 链接请求完成后的处理器,处理将发送请求后的response请求结果
     *
     * @param context  连接上下文,请求相关的上下文
     * @param request  请求内容
     * @param response 返回结果
     * @return 返回请求结果
     */
    T handle(CT context, RQT request, RPT response) throws Exception;

}
