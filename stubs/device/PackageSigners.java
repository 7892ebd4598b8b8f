package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the part of the phone's package manager that Robolectric lacks: the signer of an
 * APK file (getPackageArchiveInfo with GET_SIGNING_CERTIFICATES reads it from the APK's v1 JAR
 * signature, which java.util.jar verifies; an APK that fails verification gives null) and the
 * signer of the installed app (install() gives it the build's stand-in signing certificate,
 * target/update/signer.cer). Listed in @Config(shadows = PackageSigners.class).
 */
@Implements(ApplicationPackageManager.class)
public class PackageSigners extends ShadowApplicationPackageManager {
    public static void install() throws IOException {
        install(new File("target/update/signer.cer"));
    }

    /** Gives the installed app the certificate in the file (DER) as its one signer. */
    public static void install(File certificate) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                signing(Collections.singleton(new Signature(Files.readAllBytes(certificate.toPath()))));
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signature of an entry is checked as it is read to the end.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                CodeSigner[] by = entry.getCodeSigners();
                if (by == null) return null;
                for (CodeSigner signer : by) signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (IOException | SecurityException | GeneralSecurityException error) {
            return null;
        }
        info.signingInfo = signing(signers);
        return info;
    }

    private static SigningInfo signing(Set<Signature> signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
