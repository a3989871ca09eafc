/*
 * Checks how business status codes are built from an app id and a sub-code, and how args fills
 * message placeholders without changing shared constants.
 */
package com.fennotix.mirror.basic.common.code;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class StatusCodeTest {

    @Test
    void newInstanceJoinsAppIdAndZeroPaddedSubCode() {
        // The code is the app id followed by the sub-code padded to four digits: 1001 and 7 give
        // 10010007.
        assertThat(BizStatusCode.newInstance(1001, 7, "m").getCode()).isEqualTo(10010007);
        assertThat(BizStatusCode.newInstance(1000, 1, "m").getCode()).isEqualTo(10000001);
        assertThat(BizStatusCode.newInstance(9999, 9999, "m").getCode()).isEqualTo(99999999);
    }

    @Test
    void newInstanceRefusesOutOfRangeParts() {
        // Accepted ranges are 1000 to 9999 for the app id and 1 to 9999 for the sub-code; one past
        // either end throws.
        assertThatThrownBy(() -> BizStatusCode.newInstance(999, 1, "m")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> BizStatusCode.newInstance(10000, 1, "m")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> BizStatusCode.newInstance(1001, 0, "m")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> BizStatusCode.newInstance(1001, 10000, "m")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void argsFillsPlaceholdersOnANewInstance() {
        // args returns a new status code with {0} and {1} replaced by PUT and GET in that order.
        StatusCode filled = CommonStatusCode.NOT_SUPPORTED_METHOD.args("PUT", "GET");
        assertThat(filled.getCode()).isEqualTo(1001);
        assertThat(filled.getMessage()).isEqualTo("Request method: PUT not support，Support methods: GET");
        // the shared constant keeps its placeholders
        assertThat(CommonStatusCode.NOT_SUPPORTED_METHOD.getMessage()).contains("{0}");

        // args also works on a business code and keeps its composed code.
        BizStatusCode biz = BizStatusCode.newInstance(1001, 2, "order {0} missing").args(42);
        assertThat(biz.getMessage()).isEqualTo("order 42 missing");
        assertThat(biz.getCode()).isEqualTo(10010002);
    }
}
