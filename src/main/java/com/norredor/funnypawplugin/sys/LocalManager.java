/*
 * Answers storage and package-integrity queries for the bridge using only a Context.
 * getAvailableDiskspace reads free bytes from StatFs. getCachingPaths calls three private helpers
 * in a fixed order and collects their strings into an array. The helpers compute Base64 SHA-256
 * digests of the app's signing certificates, of libil2cpp.so and of classes.dex inside the APK.
 * The file helpers return a truncated exception message in place of a digest when reading fails.
 */
package com.norredor.funnypawplugin.sys;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class LocalManager {

    private Context mContext;

    public LocalManager(Context context) {
        mContext = context;
    }

    public String getAvailableDiskspace(String path)
    {
        // A null or empty path falls back to the system root directory, so callers can pass "" to
        // get a default figure.
        if (path == null || path.isEmpty())
        {
            File fs_root = Environment.getRootDirectory();
            path = fs_root.getAbsolutePath();
        }
        final StatFs internalStatus = new StatFs(path);

        // The long getters exist from API 18. For example, 1,000,000 free blocks of 4096 bytes
        // gives "4096000000". The older branch casts to long before multiplying because that
        // product exceeds the int maximum of 2,147,483,647.
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT)
        {
            long availableBlock = internalStatus.getAvailableBlocksLong();
            long blockSize = internalStatus.getBlockSizeLong();
            return Long.toString(availableBlock * blockSize);
        }
        else
        {
            return Long.toString((long)internalStatus.getAvailableBlocks() * internalStatus.getBlockSize());
        }

    }

    public String[] getCachingPaths(String fakeTableName) {
        ArrayList<String> packageList = null;
        try {
            packageList = new ArrayList<String>();

            String signature = getDefaultCachingPath(fakeTableName);

            // The array order is fixed: index 0 holds the certificate digests, index 1 the
            // libil2cpp.so digest and index 2 the classes.dex digest. After three adds the list is
            // non-empty, so the first branch returns all three.
            packageList.add( signature );
            packageList.add( getDBCachingPath(fakeTableName) );
            packageList.add( getLocalizationCachingPath(fakeTableName) );

            if ( ! packageList.isEmpty() ) {
                String[] packageArray = new String[packageList.size()];
                packageArray = packageList.toArray(packageArray);
                return packageArray;
            }
            else return new String[0];
        } catch (Exception e) { // on error, return whatever was collected so far
            if (packageList!=null && !packageList.isEmpty()) {
                String[] packageArray = new String[packageList.size()];
                packageArray = packageList.toArray(packageArray);
                return packageArray;
            }
            else return new String[0];
        } finally {
            // toArray has already copied the entries into the returned array, so clearing the list
            // does not empty the result.
            if (packageList!=null) packageList.clear();
        }
    }
    /**
     * Concatenates one Base64 SHA-256 digest per certificate. Base64.DEFAULT appends a newline, so
     * each 32-byte digest becomes 44 characters plus a line break. An empty string means no
     * signatures were available or the package lookup failed.
     */
    private String getDefaultCachingPath(String activeMusicTable) {
        // Digests are appended as they are computed. A caught exception falls through to the final
        // return with whatever was built, which is "" when the package lookup itself failed.
        String signature = "";
        try {
            // Below API 28 the legacy signatures field is read; from API 28 signingInfo is used
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                        PackageManager.GET_SIGNATURES);

                // 키 해시가 null일 경우 early exit
                if (info.signatures == null) {
                    return "";
                }

                for (Signature mSignature : info.signatures) {
                    // A new digest per certificate keeps each hash limited to that one
                    // certificate's bytes.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");

                    md.update(mSignature.toByteArray());
                    signature += Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
            } else {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // 키 해시가 null일 경우 early exit
                if (info.signingInfo == null) {
                    return "";
                }

                // With multiple signers, every current APK signer is hashed. With a single signer,
                // the certificate history is hashed, which can include earlier rotated
                // certificates and so yield more than one digest.
                if (info.signingInfo.hasMultipleSigners()) {
                    // 키 해시가 null일 경우 early exit
                    if (info.signingInfo.getApkContentsSigners() == null) {
                        return "";
                    }

                    for (Signature mSignature : info.signingInfo.getApkContentsSigners()) {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(mSignature.toByteArray());
                        signature += new String(Base64.encode(md.digest(), Base64.DEFAULT));
                    }
                } else {
                    // 키 해시가 null일 경우 early exit
                    if (info.signingInfo.getSigningCertificateHistory() == null) {
                        return "";
                    }

                    for (Signature mSignature : info.signingInfo.getSigningCertificateHistory()) {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(mSignature.toByteArray());
                        signature += new String(Base64.encode(md.digest(), Base64.DEFAULT));
                    }
                }
            }
            return signature;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

        return signature;
    }
    /**
     * Hashes the libil2cpp.so file from the first candidate location that has a non-zero length,
     * and returns the Base64 SHA-256 with a trailing newline.
     */
    private String getDBCachingPath(String activeMusicTable) {
        try {
            Uri uri=Uri.parse(mContext.getApplicationInfo().nativeLibraryDir);
            File f= new File(Uri.withAppendedPath(uri,"libil2cpp.so").toString());
            // File.length() returns 0 for a missing file, so a zero length triggers the fallbacks.
            // The first fallback swaps "x86" and "x64" in the native library path.
            if (f.length() <= 0) {
                if (f.getPath().contains("x86")) {
                    f = new File(Uri.withAppendedPath(uri,"libil2cpp.so").toString().replace("x86","x64"));
                } else if (f.getPath().contains("x64")) {
                    f = new File(Uri.withAppendedPath(uri,"libil2cpp.so").toString().replace("x64","x86"));
                }
            }


            // The next fallbacks are dataDir/lib and then /data/data/<package>/lib. If all
            // candidates are missing, opening the stream throws FileNotFoundException.
            if (f.length() <= 0) {
                uri=Uri.parse(mContext.getApplicationInfo().dataDir + "/lib");
                f=new File(Uri.withAppendedPath(uri,"libil2cpp.so").toString());
            }
            if (f.length() <= 0) {
                uri=Uri.parse("/data/data/" + mContext.getPackageName() + "/lib");
                f=new File(Uri.withAppendedPath(uri,"libil2cpp.so").toString());
            }

            // The whole file is read into one buffer with a single read call, sized by the
            // int-cast length.
            int size = (int) f.length();
            byte[] readBytes = new byte[size];


            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(f));
            bufferedInputStream.read(readBytes, 0, size);
            bufferedInputStream.close();

            String signature = "";
            // An existing but empty file yields "" instead of a digest.
            if (size > 0) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(readBytes);
                signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }

            return signature;
        } catch (FileNotFoundException e) {
            // File Not Found
            String signature = e.getMessage();
            // Messages longer than 44 characters are cut to 44, the length of a 32-byte digest in
            // Base64 without its newline (ceil(32/3)*4 = 44). The error text therefore takes this
            // slot in the getCachingPaths result.
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        } catch (IOException e) {
            // Read Error
            String signature = e.getMessage();
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            // Digest Algorithm Error
            String signature = e.getMessage();
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        } catch (Exception e) {
            // Any other exception is truncated the same way.
            String signature = e.getMessage();
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        }
    }
    /**
     * Opens the installed APK as a jar, hashes the classes.dex entry, and returns the Base64
     * SHA-256 with a trailing newline.
     */
    private String getLocalizationCachingPath(String activeMusicTable) {
        JarFile jf = null;
        try {
            String apkFilePath = mContext.getApplicationInfo().sourceDir;

            jf = new JarFile(apkFilePath);
            ZipEntry ze = jf.getEntry("classes.dex");
            if(ze != null) {
                // getSize is the entry's uncompressed length, and the buffer is filled by the
                // stream that inflates it.
                int size = (int) ze.getSize();
                byte[] readBytes = new byte[size];
                BufferedInputStream bufferedInputStream = new BufferedInputStream(jf.getInputStream(ze));
                bufferedInputStream.read(readBytes, 0, size);
                bufferedInputStream.close();

                String signature = "";
                if (size > 0) {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(readBytes);
                    signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                }
                jf.close();

                return signature;
            } else {
                jf.close();
                return "";
            }
        } catch (IOException e) {
            // File Not Found or Read Error
            String signature = e.getMessage();
            // IOException text, such as an APK that cannot be opened, is truncated to 44
            // characters like the other helper's errors.
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            // Digest Algorithm Error
            String signature = e.getMessage();
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        } catch (Exception e) {
            String signature = e.getMessage();
            if (signature.isEmpty()==false && 44<signature.length()) signature = signature.substring(0,44);
            return signature;
        }
    }

}
