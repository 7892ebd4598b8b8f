package servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server (https://updates.example/app/latest.json) and the download host
 * (https://downloads.example/nomadx/releases/NomadX-<version>.apk), which share one address.
 * It serves the one APK named on its command line and the manifest built from that APK when it
 * starts: package, versionCode and versionName as `aapt dump badging` reads them, size and SHA-256.
 * Run: bash stubs/run servers.UpdateServer target/update/NomadX-2.apk
 */
public final class UpdateServer {
    private static HttpsServer server;

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " at https://updates.example/app/latest.json");
    }

    public static synchronized void start(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher found = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
        if (!found.find()) throw new IOException("Not an APK: " + apk + "\n" + badging);
        String version = found.group(2);
        String path = "/nomadx/releases/NomadX-" + version + ".apk";
        String manifest;
        try {
            manifest = String.format("{\"packageName\":\"%s\",\"versionCode\":%s,\"minVersionCode\":%s,\"versionName\":\"%s\","
                    + "\"bytes\":%d,\"sha256\":\"%s\",\"url\":\"https://downloads.example%s\"}", found.group(1), version, version,
                    found.group(3), apk.length(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(Files.readAllBytes(apk.toPath()))), path);
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        server = HttpsServer.create(Tls.address("updates.example"), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String asked = exchange.getRequestURI().getPath();
            if (host.equals("updates.example") && asked.equals("/app/latest.json")) {
                byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            } else if (host.equals("downloads.example") && asked.equals(path)) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(apk.toPath(), out); }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private UpdateServer() {}
}
