/*
 * Wraps the Android Os calls chmod, symlink, link and lstat for the FileSys operations. Each
 * ErrnoException or other Throwable becomes an IOException whose message names the call and the
 * path. setExecutable instead uses java.io.File and reports any failure as false rather than
 * throwing. isSymlink and exists both rely on lstat, so a missing path (ENOENT) yields false while
 * any other errno is thrown.
 */
package com.melrotec.phone.local;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;

/**
 * 安卓实现：
 * - chmod：{@link Os#chmod}，失败时抛出 IOException。
 * - 符号链接：{@link Os#symlink}。
 * - 硬链接：{@link Os#link}，失败时抛出 IOException，不回退到复制。
 */
final class AndroidFileSys implements FileSys {

    @Override
    public void setPermissions(File file, int mode) throws IOException {
        try {
            Os.chmod(file.getAbsolutePath(), mode);
            return;
        } catch (ErrnoException e) {
            // The mode is printed in octal to match chmod notation, e.g. 493 appears as "755".
            throw new IOException("chmod(" + Integer.toOctalString(mode) + ") " + file.getAbsolutePath()
                    + " 失败: " + e.getMessage(), e);
        } catch (Throwable e) {
            // Catches anything other than ErrnoException, such as runtime errors raised by the Os
            // call, so callers only ever see IOException.
            throw new IOException("chmod 失败 " + file.getAbsolutePath() + ": " + e, e);
        }
    }

    @Override
    public void createSymlink(File link, String target) throws IOException {
        try {
            // Os.symlink takes the target first and the link path second. The target string is
            // stored exactly as given, so a relative target resolves against the link's directory.
            Os.symlink(target, link.getAbsolutePath());
        } catch (ErrnoException e) {
            throw new IOException("symlink(" + link.getAbsolutePath() + " -> " + target
                    + ") 失败: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new IOException("symlink 失败 " + link.getAbsolutePath() + ": " + e, e);
        }
    }

    @Override
    public void createHardLink(File link, File existing) throws IOException {
        // 硬链接失败时不复制，而是抛出，交由调用侧处理。
        try {
            // The existing file comes first and the new name second. On failure nothing is copied.
            Os.link(existing.getAbsolutePath(), link.getAbsolutePath());
        } catch (ErrnoException e) {
            throw new IOException("link(" + link.getAbsolutePath() + " -> "
                    + existing.getAbsolutePath() + ") 失败: " + e.getMessage(), e);
        } catch (Throwable e) {
            throw new IOException("link 失败 " + link.getAbsolutePath() + ": " + e, e);
        }
    }

    @Override
    public boolean setExecutable(File file, boolean executable) {
        try {
            // ownerOnly is false, so the execute bit is requested for all users. Any Throwable,
            // not just a false return, ends up as false.
            return file.setExecutable(executable, false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean isSymlink(File file) throws IOException {
        try {
            // lstat inspects the link itself rather than its target. Masking st_mode with S_IFMT
            // isolates the file-type bits before comparing them with S_IFLNK.
            return (Os.lstat(file.getAbsolutePath()).st_mode & OsConstants.S_IFMT)
                    == OsConstants.S_IFLNK;
        } catch (ErrnoException e) {
            // Only ENOENT maps to false. Errors such as a permission failure on a parent directory
            // are thrown.
            if (e.errno == OsConstants.ENOENT) {
                return false;
            }
            throw new IOException("lstat 失败 " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean exists(File file) throws IOException {
        try {
            // Uses lstat rather than stat, so a symlink whose target is gone still counts as
            // existing.
            Os.lstat(file.getAbsolutePath());
            return true;
        } catch (ErrnoException e) {
            if (e.errno == OsConstants.ENOENT) {
                return false;
            }
            throw new IOException("lstat 失败 " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
}
