// Stand-in for the outside log-shipping library's exception (the library itself cannot be had).
package com.tordenix.rum.producer;

public class LogProducerException extends Exception {
    public LogProducerException(String message) {
        super(message);
    }
}
