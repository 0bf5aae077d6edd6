/*
 * Sends GET, POST, DELETE and PUT requests through one pooled Apache HttpClient, with a
 * caller-supplied resolver adjusting the URL, shared context, request and response, and a handler
 * turning the response into the result. Every call follows the same order: resolveRequestURL, then
 * "{?}" placeholder substitution and optional query parameters, then resolveRequest and
 * resolveContext, execution in a per-request child of the shared context, resolveResponse, the
 * handler, and finally release of the connection. The shared context carries one cookie store, so
 * cookies persist across all calls on the same instance. DELETE and PUT go out as form POSTs
 * carrying a "_method" field that names the intended verb.
 */
package com.fy.toolhelper.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

/**
 * 基于HttpClient的http请求
 * Httpclient包装实现类，方法最大限度与request,respones耦合，可以设定默认实现的类来实现连接
 */
public final class HttpClientConnector implements IHttpConnector<HttpClientContext, HttpUriRequest, HttpResponse> {

    /**
     * Charset used both for form bodies and for query strings built from params.
     */
    public static final String ENCODE_CHARSET = "utf-8";

    /**
     * Built once in the constructor; its connection pool serves every request this instance sends.
     */
    private final HttpClient httpClient;

    /**
     * Parent of each request's context; resolvers receive this shared object itself in
     * resolveContext, while handlers receive the per-request child.
     */
    private final HttpClientContext context;

