/*
 * Read, size and existence checks for assets addressed by a path relative to the assets root;
 * ApkAssetSource implements it over the APK.
 */
package com.melrotec.phone.local;

import java.io.IOException;
import java.io.InputStream;

/**
 * assets 资源读取源的抽象（读流、查大小、判存在），只负责"从哪儿取"。
 */
interface AssetSource {

    InputStream open(String assetPath) throws IOException;

    /** 返回资源字节数；未知时返回 -1。 */
    long size(String assetPath) throws IOException;

    boolean exists(String assetPath);
}
