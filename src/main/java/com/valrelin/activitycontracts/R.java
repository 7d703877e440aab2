package com.valrelin.activitycontracts;

public final class R {
    private R() {}
}
