/*
 * Holds immutable batching settings (name, element count, byte and delay thresholds, enabled
 * flag), built through a builder. newBuilder seeds defaults and callers override them with
 * setters. build then runs autoBuild, which requires the enabled flag, and checks that each
 * threshold is null or positive. The nested AutoValue_BatchingSettings supplies the fields, a
 * builder that toBuilder can seed from an existing instance, and equality and hashing that ignore
 * the name, so two settings differing only by name are equal.
 */
package com.fennotix.mirror.basic.jub.concurrent.batch.batching;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Batching 配置
 */
public abstract class BatchingSettings {

    /** 批量名称*/
    public abstract String getName();

    /** 一起批处理的元素数量（默认1）*/
    public abstract Long getElementCountThreshold();

    /** 一起批量处理的请求字节数（默认：1）*/
    public abstract Long getRequestByteThreshold();

    /** 延时分发（默认：1）*/
    public abstract Integer getDelayThreshold();

    /** 是否启用*/
    public abstract Boolean getIsEnabled();


    /**
     * Every builder starts with a random UUID name, enabled true and all three thresholds at 1, so
     * build succeeds even if no setter is called.
     */
    public static Builder newBuilder() {
        return new AutoValue_BatchingSettings.Builder()
                .setName(UUID.randomUUID().toString())
                .setIsEnabled(true)
                .setElementCountThreshold(1L)
                .setRequestByteThreshold(1L)
                .setDelayThreshold(1);
    }


    /**
     * Returns a builder preloaded with this instance's values, name included, so a copy can change
     * one field and rebuild.
     */
    public abstract Builder toBuilder();

    /**
     * Builder for BatchingSettings.
     *
     */
    public abstract static class Builder {

        public abstract Builder setName(String name);

        public abstract Builder setElementCountThreshold(Long elementCountThreshold);

        public abstract Builder setRequestByteThreshold(Long requestByteThreshold);

        public abstract Builder setDelayThreshold(Integer delayThreshold);

        public abstract Builder setIsEnabled(Boolean isEnabled);

        /**
         * Assembles the instance without range checks; build calls it first and validates the
         * result.
         */
        abstract BatchingSettings autoBuild();


        public BatchingSettings build() {
            BatchingSettings settings = autoBuild();
            // Null thresholds pass as unset; zero or negative ones fail. For example,
            // setElementCountThreshold(0L) makes build throw IllegalArgumentException with this
            // message, and the built instance is never returned.
            Preconditions.checkArgument(
                    settings.getElementCountThreshold() == null || settings.getElementCountThreshold() > 0,
                    "elementCountThreshold must be either unset or positive");
            Preconditions.checkArgument(
                    settings.getRequestByteThreshold() == null || settings.getRequestByteThreshold() > 0,
                    "requestByteThreshold must be either unset or positive");
            Preconditions.checkArgument(
                    settings.getDelayThreshold() == null || settings.getDelayThreshold() > 0,
                    "delayThreshold must be either unset or positive");
            return settings;
        }
    }

    /**
     * Concrete value class: all fields are final and set only by the private constructor, which
     * the nested builder calls.
     */
    static final class AutoValue_BatchingSettings extends BatchingSettings {
        private final String name;
        private final Long elementCountThreshold;
        private final Long requestByteThreshold;
        private final Integer delayThreshold;
        private final Boolean isEnabled;

