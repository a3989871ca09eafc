/*
 * Names the deployment profiles as string constants: dev, fat, uat and online.
 */
package com.fennotix.mirror.basic.common.constant;

/**
 * @className: Profiles
 */
public class Profiles {
    public final static String DEV = "dev";
    public final static String FAT = "fat";
    public final static String UAT = "uat";
    public final static String ONLINE = "online";
}