    public HttpClientConnector() {
        // Pool limits: at most 200 open connections in total and 20 per route; further requests
        // wait until a connection is released.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(200);
        connManager.setDefaultMaxPerRoute(20);
        httpClient = HttpClients.custom().setConnectionManager(connManager).build();
        //httpClient是线程安全，context则不是线程安全,每个请求在以它为父的独立context中执行,共用它的cookie和设置
        context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());//可以在此修改配置
    }

    @Override
    public <T> T doGet(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                       IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler, String url, Object... rests) throws Exception {
        // Delegates with null params, so no query string is appended and only the rest
        // placeholders are filled.
        return doGet(resolver, handler, url, null, rests);
    }

    @Override
    public <T> T doGet(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver, IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler, String url, Map<String, Object> params, Object... rests)
            throws Exception {
        assertResolverExist(resolver);
        // The resolver runs before placeholder substitution, so the URL it returns may still
        // contain "{?}" markers to be filled from rests.
        url = resolver.resolveRequestURL(url);
        url = resolveRestUrl(url, params, rests);

        HttpGet request = new HttpGet(url);
        resolver.resolveRequest(request);
        resolver.resolveContext(context);
        // Attributes written during execution land in the child, while lookups fall through to the
        // parent, which is how the shared cookie store is reached.
        HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(context));
        try {
            HttpResponse response = httpClient.execute(request, requestContext);
            resolver.resolveResponse(request, response);
            // The handler runs before the finally block calls releaseConnection, so any response
            // body it needs has to be read inside handle.
            return handler.handle(requestContext, request, response);
        } finally {
            request.releaseConnection();
        }
    }

    @Override
    public <T> T doPost(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                        IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception {
        assertResolverExist(resolver);
        url = resolver.resolveRequestURL(url);
        // Null urlParams here: POST parameters travel in the form body, not the query string.
        url = resolveRestUrl(url, null, rests);
        HttpPost request = new HttpPost(url);
        resolver.resolveRequest(request);
        resolver.resolveContext(context);
        HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(context));
        try {
            // The entity is built inside the try, so an encoding failure still reaches
            // releaseConnection.
            request.setEntity(new UrlEncodedFormEntity(
                    translateMapToNameValuePair(params), ENCODE_CHARSET));
            HttpResponse response = httpClient.execute(request, requestContext);
            resolver.resolveResponse(request, response);
            return handler.handle(requestContext, request, response);
        } finally {
            request.releaseConnection();
        }
    }

    @Override
    public <T> T doDelete(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                          IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler,
                          String url, Object... rests) throws Exception {
        return doDelete(resolver, handler, url, null, rests);
    }

    @Override
    public <T> T doDelete(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                          IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception {
        assertResolverExist(resolver);
        url = resolver.resolveRequestURL(url);
        url = resolveRestUrl(url, null, rests);
        // The request goes out as an HTTP POST; the DELETE intent is carried only by the "_method"
        // form field added below, which the receiving server must interpret.
        HttpPost request = new HttpPost(url);
        resolver.resolveRequest(request);
        resolver.resolveContext(context);
        HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(context));
        try {
            // The "_method" entry goes into a copy; the caller's map is left unchanged.
            params = addIndicateMethodInParam(params, "DELETE");
            request.setEntity(new UrlEncodedFormEntity(
                    translateMapToNameValuePair(params), ENCODE_CHARSET));
            HttpResponse response = httpClient.execute(request, requestContext);
            resolver.resolveResponse(request, response);
            return handler.handle(requestContext, request, response);
        } finally {
            request.releaseConnection();
        }
    }

    @Override
    public <T> T doPut(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                       IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler,
                       String url, Object... rests) throws Exception {
        return doPut(resolver, handler, url, null, rests);
    }

    @Override
    public <T> T doPut(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver,
                       IHttpResultHandler<HttpClientContext, HttpUriRequest, HttpResponse, T> handler, String url, Map<String, Object> params, Object... rests) throws Exception {
        assertResolverExist(resolver);
        url = resolver.resolveRequestURL(url);
        url = resolveRestUrl(url, null, rests);
        // Sent as POST like doDelete, with "_method" set to PUT below.
        HttpPost request = new HttpPost(url);
        resolver.resolveRequest(request);
        resolver.resolveContext(context);
        HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(context));
        try {
            params = addIndicateMethodInParam(params, "PUT");
            request.setEntity(new UrlEncodedFormEntity(
                    translateMapToNameValuePair(params), ENCODE_CHARSET));
            HttpResponse response = httpClient.execute(request, requestContext);
            resolver.resolveResponse(request, response);
            return handler.handle(requestContext, request, response);
        } finally {
            request.releaseConnection();
        }
    }

    private void assertResolverExist(IHttpResolver<HttpClientContext, HttpUriRequest, HttpResponse> resolver) {
        if (resolver == null)
            throw new IllegalArgumentException("Http请求请传入请求处理器!");
    }

    //处理restfule参数
    private String resolveRestUrl(String targetUrl, Map<String, Object> urlParams, Object... rests) throws Exception {
        // Rejects a null or empty URL before any substitution.
        if (targetUrl == null || targetUrl.isEmpty())
            throw new IllegalArgumentException("请求的URL不能为空!");
        //rest 参数设置
        StringBuilder urlBuilder = new StringBuilder(targetUrl);
        if (rests != null && rests.length > 0) {//如果设置了 rest参数,则必须匹配url中占位符
            // The literal "{?}" marks a placeholder; each rest value fills the next one from left
            // to right.
            Pattern pattern = Pattern.compile("\\{\\?\\}");
            Matcher matcher = pattern.matcher(urlBuilder);
            for (int i = 0; i < rests.length; i++) {
                // More rests than placeholders throws; with fewer rests, the remaining "{?}"
                // markers stay in the URL unchanged.
                if (!matcher.find())
                    throw new IllegalArgumentException("restful url 格式和传入参数不匹配!");
                Object restItem = rests[i];
                if (restItem == null)
                    throw new IllegalArgumentException("rest的内容不能为null或空!");
                // Inserted via toString with no URL encoding.
                String replacement = restItem.toString();
                // Example: "/user/{?}/book/{?}" with rests 7 and "ab": the first match starts at
                // 6, the replacement is "7", nextStart is 7, giving "/user/7/book/{?}"; the search
                // resumes at 7 and the second match becomes "ab", giving "/user/7/book/ab".
                // Limiting the region to text after the insertion keeps a replacement that itself
                // contains "{?}" from being matched again.
                int nextStart = matcher.start() + replacement.length();
                urlBuilder.replace(matcher.start(), matcher.end(), replacement);
                //替换后长度可能改变,从替换内容之后继续查找
                matcher.region(nextStart, urlBuilder.length());
            }
        }
        //url params 参数设置
        if (urlParams != null && !urlParams.isEmpty()) {
            // A URL that already has a query, such as "/a?x=1", gets the params after "&" instead.
            if (urlBuilder.indexOf("?") == -1) {
                urlBuilder.append("?");
            } else {
                urlBuilder.append("&");
            }
            // Null values are dropped, and names and values are form-encoded in UTF-8.
            urlBuilder.append(URLEncodedUtils.format(translateMapToNameValuePair(urlParams), ENCODE_CHARSET));
        }
        return urlBuilder.toString();
    }

    //转换参数值空字段要忽略
    private List<BasicNameValuePair> translateMapToNameValuePair(Map<String, Object> params) {
        // Returns an immutable empty list; callers only read it.
        if (params == null || params.isEmpty())
            return Collections.emptyList();
        List<BasicNameValuePair> result = new ArrayList<BasicNameValuePair>(params.size());
        // Pair order follows the map's iteration order; the LinkedHashMap copy in
        // addIndicateMethodInParam keeps the caller's order.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null)
                continue;//过滤字段
            // Values are sent as their toString form.
            result.add(new BasicNameValuePair(key, value.toString()));
        }
        return result;
    }

    private Map<String, Object> addIndicateMethodInParam(Map<String, Object> params, String method) {
        // A null map is replaced by a new one so the method override can still be sent. Any other
        // map is copied, so a read-only map works and the caller's map gains no "_method".
        if (params == null)
            params = new HashMap<String, Object>(1);
        else
            params = new LinkedHashMap<String, Object>(params);
        // Overwrites any "_method" entry the caller supplied.
        params.put("_method", method);
        return params;
    }

}
