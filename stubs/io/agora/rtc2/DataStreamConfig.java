// Stand-in for Agora's RTC SDK (a host that cannot run here): how a data stream is made. Messages
// in-process always arrive, in order.
package io.agora.rtc2;

public class DataStreamConfig {
    public boolean ordered;
}
