package com.jalberia.lvxiaomi_user;

/**
 * 自动生成的类，不要修改
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
