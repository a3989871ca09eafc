/*
 * Unit tests, run with no Spring context, that fix the exact behaviour of the module's static
 * helpers, request and response DTOs and handler-mapping filter. Each test builds its inputs by
 * hand and asserts the returned values, the JSON text or the exception thrown.
 */
package com.fennotix.mirror.basic.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennotix.mirror.basic.common.code.CommonStatusCode;
import com.fennotix.mirror.basic.common.json.JSON;
import com.fennotix.mirror.basic.web.dto.request.BigDecimalFilter;
import com.fennotix.mirror.basic.web.dto.request.Sort;
import com.fennotix.mirror.basic.web.dto.request.SortType;
import com.fennotix.mirror.basic.web.dto.response.BasePageResponse;
import com.fennotix.mirror.basic.web.dto.response.BaseResponse;
import com.fennotix.mirror.basic.web.exception.BusinessException;
import com.fennotix.mirror.basic.web.exception.RpcException;
import com.fennotix.mirror.basic.web.feign.FeignFilterRequestMappingHandlerMapping;
import com.fennotix.mirror.basic.web.helper.ControllerHelper;
import com.fennotix.mirror.basic.web.interceptor.annotation.SessionRequired;
import com.fennotix.mirror.basic.web.util.LocalDataUtil;
import com.fennotix.mirror.basic.web.util.LocaleUtils;
import com.fennotix.mirror.basic.web.util.NumberUtils;
import com.fennotix.mirror.basic.web.validation.annotation.IRange;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;

class WebSupportTest {

    @FeignClient(name = "remote")
    interface RemoteApi {
    }

    /**
     * Lives in package com.fennotix.mirror.basic.web, so the prefix passed to the filter decides
     * whether it is kept.
     */
    @RestController
    static class RemoteApiController implements RemoteApi {
    }

    /**
     * Controller with no Feign interface, used to show that the prefix does not affect ordinary
     * controllers.
     */
    @RestController
    static class PlainController {
    }

    /**
     * Exposes the protected isHandler check so each test can call it with a chosen package prefix.
     */
    static class FilterProbe extends FeignFilterRequestMappingHandlerMapping {
        FilterProbe(String prefix) {
            super(prefix);
        }

        boolean handler(Class<?> type) {
            return isHandler(type);
        }
    }

    @Test
    void feignFilterKeepsFeignHandlersUnderPrefixOnly() {
        // Worked case: the prefix com.fennotix.mirror.basic covers this controller's package, so
        // it is a handler; with com.other it is dropped.
        assertThat(new FilterProbe("com.fennotix.mirror.basic").handler(RemoteApiController.class)).isTrue();
        assertThat(new FilterProbe("com.other").handler(RemoteApiController.class)).isFalse();
        // A controller without a Feign interface is still a handler under a prefix that excludes
        // the Feign one.
        assertThat(new FilterProbe("com.other").handler(PlainController.class)).isTrue();
        // The bare Feign interface is not accepted as a handler under this prefix.
        assertThat(new FilterProbe("com.other").handler(RemoteApi.class)).isFalse();
    }

    @Test
    void sortTypeJsonAndCheckSortBy() {
        // sort_type 2 reads as DESC. sort_type 9 matches no SortType and becomes null, and a null
        // type is treated as ascending.
        List<Sort> sorts = JSON.fromJSONWithGeneric("[{\"sort_by\":\"id\",\"sort_type\":2},{\"sort_by\":\"name\",\"sort_type\":9}]",
                new TypeReference<List<Sort>>() {
                });
        assertThat(sorts.get(0).getSortType()).isEqualTo(SortType.DESC);
        assertThat(sorts.get(0).isAsc()).isFalse();
        assertThat(sorts.get(1).getSortType()).isNull();
        assertThat(sorts.get(1).isAsc()).isTrue();
        // Serialising writes the snake_case names and the numeric type code back, so the first
        // sort round-trips to the same JSON.
        assertThat(JSON.toJSON(sorts.get(0))).isEqualTo("{\"sort_by\":\"id\",\"sort_type\":2}");

        // Null sorts together with null allowed names pass without error.
        Sort.checkSortBy(null, null);
        Sort.checkSortBy(sorts, List.of("id", "name"));
        // The second sort uses name, which is not allowed here, so BusinessException is raised
        // with code 1000.
        assertThatThrownBy(() -> Sort.checkSortBy(sorts, List.of("id")))
                .isInstanceOfSatisfying(BusinessException.class, e -> assertThat(e.getErrorCode().getCode()).isEqualTo(1000));
        // A blank sort_by is refused even when the same blank string appears in the allowed list.
        sorts.get(0).setSortBy(" ");
        assertThatThrownBy(() -> Sort.checkSortBy(sorts, List.of(" ", "name"))).isInstanceOf(BusinessException.class);
    }

