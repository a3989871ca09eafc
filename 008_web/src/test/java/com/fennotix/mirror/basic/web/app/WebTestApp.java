/*
 * Test application wired the way a service using the web module would be. It has one controller
 * whose endpoints return session data, throw a chosen exception, echo a validated form and reply
 * with a chosen HTTP status and result_code. Three Feign clients, each with a different client
 * configuration, call back into this same server. Tests can then compare how each configuration
 * sends requests and decodes replies.
 */
package com.fennotix.mirror.basic.web.app;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.code.StatusCode;
import com.fennotix.mirror.basic.common.context.SessionContext;
import com.fennotix.mirror.basic.common.enums.AccessTypeEnum;
import com.fennotix.mirror.basic.common.enums.AuthScopeEnum;
import com.fennotix.mirror.basic.log.ActionLoggerImpl;
import com.fennotix.mirror.basic.web.advice.BaseRestControllerErrorHandler;
import com.fennotix.mirror.basic.web.config.AbstractWebConfig;
import com.fennotix.mirror.basic.web.dto.request.BasePageRequest;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.basic.web.exception.PermissionDeniedException;
import com.fennotix.mirror.basic.web.feign.ApiFeignClientConfig;
import com.fennotix.mirror.basic.web.feign.CommonFeignClientConfig;
import com.fennotix.mirror.basic.web.feign.chain.ChainCommonFeignClientConfig;
import com.fennotix.mirror.basic.web.interceptor.annotation.SessionRequired;
import com.fennotix.mirror.basic.web.resolver.annotation.RequestParamObject;
import com.fennotix.mirror.basic.web.util.SessionUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * A small application as the project's services use 008_web: it scans com.fennotix.mirror and extends AbstractWebConfig.
 */
@SpringBootApplication(scanBasePackages = "com.fennotix.mirror")
@EnableFeignClients(clients = {WebTestApp.ApiClient.class, WebTestApp.CommonClient.class, WebTestApp.ChainClient.class})
public class WebTestApp {

    // Empty subclass: registering it as a @Configuration brings in whatever AbstractWebConfig sets
    // up.
    @Configuration
    public static class WebConfig extends AbstractWebConfig {
    }

    // Empty subclass declared as @RestControllerAdvice with no restrictions, so the inherited
    // exception handlers apply to every controller.
    @RestControllerAdvice
    public static class ErrorAdvice extends BaseRestControllerErrorHandler {
    }

    // Used as JSON body, model attribute and query object, with paging inherited from
    // BasePageRequest. The @NotBlank on name is the constraint the validation tests break.
    public static class Form extends BasePageRequest {
        @NotBlank(message = "name is required")
        @JsonProperty("name")
        public String name;
        @JsonProperty("ids")
        public List<Long> ids;
        /**
         * A high-precision value that shows decimals survive the query round trip intact.
         */
        @JsonProperty("amount")
        public BigDecimal amount;
    }

    @RestController
    public static class OrderController {

        @GetMapping("/web/session")
        public BaseResponse<Map<String, String>> session() {
            // String.valueOf turns a missing value into the text null, which is how appId appears
            // in the tests.
            SessionContext context = SessionContext.getContext();
            Map<String, String> map = new TreeMap<>();
            map.put("userId", String.valueOf(SessionUtils.getUserIdOrThrow()));
            map.put("username", SessionUtils.getUsernameOrNull());
            map.put("subGroupIds", String.valueOf(SessionUtils.getSubGroupIdsOrNull()));
            // Copied into a TreeSet so the roles print sorted, for example b,a as [a, b].
            map.put("rolePerms", String.valueOf(new TreeSet<>(SessionUtils.getRolePermsOrThrow())));
            map.put("locale", String.valueOf(SessionUtils.getLocaleOrNull()));
            map.put("gwType", SessionUtils.getGwTypeOrThrow());
            map.put("fromOuter", String.valueOf(context.isFromOuter()));
            map.put("authScope", SessionUtils.getAuthScopeOrNull());
            map.put("token", context.getToken());
            map.put("appId", String.valueOf(SessionUtils.getAppIdOrNull()));
            map.put("action", ActionLoggerImpl.get().currentActionLog().getAction());
            return BaseResponse.success(map);
        }

