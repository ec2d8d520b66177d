/*
 * Requests an upload token by putting the type field into the query of the path that BaseRequestor
 * fetches.
 */
package com.example.gw.print.task;

import com.example.gw.print.common.base.BaseRequestor;

/**
 * 取上传凭证：{"flag":"Y","msg":…,"data":{"url":文件地址前缀,"token":上传凭证}}
 */
public class Task_LoadToken extends BaseRequestor {

    public String type;

    @Override
    protected String getPath() {
        return "/upload/token?type=" + type;
    }
}
