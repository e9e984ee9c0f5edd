/*
 * Declares the filesystem operations the package needs (hard and symbolic links, existence and
 * symlink checks, the executable bit and Unix mode bits) behind one interface so implementations
 * can be swapped.
 */
package com.melrotec.phone.local;

import java.io.File;
import java.io.IOException;

/**
 * 文件系统原语抽象 —— 把"造硬链接 / 软链接 / 改权限 / 查路径"这几类系统调用
 * 隔离出来，便于替换实现与测试。
 */
interface FileSys {

    /** 为已存在的文件 existing 创建硬链接 link。 */
    void createHardLink(File link, File existing) throws IOException;

    /** 创建指向 target 的符号链接 link。 */
    void createSymlink(File link, String target) throws IOException;

    /**
     * Declares IOException, so a failed check can be signalled instead of reading as false.
     */
    boolean exists(File f) throws IOException;

    /** 是否为符号链接。 */
    boolean isSymlink(File f) throws IOException;

    /** 仅设可执行位。 */
    boolean setExecutable(File f, boolean executable);

    /** linux 风格权限位（如 0755）。 */
    void setPermissions(File f, int unixMode) throws IOException;

}
