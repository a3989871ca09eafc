/*
 * Checks list and set helpers, timer-window arithmetic and inclusive date ranges. The timer tests
 * build start times relative to now and allow a second or two of slack, because the clock moves
 * between computing the input and the call.
 */
package com.fennotix.mirror.basic.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fennotix.mirror.basic.common.time.TimerDuration;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void arrangementSelectGivesEachCombinationOnce() {
        // Four items taken two at a time give C(4,2) = 6 unordered sets, with no pair repeated.
        List<Set<String>> pairs = ListUtils.arrangementSelect(Arrays.asList("A", "B", "C", "D"), 2);
        assertThat(pairs).hasSize(6).allSatisfy(s -> assertThat(s).hasSize(2))
                .contains(Set.of("A", "B"), Set.of("C", "D"), Set.of("A", "D"));

        assertThat(ListUtils.arrangementSelect(Arrays.asList("A", "B"), 2)).containsExactly(Set.of("A", "B"));
        // Fewer items than the size asked for, or a null list, gives an empty result rather than
        // an error.
        assertThat(ListUtils.arrangementSelect(Collections.singletonList("A"), 2)).isEmpty();
        assertThat(ListUtils.arrangementSelect(null, 2)).isEmpty();
    }

    @Test
    void setsAndStringsConvert() {
        // Duplicates collapse in the set, and both the literal text "null" and a blank string give
        // null rather than an empty set.
        assertThat(ListUtils.convertStrToSetLong("3,1,3")).containsExactlyInAnyOrder(1L, 3L);
        assertThat(ListUtils.convertStrToSetLong("null")).isNull();
        assertThat(ListUtils.convertStrToSetLong(" ")).isNull();
        // A part that is not a number throws.
        assertThatThrownBy(() -> ListUtils.convertStrToSetLong("1,x")).isInstanceOf(NumberFormatException.class);

        // Unlike the JSON split deserializer, this helper keeps empty parts as empty strings.
        assertThat(ListUtils.convertStrToSet("a,,b")).containsExactlyInAnyOrder("a", "", "b");
        assertThat(ListUtils.convertStrToSet("")).isNull();

        // Joins in the set's iteration order, so a TreeSet gives sorted output; null or an empty
        // set gives an empty string.
        assertThat(ListUtils.convertSetLongToStr(new TreeSet<>(Set.of(2L, 1L)))).isEqualTo("1,2");
        assertThat(ListUtils.convertSetToStr(new TreeSet<>(Set.of("b", "a")))).isEqualTo("a,b");
        assertThat(ListUtils.convertSetLongToStr(null)).isEmpty();
        assertThat(ListUtils.convertSetToStr(Set.of())).isEmpty();
    }

    private static String hms(LocalTime t) {
        return t.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    @Test
    void secFromBeginBeforeInsideAndAfterTheWindow() {
        // starts in two minutes (tomorrow's start if that crosses midnight): the wait is 120 s either way
        TimerDuration before = TimerUtils.getSecFromBegin(hms(LocalTime.now().plusSeconds(120)), 60);
        // The range allows up to two seconds of clock movement before the call.
        assertThat(before.getSecFromBegin()).isBetween(118, 120);
        assertThat(before.getDuration()).isEqualTo(60);
        assertThat(before.isNowTimer()).isFalse();

        // a whole-day window is always running; what is left is the rest of the day
        int secOfDay = LocalTime.now().toSecondOfDay();
        TimerDuration inside = TimerUtils.getSecFromBegin("00:00:00", 86400);
        assertThat(inside.isNowTimer()).isTrue();
        assertThat(inside.isNeedTimer()).isTrue();
        // What remains is 86400 minus the seconds since midnight, with two seconds of slack.
        assertThat(inside.getDuration()).isBetween(86400 - secOfDay - 2, 86400 - secOfDay);

        // yesterday's window runs past midnight until a minute from now
        TimerDuration overnight = TimerUtils.getSecFromBegin(hms(LocalTime.now().plusSeconds(120)), 86340);
        assertThat(overnight.isNowTimer()).isTrue();
        // Yesterday's start was 86400 − 120 = 86280 s ago, and 86340 − 86280 = 60 s remain.
        assertThat(overnight.getDuration()).isBetween(58, 60);

        // ended a minute ago: next start is tomorrow
        TimerDuration after = TimerUtils.getSecFromBegin(hms(LocalTime.now().minusSeconds(120)), 60);
        // The start was 120 s ago, so the next one is 86400 − 120 = 86280 s away.
        assertThat(after.getSecFromBegin()).isBetween(86278, 86280);
        assertThat(after.getDuration()).isEqualTo(60);
    }

    @Test
    void secFromBeginWithoutTimerOrBadTime() {
        // A null start time means no timer is needed.
        assertThat(TimerUtils.getSecFromBegin(null, 60).isNeedTimer()).isFalse();
        // A zero duration gives −1 instead of a wait.
        assertThat(TimerUtils.getSecFromBegin("08:00:00", 0).getSecFromBegin()).isEqualTo(-1);
        // Text not in HH:mm:ss form throws.
        assertThatThrownBy(() -> TimerUtils.getSecFromBegin("8 o'clock", 60)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void checkBetweenIsInclusiveWithOpenNullBounds() {
        LocalDateTime start = LocalDateTime.of(2024, 1, 1, 0, 0);
        LocalDateTime end = start.plusDays(1);
        // Both ends count as inside the range, while one second outside either end does not.
        assertThat(DateUtils.checkBetween(start, start, end)).isTrue();
        assertThat(DateUtils.checkBetween(end, start, end)).isTrue();
        assertThat(DateUtils.checkBetween(start.minusSeconds(1), start, end)).isFalse();
        assertThat(DateUtils.checkBetween(end.plusSeconds(1), start, end)).isFalse();
        // A null bound leaves that side open, and with all three values null the check passes.
        assertThat(DateUtils.checkBetween(end.plusYears(1), start, null)).isTrue();
        assertThat(DateUtils.checkBetween(start.minusYears(1), null, end)).isTrue();
        assertThat(DateUtils.checkBetween(null, null, null)).isTrue();
    }
}
