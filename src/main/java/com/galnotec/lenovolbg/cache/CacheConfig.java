/*
 * Names the one cache table, its columns and the cache database file: an auto-increment id plus
 * account, url and a data blob, with rows looked up by url and account together. Raising the
 * version number makes the helper take its upgrade path.
 */
package com.galnotec.lenovolbg.cache;

public class CacheConfig {

    /** 自增量 自增ID */
    public static final String AUTO_ID = "_id";

    /** 账户 */
    public static final String ACCOUNT = "account";
    
    /** URL*/
    public static final String URL = "url";

    /** 数据内容 */
    public static final String DATA = "data";

    /** 表名 */
    public static final String TABLE_NAME = "lbg_table";
    
    // -------------------------------------------------------------------
    // Database configure
    // -------------------------------------------------------------------

    /** 数据库名称 */
    public static final String CACHE_DATABASE_NAME = "lbg_cache.db";

    /** 数据库版本 */
    public static final int CACHE_DATABASE_VERSION = 1;
}
