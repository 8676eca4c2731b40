package com.zalmerel.qhcorp.views.activity;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.parsing.ApkLite;
import android.content.pm.parsing.ApkLiteParseUtils;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Reads an APK archive as the platform does, for a v1-signed (jar-signed) APK: the host's framework cannot
 * (its signature readers need Android's native code). The package comes from the archive's manifest through
 * the framework's own parser; the signers through java.util.jar, which checks every entry against the
 * signature. An entry unsigned, tampered with or signed by others makes the archive unreadable (null), as on
 * a device. Registered for all tests in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        ParseResult<ApkLite> apk = ApkLiteParseUtils.parseApkLite(ParseTypeImpl.forDefaultParsing(), new File(archiveFilePath), 0);
        if (apk.isError()) return null;
        PackageInfo info = new PackageInfo();
        info.packageName = apk.getResult().getPackageName();
        if ((flags & PackageManager.GET_SIGNATURES) == 0) return info;
        Certificate[] signers = null;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            byte[] buffer = new byte[8192];
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // the signature is checked as the entry is read to its end
                    }
                }
                if (entry.getCertificates() == null || (signers != null && !Arrays.equals(signers, entry.getCertificates())))
                    return null;
                signers = entry.getCertificates();
            }
            if (signers == null) return null;
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) info.signatures[i] = new Signature(signers[i].getEncoded());
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
        return info;
    }
}
