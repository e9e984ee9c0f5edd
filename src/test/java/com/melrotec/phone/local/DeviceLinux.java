/*
 * Gives Robolectric tests working lstat, chmod, symlink and link on Android 26 and up by running
 * each call with java.nio on the host's own file system. Each method turns its path strings into
 * Path objects and makes one nio call. On IOException it goes through errno, so callers get an
 * ErrnoException carrying the call's name instead of an IOException.
 */
package com.melrotec.phone.local;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Host part (Robolectric shadow of libcore.io.Linux): the file calls that AndroidFileSys makes
 * through android.system.Os, done on this machine's real file system as a device's kernel
 * would, with ENOENT/EEXIST where the file is missing or already there.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class DeviceLinux extends ShadowLinux {

    @Implementation
    @Override
    protected StructStat lstat(String path) throws ErrnoException {
        try {
            // NOFOLLOW_LINKS makes this stat the link itself, as lstat does. The unix: view
            // supplies the raw mode, device, inode and owner numbers that StructStat needs.
            Map<String, Object> a = Files.readAttributes(Paths.get(path),
                    "unix:mode,dev,ino,nlink,uid,gid,rdev,size,lastModifiedTime", LinkOption.NOFOLLOW_LINKS);
            long size = (Long) a.get("size");
            // Only whole seconds are kept, and this one value fills the access, modify and change
            // times below.
            long mtime = ((FileTime) a.get("lastModifiedTime")).toMillis() / 1000;
            // Block size is fixed at 4096 and the block count rounds the size up to 512-byte
            // units: a 1000-byte file gives (1000 + 511) / 512 = 2.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), size, mtime, mtime, mtime, 4096, (size + 511) / 512);
        } catch (IOException e) {
            throw errno("lstat", e);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        // The enum runs from owner read to others execute, so index i matches the bit 0400 >> i: i
        // = 0 tests 0400 and i = 8 tests 01. Mode 0755 yields owner rwx, group r-x and others r-x,
        // and any bits above 0777 are ignored.
        PosixFilePermission[] order = PosixFilePermission.values(); // OWNER_READ … OTHERS_EXECUTE
        for (int i = 0; i < 9; i++) {
            if ((mode & (0400 >> i)) != 0) {
                perms.add(order[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), perms);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    protected void symlink(String target, String link) throws ErrnoException {
        try {
            // nio takes the new link first and its target second, the reverse of symlink's own
            // argument order.
            Files.createSymbolicLink(Paths.get(link), Paths.get(target));
        } catch (IOException e) {
            throw errno("symlink", e);
        }
    }

    @Implementation
    protected void link(String existing, String link) throws ErrnoException {
        try {
            Files.createLink(Paths.get(link), Paths.get(existing));
        } catch (IOException e) {
            throw errno("link", e);
        }
    }

    private static ErrnoException errno(String call, IOException e) {
        // A missing file maps to ENOENT, an existing target to EEXIST, and any other IOException
        // to EIO.
        int code = e instanceof NoSuchFileException ? OsConstants.ENOENT
                : e instanceof FileAlreadyExistsException ? OsConstants.EEXIST : OsConstants.EIO;
        return new ErrnoException(call, code, e);
    }
}
