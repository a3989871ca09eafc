package com.fennotix.mirror.basic.web.setting;

/**
 * 环境
 */
public enum RuntimeEnvironment {
    /**
     * 本地
     */
    dev,
    /**
     * fat
     */
    fat,
    /**
     * lpt
     */
    lpt,
    /**
     * uat
     */
    uat,
    /**
     * pro
     */
    pro,
    /**
     * 测试 单元测试
     */
    testunit;
}
