/*
 * Streams a gzip-compressed tar archive into a destination directory by parsing the 512-byte tar
 * headers in Java instead of calling a tar tool. extract opens the gzip stream and hands it to
 * extractLoop. extractLoop reads one header at a time and holds PAX and GNU long-name metadata
 * until the next real entry. It then normalizes and bounds-checks that entry's path and dispatches
 * on the entry type to write a file, make a directory or create a link, all through fs. Directory
 * modes are queued and applied in reverse order only after the stream ends, so a restrictive mode
 * set early cannot stop later entries from being written inside that directory. Byte, entry and
 * skip counters live on the instance, are never reset, and feed both the progress callbacks and
 * the error messages.
 */
package com.melrotec.phone.local;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 纯 Java 的 .tar.gz 解压器（bundle 安装使用）。
 *<p>
 * 使用 {@link GZIPInputStream} 配合纯 Java tar 解析，不依赖系统 tar。</p>
 *<p>
 * 支持 ustar / GNU tar 格式（PAX 扩展 'x'、GNU 长名 'L'/长链接 'K'；全局 PAX 'g' 读取后忽略），
 * 支持普通文件 '0'/'7'、硬链接 '1'、目录 '5'、符号链接 '2'；设备特殊 '3'/'4'/'6' 跳过。</p>
 */
final class TarGzExtractor {
    /**
     * extractLoop calls this after an entry once 512 KiB of content or 512 entries have built up
     * since the last call, and once more at the end. Returning false in the loop becomes an
     * IOException starting with the cancel text, which extract rethrows unwrapped.
     */
    interface ProgressListener {
        /**
         * 每累计一批条目或字节回调一次。
         *
         * @param extractedBytes  累计已解压的内容字节数（不含 tar 头）
         * @param extractedEntries 累计已处理的条目数
         * @return true 继续；false 请求取消
         */
        boolean onProgress(long extractedBytes, int extractedEntries);
    }

    /**
     * Used to decode header names, link names, GNU long names and PAX records.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * A tar record is 512 bytes: each header is one block, and each entry's data is padded up to a
     * multiple of this size.
     */
    private static final int BLOCK = 512;
    /**
     * GNU longname/PAX 扩展头内容上限（1MB）。超出时不缓冲内容，
     * 直接按对齐填充跳过并记一条日志。
     */
    private static final int MAX_META_BYTES = 1024 * 1024;
    /**
     * Progress is reported when either this byte threshold or the entry threshold below is
     * crossed, whichever comes first.
     */
    private static final long PROGRESS_BYTES_STEP = 512 * 1024;
    private static final int PROGRESS_ENTRY_STEP = 512;

    private final InputStream rawIn;
    private final FileSys fs;
    private final LogSink log;
    /**
     * One scratch buffer shared by writeRegularFile, copyFile and skipFully; none of them runs
     * while another is using it.
     */
    private final byte[] ioBuffer = new byte[128 * 1024];
    /**
     * Reused for every header block, so parseHeader must copy out everything it needs before the
     * next read.
     */
    private final byte[] header = new byte[BLOCK];

    /**
     * Filled in archive order by makeDirectory and emptied by applyPendingDirPerms.
     */
    private final List<DirPerm> pendingDirPerms = new ArrayList<>();

    /**
     * Set by extract so that applyPendingDirPerms can bounds-check queued directories again.
     */
    private File extractRoot;

    /**
     * Counts content bytes of regular files only; tar headers and padding are not included.
     */
    private long unpackedBytes;
    private int entryCount;
    private int specialSkipped;
    private long lastProgressBytes;
    private int lastProgressEntries;

    TarGzExtractor(InputStream rawIn, FileSys fs, LogSink log) {
        if (rawIn == null) throw new IllegalArgumentException("rawIn == null");
        if (fs == null) throw new IllegalArgumentException("fs == null");
        this.rawIn = rawIn;
        this.fs = fs;
        this.log = log;
    }

    /**
     * These counters are never reset, so they reflect everything processed by this instance.
     */
    long getUnpackedBytes() {
        return unpackedBytes;
    }

    int getEntryCount() {
        return entryCount;
    }

    int getSpecialSkipped() {
        return specialSkipped;
    }

