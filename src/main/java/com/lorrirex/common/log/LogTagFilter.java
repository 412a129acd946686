/*
 * Lets a tag through when the filter prefix is null or empty; otherwise only non-null tags
 * starting with that prefix pass.
 */
package com.lorrirex.common.log;

/**
 * 
 * 日志标签过滤器
 * 
 */
public class LogTagFilter {

    public boolean accept(String tag) {
        String filterTag = "";
        if (filterTag == null || filterTag.equals("")) {
            return true;
        }

        return tag == null ? false : tag.startsWith(filterTag);
    }

}
