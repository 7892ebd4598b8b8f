package servers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS material and addresses shared by the stand-in servers. The build makes the keystore with
 * keytool (target/tls/server.jks); each server listens on port 443 of the loopback address that
 * the hosts file given to the JVM (-Djdk.net.hosts.file=stubs/hosts) assigns to its name.
 */
public final class Tls {
    public static SSLContext context() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.jks"))) {
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(in, "nomadx-stub".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, "nomadx-stub".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException error) {
            throw new IOException(error);
        }
    }

    /** Port 443 of the address the hosts file gives the name. */
    public static InetSocketAddress address(String host) throws IOException {
        return new InetSocketAddress(InetAddress.getByName(host), 443);
    }

    private Tls() {}
}
