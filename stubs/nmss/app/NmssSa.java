package nmss.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the security SDK (not to be had). run starts it in the engine's current activity;
 * getCertValue then answers with a value computed from the installed package's signing
 * certificates, and "" before run.
 */
public class NmssSa {

    private static final NmssSa instance = new NmssSa();

    private Context context;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void run(String key) {
        context = UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * After run, prints an integrity error when the installed package has no signing certificate.
     * The two flags are the caller's options; the stand-in has no other check to switch.
     */
    public void detectApkIntgError(boolean option1, boolean option2) {
        if (context != null && signers().length == 0) {
            System.out.println("NmssSa: apk integrity error in " + context.getPackageName());
        }
    }

    /**
     * Hex SHA-256 of the name followed by each signing certificate of the installed package; ""
     * before run and for a package with no signing certificate.
     */
    public String getCertValue(String certName) {
        Signature[] signers = context == null ? new Signature[0] : signers();
        if (signers.length == 0) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(certName.getBytes(StandardCharsets.UTF_8));
            for (Signature signature : signers) {
                md.update(signature.toByteArray());
            }
            StringBuilder value = new StringBuilder();
            for (byte b : md.digest()) {
                value.append(String.format("%02x", b));
            }
            return value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private Signature[] signers() {
        try {
            Signature[] signers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            return signers == null ? new Signature[0] : signers;
        } catch (Exception e) {
            return new Signature[0];
        }
    }
}
