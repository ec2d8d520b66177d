package com.mellalix.pdfdocument;

public interface CodeDocument {
    /**
     * 获取页面，并初始化页面解码层，目前封装成 CodePage；
     * 
     * @param pageIndex 页面索引
     * @return the page
     */
    public CodePage getPage(final int pageIndex);

    /**
     * 获取总页数
     * @return  page count
     */
    public int getPageCount();

    /**
     * 一个资源回收方法，主要用于释放一个非 Java 层创建的内存
     */
    public void recycle();

}