    /**
     * 将整个 tar.gz 解压到 {@code destRoot}。
     */
    void extract(File destRoot, ProgressListener listener) throws IOException {
        if (destRoot == null) throw new IllegalArgumentException("destRoot == null");
        if (!destRoot.isDirectory()) {
            // The second isDirectory check accepts a directory that appeared between the first
            // check and mkdirs.
            if (!destRoot.mkdirs() && !destRoot.isDirectory()) {
                throw new IOException("无法创建解压目录: " + destRoot.getAbsolutePath());
            }
        }
        String canonicalRoot;
        try {
            // The canonical form is preferred; the absolute path is the fallback, so canonicalRoot
            // is never null and the bounds check in extractLoop always runs.
            canonicalRoot = destRoot.getCanonicalPath();
        } catch (IOException e) {
            canonicalRoot = destRoot.getAbsolutePath();
        }
        extractRoot = destRoot;

        GZIPInputStream gzin = null;
        try {
            try {
                // The GZIPInputStream constructor reads the gzip header at once, so non-gzip input
                // fails here with a clearer message.
                gzin = new GZIPInputStream(new BufferedInputStream(rawIn, 128 * 1024), 64 * 1024);
            } catch (IOException e) {
                throw new IOException("不是有效的 gzip 数据（bundle 资产可能损坏或仍是占位文件）: "
                        + e.getMessage(), e);
            }
            extractLoop(gzin, destRoot, canonicalRoot, listener);
        } catch (IOException e) {
            String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
            // Cancellation is passed through unchanged so the caller can tell it apart from a real
            // failure; every other error is wrapped with the current progress.
            if (msg.startsWith("解压已取消")) throw e;
            throw new IOException("解压失败（已处理 " + entryCount + " 个条目，解压 "
                    + BundleInfo.formatBytes(unpackedBytes) + "）: " + msg, e);
        } finally {
            closeQuietly(gzin);
            // This runs in finally, so directories that were already created get their modes even
            // when extraction fails.
            applyPendingDirPerms();
            try {
                fs.setPermissions(destRoot, 0755);
            } catch (Throwable t) {
                log.log("[tar] 警告: 设置根目录权限失败: " + t);
            }
        }

        // This runs only after the loop succeeded; an archive that starts with a zero block ends
        // up here.
        if (entryCount == 0) {
            throw new IOException("tar 归档中没有任何条目（bundle 资产不正确）");
        }
        log.log("[tar] 解压完成: " + entryCount + " 个条目, "
                + BundleInfo.formatBytes(unpackedBytes)
                + (specialSkipped > 0 ? "，跳过特殊文件 " + specialSkipped + " 个" : ""));
    }

