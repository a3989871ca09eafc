package com.fennotix.mirror.basic.log;

/**
 * ALL writes every line of a log (trace); ACTION writes the action line only.
 */
public enum LogLevelEnum {
    ALL,
    ACTION
}
