/*
 * STAND-IN (stubs/): small replacement of the maker's helper library class
 * net.droidopoulos.web.HtmlAsync, which is not to be had. Written from its callers
 * (SettingsController, AddRemoteDeviceController, DdnsClient): the callback that
 * ExecuteUrlAsync calls with the reply of a web request.
 */
package net.droidopoulos.web;

public interface HtmlAsync {

    /**
     * html: the reply body (null when the request failed), url: the requested address,
     * key: the caller key given to ExecuteUrlAsync (null when none), code: the HTTP status
     * (-1 when no reply came).
     */
    void setHtml(String html, String url, String key, int code);
}
