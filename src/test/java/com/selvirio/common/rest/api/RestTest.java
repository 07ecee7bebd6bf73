/*
 * Starts a fresh server for each scenario with the Resource below, on a free port, and talks to it
 * with an HTTP/1.1 client. The tests cover the IP whitelist filter, both kinds of
 * concurrency-limiting interceptors, the per-client rate limit, the JSON and response helpers of
 * AbstractRestServiceImpl, and the remote-IP logic of RequestUtils. start records each server and
 * points address at it, so requests go to the newest server, and stop destroys every recorded
 * server after each test.
 */
package com.selvirio.common.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvirio.common.properties.impl.FamPropertiesHolder;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.message.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST helpers inside a real CXF JAX-RS server on Jetty, on 127.0.0.1. */
class RestTest {
    @TempDir
    Path dir;

    /**
     * HTTP/1.1 is forced, so each request is a plain request on a connection to the server.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final List<Server> servers = new ArrayList<>();
    private String address;

    /** The resource: an AbstractRestServiceImpl subclass as an application writes one. */
    @javax.ws.rs.Path("/")
    public static class Resource extends AbstractRestServiceImpl {
        @GET
        @javax.ws.rs.Path("ok")
        public String ok() {
            return "ok";
        }

        @GET
        @javax.ws.rs.Path("slow")
        public String slow() throws InterruptedException {
            // 800 ms is longer than a 300 ms head start plus a 200 ms wait, so the slot is still
            // held when a competing request gives up.
            Thread.sleep(800);
            return "slow";
        }

        @GET
        @javax.ws.rs.Path("fail")
        public String fail() {
            // An exception from the resource becomes a 500 response, which the tests use to check
            // that limits are released on failure.
            throw new IllegalStateException("fails");
        }

        @GET
        @javax.ws.rs.Path("ip")
        public String ip(@Context HttpServletRequest request) throws UnknownHostException {
            return RequestUtils.getRemoteIp(request).getHostAddress();
        }

        @GET
        @javax.ws.rs.Path("amount")
        @Produces(MediaType.APPLICATION_JSON)
        public Response amount() {
            // The value 1E+3 with a null note must come out as {"value":1000}: plain notation,
            // with the null field left out. The expiration of 60000 ms set in start drives the
            // Expires header.
            return createResponse(new Amount(new BigDecimal("1E+3"), null), Response.Status.OK);
        }

        @POST
        @javax.ws.rs.Path("amount")
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public Amount echo(Amount amount) {
            // Adding one keeps the scale of the input, so 2.50 becomes 3.50, and the note gains a
            // "!".
            return new Amount(amount.value.add(BigDecimal.ONE), amount.note + "!");
        }

        @GET
        @javax.ws.rs.Path("error")
        @Produces(MediaType.APPLICATION_JSON)
        public Response error() {
            return createErrorResponse(new IllegalArgumentException("bad input"), Response.Status.BAD_REQUEST);
        }
    }

    public static class Amount {
        public BigDecimal value;
        public String note;

        /**
         * The public no-argument constructor lets the JSON provider create an instance when it
         * reads a request body.
         */
        public Amount() {
        }

        Amount(BigDecimal value, String note) {
            this.value = value;
            this.note = note;
        }
    }

