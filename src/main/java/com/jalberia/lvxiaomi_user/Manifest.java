package com.jalberia.lvxiaomi_user;

/**
 * 自动生成的类，不要修改
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name built from this package's name, for JPush message delivery.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.jalberia.lvxiaomi_user.permission.JPUSH_MESSAGE";
    }
}
