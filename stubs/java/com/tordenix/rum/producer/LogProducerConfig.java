// Stand-in for the outside log-shipping library's configuration (the library itself cannot be
// had). Only the endpoint is used: the stand-in posts to it and needs no project, store or keys.
package com.tordenix.rum.producer;

public class LogProducerConfig {
    public final String endpoint;

    public LogProducerConfig(String endpoint, String project, String logstore, String accessKeyId,
                             String accessKeySecret, String topic) {
        this.endpoint = endpoint;
    }
}