    @Test
    void responseFactoriesAndGetOrThrow() {
        // success(page, pageSize) carries no data and a total of 0. All fields, null ones
        // included, are written in this order under snake_case names.
        assertThat(JSON.toJSON(BasePageResponse.success(2L, 20L))).isEqualTo(
                "{\"result_code\":200,\"msg\":\"success\",\"data\":null,\"elapsed_time\":null,\"total\":0,\"page\":2,\"page_size\":20}");
        // success(list, total) leaves page unset, while fail() leaves total null rather than 0.
        BasePageResponse<String> page = BasePageResponse.success(List.of("a"), 5L);
        assertThat(page.getData()).containsExactly("a");
        assertThat(page.getTotal()).isEqualTo(5L);
        assertThat(page.getPage()).isNull();
        BasePageResponse<?> failed = BasePageResponse.fail(CommonStatusCode.FORBIDDEN_ERROR);
        assertThat(failed.isSuccess()).isFalse();
        assertThat(failed.getTotal()).isNull();

        // With a supplier, getOrThrow replaces null data with the supplier's value. Data that is
        // already present is kept even on a failed response.
        assertThat(BaseResponse.success("x").getOrThrow()).isEqualTo("x");
        assertThat(BaseResponse.<String>success().getOrThrow(() -> "d")).isEqualTo("d");
        assertThat(BaseResponse.fail("kept", CommonStatusCode.COMMON_ERROR).getOrThrow(() -> "d")).isEqualTo("kept");
        // A failed response read from JSON makes getOrThrow raise RpcException with status 500,
        // the same response object and its msg as the message. The unknown extra field does not
        // stop parsing.
        BaseResponse<?> remote = JSON.fromJSON("{\"result_code\":403,\"msg\":\"No Access\",\"extra\":1}", BaseResponse.class);
        assertThatThrownBy(remote::getOrThrow).isInstanceOfSatisfying(RpcException.class, e -> {
            assertThat(e.getStatus()).isEqualTo(500);
            assertThat(e.getErrorResponse()).isSameAs(remote);
            assertThat(e.getMessage()).isEqualTo("No Access");
        });
    }

    @Test
    void rangeLocaleAndNumbers() {
        // valid() is true with only from set. It stays true when to equals from in value despite a
        // different scale (5 against 5.00), and becomes false once to is below from.
        BigDecimalFilter filter = new BigDecimalFilter();
        IRange range = filter;
        filter.setFrom(new BigDecimal("5"));
        assertThat(range.valid()).isTrue();
        filter.setTo(new BigDecimal("5.00"));
        assertThat(range.valid()).isTrue();
        filter.setTo(new BigDecimal("3"));
        assertThat(range.valid()).isFalse();

        // With no locale header the result is English; the header zh_CN gives simplified Chinese.
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertThat(LocaleUtils.parseFromRequest(request)).isEqualTo(Locale.ENGLISH);
        request.addHeader("locale", "zh_CN");
        assertThat(LocaleUtils.parseFromRequest(request)).isEqualTo(Locale.SIMPLIFIED_CHINESE);

        // 99999999999 overflows Integer, so the default -1 is returned; null input also yields the
        // given default.
        assertThat(NumberUtils.parseNumber("12", Integer.class, null)).isEqualTo(12);
        assertThat(NumberUtils.parseNumber("99999999999", Integer.class, -1)).isEqualTo(-1);
        assertThat(NumberUtils.parseNumber(null, Long.class, 0L)).isEqualTo(0L);
    }

    @Test
    void localDateFormats() {
        LocalDateTime time = LocalDateTime.of(2024, 1, 2, 13, 4, 5);
        // With no pattern the output is yyyy-MM-dd HH:mm:ss. parseToLocalDateTime reads that same
        // form back and returns null for an empty string.
        assertThat(LocalDataUtil.parseData(time)).isEqualTo("2024-01-02 13:04:05");
        assertThat(LocalDataUtil.parseData(time, "yyyy年MM月dd日")).isEqualTo("2024年01月02日");
        assertThat(LocalDataUtil.parseData(time, "MM/dd HH")).isEqualTo("01/02 13");
        assertThat(LocalDataUtil.parseDate(LocalDate.of(2024, 1, 2), "yyyy-MM-dd")).isEqualTo("2024-01-02");
        assertThat(LocalDataUtil.parseToLocalDateTime("2024-01-02 13:04:05")).isEqualTo(time);
        assertThat(LocalDataUtil.parseToLocalDateTime("")).isNull();
        // Converting a Date through the same offset it was created with gives back the original
        // LocalDateTime; a null Date gives null.
        assertThat(LocalDataUtil.dateToLocalDateTime(Date.from(time.toInstant(ZoneOffset.UTC)), ZoneOffset.UTC)).isEqualTo(time);
        assertThat(LocalDataUtil.dateToLocalDateTime(null)).isNull();
    }

    /**
     * Class-level annotation that OrderController inherits, used as the fallback for its methods
     * that carry none.
     */
    @SessionRequired(rolePerms = "base")
    static class BaseController {
    }

    static class OrderController extends BaseController {
        @SessionRequired(rolePerms = "create")
        public void create() {
        }

        public void list() {
        }
    }

    @Test
    void controllerHelperPrefersMethodThenClassHierarchy() throws NoSuchMethodException {
        OrderController controller = new OrderController();
        HandlerMethod create = new HandlerMethod(controller, OrderController.class.getMethod("create"));
        HandlerMethod list = new HandlerMethod(controller, OrderController.class.getMethod("list"));
        // The method's own annotation wins (create). A method without one falls back to the class
        // hierarchy (list gets base). An annotation found on neither gives null, and so does
        // passing the controller object instead of a HandlerMethod.
        assertThat(ControllerHelper.findMethodOrClassLevelAnnotation(create, SessionRequired.class).rolePerms()).containsExactly("create");
        assertThat(ControllerHelper.findMethodOrClassLevelAnnotation(list, SessionRequired.class).rolePerms()).containsExactly("base");
        assertThat(ControllerHelper.findMethodOrClassLevelAnnotation(list, RestController.class)).isNull();
        assertThat(ControllerHelper.findMethodOrClassLevelAnnotation(controller, SessionRequired.class)).isNull();
    }
}
