package com.valrelin.devicesession;

public final class R {
    private R() {}
}
