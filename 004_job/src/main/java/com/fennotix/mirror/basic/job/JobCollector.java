package com.fennotix.mirror.basic.job;

/**
 * Callback that receives one built JobRegistryEntry.
 */
public interface JobCollector {
    void collect(JobRegistryEntry entry);
}
