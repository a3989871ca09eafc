/*
 * Integration tests that start WebTestApp on a real loopback port and drive it through MockMvc and
 * through the application's own Feign clients, which call back into the same server. They check
 * these behaviours: gateway headers fill SessionContext for one request only; @SessionRequired
 * refuses each mismatching header; exceptions map to result codes, and only some reach the
 * ExceptionSettings consumer; messages follow the request locale; query objects bind. They also
 * check how each Feign client configuration decodes failed replies. Before each test a consumer
 * that collects reported errors is installed, and after each test it is removed and the session
 * context is cleaned.
 */
package com.fennotix.mirror.basic.web.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.contains;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.common.json.ObjectMapperBuilder;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.log.handler.ErrorHandler;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.basic.web.exception.InvalidRequestException;
import com.fennotix.mirror.basic.web.exception.PermissionDeniedException;
import com.fennotix.mirror.basic.web.exception.UnauthorizedException;
import com.fennotix.mirror.basic.web.exception.handler.WebErrorHandler;
import com.fennotix.mirror.basic.web.exception.setting.ExceptionBusinessEntity;
import com.fennotix.mirror.basic.web.exception.setting.ExceptionSettings;
import com.fennotix.mirror.basic.web.feign.chain.ChainCallException;

import feign.codec.DecodeException;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.validation.BindException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@SpringBootTest(classes = WebTestApp.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.address=127.0.0.1", "spring.application.name=web-test",
        "spring.messages.basename=messages", "spring.messages.fallback-to-system-locale=false"})
@AutoConfigureMockMvc
class WebApplicationTest {

