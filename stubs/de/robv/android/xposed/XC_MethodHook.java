/* Stand-in for the Xposed framework: a hook callback and the call it sees. */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() { return result; }

        /** Setting a result in a before-hook skips the original method. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
