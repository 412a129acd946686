package com.lorrirex.common.log;

/**
 * 日志配置
 */
public class LogConfig {

    /** 日志实现类，须继承 {@link AbstractLogger}，启动前可改为 SystemLogger */
    public static String CLASS_NAME = ApplicationLogger.class.getName();

    /** 单个日志文件的最大字节数 */
    public static long FILE_MAX_SIZE = 1024 * 1024;

    /** 日志文件的最大数量 */
    public static int FILE_MAX_NUMBER = 10;

    /** 日志文件保存天数 */
    public static int FILE_SAVE_DAYS = 7;

    /** 保存的最低日志级别 */
    public static LogLevel LOWEST_LEVEL = LogLevel.V;

    /** SD卡上的日志目录，运行时由 DIR_PATH_FORMAT 生成 */
    public static String DIR_PATH = null;

    /** SD卡上的日志目录格式：SD卡目录、应用名、机型 */
    public static final String DIR_PATH_FORMAT = "%1$s/%2$s/log/%3$s";
}
