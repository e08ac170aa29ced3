package z5;

import kotlin.ResultKt;

public final class i_2 {
    public static Object a(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
