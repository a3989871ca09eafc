/*
 * Starts a small Spring Boot web application on a free local port and reads /v3/api-docs over HTTP
 * to check the generated OpenAPI document. start supplies the tiny.mirror.swagger settings and the
 * active profiles. getApiDocs looks up the port the server took and sends a plain GET. Under dev,
 * the document must carry the configured info, one apiKey header scheme per name in auth-header,
 * and an OrderView schema that matches what the shared ObjectMapper writes. Under prod, or with no
 * profile, the endpoint must answer 404.
 */
package com.fennotix.mirror.basic.swagger;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennotix.mirror.basic.common.json.ObjectMapperBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

class SpringDocConfigurationTest {

    /**
     * The same mapper the schema is compared against: OrderView is written with it to get the
     * expected property names and value kinds.
     */
    private static final ObjectMapper MAPPER = ObjectMapperBuilder.defaultObjectMapper().get();

    @AfterEach
    void clearSwitch() {
        // The processor's switch is JVM-wide; each test starts its own application.
        System.clearProperty("springdoc.api-docs.enabled");
    }

    @Test
    void devProfileServesConfiguredApiDocs() throws Exception {
        try (ConfigurableApplicationContext ctx = start("dev")) {
            HttpResponse<String> res = getApiDocs(ctx);
            assertThat(res.statusCode()).isEqualTo(200);
            JsonNode doc = MAPPER.readTree(res.body());

            JsonNode info = doc.get("info");
            assertThat(info.get("title").asText()).isEqualTo("Order API");
            assertThat(info.get("description").asText()).isEqualTo("orders");
            assertThat(info.get("version").asText()).isEqualTo("1.2");
            assertThat(info.get("contact").get("name").asText()).isEqualTo("ops");
            assertThat(info.get("contact").get("email").asText()).isEqualTo("ops@example.com");

            JsonNode schemes = doc.get("components").get("securitySchemes");
            // The comma-separated auth-header value yields one scheme per name, in any order.
            assertThat(fieldNames(schemes)).containsExactlyInAnyOrder("tm-user-id", "gw-type");
            assertThat(schemes.get("gw-type").get("type").asText()).isEqualTo("apiKey");
            assertThat(schemes.get("gw-type").get("in").asText()).isEqualTo("header");

            // The schema names and types follow what the shared mapper writes for the same object.
            JsonNode written = MAPPER.valueToTree(new OrderView());
            JsonNode props = doc.get("components").get("schemas").get("OrderView").get("properties");
            // The names must equal the mapper's output: order_no and create_time from
            // @JsonProperty, and amount unchanged.
            assertThat(fieldNames(props)).containsExactlyInAnyOrderElementsOf(fieldNames(written));
            // The mapper writes LocalDateTime as text rather than as an array or number, and the
            // schema must say string to agree.
            assertThat(written.get("create_time").isTextual()).isTrue();
            assertThat(props.get("create_time").get("type").asText()).isEqualTo("string");
        }
    }

    @Test
    void apiDocsOffOutsideDevAndFat() throws Exception {
        try (ConfigurableApplicationContext ctx = start("prod")) {
            assertThat(getApiDocs(ctx).statusCode()).isEqualTo(404);
        }
        // Cleared here as well, because @AfterEach only runs once the whole test ends and the
        // second start must not see the first one's switch.
        clearSwitch();
        try (ConfigurableApplicationContext ctx = start()) {
            assertThat(getApiDocs(ctx).statusCode()).isEqualTo(404);
        }
    }

    private static ConfigurableApplicationContext start(String... profiles) {
        // server.port=0 asks for any free port, and the address keeps the server on the loopback
        // interface.
        return new SpringApplicationBuilder(DocApp.class).profiles(profiles)
                .properties("server.port=0", "server.address=127.0.0.1",
                        "tiny.mirror.swagger.title=Order API", "tiny.mirror.swagger.description=orders",
                        "tiny.mirror.swagger.version=1.2", "tiny.mirror.swagger.auth-header=tm-user-id,gw-type",
                        "tiny.mirror.swagger.contact.name=ops", "tiny.mirror.swagger.contact.email=ops@example.com")
                .run();
    }

    private static HttpResponse<String> getApiDocs(ConfigurableApplicationContext ctx) throws Exception {
        // local.server.port holds the port actually chosen, which Spring Boot sets once the server
        // is up.
        String port = ctx.getEnvironment().getProperty("local.server.port");
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/v3/api-docs")).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static List<String> fieldNames(JsonNode node) {
        List<String> names = new ArrayList<>();
        // Collects the names in the node's own order; callers compare them ignoring order.
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    // No component scan: SpringDocConfiguration must come in as auto-configuration.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class DocApp {

        @GetMapping("/orders/latest")
        public OrderView latest() {
            // Returning OrderView from a mapped endpoint is what puts its schema into the
            // document.
            return new OrderView();
        }
    }

    static class OrderView {

        @JsonProperty("order_no")
        public String orderNo = "A1";

        @JsonProperty("create_time")
        public LocalDateTime createTime = LocalDateTime.of(2024, 1, 2, 3, 4);

        public int amount = 5;
    }
}
