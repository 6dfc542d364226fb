// Stand-in for the Tune attribution SDK's com.tune.TuneEvent: a named event to measure.
package com.tune;

public class TuneEvent {

    private final String mEventName;

    public TuneEvent(String eventName) {
        mEventName = eventName;
    }

    String getEventName() {
        return mEventName;
    }
}
