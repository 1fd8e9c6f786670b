/*
 * States of a stored app record; sync code compares them by ordinal, so their order carries
 * meaning.
 */
package com.seldetor.trace.app.model;

public enum AppStatus {
    CREATE,         // 新的、未记录的App
    CHANGE,         // 已变更、需更新记录的App
    NORMAL,         // 正常的App
    REMOVE
}