        /**
         * Requires outer access, the admin auth scope, the role order and the menu perm
         * order:view; the test table varies each of these in turn.
         */
        @SessionRequired(accessType = AccessTypeEnum.OUTER, authScope = AuthScopeEnum.ADMIN, rolePerms = "order", menuPerms = "order:view")
        @GetMapping("/web/guarded")
        public BaseResponse<Long> guarded() {
            return BaseResponse.success(SessionUtils.getUserIdOrThrow());
        }

        /**
         * Mapped under both /web and /basic so the tests can show the consumer's path exclusion.
         * kind picks which exception to throw.
         */
        @GetMapping({"/web/fail/{kind}", "/basic/fail/{kind}"})
        public BaseResponse<Void> fail(@PathVariable String kind) {
            switch (kind) {
                case "business":
                    throw new BusinessException(CommonStatusCode.INVALID_ARGUMENT.args("name"));
                case "unauthorized":
                    // Without a tm-user-id header this throws UnauthorizedException, which tests
                    // see as 401, so the success reply is never reached.
                    SessionUtils.getUserIdOrThrow();
                    return BaseResponse.success();
                case "denied":
                    throw new PermissionDeniedException();
                default:
                    // Any other kind, such as other, ends here and is mapped to 9999.
                    throw new IllegalStateException("boom");
            }
        }

        @PostMapping("/web/body")
        public BaseResponse<Form> body(@Valid @RequestBody Form form) {
            return BaseResponse.success(form);
        }

        @GetMapping("/web/model")
        public BaseResponse<Form> model(@Valid Form form) {
            return BaseResponse.success(form);
        }

        @GetMapping("/web/query")
        public BaseResponse<Form> query(@Valid @RequestParamObject Form form) {
            return BaseResponse.success(form);
        }

        /**
         * Replies with the given HTTP status and result_code.
         */
        @GetMapping("/web/reply/{status}")
        public ResponseEntity<BaseResponse<String>> reply(@PathVariable int status, @RequestParam int code) {
            // Code 200 gives a success body with data done; any other code gives a failure with
            // the message remote failure. The HTTP status is set separately, so tests can pair,
            // for example, status 200 with code 4321.
            BaseResponse<String> body = code == 200 ? BaseResponse.success("done") : BaseResponse.fail(new StatusCode(code, "remote failure"));
            return ResponseEntity.status(status).body(body);
        }
    }

    // Points back at this server. ApiFeignClientConfig turns a failed result_code into
    // BusinessException inside DecodeException, and forwards the caller's session.
    @FeignClient(name = "api", url = "http://127.0.0.1:${server.port}", configuration = ApiFeignClientConfig.class)
    public interface ApiClient {
        @GetMapping("/web/session")
        BaseResponse<Map<String, String>> session();

        @GetMapping("/web/query")
        BaseResponse<Form> query(@RequestParamObject Form form);

        @GetMapping("/web/reply/{status}")
        BaseResponse<String> reply(@PathVariable("status") int status, @RequestParam("code") int code);
    }

    // Same endpoint, but this configuration returns a failed body to the caller instead of
    // throwing.
    @FeignClient(name = "common", url = "http://127.0.0.1:${server.port}", configuration = CommonFeignClientConfig.class)
    public interface CommonClient {
        @GetMapping("/web/reply/{status}")
        BaseResponse<String> reply(@PathVariable("status") int status, @RequestParam("code") int code);
    }

    // Same endpoint, with failures raised as ChainCallException carrying the HTTP status.
    @FeignClient(name = "chain", url = "http://127.0.0.1:${server.port}", configuration = ChainCommonFeignClientConfig.class)
    public interface ChainClient {
        @GetMapping("/web/reply/{status}")
        BaseResponse<String> reply(@PathVariable("status") int status, @RequestParam("code") int code);
    }
}
