/*
 * Carries the state of GroupQr.send across suspensions: the saved locals, the step label and the
 * latest result. On resume, invokeSuspend stores the result and re-enters send, passing itself
 * with null arguments.
 */
package im.core.presentation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** 挂起函数 send 的续体：保存局部状态，恢复时重新进入 send。 */
public final class CaptchaGate$send$1 extends ContinuationImpl {
    public int I$0;
    public String L$0;
    public Function2 L$1;
    public Function2 L$2;
    public Function1 L$3;
    public int label;
    public Object result;
    public final GroupQr this$0;

    public CaptchaGate$send$1(GroupQr $receiver, ContinuationImpl completion) {
        super(completion);
        this.this$0 = $receiver;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.result = $result;
        // The sign bit tells send that this is a resumption, not a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.send(null, null, null, null, this);
    }
}
