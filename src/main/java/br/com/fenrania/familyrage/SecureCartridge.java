/*
 * Turns a scanned cartridge link into a playable game image, either ROM bytes held in memory or a
 * BundleReader over a downloaded disc file. prepare tries local sources first: a catalog game's
 * vault copy or legacy file, then cached metadata for the link. Only after those does it resolve
 * the link's token over HTTPS, download the blob, check its size and SHA-256, optionally decrypt
 * it with AES-GCM, and store it through DeviceVault. close may run on another thread; it sets the
 * flag the read loops poll and disconnects the connection that open stores in the shared field.
 */
package br.com.fenrania.familyrage;

import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class SecureCartridge implements AutoCloseable {
    static final String ORIGIN = "https://cartridge.example";
    static final String PREFIX = ORIGIN + "/c/";
    /**
     * Holds the connection in use so close can disconnect it from another thread; every request
     * path clears it again in a finally block.
     */
    private volatile HttpsURLConnection connection;
    /**
     * Set only by close; checked before work starts and after each read, so cancellation takes
     * effect between chunks.
     */
    private volatile boolean closed;
    /**
     * matches needs the whole string, so uppercase hex, a query string or a trailing slash after
     * the 48 lowercase hex characters all fail.
     */
    static boolean accepts(String text) { return text != null && text.matches("https://cartridge\\.example/c/[a-f0-9]{48}"); }
    /**
     * Each byte prints as two lowercase digits, so every result is 64 characters long. Checked
     * exceptions such as a missing algorithm surface as IOException.
     */
    static String hash(byte[] bytes) throws IOException { try { StringBuilder out=new StringBuilder(); for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT,"%02x",b&0xff)); return out.toString(); } catch (Exception exception) { throw new IOException(exception); } }
    /**
     * Buffers the whole stream and closes it. The 180-second deadline is only checked after a read
     * returns, so a stalled read ends through the socket read timeout instead. Progress is a
     * percent of maximum, reported only when it changes; with maximum 2000 and 500 bytes read, it
     * reports 25.
     */
    private byte[] read(InputStream raw,int maximum,GameCartridge.Progress progress) throws IOException { try(InputStream input=raw;ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[0x10000];int count,last=-1;long deadline=System.nanoTime()+180_000_000_000L;while((count=input.read(buffer))!=-1){if(closed||System.nanoTime()>deadline)throw new IOException("Preparação cancelada.");if(output.size()+count>maximum)throw new IOException("Resposta acima do limite.");output.write(buffer,0,count);if(progress!=null){int amount=output.size()*100/maximum;if(amount!=last){progress.update(amount);last=amount;}}}return output.toByteArray();}}
    /**
     * The prefix check runs before connecting. With redirects off, a response cannot move the
     * request off the checked origin. Identity encoding keeps Content-Length equal to the raw blob
     * size that callers compare it with.
     */
    private HttpsURLConnection open(String endpoint)throws IOException{if(!endpoint.startsWith(ORIGIN+"/api/v1/"))throw new IOException("Origem do cartucho inválida.");connection=(HttpsURLConnection)new URL(endpoint).openConnection();connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(12_000);connection.setReadTimeout(12_000);connection.setUseCaches(false);connection.setRequestProperty("Accept-Encoding","identity");return connection;}
    /**
     * Length is compared before hashing. On a mismatch the buffer is wiped so rejected bytes do
     * not stay in memory.
     */
    private void verify(byte[]rom,CartridgeCatalog.Game game)throws IOException{if(rom.length!=game.bytes||!hash(rom).equals(game.sha)){Arrays.fill(rom,(byte)0);throw new IOException("Cartucho não passou na conferência.");}}
    /**
     * Catalog games never reach the network. A legacy file that passes validation is copied into
     * the vault as rom.nxc, so the next call takes the first branch. The cache name is the SHA-256
     * of the full link, so the token never appears in a file name. Any failure reading the cache,
     * whether a missing ROM, a bad label or bad JSON, is swallowed and falls through to resolving
     * online.
     */
    Ready prepare(File root,String raw,GameCartridge.Progress progress)throws IOException{if(closed)throw new IOException("Preparação cancelada.");CartridgeCatalog.Game game=CartridgeCatalog.find(raw);if(game!=null){File directory=game.directory(root),secure=new File(directory,"rom.nxc");if(secure.exists()){byte[]rom=DeviceVault.read(secure,game.id+":"+game.sha,16_777_216);verify(rom,game);return new Ready(game,rom);}File old=new File(directory,game.filename());if(!GameCartridge.valid(old,game))throw new IOException("Etiqueta antiga. Grave o novo link NFC do painel NomadX para baixar este jogo.");byte[]rom=read(new FileInputStream(old),game.bytes,progress);verify(rom,game);DeviceVault.write(secure,rom,game.id+":"+game.sha);return new Ready(game,rom);}if(!accepts(raw))throw new IOException("Etiqueta não reconhecida.");String token=raw.substring(PREFIX.length()),tokenHash=hash(raw.getBytes(StandardCharsets.UTF_8));File metadata=new File(root,"nomadx/cards/"+tokenHash+".meta");if(metadata.exists())try{byte[]bytes=DeviceVault.read(metadata,"metadata:"+raw,65_536);JSONObject meta=new JSONObject(new String(bytes,"UTF-8"));CartridgeCatalog.Game cached=CartridgeCatalog.parse(meta);if(meta.getInt("schema")==2){BundleReader bundle=new BundleReader(new File(cached.directory(root),"disc.nxb"),cached,meta);progress.update(100);return new Ready(cached,bundle);}byte[]rom=DeviceVault.read(new File(cached.directory(root),"rom.nxc"),cached.id+":"+cached.sha,16_777_216);verify(rom,cached);progress.update(100);return new Ready(cached,rom);}catch(Exception ignored){}
        // The POSTed token's response is capped at 64 KiB. blob_bytes must parse as an Integer
        // between 512 and 16_777_248, which is 16 MiB plus the 32 bytes of encrypted overhead. An
        // encrypted blob holds a 4-byte magic, a 12-byte nonce at offsets 4–15, then ciphertext
        // ending in a 16-byte tag, hence the 32-byte minimum. The AAD binds it to id:sha. The ROM
        // is written before the schema-1 metadata, so a cached entry implies its ROM exists. On
        // failure the content is wiped and non-IO errors are wrapped.
        byte[]content=null;try{HttpsURLConnection connection=open(ORIGIN+"/api/v1/resolve");JSONObject meta;try{byte[]body=new JSONObject().put("token",token).toString().getBytes("UTF-8");connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json");connection.setFixedLengthStreamingMode(body.length);try(OutputStream output=connection.getOutputStream()){output.write(body);}if(connection.getResponseCode()!=200)throw new IOException("Cartucho indisponível. Confira a etiqueta ou fale com o administrador.");String response=new String(read(connection.getInputStream(),65_536,null),"UTF-8");meta=new JSONObject(response);}finally{connection.disconnect();this.connection=null;}CartridgeCatalog.Game cartridge=CartridgeCatalog.parse(meta);if(meta.getInt("schema")==2)return prepareBundle(root,metadata,raw,meta,cartridge,progress);Object blobSize=meta.get("blob_bytes");if(!(blobSize instanceof Integer))throw new IOException("Tamanho inválido.");int bytes=(Integer)blobSize;String hash=meta.getString("blob_sha"),download=meta.getString("download");if(bytes<512||bytes>16_777_248||!hash.matches("[a-f0-9]{64}")||!download.matches("https://cartridge\\.example/api/v1/download/[A-Za-z0-9_.-]{1,1024}"))throw new IOException("Endereço do download inválido.");connection=open(download);byte[]stored;try{if(connection.getResponseCode()!=200)throw new IOException("Download expirou. Aproxime o cartucho novamente.");if(connection.getContentLength()!=-1&&connection.getContentLength()!=bytes)throw new IOException("Tamanho incorreto.");stored=read(connection.getInputStream(),bytes,progress);}finally{connection.disconnect();this.connection=null;}if(stored.length!=bytes||!hash(stored).equals(hash))throw new IOException("Download incompleto.");if(!meta.getBoolean("encrypted")){content=stored;}else{if(stored.length<32||stored[0]!='N'||stored[1]!='X'||stored[2]!='G'||stored[3]!='1')throw new IOException("Pacote personalizado inválido.");byte[]key=Base64.decode(meta.getString("contentKey"),Base64.NO_WRAP);try{if(key.length!=32)throw new IOException("Chave inválida.");Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,Arrays.copyOfRange(stored,4,16)));cipher.updateAAD((cartridge.id+":"+cartridge.sha).getBytes("UTF-8"));content=cipher.doFinal(stored,16,stored.length-16);}finally{Arrays.fill(key,(byte)0);Arrays.fill(stored,(byte)0);}}verify(content,cartridge);if(closed)throw new IOException("Preparação cancelada.");File rom=new File(cartridge.directory(root),"rom.nxc");DeviceVault.write(rom,content,cartridge.id+":"+cartridge.sha);DeviceVault.write(metadata,new JSONObject().put("schema",1).put("id",cartridge.id).put("title",cartridge.title).put("sha",cartridge.sha).put("bytes",cartridge.bytes).toString().getBytes("UTF-8"),"metadata:"+raw);progress.update(100);return new Ready(cartridge,content);}catch(Exception exception){if(content!=null)Arrays.fill(content,(byte)0);if(exception instanceof IOException)throw(IOException)exception;throw new IOException("Não foi possível preparar o cartucho.",exception);}}
    /**
     * The expected size adds 32 bytes plus 16 per started CHUNK; a game of 2·CHUNK+1 bytes spans
     * three chunks, giving bytes+80. The message rounds up, so 1,048,577 bytes asks for 2+64 = 66
     * MiB. Data streams into an AtomicFile while being hashed, and disc.nxb is replaced only after
     * both checks pass. Progress stops at 99 until saving finishes. The stored metadata drops
     * download and expires. bundle is nulled once Ready owns it, so finally closes it only on
     * failure.
     */
    private Ready prepareBundle(File root,File metadata,String raw,JSONObject meta,CartridgeCatalog.Game cartridge,GameCartridge.Progress progress)throws Exception{long size=meta.getLong("blob_bytes"),expected=cartridge.bytes+32L+(cartridge.bytes+BundleReader.CHUNK-1L)/BundleReader.CHUNK*16L;String hash=meta.getString("blob_sha"),download=meta.getString("download");if(size!=expected||!hash.matches("[a-f0-9]{64}")||!download.matches("https://cartridge\\.example/api/v1/download/[A-Za-z0-9_.-]{1,1024}"))throw new IOException("Endereço do disco inválido.");File directory=cartridge.directory(root);if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("Não foi possível criar o armazenamento privado.");if(directory.getUsableSpace()<size+64L*1024L*1024L)throw new IOException("Sem espaço. Libere pelo menos "+((size+1_048_575L)/1_048_576L+64L)+" MiB no celular.");AtomicFile bundleFile=new AtomicFile(new File(directory,"disc.nxb"));FileOutputStream output=null;BundleReader bundle=null;HttpsURLConnection active=open(download);try{if(active.getResponseCode()!=200)throw new IOException("Download expirou. Aproxime o cartucho novamente.");String length=active.getHeaderField("Content-Length");if(length!=null&&Long.parseLong(length)!=size)throw new IOException("Tamanho do disco incorreto.");output=bundleFile.startWrite();MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[]buffer=new byte[65_536];long total=0;int count,last=-1;try(InputStream input=active.getInputStream()){while((count=input.read(buffer))!=-1){if(closed)throw new IOException("Preparação cancelada.");total+=count;if(total>size)throw new IOException("Disco acima do limite.");output.write(buffer,0,count);digest.update(buffer,0,count);int percent=(int)(total*99/size);if(percent!=last){progress.update(percent);last=percent;}}}StringBuilder actual=new StringBuilder();for(byte value:digest.digest())actual.append(String.format(Locale.ROOT,"%02x",value&0xff));if(total!=size||!actual.toString().equals(hash))throw new IOException("Download incompleto ou danificado.");bundleFile.finishWrite(output);output=null;File damaged=new File(directory,"disc.bad");if(damaged.exists()&&!damaged.delete())throw new IOException("Não foi possível reparar o cache do disco.");bundle=new BundleReader(bundleFile.getBaseFile(),cartridge,meta);JSONObject saved=new JSONObject(meta.toString());saved.remove("download");saved.remove("expires");DeviceVault.write(metadata,saved.toString().getBytes("UTF-8"),"metadata:"+raw);if(closed)throw new IOException("Preparação cancelada.");progress.update(100);Ready ready=new Ready(cartridge,bundle);bundle=null;return ready;}finally{if(output!=null)bundleFile.failWrite(output);if(bundle!=null)bundle.close();active.disconnect();connection=null;}}
    /**
     * The flag is set before disconnecting, so a loop woken by the disconnect sees the
     * cancellation. The field is copied to a local because another thread may clear it.
     */
    @Override public void close(){closed=true;HttpsURLConnection active=connection;if(active!=null)active.disconnect();}
    /**
     * Exactly one of rom and bundle is non-null; close wipes the array or closes the bundle.
     */
    static final class Ready{final CartridgeCatalog.Game game;final byte[]rom;final BundleReader bundle;Ready(CartridgeCatalog.Game game,byte[]rom){this.game=game;this.rom=rom;bundle=null;}Ready(CartridgeCatalog.Game game,BundleReader bundle){this.game=game;rom=null;this.bundle=bundle;}void close(){if(rom!=null)Arrays.fill(rom,(byte)0);if(bundle!=null)bundle.close();}}
}
