/*
 * Exercises the JSON facade and the project's custom Jackson serializers and deserializers through
 * small DTOs. It covers property renaming, ISO date output, ignored unknown fields, generic reads
 * and unchecked failures. It also covers splitting comma strings into collections, joining lists
 * and writing enum codes.
 */
package com.fennotix.mirror.basic.common.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fennotix.mirror.basic.common.enums.IBaseEnum;
import com.fennotix.mirror.basic.common.json.deserializer.SplitToCollectionsDeserializer;
import com.fennotix.mirror.basic.common.json.serializer.CollectionsJoinSerializer;
import com.fennotix.mirror.basic.common.json.serializer.IBaseEnumJsonSerializer;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class JsonTest {

    public static class JobDto {
        @JsonProperty("job_name")
        public String jobName;
        @JsonProperty("start_time")
        public LocalDateTime startTime;
    }

    /**
     * getActualValue supplies the code written in place of the enum name.
     */
    enum Color implements IBaseEnum<Integer> {
        RED(1), BLUE(2);
        private final int code;

        Color(int code) {
            this.code = code;
        }

        @Override
        public Integer getActualValue() {
            return code;
        }
    }

    /**
     * One field per supported collection shape: a List arrives as an ArrayList, a Set drops
     * duplicates, and a concrete TreeSet sorts.
     */
    public static class Annotated {
        @JsonDeserialize(using = SplitToCollectionsDeserializer.class)
        public List<Long> ids;
        @JsonDeserialize(using = SplitToCollectionsDeserializer.class)
        public Set<String> tags;
        @JsonDeserialize(using = SplitToCollectionsDeserializer.class)
        public TreeSet<Integer> sorted;
        @JsonSerialize(using = CollectionsJoinSerializer.class)
        public List<String> names;
        @JsonSerialize(using = IBaseEnumJsonSerializer.class)
        public Color color;
    }

    /**
     * Boolean is an element type the split deserializer refuses.
     */
    public static class Rejected {
        @JsonDeserialize(using = SplitToCollectionsDeserializer.class)
        public List<Boolean> flags;
    }

    /**
     * A Map is not a collection, so the split deserializer refuses it.
     */
    public static class NotCollection {
        @JsonDeserialize(using = SplitToCollectionsDeserializer.class)
        public Map<String, String> map;
    }

    @Test
    void roundTripsWithPropertyNamesAndIgnoresUnknownFields() {
        JobDto dto = new JobDto();
        dto.jobName = "sync";
        dto.startTime = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        String json = JSON.toJSON(dto);
        // Dates are written as ISO strings rather than timestamps.
        assertThat(json).contains("\"job_name\":\"sync\"", "\"start_time\":\"2024-01-02T03:04:05\"");

        // substring(1) drops the opening brace so the unknown fields are spliced in front of the
        // real ones, and reading must skip them.
        JobDto back = JSON.fromJSON("{\"page\":{\"total\":3},\"unknown\":1," + json.substring(1), JobDto.class);
        assertThat(back.jobName).isEqualTo("sync");
        assertThat(back.startTime).isEqualTo(dto.startTime);

        Map<String, List<JobDto>> generic = JSON.fromJSONWithGeneric("{\"jobs\":[" + json + "]}",
                new TypeReference<Map<String, List<JobDto>>>() {
                });
        assertThat(generic.get("jobs")).singleElement().satisfies(j -> assertThat(j.startTime).isEqualTo(dto.startTime));
        // Both calls must return the one shared mapper.
        assertThat(ObjectMapperBuilder.defaultObjectMapper().get()).isSameAs(ObjectMapperBuilder.defaultObjectMapper().get());
    }

    @Test
    void malformedJsonIsUnchecked() {
        // Truncated input must surface as a runtime exception, not a checked one.
        assertThatThrownBy(() -> JSON.fromJSON("{\"job_name\":", JobDto.class)).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> JSON.fromJSONWithGeneric("[1,", new TypeReference<List<Integer>>() {
        })).isInstanceOf(RuntimeException.class);
    }

    @Test
    void annotatedFieldsSplitJoinAndWriteEnumValues() {
        // The empty part between commas is dropped, but the repeated 3 stays in the list in order;
        // the set collapses the two x values, and the TreeSet sorts 5,2 into 2,5.
        Annotated a = JSON.fromJSON("{\"ids\":\"3,1,,3\",\"tags\":\"x,y,x\",\"sorted\":\"5,2\"}", Annotated.class);
        assertThat(a.ids).isInstanceOf(java.util.ArrayList.class).containsExactly(3L, 1L, 3L);
        assertThat(a.tags).containsExactlyInAnyOrder("x", "y");
        assertThat(a.sorted).containsExactly(2, 5);

        Annotated out = new Annotated();
        out.names = Arrays.asList("a", null, "b");
        out.color = Color.BLUE;
        // The null element is skipped when joining, and BLUE is written as its code 2, not its
        // name.
        assertThat(JSON.toJSON(out)).contains("\"names\":\"a,b\"", "\"color\":2");
    }

    @Test
    void splitDeserializerRejectsUnsupportedFieldTypes() {
        assertThatThrownBy(() -> JSON.fromJSON("{\"flags\":\"true\"}", Rejected.class))
                .isInstanceOf(RuntimeException.class).hasMessageContaining("can not support generic class");
        assertThatThrownBy(() -> JSON.fromJSON("{\"map\":\"a\"}", NotCollection.class))
                .isInstanceOf(RuntimeException.class).hasMessageContaining("only collection class");
    }
}
