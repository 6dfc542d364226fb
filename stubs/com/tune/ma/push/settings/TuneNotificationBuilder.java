// Stand-in for the Tune attribution SDK's com.tune.ma.push.settings.TuneNotificationBuilder: how its push
// notifications look (the small icon).
package com.tune.ma.push.settings;

public class TuneNotificationBuilder {

    private final int mSmallIconId;

    public TuneNotificationBuilder(int smallIconId) {
        mSmallIconId = smallIconId;
    }
}
