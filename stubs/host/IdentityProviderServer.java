/*
 * Runs a local OAuth server whose handle records every request, then dispatches it by path.
 * authorize binds each new code to the client, redirect URI and challenge. token consumes that
 * code and issues tokens into the two maps. The user info path checks access-token expiry, and
 * revocation removes a refresh token.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the identity provider, a sign-in service: an HTTPS server on 127.0.0.1 with a
 * self-signed certificate made at start, which the run trusts. It serves the provider's built-in
 * paths and a discovery document for one registered client and its one user, whom it approves.
 * Codes are one-time and bound to client, redirect URI and PKCE challenge; the token end point
 * checks the client secret sent with HTTP Basic; tokens really expire after tokenLifetimeSeconds.
 * Every request is recorded in requests.
 */
public class IdentityProviderServer
{
	public static final String DISCOVERY = "/.well-known/openid-configuration";
	public static final String AUTHORIZATION = "/nidp/oauth/nam/authz";
	public static final String TOKEN = "/nidp/oauth/nam/mobiletoken";
	public static final String USERINFO = "/nidp/oauth/nam/userinfo";
	public static final String LOGOUT = "/nidp/app/logout";
	public static final String REVOCATION = "/nidp/oauth/nam/revoke";

	public static class Request
	{
		public String method;
		public String path;
		public Map<String, String> parameters = new HashMap<>();
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	public volatile long tokenLifetimeSeconds = 3600;

	private final String clientId;
	private final String clientSecret;
	private final String redirectUri;
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
	private HttpsServer server;

	public IdentityProviderServer(String clientId, String clientSecret, String redirectUri)
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	/**
	 * Starts on a free port of 127.0.0.1 and makes HttpsURLConnection trust the certificate.
	 *
	 * @return the provider URL.
	 */
	public String start() throws Exception
	{
		File keyStoreFile = File.createTempFile("idp", ".p12");
		keyStoreFile.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
				"-storepass", "password").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (0 != keytool.waitFor())
			throw new IllegalStateException("keytool failed");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile))
		{
			keyStore.load(in, "password".toCharArray());
		}
		keyStoreFile.delete();

		// The first TLS provider installed is used on both ends, as on the device.
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "password".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		return getUrl();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getUrl()
	{
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	public List<Request> requests(String path)
	{
		List<Request> result = new ArrayList<>();
		synchronized (requests)
		{
			for (Request request : requests)
				if (request.path.equals(path))
					result.add(request);
		}
		return result;
	}

	public boolean isRefreshTokenValid(String refreshToken)
	{
		return refreshTokens.containsKey(refreshToken);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		parse(exchange.getRequestURI().getRawQuery(), request.parameters);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b = in.read(); -1 != b; b = in.read())
			body.write(b);
		parse(body.toString("UTF-8"), request.parameters);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (null != authorization)
			request.parameters.put("Authorization", authorization);
		requests.add(request);

		try
		{
			switch (request.path)
			{
				case DISCOVERY:
					String url = getUrl();
					// The advertised jwks_uri is not served: that path falls to the 404 default,
					// unlike a provider that publishes its keys, and token never issues an
					// id_token.
					reply(exchange, 200, "{\"issuer\":\"" + url + "\",\"authorization_endpoint\":\"" + url + AUTHORIZATION
							+ "\",\"token_endpoint\":\"" + url + TOKEN + "\",\"userinfo_endpoint\":\"" + url + USERINFO
							+ "\",\"jwks_uri\":\"" + url + "/jwks\",\"response_types_supported\":[\"code\"],"
							+ "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
					break;
				case AUTHORIZATION:
					authorize(exchange, request.parameters);
					break;
				case TOKEN:
					token(exchange, request.parameters);
					break;
				case USERINFO:
					Long expiry = null == authorization ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
					if (null == expiry || expiry < System.currentTimeMillis())
						reply(exchange, 401, "{\"error\":\"invalid_token\"}");
					else
						reply(exchange, 200, "{\"sub\":\"user\"}");
					break;
				// Any HTTP method is accepted here, and client credentials are read only from
				// parameters, never from the Authorization header; standard revocation is sent by
				// POST.
				case REVOCATION:
					if (!clientId.equals(request.parameters.get("client_id")) || !clientSecret.equals(request.parameters.get("client_secret")))
						reply(exchange, 401, "{\"error\":\"invalid_client\"}");
					else if (null == request.parameters.get("token"))
						reply(exchange, 400, "{\"error\":\"invalid_request\"}");
					else
					{
						refreshTokens.remove(request.parameters.get("token"));
						reply(exchange, 200, "");
					}
					break;
				// Unlike a real logout, this ends no session and revokes no token; a refresh token
				// stays valid until revocation removes it.
				case LOGOUT:
					exchange.getResponseHeaders().set("Content-Type", "text/html");
					reply(exchange, 200, "<html><body>Signed out</body></html>");
					break;
				default:
					reply(exchange, 404, "{\"error\":\"not_found\"}");
			}
		}
		catch (Exception e)
		{
			reply(exchange, 500, "{\"error\":\"server_error\"}");
		}
	}

	/**
	 * Approves at once with a 302 and shows no sign-in page. It ignores scope and
	 * code_challenge_method, so only an S256 challenge can match later.
	 */
	private void authorize(HttpExchange exchange, Map<String, String> parameters) throws Exception
	{
		if (!clientId.equals(parameters.get("client_id")) || !redirectUri.equals(parameters.get("redirect_uri"))
				|| !"code".equals(parameters.get("response_type")))
		{
			reply(exchange, 400, "{\"error\":\"invalid_request\"}");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, new String[] { parameters.get("client_id"), parameters.get("redirect_uri"), parameters.get("code_challenge") });
		String location = redirectUri + "?code=" + code;
		if (null != parameters.get("state"))
			location += "&state=" + URLEncoder.encode(parameters.get("state"), "UTF-8");
		exchange.getResponseHeaders().set("Location", location);
		reply(exchange, 302, "");
	}

	private void token(HttpExchange exchange, Map<String, String> parameters) throws Exception
	{
		String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
		if (!basic.equals(parameters.get("Authorization")))
		{
			reply(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		String refreshToken = parameters.get("refresh_token");
		if ("authorization_code".equals(parameters.get("grant_type")))
		{
			String[] bound = null == parameters.get("code") ? null : codes.remove(parameters.get("code"));
			String verifier = parameters.get("code_verifier");
			if (null == bound || !bound[1].equals(parameters.get("redirect_uri")) || null == verifier || !bound[2].equals(
					Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))))
			{
				reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
				return;
			}
			refreshToken = UUID.randomUUID().toString();
			refreshTokens.put(refreshToken, true);
		}
		else if (!"refresh_token".equals(parameters.get("grant_type")) || null == refreshToken || !refreshTokens.containsKey(refreshToken))
		{
			reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
		reply(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":" + tokenLifetimeSeconds
				+ ",\"refresh_token\":\"" + refreshToken + "\"}");
	}

	private static void parse(String encoded, Map<String, String> into) throws java.io.UnsupportedEncodingException
	{
		if (null == encoded || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&"))
		{
			int equals = pair.indexOf('=');
			if (0 < equals)
				into.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (!exchange.getResponseHeaders().containsKey("Content-Type"))
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, 0 == bytes.length ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
