package com.zm.czsgz.vivo;

/**
 * 构建配置（Gradle 会自动生成此类，这里手写）
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
