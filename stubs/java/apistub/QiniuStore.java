// 替身：代替七牛云存储。接受七牛 SDK 的表单上传（multipart POST /，字段 token、file、可选 key），
// 答 {"key","hash"} 并带 X-Reqid 头；GET /<key> 下载存着的文件。上传令牌 ak:签名:urlsafe-base64(策略)。
// 用裸套接字而不用 com.sun.net.httpserver：后者把头名改写成 "X-reqid"，而 SDK 7.0.6 按 "X-Reqid" 原样比较。
package apistub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuStore {

	/** 存储的文件：key -> 内容 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final String accessKey, secretKey, bucket;
	private final long tokenSeconds;
	private ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "qiniu-stub");
		t.setDaemon(true);
		return t;
	});

	QiniuStore(JSONObject cfg, JSONObject seedFiles) throws JSONException {
		accessKey = cfg.getString("accessKey");
		secretKey = cfg.getString("secretKey");
		bucket = cfg.getString("bucket");
		tokenSeconds = cfg.optLong("tokenSeconds", 3600);
		for (Iterator<String> it = seedFiles == null ? null : seedFiles.keys(); it != null && it.hasNext();) {
			String key = it.next();
			files.put(key, Base64.getDecoder().decode(seedFiles.getString(key)));
		}
	}

	void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		pool.execute(() -> {
			while (!server.isClosed())
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					// 已关闭
				}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// 忽略
		}
		pool.shutdownNow();
	}

	/** 文件的下载地址（localhost 与七牛上传域名一起写在 stubs/hosts 里） */
	public String url(String key) {
		// Downloads come from the same local port that takes uploads. Real Qiniu serves a bucket's
		// files from that bucket's own download domain, not from the upload host.
		return "http://localhost" + (getPort() == 80 ? "" : ":" + getPort()) + "/" + key;
	}

	public String uploadToken() {
		String policy = b64(ApiServer.obj("scope", bucket, "deadline", System.currentTimeMillis() / 1000 + tokenSeconds)
				.toString().getBytes(StandardCharsets.UTF_8));
		return accessKey + ":" + sign(policy) + ":" + policy;
	}

	/** 令牌有误时给出七牛的错误文字，否则 null */
	String checkToken(String token) {
		String[] t = token == null ? new String[0] : token.split(":");
		if (t.length != 3 || !t[0].equals(accessKey) || !t[1].equals(sign(t[2])))
			return "bad token";
		try {
			JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
			// Only the bucket part of scope is checked, so a scope of bucket:key does not tie the
			// upload to that key here. Qiniu rejects an upload whose key differs from the one in
			// scope. Other policy fields, such as returnBody, are ignored, so the reply is always
			// key and hash.
			if (!policy.optString("scope").split(":")[0].equals(bucket))
				return "bad token";
			return policy.optLong("deadline") < System.currentTimeMillis() / 1000 ? "expired token" : null;
		} catch (JSONException | IllegalArgumentException e) {
			return "bad token";
		}
	}

	private String sign(String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 七牛的 etag：4MB 一块，各块 SHA-1；只有一块时为 0x16+SHA-1，否则 0x96+SHA-1(各块 SHA-1 相连) */
	static String etag(byte[] data) throws Exception {
		int block = 4 << 20;
		if (data.length <= block)
			return b64(concat((byte) 0x16, MessageDigest.getInstance("SHA-1").digest(data)));
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int o = 0; o < data.length; o += block)
			all.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, o, Math.min(data.length, o + block))));
		return b64(concat((byte) 0x96, MessageDigest.getInstance("SHA-1").digest(all.toByteArray())));
	}

	private static byte[] concat(byte first, byte[] rest) {
		byte[] b = new byte[rest.length + 1];
		b[0] = first;
		System.arraycopy(rest, 0, b, 1, rest.length);
		return b;
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().encodeToString(b);
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int c; (c = in.read()) >= 0;) {
				head.write(c);
				if (c == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
					break;
			}
			String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
			String[] request = lines[0].split(" ");
			Map<String, String> h = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++)
				if (lines[i].indexOf(':') > 0)
					h.put(lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(),
							lines[i].substring(lines[i].indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(h.get("expect")))
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
			String path = URLDecoder.decode(request[1].replaceAll("\\?.*", ""), StandardCharsets.UTF_8).substring(1);
			if (request[0].equals("POST") && path.isEmpty())
				upload(out, multipart(body, h.getOrDefault("content-type", "")));
			else if (request[0].equals("GET") && files.containsKey(path)) {
				String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(files.get(path)));
				reply(out, 200, type == null ? "application/octet-stream" : type, files.get(path));
			} else
				reply(out, 404, "application/json", error("no such file or directory"));
		} catch (Exception e) {
			System.out.println("七牛替身: " + e);
		}
	}

	private void upload(OutputStream out, Map<String, byte[]> form) throws Exception {
		String err = checkToken(text(form.get("token")));
		if (err != null) {
			reply(out, 401, "application/json", error(err));
			return;
		}
		byte[] data = form.get("file");
		if (data == null) {
			reply(out, 400, "application/json", error("file is empty"));
			return;
		}
		String hash = etag(data);
		String key = form.containsKey("key") ? text(form.get("key")) : hash;
		// Replaces any file already stored under the key. With a bucket-only scope, Qiniu instead
		// refuses to overwrite an existing key with different content.
		files.put(key, data);
		System.out.println("七牛替身: 存入 " + key + "（" + data.length + " 字节）");
		reply(out, 200, "application/json",
				ApiServer.obj("key", key, "hash", hash).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] sep = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))
				.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = indexOf(body, sep, 0), next; i >= 0; i = next) {
			next = indexOf(body, sep, i + sep.length);
			int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), i);
			if (next < 0 || data < 0 || data > next)
				break;
			String partHead = new String(body, i, data - i, StandardCharsets.UTF_8);
			String name = partHead.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			parts.put(name, Arrays.copyOfRange(body, data + 4, next - 2));
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] error(String message) {
		return ApiServer.obj("error", message).toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
		String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Bad Request";
		out.write(("HTTP/1.1 " + code + " " + reason + "\r\nX-Reqid: " + UUID.randomUUID().toString().replace("-", "")
				+ "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
