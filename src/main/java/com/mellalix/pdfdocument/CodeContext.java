package com.mellalix.pdfdocument;

import android.content.ContentResolver;

/**
 * 文档上下文操作的顶级接口
 */
public interface CodeContext {

    /**
     * 根据路径，读取一个文档并获得一个 CodeDocument 的实现者
     * @param fileName path
     */
    public CodeDocument openDocument(String fileName);

    /**
     * 一个资源回收方法，主要用于释放一个非 Java 层创建的内存
     */
    public void recycle();

    /**
     * 为该上下文设置资源解析器
     * @param resolver ContentResolver
     */
    public void setContentResolver(ContentResolver resolver);
}