    private void start(List<?> providers, Interceptor<? extends Message>... inInterceptors) throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was free a moment ago, which
        // the server then binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        address = "http://127.0.0.1:" + port;
        Resource resource = new Resource();
        resource.setDefaultExpirationTimeMs(60000);
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setAddress(address + "/");
        factory.setServiceBean(resource);
        // Caller providers come first, and the Jackson delegate is always appended, so JSON works
        // in every scenario.
        List<Object> all = new ArrayList<>(providers);
        all.add(new JacksonJsonProviderDelegate());
        factory.setProviders(all);
        // Interceptors run on the inbound chain, before the resource method is invoked.
        factory.getInInterceptors().addAll(List.of(inInterceptors));
        servers.add(factory.create());
    }

    @AfterEach
    void stop() {
        servers.forEach(Server::destroy);
    }

    private CompletableFuture<HttpResponse<String>> send(String path, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(address + path));
        if (headers.length > 0) {
            // Headers come as alternating names and values and are set only when some are given.
            request.headers(headers);
        }
        return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private int status(String path, String clientIp) {
        // The client address is simulated through X-Forwarded-For. The real connection always
        // comes from 127.0.0.1.
        return send(path, "X-Forwarded-For", clientIp).join().statusCode();
    }

    @Test
    void ipWhitelistPassesListedAddressesAndRanges() throws Exception {
        // The entries carry stray spaces and one value that is no address. fd00::1 still works
        // although it follows that value.
        Path file = Files.writeString(dir.resolve("whitelist.properties"), "allowed=10.1.2.3; 192.168.0.0/16 ;not-an-ip; fd00::1");
        FamPropertiesHolder holder = new FamPropertiesHolder();
        holder.init();
        PropertiesIpWhiteListProvider whitelist = new PropertiesIpWhiteListProvider();
        whitelist.setPropertiesHolder(holder);
        whitelist.setPropertiesFilename(file.toString());
        whitelist.setPropertyKey("allowed");
        whitelist.setSeparatorCharacter(";");
        IpWhitelistRequestHandler handler = new IpWhitelistRequestHandler();
        handler.setIpWhitelistProvider(whitelist);
        start(List.of(handler));
        assertEquals(200, status("/ok", "10.1.2.3"));
        assertEquals(200, status("/ok", "192.168.77.1"));
        assertEquals(403, status("/ok", "10.1.2.4"));
        assertEquals(200, status("/ok", "10.1.2.3, 10.0.0.1"), "the client of a list of proxies");
        assertEquals(200, status("/ok", "fd00::1"));
        assertEquals(403, status("/ok", "fd00::2"), "one IPv6 address admits no range");
        // Loopback passes although it is not listed, until implicit local host is switched off.
        assertEquals(200, status("/ok", "127.0.0.1"));
        handler.setImplicitLocalHost(false);
        assertEquals(403, status("/ok", "127.0.0.1"));

        ListContainerRequestFilter list = new ListContainerRequestFilter();
        list.setContainerRequestFilters(List.<ContainerRequestFilter>of(handler));
        // The same handler wrapped in a list filter must give the same answers; address now points
        // at this second server.
        start(List.of(list));
        assertEquals(200, status("/ok", "192.168.0.9"));
        assertEquals(403, status("/ok", "172.16.0.1"));
    }

    @Test
    void concurrentRequestLimitsAnswer429() throws Exception {
        ConcurrentRequestsInterceptorFactory limits = new ConcurrentRequestsInterceptorFactory();
        limits.setMaxConcurrentRequests(1);
        limits.setMaxClientRequests(1);
        limits.setMaxWaitTimeMs(200L);
        // One request in total and one per client, each waiting at most 200 ms for a slot.
        limits.init();
        start(List.of(), limits.getPreInterceptor(), limits.getPostInterceptor());
        CompletableFuture<HttpResponse<String>> slow = send("/slow", "X-Forwarded-For", "10.0.0.1");
        Thread.sleep(300);
        // The slow request holds the only slot. This one waits 200 ms, finds none, and gets 429.
        assertEquals(429, status("/ok", "10.0.0.1"));
        assertEquals(200, slow.join().statusCode());
        assertEquals(200, status("/ok", "10.0.0.1"));
        assertEquals(500, send("/fail", "X-Forwarded-For", "10.0.0.1").join().statusCode());
        assertEquals(200, status("/ok", "10.0.0.1"), "a failed invocation gives its slot back");

        ConcurrentLimitingParameters params = new ConcurrentLimitingParameters();
        params.setServiceId("rest-test");
        params.setConcurrentLimit(1);
        ConcurrentLimitingPreInterceptor pre = new ConcurrentLimitingPreInterceptor(params);
        pre.setMaxWaitMs(200L);
        start(List.of(), pre, new ConcurrentLimitingPostInterceptor(params));
        slow = send("/slow", "X-Forwarded-For", "10.0.0.2");
        Thread.sleep(300);
        assertEquals(429, status("/ok", "10.0.0.3"));
        assertEquals(200, slow.join().statusCode());
        slow = send("/slow", "X-Forwarded-For", "10.0.0.2");
        Thread.sleep(300);
        // Had the earlier refusal released a permit, the limit would stand at two and this request
        // would pass alongside the slow one.
        assertEquals(429, status("/ok", "10.0.0.3"), "a refused request gave back no permit it never took");
        slow.join();
        assertEquals(500, send("/fail", "X-Forwarded-For", "10.0.0.2").join().statusCode());
        assertEquals(200, status("/ok", "10.0.0.3"), "a failed invocation gives its permit back");
    }

    @Test
    void rateLimitHoldsBackOnlyTheFastClient() throws Exception {
        RateLimitingInterceptor rateLimit = new RateLimitingInterceptor();
        rateLimit.setRate(1.0);
        // At one request per second the second call would need to wait about a second, far more
        // than the 100 ms allowed, so it gets 429.
        rateLimit.setMaxWaitMs(100L);
        start(List.of(), rateLimit);
        assertEquals(200, status("/ok", "10.0.1.1"));
        assertEquals(429, status("/ok", "10.0.1.1"));
        // Another client has its own budget and passes at once.
        assertEquals(200, status("/ok", "10.0.1.2"));
    }

    @Test
    void jsonAndResponsesOfTheRestService() throws Exception {
        start(List.of());
        HttpResponse<String> amount = send("/amount").join();
        assertEquals("{\"value\":1000}", amount.body());
        long expires = ZonedDateTime.parse(amount.headers().firstValue("Expires").orElseThrow(), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli();
        // The Expires header is parsed as an RFC 1123 date and must lie 60 s ahead within a 5 s
        // tolerance.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 60000) < 5000, "expires a minute ahead");

        HttpRequest post = HttpRequest.newBuilder(URI.create(address + "/amount")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"value\":2.50,\"note\":\"x\"}")).build();
        assertEquals("{\"value\":3.50,\"note\":\"x!\"}", client.send(post, HttpResponse.BodyHandlers.ofString()).body());

        HttpResponse<String> error = send("/error").join();
        assertEquals(400, error.statusCode());
        // createErrorResponse puts the exception's message in a JSON body with the given status.
        assertEquals("{\"message\":\"bad input\"}", error.body());
    }

    @Test
    void remoteIpFromHeadersOrConnection() throws Exception {
        start(List.of());
        // With both headers present, X-Forwarded-For wins.
        assertEquals("10.2.0.1", send("/ip", "X-Forwarded-For", "10.2.0.1", "WL-Proxy-Client-IP", "10.2.0.2").join().body());
        assertEquals("10.2.0.2", send("/ip", "WL-Proxy-Client-IP", "10.2.0.2").join().body());
        assertEquals("10.2.0.3", send("/ip", "X-Forwarded-For", "10.2.0.3, 10.2.0.4").join().body());
        assertEquals("10.2.0.5", send("/ip", "X-Forwarded-For", "10.2.0.5:8080").join().body());
        assertEquals("203.0.113.7", send("/ip", "X-Forwarded-For", "198.51.100.1, 203.0.113.7").join().body(), "the hop our proxy saw");
        assertEquals(500, send("/ip", "X-Forwarded-For", "localhost").join().statusCode(), "no name lookup");
        HttpServletRequest direct = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? "203.0.113.9" : "getHeader".equals(method.getName()) ? "10.2.0.1" : null);
        assertEquals("203.0.113.9", RequestUtils.getRemoteIp(direct).getHostAddress(), "headers from a client outside are not trusted");
        // Without headers the address of the connection itself is returned.
        assertEquals("127.0.0.1", send("/ip").join().body());
    }
}