        private AutoValue_BatchingSettings(String name, Long elementCountThreshold, Long requestByteThreshold,
                Integer delayThreshold, Boolean isEnabled) {
            this.name = name;
            this.elementCountThreshold = elementCountThreshold;
            this.requestByteThreshold = requestByteThreshold;
            this.delayThreshold = delayThreshold;
            this.isEnabled = isEnabled;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Long getElementCountThreshold() {
            return elementCountThreshold;
        }

        @Override
        public Long getRequestByteThreshold() {
            return requestByteThreshold;
        }

        @Override
        public Integer getDelayThreshold() {
            return delayThreshold;
        }

        @Override
        public Boolean getIsEnabled() {
            return isEnabled;
        }

        @Override
        public String toString() {
            return "BatchingSettings{name=" + name + ", elementCountThreshold=" + elementCountThreshold
                    + ", requestByteThreshold=" + requestByteThreshold + ", delayThreshold=" + delayThreshold
                    + ", isEnabled=" + isEnabled + "}";
        }

        /** 名称不参与比较 */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // Accepts any BatchingSettings implementation and compares it through its getters
            // rather than its fields.
            if (!(o instanceof BatchingSettings)) {
                return false;
            }
            BatchingSettings that = (BatchingSettings) o;
            // A null threshold equals only null; isEnabled is compared with equals directly
            // because the builder never lets it be null.
            return (elementCountThreshold == null ? that.getElementCountThreshold() == null
                    : elementCountThreshold.equals(that.getElementCountThreshold()))
                    && (requestByteThreshold == null ? that.getRequestByteThreshold() == null
                    : requestByteThreshold.equals(that.getRequestByteThreshold()))
                    && (delayThreshold == null ? that.getDelayThreshold() == null
                    : delayThreshold.equals(that.getDelayThreshold()))
                    && isEnabled.equals(that.getIsEnabled());
        }

        /** 名称不参与计算 */
        @Override
        public int hashCode() {
            // Starts at 1 and, for each field except name in a fixed order, multiplies by 1000003
            // and then XORs in the field's hash (0 for null), so objects equal under equals hash
            // alike.
            int h = 1;
            h *= 1000003;
            h ^= elementCountThreshold == null ? 0 : elementCountThreshold.hashCode();
            h *= 1000003;
            h ^= requestByteThreshold == null ? 0 : requestByteThreshold.hashCode();
            h *= 1000003;
            // intValue of an Integer equals its hashCode, so this matches the treatment of the
            // other fields.
            h ^= delayThreshold == null ? 0 : delayThreshold.intValue();
            h *= 1000003;
            h ^= isEnabled.hashCode();
            return h;
        }

        @Override
        public BatchingSettings.Builder toBuilder() {
            return new AutoValue_BatchingSettings.Builder(this);
        }

        /**
         * Mutable builder. Its fields start null when it is created directly, and the private
         * constructor copies every value from an existing settings object.
         */
        static final class Builder extends BatchingSettings.Builder {
            private String name;
            private Long elementCountThreshold;
            private Long requestByteThreshold;
            private Integer delayThreshold;
            private Boolean isEnabled;

            Builder() {}

            private Builder(BatchingSettings source) {
                name = source.getName();
                elementCountThreshold = source.getElementCountThreshold();
                requestByteThreshold = source.getRequestByteThreshold();
                delayThreshold = source.getDelayThreshold();
                isEnabled = source.getIsEnabled();
            }

            @Override
            public BatchingSettings.Builder setElementCountThreshold(Long elementCountThreshold) {
                this.elementCountThreshold = elementCountThreshold;
                return this;
            }

            @Override
            public BatchingSettings.Builder setRequestByteThreshold(Long requestByteThreshold) {
                this.requestByteThreshold = requestByteThreshold;
                return this;
            }

            @Override
            public BatchingSettings.Builder setDelayThreshold(Integer delayThreshold) {
                this.delayThreshold = delayThreshold;
                return this;
            }

            @Override
            public BatchingSettings.Builder setName(String name) {
                // Null or empty names throw NullPointerException (even when empty), so a name
                // cannot be cleared once set.
                if (name != null && !name.isEmpty()) {
                    this.name = name;
                    return this;
                }
                throw new NullPointerException("Null name");
            }

            @Override
            public BatchingSettings.Builder setIsEnabled(Boolean isEnabled) {
                // isEnabled is the one property that must be non-null; it is rejected here, and
                // again in autoBuild if it was never set.
                if (isEnabled == null) {
                    throw new NullPointerException("Null isEnabled");
                }
                this.isEnabled = isEnabled;
                return this;
            }

            @Override
            BatchingSettings autoBuild() {
                // Collects the names of unset required properties. Only isEnabled is checked, so a
                // builder made with the no-arg constructor can build with a null name.
                String missing = "";
                if (isEnabled == null) {
                    missing = missing + " isEnabled";
                }
                if (!missing.isEmpty()) {
                    throw new IllegalStateException("Missing required properties:" + missing);
                }
                // Thresholds may be null here; build then treats null as unset.
                return new AutoValue_BatchingSettings(name, elementCountThreshold,
                        requestByteThreshold, delayThreshold, isEnabled);
            }
        }
    }
}