    private void extractLoop(InputStream in, File destRoot, String canonicalRoot,
                             ProgressListener listener) throws IOException {
        // 待生效的扩展头（PAX / GNU longname），作用于紧随其后的一个真实条目
        Map<String, String> pendingPax = null;
        String pendingLongName = null;
        String pendingLongLink = null;

        while (true) {
            // readFully returns -1 only when the stream ends exactly on a block boundary; a
            // shorter read means a truncated header.
            int read = readFully(in, header, 0, BLOCK);
            if (read < 0) {
                // 输入结束
                break;
            }
            if (read != BLOCK) {
                throw new IOException("tar 头部不完整：只读到 " + read + " 字节");
            }
            if (isZeroBlock(header)) {
                // A single zero block is enough to stop; any second zero block or trailing data is
                // left unread.
                break; // 归档结束标记（第一个零块即终止）
            }

            EntryHeader eh = parseHeader(header);

            // 扩展头：累积但不生效
            if (eh.type == 'x' || eh.type == 'g' || eh.type == 'L' || eh.type == 'K') {
                // parseHeader already rejects negative sizes, so in practice this skips blocks
                // over 1 MiB, together with their padding.
                if (eh.size < 0 || eh.size > MAX_META_BYTES) {
                    log.log("[tar] 忽略过大的元数据条目 type=" + eh.type + " size=" + eh.size);
                    skipFully(in, eh.size);
                    skipPadding(in, eh.size);
                    continue;
                }
                int metaLen = (int) eh.size;
                byte[] meta = new byte[metaLen];
                readFully(in, meta, 0, metaLen);
                skipPadding(in, eh.size);

                if (eh.type == 'x') {
                    // A 'g' global header is read and padded like the others but its contents are
                    // dropped.
                    pendingPax = parsePax(meta);
                } else if (eh.type == 'L') {
                    pendingLongName = trimNul(new String(meta, UTF8));
                } else if (eh.type == 'K') {
                    pendingLongLink = trimNul(new String(meta, UTF8));
                }
                continue;
            }

            // 真实条目：先应用 pending pax，之后由 GNU longname 覆盖。
            Map<String, String> localPax = pendingPax;
            pendingPax = null;

            String effectivePath = eh.name;
            String effectiveLinkName = eh.linkName;
            // effectiveSize decides how many data bytes this entry consumes; a PAX size overrides
            // the header size, and an unparsable one keeps the header value.
            long effectiveSize = eh.size;

            if (localPax != null) {
                String lPath = localPax.get("path");
                String lLink = localPax.get("linkpath");
                String lSize = localPax.get("size");
                if (lPath != null && !lPath.isEmpty()) effectivePath = lPath;
                if (lLink != null && !lLink.isEmpty()) effectiveLinkName = lLink;
                if (lSize != null) {
                    try { effectiveSize = Long.parseLong(lSize.trim()); } catch (NumberFormatException ignored) { }
                }
            }

            // GNU longname 'L'/'K' 优先于 pax 中的路径
            if (pendingLongName != null) effectivePath = pendingLongName;
            if (pendingLongLink != null) effectiveLinkName = pendingLongLink;
            pendingLongName = null;
            pendingLongLink = null;

            String relPath = normalizePath(effectivePath);
            // For example "./" or "/" normalizes to "", so any data of that entry is skipped and
            // the root itself is not touched.
            if (relPath.isEmpty()) {
                // 根目录 ("./") 条目或仅含分隔符 —— 不另建条目。
                skipFully(in, effectiveSize);
                skipPadding(in, effectiveSize);
                continue;
            }

            File target = new File(destRoot, relPath);
            // 路径越界校验
            if (canonicalRoot != null && !isInside(destRoot, target)) {
                throw new IOException("tar 条目路径越界，已拒绝: " + effectivePath);
            }

            switch (eh.type) {
                case '0':
                // '7' (contiguous file) is written the same way as a regular file.
                case '7':
                    // writeRegularFile reads exactly effectiveSize bytes and also skips that
                    // entry's padding itself.
                    writeRegularFile(in, target, relPath, eh.mode, effectiveSize);
                    break;
                case '5':
                    makeDirectory(target, relPath, eh.mode);
                    // A directory entry normally has size 0; any data it carries is still consumed
                    // to keep the stream aligned.
                    skipFully(in, effectiveSize);
                    skipPadding(in, effectiveSize);
                    break;
                case '2':
                    createSymlink(target, relPath, effectiveLinkName, eh.mode);
                    skipFully(in, effectiveSize);
                    skipPadding(in, effectiveSize);
                    break;
                case '1':
                    createHardLink(destRoot, target, relPath, effectiveLinkName, eh.mode);
                    skipFully(in, effectiveSize);
                    skipPadding(in, effectiveSize);
                    break;
                case '3':
                case '4':
                case '6':
                    // 字符/块设备与 FIFO：跳过。
                    specialSkipped++;
                    skipFully(in, effectiveSize);
                    skipPadding(in, effectiveSize);
                    break;
                default:
                    log.log("[tar] 跳过未知类型条目 type=" + eh.type + " name=" + relPath);
                    skipFully(in, effectiveSize);
                    skipPadding(in, effectiveSize);
                    break;
            }

            // Skipped special and unknown entries are counted too, so entryCount is the number of
            // non-metadata headers processed.
            entryCount++;
            if (listener != null) {
                // Example: with no listener call yet, a 600 KiB file brings unpackedBytes to
                // 614400, which exceeds the 524288 threshold and triggers a call.
                if (unpackedBytes - lastProgressBytes >= PROGRESS_BYTES_STEP
                        || entryCount - lastProgressEntries >= PROGRESS_ENTRY_STEP) {
                    lastProgressBytes = unpackedBytes;
                    lastProgressEntries = entryCount;
                    if (!listener.onProgress(unpackedBytes, entryCount)) {
                        throw new IOException("解压已取消");
                    }
                }
            }
        }
        if (listener != null) {
            // 末尾强制上报一次最终进度。
            listener.onProgress(unpackedBytes, entryCount);
        }
    }

