package app.dispatch;

import v1.r_2;

public final class UnconfinedDispatcher extends r_2 {

    public UnconfinedDispatcher() {
        super(false);
    }
}
