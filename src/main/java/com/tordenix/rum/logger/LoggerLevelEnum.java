package com.tordenix.rum.logger;

/**
 * SDK log levels, most verbose first: a level lets through its own messages and every later one.
 */
public enum LoggerLevelEnum {
    /**
     * Order is the rule: a new level must go where its verbosity puts it.
     */
    ALIBABACLOUD_RUM_LEVEL_VERBOSE,
    ALIBABACLOUD_RUM_LEVEL_INFO
}