    @DynamicPropertySource
    static void freePort(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 makes the OS choose a free loopback port; try-with-resources closes the socket
        // before the server starts, so the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = socket.getLocalPort();
            registry.add("server.port", () -> port);
        }
    }

    @Autowired
    private MockMvc mvc;
    // A spy around the real ErrorHandler bean, so the test can capture every throwable passed to
    // handle() while keeping the real mapping.
    @SpyBean
    private ErrorHandler errorHandler;
    @Autowired
    private RequestMappingHandlerAdapter handlerAdapter;
    @Autowired
    private WebTestApp.ApiClient apiClient;
    @Autowired
    private WebTestApp.CommonClient commonClient;
    @Autowired
    private WebTestApp.ChainClient chainClient;

    // Errors the ExceptionSettings consumer received during one test. JUnit creates a fresh test
    // instance for each method, so each test starts with this list empty.
    private final List<ExceptionBusinessEntity> reported = new ArrayList<>();

    @BeforeEach
    void consumer() {
        // ExceptionSettings is a single shared instance, so the consumer has to be installed for
        // each test.
        ExceptionSettings.getInstance().setConsumer(reported::add);
    }

    @AfterEach
    void reset() {
        // Clearing the consumer stops later tests from adding to this instance's list. Cleaning
        // SessionContext removes what feignClientsCallTheApplication set on the test thread.
        ExceptionSettings.getInstance().setConsumer(null);
        SessionContext.clean();
    }

    /**
     * headers: name, value pairs; a null value leaves the header out.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String... headers) throws Exception {
        // Headers are read as name and value pairs stepping by two, so the array must have even
        // length; an odd count indexes past its end.
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                request.header(headers[i], headers[i + 1]);
            }
        }
        return mvc.perform(request);
    }

    @Test
    void gatewayHeadersFillSessionContextForTheRequestOnly() throws Exception {
        // Worked case from the assertions: gw-type 2 comes back as fromOuter true, locale zh-CN as
        // zh_CN, and roles b,a sorted as [a, b]. tm-app-id is sent but appId is still reported as
        // null. The action name is built from the controller and method names.
        call(get("/web/session"), "tm-user-id", "7", "tm-username", "bob", "tm-group-sub-ids", "4,5",
                "tm-role-perms", "b,a", "gw-type", "2", "locale", "zh-CN", "tm-auth-scope", "portal",
                "tm-api-token", "t1", "tm-app-id", "x")
                .andExpect(jsonPath("$.result_code").value(200))
                .andExpect(jsonPath("$.data.userId").value("7"))
                .andExpect(jsonPath("$.data.username").value("bob"))
                .andExpect(jsonPath("$.data.subGroupIds").value("[4, 5]"))
                .andExpect(jsonPath("$.data.rolePerms").value("[a, b]"))
                .andExpect(jsonPath("$.data.gwType").value("2"))
                .andExpect(jsonPath("$.data.fromOuter").value("true"))
                .andExpect(jsonPath("$.data.locale").value("zh_CN"))
                .andExpect(jsonPath("$.data.authScope").value("portal"))
                .andExpect(jsonPath("$.data.token").value("t1"))
                .andExpect(jsonPath("$.data.appId").value("null"))
                .andExpect(jsonPath("$.data.action").value("Web-OrderController-session"));

        // MockMvc runs the request on the test thread, so these checks show that the session
        // context and the current action log were cleared when the request ended.
        assertThat(SessionContext.getContext().getUserId()).isNull();
        assertThat(ActionLoggerImpl.get().currentActionLog()).isNull();
    }

    // Each failing row changes one header from the passing first row: a missing menu perm, a
    // missing or non-numeric user id, gw-type 0, the portal scope, missing roles or report alone,
    // or the report:view menu. Two rows still pass: roles report,admin without order, and the menu
    // perm *:*:*.
    @ParameterizedTest
    @CsvSource({
            "7,   1, admin,  order,          order:view, 200",
            "7,   1, admin,  order,          ,           403",
            ",    1, admin,  order,          order:view, 403",
            "abc, 1, admin,  order,          order:view, 403",
            "7,   0, admin,  order,          order:view, 403",
            "7,   1, portal, order,          order:view, 403",
            "7,   1, admin,  ,               order:view, 403",
            "7,   1, admin,  report,         order:view, 403",
            "7,   1, admin,  'report,admin', order:view, 200",
            "7,   1, admin,  order,          report:view, 403",
            "7,   1, admin,  order,          '*:*:*',    200"})
    void sessionRequiredRefusesEachMismatch(String userId, String gwType, String scope, String roles, String menus,
                                            int code) throws Exception {
        call(get("/web/guarded"), "tm-user-id", userId, "gw-type", gwType, "tm-auth-scope", scope,
                "tm-role-perms", roles, "tm-menu-perms", menus)
                .andExpect(jsonPath("$.result_code").value(code));

        // The context and action log are cleared even when the guard refuses the request.
        assertThat(SessionContext.getContext().getUserId()).isNull();
        assertThat(ActionLoggerImpl.get().currentActionLog()).isNull();
    }

    // Also requires that the converter's ObjectMapper is the very instance ObjectMapperBuilder
    // returns by default, so MVC output follows the shared JSON settings.
    @Test
    void mvcWritesJsonWithTheSharedObjectMapper() {
        // the first JSON converter is the one MVC picks
        assertThat(handlerAdapter.getMessageConverters()).filteredOn(MappingJackson2HttpMessageConverter.class::isInstance)
                .first().extracting(c -> ((MappingJackson2HttpMessageConverter) c).getObjectMapper())
                .isSameAs(ObjectMapperBuilder.defaultObjectMapper().get());
    }

    @Test
    void errorHandlerMapsExceptionsAndReportsThem() throws Exception {
        // The spied bean must be the web variant for the web-specific mappings below to apply.
        assertThat(errorHandler).isInstanceOf(WebErrorHandler.class);
        // A BusinessException is written with its own code and its message, with the argument
        // filled in.
        call(get("/web/fail/business"))
                .andExpect(jsonPath("$.result_code").value(1000))
                .andExpect(jsonPath("$.msg").value("Invalid parameter: name"));
        // The unauthorized call sends no user id header, so it fails with 401.
        call(get("/web/fail/unauthorized")).andExpect(jsonPath("$.result_code").value(401));
        call(get("/web/fail/denied"))
                .andExpect(jsonPath("$.result_code").value(403))
                .andExpect(jsonPath("$.msg").value("Access denied"));
        // An exception with no specific mapping becomes 9999.
        call(get("/web/fail/other")).andExpect(jsonPath("$.result_code").value(9999));
        // An empty name breaks @NotBlank on a JSON body. The result is
        // MethodArgumentNotValidException, shown as code 1000 with the constraint's message
        // appended.
        call(post("/web/body").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\",\"page\":1}"))
                .andExpect(jsonPath("$.result_code").value(1000))
                .andExpect(jsonPath("$.msg").value("Invalid parameter: name is required"));
        // A model attribute with no name fails validation as BindException, also code 1000.
        call(get("/web/model?page=1")).andExpect(jsonPath("$.result_code").value(1000));
        // excluded from the consumer by the default /basic/** pattern
        call(get("/basic/fail/other")).andExpect(jsonPath("$.result_code").value(9999));

        // Only the unmapped IllegalStateException and the two validation errors reach the
        // consumer. Business, unauthorized and denied errors are not reported, and the /basic call
        // is left out by its path.
        assertThat(reported).extracting(r -> (Object) r.getThrowable().getClass()).containsExactly(
                IllegalStateException.class, MethodArgumentNotValidException.class, BindException.class);
        assertThat(reported.get(0).getHttpServletRequest().getRequestURI()).isEqualTo("/web/fail/other");
        ArgumentCaptor<Throwable> handled = ArgumentCaptor.forClass(Throwable.class);
        // handle() receives all seven throwables in request order, the /basic one included, so the
        // path exclusion limits only the consumer.
        verify(errorHandler, atLeastOnce()).handle(handled.capture());
        assertThat(handled.getAllValues()).extracting(t -> (Object) t.getClass()).containsExactly(
                BusinessException.class, UnauthorizedException.class, PermissionDeniedException.class,
                IllegalStateException.class, MethodArgumentNotValidException.class, BindException.class,
                IllegalStateException.class);
    }

    @Test
    void responseMessageFollowsRequestLocaleWithElapsedTime() throws Exception {
        // zh-CN selects the Chinese text for the status code with its argument filled in, and the
        // reply also carries a numeric elapsed_time.
        call(get("/web/fail/business"), "locale", "zh-CN")
                .andExpect(jsonPath("$.msg").value("参数错误: name"))
                .andExpect(jsonPath("$.elapsed_time").isNumber());
        // A language-only zh locale finds the same Chinese bundle.
        call(get("/web/fail/denied"), "locale", "zh")
                .andExpect(jsonPath("$.msg").value("没有访问权限"));
        // no code.200 message: the status code's own message stays
        call(get("/web/reply/200?code=200"), "locale", "zh")
                .andExpect(jsonPath("$.msg").value("success"))
                .andExpect(jsonPath("$.elapsed_time").isNumber());
    }

    @Test
    void requestParamObjectIsBoundFromQueryAndValidated() throws Exception {
        // Repeated ids form a list, and page_size binds to the page size and is written back under
        // the same snake_case name.
        call(get("/web/query?name=a&ids=1&ids=2&page=3&page_size=10"))
                .andExpect(jsonPath("$.data.name").value("a"))
                .andExpect(jsonPath("$.data.ids", contains(1, 2)))
                .andExpect(jsonPath("$.data.page").value(3))
                .andExpect(jsonPath("$.data.page_size").value(10));
        // Without name, @NotBlank fails and the reply carries code 1000 and the constraint's
        // message.
        call(get("/web/query?ids=1&ids=2"))
                .andExpect(jsonPath("$.result_code").value(1000))
                .andExpect(jsonPath("$.msg").value("Invalid parameter: name is required"));
        // A non-numeric page cannot be parsed. It raises InvalidRequestException, which is
        // reported to the consumer and mapped to 9999.
        call(get("/web/query?name=a&page=x")).andExpect(jsonPath("$.result_code").value(9999));

        assertThat(reported).extracting(r -> (Object) r.getThrowable().getClass())
                .containsExactly(MethodArgumentNotValidException.class, InvalidRequestException.class);
    }

    @Test
    void feignClientsCallTheApplication() {
        // newInstance fills the test thread's context, and the server echoes those values back.
        // Locale CHINA arrives as zh, and with no gateway type set the server reports gwType 0 and
        // fromOuter false.
        SessionContext context = SessionContext.newInstance();
        context.setUserId(9L);
        context.setUsername("ann");
        context.setRolePerms(Set.of("order"));
        context.setLocale(Locale.CHINA);
        Map<String, String> session = apiClient.session().getOrThrow();
        assertThat(session).containsEntry("userId", "9").containsEntry("username", "ann")
                .containsEntry("rolePerms", "[order]").containsEntry("locale", "zh")
                .containsEntry("gwType", "0").containsEntry("fromOuter", "false");

        // The form travels as query parameters through @RequestParamObject. The space in name,
        // both ids, the paging fields and an 18-decimal BigDecimal all come back unchanged.
        WebTestApp.Form form = new WebTestApp.Form();
        form.name = "a b";
        form.ids = List.of(1L, 2L);
        form.setPage(3L);
        form.setPageSize(10L);
        form.amount = new BigDecimal("1234.123456789012345678");
        WebTestApp.Form echoed = apiClient.query(form).getOrThrow();
        assertThat(echoed.name).isEqualTo("a b");
        assertThat(echoed.ids).containsExactly(1L, 2L);
        assertThat(echoed.getPage()).isEqualTo(3L);
        assertThat(echoed.getPageSize()).isEqualTo(10L);
        assertThat(echoed.amount).isEqualTo(form.amount);

        assertThat(apiClient.reply(200, 200).getOrThrow()).isEqualTo("done");
        // a reply without a body decodes to nothing
        assertThat(apiClient.reply(204, 200)).isNull();
        assertThat(chainClient.reply(204, 200)).isNull();
        // With ApiFeignClientConfig, a failed result_code under HTTP 200 surfaces as
        // DecodeException wrapping BusinessException with the remote code and message.
        assertThatThrownBy(() -> apiClient.reply(200, 4321)).isInstanceOf(DecodeException.class)
                .getCause().isInstanceOfSatisfying(BusinessException.class, e -> {
                    assertThat(e.getErrorCode().getCode()).isEqualTo(4321);
                    assertThat(e.getMessage()).isEqualTo("remote failure");
                });

        // CommonFeignClientConfig hands the failed body back as a normal result instead of
        // throwing.
        BaseResponse<String> plain = commonClient.reply(200, 4321);
        assertThat(plain.getCode()).isEqualTo(4321);
        assertThat(plain.getMessage()).isEqualTo("remote failure");

        // Under the chain configuration an HTTP 500 reply raises ChainCallException directly with
        // that status. A 202 reply whose result_code fails is raised during decoding instead,
        // wrapped in DecodeException and carrying status 202.
        assertThat(chainClient.reply(200, 200).getData()).isEqualTo("done");
        assertThatThrownBy(() -> chainClient.reply(500, 4321)).isInstanceOfSatisfying(ChainCallException.class, e -> {
            assertThat(e.getStatus()).isEqualTo(500);
            assertThat(e.getErrorResponse().getCode()).isEqualTo(4321);
        });
        assertThatThrownBy(() -> chainClient.reply(202, 4321)).isInstanceOf(DecodeException.class)
                .getCause().isInstanceOfSatisfying(ChainCallException.class, e -> {
                    assertThat(e.getStatus()).isEqualTo(202);
                    assertThat(e.getErrorResponse().getMessage()).isEqualTo("remote failure");
                });
    }
}