    /**
     * 写出一个普通文件；{@code size} 是该条目的内容字节数（要从 {@code in} 读出的长度）。
     * 写完后按条目 mode 设置权限。
     */
    private void writeRegularFile(InputStream in, File target, String relPath, int mode, long size)
            throws IOException {
        // Parent directories are created on demand, because archives need not list them before
        // their files.
        ensureDir(target.getParentFile());
        // 已存在的同名文件、目录或符号链接先清除
        deleteExisting(target);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            long remaining = size;
            while (remaining > 0) {
                // Each read is capped at the bytes still owed, so the stream ends on this entry's
                // data and the padding skip below lines up.
                int chunk = (int) Math.min(ioBuffer.length, remaining);
                int n = in.read(ioBuffer, 0, chunk);
                if (n < 0) {
                    throw new IOException("tar 数据不完整：文件 " + relPath
                            + " 还缺 " + remaining + " 字节");
                }
                out.write(ioBuffer, 0, n);
                remaining -= n;
                unpackedBytes += n;
            }
        } finally {
            closeQuietly(out);
        }
        // Example: a 1000-byte file is followed by 24 padding bytes, bringing the stream to the
        // next 512-byte boundary.
        skipPadding(in, size);
        setPermissionsQuietly(target, mode, relPath);
    }

    private void makeDirectory(File dir, String relPath, int mode) throws IOException {
        ensureDir(dir);
        // Only the permission bits 07777 are kept, and the mode is applied later in
        // applyPendingDirPerms.
        pendingDirPerms.add(new DirPerm(dir, mode & 07777));
    }

    private void createSymlink(File link, String relPath, String linkTarget, int mode) throws IOException {
        if (linkTarget == null) linkTarget = "";
        // A null or empty link target is rejected; the target text is passed to fs unchanged.
        if (linkTarget.isEmpty()) {
            throw new IOException("符号链接缺少目标: " + relPath);
        }
        ensureDir(link.getParentFile());
        deleteExisting(link);
        try {
            fs.createSymlink(link, linkTarget);
        } catch (IOException e) {
            throw new IOException("创建符号链接失败 " + relPath + " -> " + linkTarget
                    + "（设备可能不允许在应用数据目录创建符号链接）: " + e.getMessage(), e);
        }
    }

    private void createHardLink(File destRoot, File link, String relPath, String linkName, int mode) throws IOException {
        // The link name goes through the same normalization as entry paths, so ".." in it is
        // rejected here.
        String normalizedTarget = normalizePath(linkName);
        if (normalizedTarget.isEmpty()) {
            throw new IOException("硬链接缺少目标: " + relPath);
        }
        File targetFile = new File(destRoot, normalizedTarget);
        File targetParent = targetFile.getParentFile();
        // Only the parent of the link target is checked against destRoot.
        if (targetParent == null || !isInside(destRoot, targetParent)) {
            throw new IOException("硬链接目标路径越界，已拒绝: " + relPath + " -> " + normalizedTarget);
        }
        ensureDir(link.getParentFile());
        deleteExisting(link);

        try {
            fs.createHardLink(link, targetFile);
            return;
        } catch (IOException e) {
            // 硬链接失败时退化为复制
            log.log("[tar] 硬链接失败，退化为复制: " + relPath + " -> " + normalizedTarget
                    + "（" + e.getMessage() + "）");
            // The copy fallback needs the target to be an existing regular file that is not a
            // symlink; every other case throws.
            if (targetFile.isFile() && !fs.isSymlink(targetFile)) {
                copyFile(targetFile, link);
                setPermissionsQuietly(link, mode, relPath);
            } else {
                if (fs.exists(targetFile) && fs.isSymlink(targetFile)) {
                    throw new IOException("硬链接失败且目标是符号链接，无法复制: "
                            + relPath + " -> " + normalizedTarget);
                }
                throw new IOException("硬链接失败且目标不存在: " + relPath
                        + " -> " + normalizedTarget);
            }
        }
    }

    private void copyFile(File from, File to) throws IOException {
        BufferedInputStream bin = null;
        OutputStream bout = null;
        try {
            bin = new BufferedInputStream(new FileInputStream(from), 128 * 1024);
            bout = new FileOutputStream(to);
            // Reuses ioBuffer; this runs only from createHardLink, when no other loop holds the
            // buffer.
            byte[] chunk = ioBuffer;
            int n;
            while ((n = bin.read(chunk)) != -1) {
                bout.write(chunk, 0, n);
            }
        } finally {
            closeQuietly(bin);
            closeQuietly(bout);
        }
    }

    /** 标准化 tar 路径：去除前导 "./" 与 "/"、按 "/" 切片并剔除 "." 与空段，遇到 ".." 拒绝。 */
    private String normalizePath(String raw) throws IOException {
        // Example: "./a//b/./c" gives "a/b/c", "a\\b" gives "a/b", ".//x" gives "x", "/" gives "",
        // and "x/../y" throws.
        if (raw == null) throw new IOException("tar 条目缺少名字");
        String p = raw.replace('\\', '/');
        while (p.startsWith("./")) p = p.substring(2);
        while (p.startsWith("/")) p = p.substring(1);
        if (p.isEmpty() || ".".equals(p)) return "";
        String[] parts = p.split("/");
        StringBuilder sb = new StringBuilder(p.length());
        for (String s : parts) {
            if (s.isEmpty() || ".".equals(s)) continue;
            if ("..".equals(s)) {
                // 归档内部不应出现 ..；遇到直接拒绝。
                throw new IOException("tar 条目包含非法路径（..）: " + raw);
            }
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    /** 路径越界校验：用 canonical path 比较，取不到时退回 absolute path。 */
    private boolean isInside(File destRoot, File target) {
        // The separator is appended before the prefix test, so "/data/root2" does not count as
        // inside "/data/root".
        try {
            String root = destRoot.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(root) || targetPath.startsWith(root + File.separator);
        } catch (IOException e) {
            String root = destRoot.getAbsolutePath();
            String targetPath = target.getAbsolutePath();
            return targetPath.equals(root) || targetPath.startsWith(root + File.separator);
        }
    }

    private void ensureDir(File dir) throws IOException {
        // A null parent means a path with no directory part; there is nothing to create.
        if (dir == null) return;
        if (dir.isDirectory()) return;
        // Something with this name that is not a directory (a file or a dangling symlink) is
        // removed so mkdirs can succeed.
        if (fs.exists(dir)) {
            // 同名但不是目录（文件或符号链接）—— 清除后再创建目录
            deleteExisting(dir);
        }
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("无法创建目录: " + dir.getAbsolutePath());
        }
    }

    private void deleteExisting(File path) throws IOException {
        if (!fs.exists(path)) return;
        // A symlink is deleted as a link and never followed, so a link to a directory does not
        // cause that directory's contents to be removed.
        if (fs.isSymlink(path)) {
            if (!path.delete()) {
                throw new IOException("无法删除符号链接: " + path.getAbsolutePath());
            }
            return;
        }
        if (path.isDirectory()) {
            deleteRecursive(path);
        } else {
            if (!path.delete()) {
                throw new IOException("无法删除已存在的文件: " + path.getAbsolutePath());
            }
        }
    }

    private void deleteRecursive(File path) throws IOException {
        if (!fs.exists(path)) return;
        if (fs.isSymlink(path)) {
            if (!path.delete()) {
                throw new IOException("无法删除符号链接: " + path.getAbsolutePath());
            }
            return;
        }
        if (path.isDirectory()) {
            // listFiles can return null on an I/O error; the delete below then reports the
            // failure.
            File[] kids = path.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        // A failed delete is tolerated if the path has disappeared anyway.
        if (!path.delete() && fs.exists(path)) {
            throw new IOException("无法删除: " + path.getAbsolutePath());
        }
    }

    private void applyPendingDirPerms() {
        // Reverse archive order: when a parent is listed before its children, the children's modes
        // are set before the parent's mode can restrict access to them.
        for (int i = pendingDirPerms.size() - 1; i >= 0; i--) {
            DirPerm dp = pendingDirPerms.get(i);
            // Checked again because a later entry may have replaced a queued directory with a
            // symlink whose canonical path now points outside.
            if (extractRoot != null && !isInside(extractRoot, dp.dir)) {
                log.log("[tar] 警告: 目录已不在解压目录内，跳过权限设置 " + dp.dir.getAbsolutePath());
                continue;
            }
            try {
                fs.setPermissions(dp.dir, dp.mode);
            } catch (Throwable t) {
                log.log("[tar] 警告: 设置目录权限失败 " + dp.dir.getAbsolutePath()
                        + " mode=0" + Integer.toOctalString(dp.mode) + " : " + t.getMessage());
            }
        }
        pendingDirPerms.clear();
    }

    private void setPermissionsQuietly(File target, int mode, String relPath) {
        try {
            // Masked to the permission bits, so file-type bits in the header mode are dropped.
            fs.setPermissions(target, mode & 07777);
        } catch (Throwable t) {
            log.log("[tar] 警告: 设置文件权限失败 " + relPath + " mode=0"
                    + Integer.toOctalString(mode & 07777)
                    + " : " + t.getMessage());
        }
    }

    // ───────── tar 头解析 ─────────

    private EntryHeader parseHeader(byte[] h) throws IOException {
        EntryHeader e = new EntryHeader();
        // Field offsets follow the ustar layout: name 0, mode 100, size 124, checksum 148, type
        // 156, link name 157, magic 257, prefix 345.
        String name = fromNul(h, 0, 100);
        e.mode = (int) parseOctal(h, 100, 8);
        e.size = parseOctal(h, 124, 12);

        long sumExpected = parseOctal(h, 148, 8);
        e.linkName = fromNul(h, 157, 100);
        char type = (char) (h[156] & 0xFF);
        // A NUL or space type byte comes from older tar formats and is treated as a regular file.
        e.type = (type == 0 || type == ' ') ? '0' : type;

        // The check requires "ustar" followed by a NUL, so the GNU magic "ustar " with a trailing
        // space does not match and its prefix field is ignored.
        boolean usStar = (h[257] == 'u' && h[258] == 's' && h[259] == 't' && h[260] == 'a' && h[261] == 'r' && h[262] == 0);
        if (usStar) {
            String prefix = fromNul(h, 345, 155);
            if (!prefix.isEmpty()) name = prefix + "/" + name;
        }
        e.name = name;

        // The unsigned sum is tried first; the signed sum gives different results only when some
        // header bytes are 0x80 or above.
        long sumActual = computeChecksum(h, false);
        if (sumActual != sumExpected) {
            // 部分实现用有符号字节累加；两者都尝试，任一吻合即可。
            long sumSigned = computeChecksum(h, true);
            if (sumSigned != sumExpected) {
                throw new IOException("tar 头校验失败（条目 " + name + "，期望 0"
                        + Long.toOctalString(sumExpected) + "，实际 0"
                        + Long.toOctalString(sumActual) + "）");
            }
        }

        // 负数大小校验
        if (e.size < 0) {
            throw new IOException("tar 条目大小非法: " + name + " size=" + e.size);
        }
        return e;
    }

    // ── 内嵌条目结构 ──

    private static final class EntryHeader {
        /**
         * These defaults are overwritten for every parsed header except type, which parseHeader
         * always sets.
         */
        String name = "";
        String linkName = "";
        int mode;
        long size;
        char type = '0';
    }

    private static final class DirPerm {
        /**
         * mode has already been masked to 07777 by makeDirectory.
         */
        final File dir;
        final int mode;

        DirPerm(File dir, int mode) {
            this.dir = dir;
            this.mode = mode;
        }
    }

    // ── 校验 ──

    private static long computeChecksum(byte[] h, boolean signed) {
        // The checksum field itself counts as eight spaces, so an otherwise all-zero header sums
        // to 8 × 32 = 256.
        long sum = 0;
        for (int i = 0; i < BLOCK; i++) {
            int v;
            if (i >= 148 && i < 156) {
                v = ' ';
            } else {
                v = signed ? h[i] : (h[i] & 0xFF);
            }
            sum += v;
        }
        return sum;
    }

    private static String fromNul(byte[] h, int offset, int len) {
        // Stops at the first NUL or at the end of the field, so a 100-byte name that fills its
        // field needs no terminator.
        int end = offset + len;
        int i = offset;
        while (i < end && h[i] != 0) i++;
        return new String(h, offset, i - offset, UTF8);
    }

    /**
     * 解析 tar 八进制字段（含 GNU base-256 兼容）。空白/NUL 结束。
     */
    private static long parseOctal(byte[] h, int offset, int len) throws IOException {
        int b = h[offset] & 0xFF;
        // A high bit set in the first byte marks GNU base-256 binary numbers, used for values too
        // large for octal digits.
        if ((b & 0x80) != 0) {
            // GNU extension: base-256, sign in bit 6
            boolean negative = (b & 0x40) != 0;
            long result = 0;
            for (int i = offset; i < offset + len; i++) {
                int v = h[i] & 0xFF;
                if (i == offset) v &= 0x7F;
                // The check runs before the shift, so the 8-bit shift can never overflow a long.
                if (result > (Long.MAX_VALUE >>> 8)) throw new IOException("tar base-256 数字溢出");
                result = (result << 8) | v;
            }
            if (negative) throw new IOException("tar base-256 数字为负，不支持");
            return result;
        }
        // Example: "0000644\0" parses to 420; leading spaces and NULs are skipped, and the first
        // NUL or space after a digit ends the number.
        long result = 0;
        boolean seenDigit = false;
        for (int i = offset; i < offset + len; i++) {
            int v = h[i] & 0xFF;
            if (v == 0 || v == ' ') {
                if (seenDigit) break;
                continue;
            }
            if (v < '0' || v > '7') {
                throw new IOException("tar 数字字段非法: 0x" + Integer.toHexString(v));
            }
            seenDigit = true;
            result = (result * 8) + (v - '0');
        }
        return result;
    }

    /**
     * 解析 pax blob：形如 "{len} {key}={value}\n"。
     * 仅支持 UTF-8。键为空的记录被忽略；格式错误时停止解析并返回已解析的部分。
     */
    private Map<String, String> parsePax(byte[] blob) {
        // Example record: "18 path=some/file\n", where 18 counts the whole record, including its
        // own digits, the space and the newline.
        Map<String, String> out = new HashMap<String, String>();
        int i = 0;
        while (i < blob.length) {
            // 解析记录长度
            int start = i;
            int sp = -1;
            // The length is looked for only in the first 20 bytes of a record; no space there ends
            // parsing.
            for (int j = start; j < blob.length && j < start + 20; j++) {
                if (blob[j] == ' ') {
                    sp = j;
                    break;
                }
            }
            if (sp < 0) break;
            int recLen;
            try {
                recLen = Integer.parseInt(new String(blob, start, sp - start, UTF8));
            } catch (NumberFormatException badLen) {
                break;
            }
            if (recLen <= 0) break;
            int recEnd = start + recLen;
            if (recEnd > blob.length) break;
            int keyValueEnd = recEnd;
            if (recEnd > sp + 1 && blob[recEnd - 1] == '\n') keyValueEnd = recEnd - 1;
            // 在 [sp+1, keyValueEnd) 查找 '='
            int eq = -1;
            for (int j = sp + 1; j < keyValueEnd; j++) {
                if (blob[j] == '=') {
                    eq = j;
                    break;
                }
            }
            // This covers both a missing '=' (eq is -1) and an empty key (eq right after the
            // space); either way the record is skipped by its declared length.
            if (eq <= sp + 1) {
                i = recEnd;
                continue;
            }
            String key = new String(blob, sp + 1, eq - (sp + 1), UTF8);
            String value = new String(blob, eq + 1, keyValueEnd - (eq + 1), UTF8);
            out.put(key, value);
            i = recEnd;
        }
        return out;
    }

    private static String trimNul(String s) {
        // GNU long-name data normally ends with a NUL, which is cut off here together with
        // anything after it.
        int idx = s.indexOf(0);
        return idx >= 0 ? s.substring(0, idx) : s;
    }

    private static boolean isZeroBlock(byte[] h) {
        for (byte b : h) {
            // Any non-zero byte means a real header, so the archive has not ended yet.
            if (b != 0) return false;
        }
        return true;
    }

    private int readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(buf, offset + total, len - total);
            if (n < 0) {
                // A partial read is returned as a count, so callers can tell a truncated block
                // from a clean end of stream.
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }

    private void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            // 读入 ioBuffer 后丢弃。
            int chunk = (int) Math.min(ioBuffer.length, remaining);
            // Reading instead of calling skip means a premature end always shows up as -1 and can
            // be reported.
            int got = in.read(ioBuffer, 0, chunk);
            if (got < 0) {
                throw new IOException("tar 数据不完整：跳过 " + n + " 字节时提前结束");
            }
            remaining -= got;
        }
    }

    private void skipPadding(InputStream in, long size) throws IOException {
        // Example: size 1000 gives (512 - 488) % 512 = 24, while sizes 0 and 1024 give 0.
        long pad = (BLOCK - (size % BLOCK)) % BLOCK;
        if (pad > 0) skipFully(in, pad);
    }

    private void closeQuietly(Closeable c) {
        if (c != null) {
            // Close failures are ignored; this is used only for cleanup in finally blocks.
            try { c.close(); } catch (Throwable ignored) { }
        }
    }
}
